/*
 * Delete and edit swipe-button callbacks, given the question and its adapter position; both
 * default to doing nothing.
 */
package com.sylera.geegjob;

import com.sylera.geegjob.models.QuestionListQuestion;

public abstract class QuestionListQuestionsSwipeListener {
    void onQuestionListQuestionDeleteSwipeButtonPressed(QuestionListQuestion questionListQuestion, int position) { }
    void onQuestionListQuestionEditSwipeButtonPressed(QuestionListQuestion questionListQuestion, int position) { }
}
