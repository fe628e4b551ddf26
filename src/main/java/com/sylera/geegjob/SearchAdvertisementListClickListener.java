/*
 * Callback the search form adapter fires when its country chooser row is tapped.
 */
package com.sylera.geegjob;

public interface SearchAdvertisementListClickListener {
    public void onClickedOnCountryChooser();
}
