package com.facebook;

/**
 * Stand-in for the Facebook Android SDK's FacebookException: the error type handed to
 * FacebookCallback.onError. The stand-in sign-in never fails, so nothing here throws it.
 */
public class FacebookException extends RuntimeException {
}
