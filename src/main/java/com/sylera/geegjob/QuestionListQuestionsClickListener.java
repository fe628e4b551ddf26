/*
 * Row-tap and select-button callbacks; both do nothing unless a subclass overrides them.
 */
package com.sylera.geegjob;

import com.sylera.geegjob.models.QuestionListQuestion;

public abstract class QuestionListQuestionsClickListener {
    void onClickOnQuestionListQuestion(QuestionListQuestion questionListQuestion) { }
    void onClickOnSelectButton() { }
}
