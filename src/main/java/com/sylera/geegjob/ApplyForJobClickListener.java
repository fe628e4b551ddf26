/*
 * Base for the adapter's click callbacks; each method has an empty body, so a subclass overrides
 * only the events it handles.
 */
package com.sylera.geegjob;

import com.sylera.geegjob.models.AdQuestion;
import com.sylera.geegjob.models.AdQuestionAnswer;

public abstract class ApplyForJobClickListener {
    void onClickOnQuestion(AdQuestion question) { }

    void onClickOnAnswer(AdQuestionAnswer answer) { }

    void onPartialInterViewClick() {}

    void onWholeInterViewClick() {}

    void onSendTheInterViewClick() {}
}
