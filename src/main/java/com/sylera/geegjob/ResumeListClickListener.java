package com.sylera.geegjob;

import com.sylera.geegjob.models.Resume;

/**
 * Click callbacks for resume rows. The default does nothing, so subclasses override only what they
 * need.
 */
public abstract class ResumeListClickListener {
    void onClickDownloadResume (Resume resume) {
        //Default implementation does nothing
    }
}
