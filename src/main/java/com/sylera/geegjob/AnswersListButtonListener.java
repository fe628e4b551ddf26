/*
 * Receives answer-row button events from the adapter; both hooks are empty, so a subclass may
 * override either one alone.
 */
package com.sylera.geegjob;

import com.sylera.geegjob.models.AdQuestionAnswer;

public abstract class AnswersListButtonListener {

    void onAnswerDefaultButtonPressed(AdQuestionAnswer answer, int position, boolean switchState) {}

    void onAnswerDeleteSwipeButtonPressed(AdQuestionAnswer answer, int adapterPosition) {}
}
