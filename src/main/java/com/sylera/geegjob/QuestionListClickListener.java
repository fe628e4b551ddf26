/*
 * Callback base with empty defaults, so listeners override only the clicks they need.
 */
package com.sylera.geegjob;

import com.sylera.geegjob.models.QuestionList;

public abstract class QuestionListClickListener
{
	void onClickOnQuestionList(QuestionList questionList){};
	void onClickOnSelectButton(){};
}
