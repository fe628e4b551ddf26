/*
 * Empty-default tap callback that LogoListAdapter calls with the tapped Logo.
 */
package com.sylera.geegjob;

import com.sylera.geegjob.models.Logo;

public abstract class LogoChooserClickListener  {
    void onClickOnLogo(Logo logo) {

    }
}
