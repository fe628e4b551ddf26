/*
 * Base for candidate list tap callbacks; both hooks do nothing unless a subclass overrides them.
 */
package com.sylera.geegjob;

import com.sylera.geegjob.models.Advertisement;
import com.sylera.geegjob.models.Candidate;

public abstract class CandidateListClickListener {

    void onClickOnCandidate(Candidate candidate) {}
    void onClickOnAdvertisementHeader(Advertisement advertisement) {}
    
    public CandidateListClickListener() {
    }



}
