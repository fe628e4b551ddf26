/*
 * Callbacks for the swipe-menu buttons on advertisement rows, each receiving the row's
 * advertisement and adapter position. Every method is an empty default, so a subclass overrides
 * only the buttons it uses.
 */
package com.sylera.geegjob;

import com.sylera.geegjob.models.Advertisement;

public abstract class AdvertisementListSwipeListener {

    void onAdvertisementFavoriteSwipeButtonPressed(Advertisement advertisement,int position) {}

    void onAdvertisementDeleteSwipeButtonPressed(Advertisement advertisement,int position) {}

    void onAdvertisementRestoreSwipeButtonPressed(Advertisement advertisement,int position) {}

    void onAdvertisementNotFavoriteSwipeButtonPressed(Advertisement advertisement,int position) {}

    void onAdvertisementEditSwipeButtonPressed(Advertisement advertisement,int position) {}

    void onAdvertisementDuplicateSwipeButtonPressed(Advertisement advertisement,int position) {}

}
