/*
 * Callback base whose delete-button hook does nothing until a subclass overrides it.
 */
package com.sylera.geegjob;

import com.sylera.geegjob.models.Resume;

public abstract class ResumeListSwipeListener {
        void onResumeDeleteSwipeButtonPressed (Resume resume, int position) {
        //Default implementation does nothing
    }
}
