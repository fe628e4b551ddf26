/*
 * Base for the swipe delete callback; its hook does nothing unless overridden.
 */
package com.sylera.geegjob;

import com.sylera.geegjob.models.Candidate;

public abstract class CandidateListSwipeListener {

    void onCandidateDeleteSwipeButtonPressed(Candidate candidate, int adapterPosition) {}
    
    public CandidateListSwipeListener() {
    }

}
