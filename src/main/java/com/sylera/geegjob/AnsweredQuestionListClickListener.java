/*
 * Row tap callback for the answered-question screen; both methods do nothing unless a subclass
 * overrides them.
 */
package com.sylera.geegjob;

import com.sylera.geegjob.models.AdQuestion;
import com.sylera.geegjob.models.AdQuestionAnswer;

public abstract class AnsweredQuestionListClickListener {

    void onClickOnQuestion(AdQuestion question) {}

    void onClickOnAnswer(AdQuestionAnswer answer) {}

}
