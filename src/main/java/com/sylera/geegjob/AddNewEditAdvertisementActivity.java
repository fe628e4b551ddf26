package com.sylera.geegjob;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.sylera.geegjob.models.CreatedAdvertisement;

/**
 * Wizard for creating or editing an advertisement in four steps. The steps share
 * createdAdvertisement and call goToNextScreen when their input is valid. Each step is put on the
 * back stack, so Back and Up return to the previous step. The last step uploads the
 * advertisement, sets RESULT_OK and finishes this activity itself.
 *
 * Extras: "editMode" (boolean) edits an existing advertisement; "advertisement"
 * (CreatedAdvertisement) prefills the steps. Without "advertisement" an empty one is created.
 */
public class AddNewEditAdvertisementActivity extends AppCompatActivity {

    interface AfterChooserItemDownloadListener {
        void onFinished();
    }

    private static final int NUMBER_OF_SCREENS = 4;
    private static final String STATE_ADVERTISEMENT = "advertisement";
    private static final String STATE_EDITMODE = "editMode";

    CreatedAdvertisement createdAdvertisement;
    boolean editMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState != null) {
            // The restored steps read the model, so it comes back with them.
            createdAdvertisement = (CreatedAdvertisement) savedInstanceState.getSerializable(STATE_ADVERTISEMENT);
            editMode = savedInstanceState.getBoolean(STATE_EDITMODE, false);
        } else {
            editMode = getIntent().getBooleanExtra("editMode", false);
            if (getIntent().hasExtra("advertisement")) {
                createdAdvertisement = (CreatedAdvertisement) getIntent().getSerializableExtra("advertisement");
            }
        }

        if (createdAdvertisement == null) {
            createdAdvertisement = new CreatedAdvertisement();
        }

        FragmentManager fm = getSupportFragmentManager();
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateTitle();
            }
        });

        // After recreation the fragment manager has already restored the current step.
        if (savedInstanceState == null) {
            fm.beginTransaction()
                    .replace(android.R.id.content, screenAtIndex(0))
                    .commit();
        }

        updateTitle();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_ADVERTISEMENT, createdAdvertisement);
        outState.putBoolean(STATE_EDITMODE, editMode);
    }

    /**
     * Shows the step after the current one. The last step has no next step; it finishes the
     * activity after uploading.
     */
    void goToNextScreen() {
        int nextIndex = currentScreenIndex() + 1;

        if (nextIndex < NUMBER_OF_SCREENS) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, screenAtIndex(nextIndex))
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * The first step is never on the back stack, so the number of entries is the index of the
     * step shown.
     */
    private int currentScreenIndex() {
        return getSupportFragmentManager().getBackStackEntryCount();
    }

    private Fragment screenAtIndex(int index) {
        Fragment screen;
        switch (index) {
            case 1:
                screen = AddNewEditAdvertisementScreenTwoFragment.newInstance();
                break;
            case 2:
                screen = AddNewEditAdvertisementScreenThreeFragment.newInstance();
                break;
            case 3:
                screen = AddNewEditAdvertisementScreenFourFragment.newInstance();
                break;
            default:
                screen = AddNewEditAdvertisementScreenOneFragment.newInstance();
                break;
        }
        return screen;
    }

    private void updateTitle() {
        int titleResource = editMode ? R.string.title_edit_advertisement_step : R.string.title_new_advertisement_step;
        setTitle(String.format(getString(titleResource), currentScreenIndex() + 1, NUMBER_OF_SCREENS));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up steps back through the wizard and leaves it from the first step.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    finish();
                }
                handled = true;
                break;
            default:
                // "Next" is handled by the step fragments.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
