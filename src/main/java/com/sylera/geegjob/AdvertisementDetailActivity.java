/*
 * Shows one job advertisement passed in by the caller, first fetching its full details from the
 * server and filling the layout in place. The content stays hidden until a reply parses into the
 * advertisement object. Intent flags decide whether the apply button, the interview replay button
 * and the delete and favorite row appear. Delete and favorite actions post the ad id to the
 * server. Once the server replies, they close the screen and broadcast the advertisement under an
 * action string, so registered receivers learn of the change. All three server calls share one
 * ServerCommunication.
 */
package com.sylera.geegjob;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylera.geegjob.communication.OnCommunicationReady;
import com.sylera.geegjob.communication.ServerCommunication;
import com.sylera.geegjob.helpers.OnSingleClickListener;
import com.sylera.geegjob.models.Advertisement;
import com.sylera.geegjob.models.SentApplicationForm;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisementDetailActivity extends AppCompatActivity {

    /**
     * Arrives through the "advertisement" extra and is refilled by loadDetails; every server call
     * reads its ad id.
     */
    private Advertisement advertisement;
    /**
     * Only set when the caller supplies "applicationForm"; the replay button hands it to the
     * answers screen.
     */
    private SentApplicationForm sentApplicationForm;

    private LinearLayout wholeContainer;

    private TextView positionTextView;

    private TextView advertiserTextView;

    private ImageView thumbnailImageView;

    private TextView dateTextView;

    private TextView workTimeTextView;

    private TextView workPlaceTextView;

    private TextView adDetailTextView;

    private TextView adApplicationDateTextView;

    private TextView geegIDTextView;

    private LinearLayout applyForJobButton;

    private LinearLayout playTheInterviewButton;

    /**
     * Both button flags are overwritten in onCreate from extras of the same names, with these
     * values as defaults.
     */
    private Boolean showApplyForJobButton = true;

    private Boolean showPlayTheInterviewButton = false;

    private ImageButton deleteButton;

    private LinearLayout deleteFavoriteContainerLayout;

    private ImageButton favoriteButton;

    /**
     * Inverse of the "hideToolbarDeleteFavoriteButton" extra; true when the extra is absent.
     */
    private Boolean showToolbarFavoriteLikeButton = true;

    /**
     * Created with the activity instance and shared by the details, delete and favorite calls.
     */
    private ServerCommunication serverCommunication = new ServerCommunication(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_advertisement_detail);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME);
            getSupportActionBar().setLogo(R.drawable.toolbar_logo);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Required extra: loadDetails reads its id right after the views are set up.
        advertisement = (Advertisement) getIntent().getSerializableExtra("advertisement");

        if (getIntent().hasExtra("applicationForm")) {
            sentApplicationForm = (SentApplicationForm) getIntent().getSerializableExtra("applicationForm");
        }

        if (getIntent().hasExtra("hideToolbarDeleteFavoriteButton")) {
            // A true hide extra gives false here, so the delete and favorite row stays hidden even
            // after the details load.
            showToolbarFavoriteLikeButton = !getIntent().getBooleanExtra("hideToolbarDeleteFavoriteButton", false);
        }

        wholeContainer = findViewById(R.id.wholeContainer);

        positionTextView = findViewById(R.id.advertisementPosition);

        advertiserTextView = findViewById(R.id.advertismentAdvertiser);

        thumbnailImageView = findViewById(R.id.advertisementThumbnail);

        dateTextView = findViewById(R.id.dateTextView);

        workTimeTextView = findViewById(R.id.worktimeTextView);

        workPlaceTextView = findViewById(R.id.adverisementAddress);

        adDetailTextView = findViewById(R.id.advertisementDetailTextView);

        adApplicationDateTextView = findViewById(R.id.advertisementApplicationDateTextView);

        geegIDTextView = findViewById(R.id.geegIDTextView);

        deleteFavoriteContainerLayout = findViewById(R.id.deleteFavoriteContainerLayout);
        // Kept hidden until loadDetails has a parsed reply and can decide on its visibility.
        deleteFavoriteContainerLayout.setVisibility(View.GONE);

        deleteButton = findViewById(R.id.deleteButton);

        deleteButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                deleteAdvertisement();
            }
        });

        favoriteButton = findViewById(R.id.favoriteButton);

        favoriteButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                toggleFavoriteState();
            }
        });

        applyForJobButton = findViewById(R.id.applyForJobInterviewButton);

        applyForJobButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Passes the advertisement as it stands when tapped, including any details already
                // loaded into it.
                Intent applyIntent = new Intent(AdvertisementDetailActivity.this, ApplyForJobActivity.class);
                applyIntent.putExtra("advertisement", advertisement);
                startActivity(applyIntent);
            }
        });

        playTheInterviewButton = findViewById(R.id.playTheInterviewButton);

        playTheInterviewButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent answersIntent = new Intent(AdvertisementDetailActivity.this, SentApplicationAnswersActivity.class);
                answersIntent.putExtra("applicationForm", sentApplicationForm);
                startActivity(answersIntent);
            }
        });

        // By default the apply button shows and the replay button hides, unless the caller passes
        // other values.
        showApplyForJobButton = getIntent().getBooleanExtra("showApplyForJobButton", true);
        showPlayTheInterviewButton = getIntent().getBooleanExtra("showPlayTheInterviewButton", false);

        if (showApplyForJobButton) {
            applyForJobButton.setVisibility(View.VISIBLE);
        } else {
            applyForJobButton.setVisibility(View.GONE);
        }

        if (showPlayTheInterviewButton) {
            playTheInterviewButton.setVisibility(View.VISIBLE);
        } else {
            playTheInterviewButton.setVisibility(View.GONE);
        }

        // The whole detail area is hidden until the server reply has been parsed into the
        // advertisement.
        wholeContainer.setVisibility(View.GONE);

        loadDetails();

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    private void updateFavoriteButtonImage() {
        // Filled star for a favorite, empty star otherwise.
        if (advertisement.getAdIsFavorite() == true) {
            favoriteButton.setImageResource(R.drawable.advertisement_star_filled);
        } else {
            favoriteButton.setImageResource(R.drawable.advertisement_star_empty);
        }
    }

    private void loadDetails() {

        JSONObject fParams = new JSONObject();
        try {
            fParams.put("ad_id", advertisement.getAdID());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        serverCommunication.call("advertisement/get-details", new OnCommunicationReady() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                super.onError(errorCode, errorMessage);
                // After the default error handling the screen closes, since there is nothing to
                // show.
                finish();
            }

            @Override
            public void onReady(JSONObject result) {
                if (result != null) {
                    // loadJSON fills the existing advertisement in place and returns whether
                    // parsing succeeded; a null reply skips everything and leaves the screen empty
                    // but open.
                    Boolean isParseError = !advertisement.loadJSON(result);

                    if (!isParseError) {
                        positionTextView.setText(advertisement.getAdPosition());
                        advertiserTextView.setText(advertisement.getAdAdvertiser());
                        workPlaceTextView.setText(advertisement.getAdAddress());
                        Picasso.with(AdvertisementDetailActivity.this)
                                .load(advertisement.getAdPictureURL())
                                .placeholder(R.drawable.logo_placeholder)
                                .into(thumbnailImageView);
                        adDetailTextView.setText(advertisement.getAdDescription());
                        adApplicationDateTextView.setText(getString(R.string.application_deadline) + " " + advertisement.getAdExpirationDateAsString());
                        dateTextView.setText(advertisement.getFromToDateAsString());
                        // Work time and the space-separated ad id are inserted into their format
                        // strings rather than set directly.
                        workTimeTextView.setText(String.format(getString(R.string.advertisement_detail_worktime), advertisement.getAdWorkTime()));
                        geegIDTextView.setText(String.format(getString(R.string.advertisement_detail_ad_id_text), advertisement.getAdIDSeparetedBySpaces()));
                        wholeContainer.setVisibility(View.VISIBLE);
                    }

                    if (isParseError) {
                        advertisement = null;
                        // Nothing is shown and the delete and favorite row stays hidden.
                        return;
                    }

                    // The delete and favorite row appears only after a parsed response, and only if
                    // the caller did not hide it.
                    if (showToolbarFavoriteLikeButton) {
                        deleteFavoriteContainerLayout.setVisibility(View.VISIBLE);
                    } else {
                        deleteFavoriteContainerLayout.setVisibility(View.GONE);
                    }

                    // Runs only after a parsed reply, so the star reflects the favorite flag the
                    // server returned.
                    updateFavoriteButtonImage();

                }
            }
        }, fParams);
    }

    private void deleteAdvertisement() {

        JSONObject fParams = new JSONObject();

        try {
            fParams.put("ad_id", advertisement.getAdID());
            // Flag "set" marks the advertisement deleted; the reply content is not read, and any
            // reply counts as done.
            fParams.put("flag", "set");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        serverCommunication.call("advertisement/set-delete", new OnCommunicationReady() {
            @Override
            public void onReady(JSONObject result) {
                Intent intent = new Intent();
                intent.putExtra("advertisement", advertisement);
                // Receivers listening for this action get the deleted advertisement; the broadcast
                // goes out before the screen closes.
                intent.setAction("com.sylera.advertisementdetail.advertisement.delete");
                sendBroadcast(intent);
                finish();
            }
        }, fParams);
    }

    private void toggleFavoriteState() {
        JSONObject fParams = new JSONObject();

        try {
            fParams.put("ad_id", advertisement.getAdID());
            // The flag is picked from the current state: a favorite sends "reset", and a
            // non-favorite sends "set".
            fParams.put("flag", advertisement.getAdIsFavorite() ? "reset" : "set");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        serverCommunication.call("advertisement/set-favorite", new OnCommunicationReady() {
            @Override
            public void onReady(JSONObject result) {
                // The local state flips only after the server replies; for example, a non-favorite
                // sent with "set" becomes a favorite, and the star fills.
                advertisement.setAdIsFavorite(!advertisement.getAdIsFavorite());
                updateFavoriteButtonImage();
                // finish only schedules the close, so the broadcast below is still sent, carrying
                // the advertisement with its flipped favorite flag.
                finish();
                Intent intent = new Intent();
                intent.putExtra("advertisement", advertisement);
                intent.setAction("com.sylera.advertisementdetail.advertisement.favorite");
                sendBroadcast(intent);
            }
        }, fParams);
    }
}
