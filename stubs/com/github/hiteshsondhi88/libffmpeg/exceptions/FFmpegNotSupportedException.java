/* Stand-in for FFmpegAndroid's exception (see FFmpeg.java). */
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
}
