package com.sylera.geegjob.models;

/**
 * One recipient of a shared candidate list: name, e-mail, and whether the recipient may see the
 * other evaluators' evaluations (off by default).
 */
public class SharedContactData {

    private String name;
    private String email;
    private boolean canSeeOtherPeoplesEvaluation = false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isCanSeeOtherPeoplesEvaluation() {
        return canSeeOtherPeoplesEvaluation;
    }

    public void setCanSeeOtherPeoplesEvaluation(boolean canSeeOtherPeoplesEvaluation) {
        this.canSeeOtherPeoplesEvaluation = canSeeOtherPeoplesEvaluation;
    }
}
