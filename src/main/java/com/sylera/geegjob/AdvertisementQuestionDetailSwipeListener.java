/*
 * Callback for deleting an answer from a swipe button; it does nothing unless overridden.
 */
package com.sylera.geegjob;

import com.sylera.geegjob.models.AdQuestionAnswer;

public abstract class AdvertisementQuestionDetailSwipeListener {

    void onAdvertisementAnswerDeleteSwipeButtonPressed(AdQuestionAnswer advertisementAnswer, int position) {}

}
