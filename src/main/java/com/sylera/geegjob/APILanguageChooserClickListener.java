/*
 * Callback base with a do-nothing default for a tapped language.
 */
package com.sylera.geegjob;

import com.sylera.geegjob.models.APILanguage;

public abstract class APILanguageChooserClickListener {
    void onClickOnAPILanguage(APILanguage apiLanguage) {
    }
}
