package com.sylera.geegjob.models;

import java.io.Serializable;
import java.util.List;

/**
 * The candidates of one advertisement as loaded so far, and whether the user may share the list
 * (the "can_share" flag of candidate-list).
 */
public class CandidateList implements Serializable {

    private boolean canShareList = false;
    private List<Candidate> candidates;

    public boolean isCanShareList() {
        return canShareList;
    }

    public void setCanShareList(boolean canShareList) {
        this.canShareList = canShareList;
    }

    public List<Candidate> getCandidates() {
        return candidates;
    }

    public void setCandidates(List<Candidate> candidates) {
        this.candidates = candidates;
    }
}
