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

    CreatedAdvertisement createdAdvertisement;
    boolean editMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        editMode = getIntent().getBooleanExtra("editMode", false);
        createdAdvertisement = (CreatedAdvertisement) getIntent().getSerializableExtra("advertisement");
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

        fm.beginTransaction()
                .replace(android.R.id.content, screenAtIndex(0))
                .commit();

        updateTitle();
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
