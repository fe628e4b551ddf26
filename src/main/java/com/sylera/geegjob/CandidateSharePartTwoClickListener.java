/*
 * Callback for the send button of the contact-sharing list; onClickOnSendButton does nothing
 * unless a subclass overrides it.
 */
package com.sylera.geegjob;

public abstract class CandidateSharePartTwoClickListener {
    void onClickOnSendButton() {}
}
