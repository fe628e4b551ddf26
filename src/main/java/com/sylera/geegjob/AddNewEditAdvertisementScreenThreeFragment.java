/*
 * Handles the step where the free-text job details are entered. The field is filled from the
 * activity's shared CreatedAdvertisement and focused when the view is built. The Next menu item
 * copies the text back into the model after a non-empty check, and then the activity advances.
 */
package com.sylera.geegjob;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.sylera.geegjob.helpers.Helpers;
import com.sylera.geegjob.models.CreatedAdvertisement;

public class AddNewEditAdvertisementScreenThreeFragment extends Fragment {

    private TextInputEditText advertisementDetailEditText;

    public static AddNewEditAdvertisementScreenThreeFragment newInstance() {
        AddNewEditAdvertisementScreenThreeFragment newFragment = new AddNewEditAdvertisementScreenThreeFragment();
        return newFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that the Next item from onCreateOptionsMenu is shown and routed here.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_advertisement_screen_three, container, false);

        advertisementDetailEditText = view.findViewById(R.id.input_advertisement_details);

        // Assumes the host is AddNewEditAdvertisementActivity, whose model keeps the text between
        // step switches.
        CreatedAdvertisement createdAdvertisement = ((AddNewEditAdvertisementActivity)getActivity()).createdAdvertisement;

        advertisementDetailEditText.setText(createdAdvertisement.getJobDetailText());

        Helpers.requestFocus(getActivity(), advertisementDetailEditText);

        return view;
    }

    /**
     * Text made only of whitespace fails the trimmed check, while accepted text is stored
     * untrimmed. Nothing is written to the model when the check fails, and the activity does not
     * advance.
     */
    private void validateAndGoToNextScreen() {

        String errorMessage = null;

        // Check advertisement details
        if(advertisementDetailEditText.getText().toString().trim().isEmpty()) {
            errorMessage = getString(R.string.err_msg_missing_advertisement_detail);
            Helpers.requestFocus(getActivity(), advertisementDetailEditText);
        }
        if(errorMessage != null){
            Helpers.showAlert(getActivity(), errorMessage, getString(R.string.button_ok));
        }
        else{
            CreatedAdvertisement createdAdvertisement = ((AddNewEditAdvertisementActivity)getActivity()).createdAdvertisement;

            createdAdvertisement.setJobDetailText(advertisementDetailEditText.getText().toString());

            ((AddNewEditAdvertisementActivity)getActivity()).goToNextScreen();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_add_advertisement, menu);
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toReturn = false;
        switch (item.getItemId()) {
            // Next is consumed here; any other item goes to the default handler.
            case R.id.action_menu_next: {
                validateAndGoToNextScreen();
                toReturn = true;
                break;
            }
            default:
                toReturn = super.onOptionsItemSelected(item);
                break;
        }
        return toReturn;
    }
}
