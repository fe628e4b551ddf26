/*
 * Handles the step where the advertiser name and an optional logo are set. The name field and logo
 * preview are filled from the activity's shared CreatedAdvertisement. Tapping the logo field opens
 * a chooser activity, whose result replaces the fragment's own logo field and refreshes the
 * preview. The name and the current logo are written back to the model together only when the Next
 * menu item passes the name check, so a logo picked without then pressing Next does not reach the
 * model.
 */
package com.sylera.geegjob;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.ImageView;

import com.sylera.geegjob.helpers.Helpers;
import com.sylera.geegjob.helpers.OnSingleClickListener;
import com.sylera.geegjob.models.CreatedAdvertisement;
import com.sylera.geegjob.models.Logo;
import com.squareup.picasso.Picasso;

public class AddNewEditAdvertisementScreenTwoFragment extends Fragment {

    private TextInputEditText advertiserNameEditText;
    private ImageView logoImageView;
    private TextInputEditText logoChooserEditText;
    /**
     * Logo currently shown. It starts from the model's logo, is replaced by chooser results, and
     * may stay null, which validation allows.
     */
    private Logo logo;

    /**
     * Request code used to recognise the chooser's result in onActivityResult.
     */
    private static int REQUEST_LOGO_CHOOSE = 1;

    public static AddNewEditAdvertisementScreenTwoFragment newInstance() {
        AddNewEditAdvertisementScreenTwoFragment newFragment = new AddNewEditAdvertisementScreenTwoFragment();
        return newFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_advertisement_screen_two, container, false);

        advertiserNameEditText = view.findViewById(R.id.input_advertiserName);
        logoImageView = view.findViewById(R.id.logoImageView);

        CreatedAdvertisement createdAdvertisement = ((AddNewEditAdvertisementActivity)getActivity()).createdAdvertisement;

        advertiserNameEditText.setText(createdAdvertisement.getAdvertiserName());

        // loadLogo needs logo to be set, so it is only called when the model already has one.
        if(createdAdvertisement.getLogo() != null){
            logo = createdAdvertisement.getLogo();
            loadLogo();
        }

        logoChooserEditText = view.findViewById(R.id.input_logoChooser);
        logoChooserEditText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                chooseLogo();
            }
        });

        Helpers.requestFocus(getActivity(), advertiserNameEditText);

        return view;
    }

    /**
     * Loads the logo URL with Picasso, showing a placeholder until the image arrives; a logo
     * without a URL clears the image view instead.
     */
    private void loadLogo() {
        if(logo.getLogoURL() != null){
            Picasso.with(getContext())
                    .load(logo.getLogoURL())
                    .placeholder(R.drawable.logo_placeholder)
                    .into(logoImageView);
        }else{
            logoImageView.setImageBitmap(null);
        }
    }

    private void chooseLogo() {
        Intent logoChooserActivity = new Intent(getActivity(), LogoChooserActivity.class);
        startActivityForResult(logoChooserActivity, REQUEST_LOGO_CHOOSE);
    }

    /**
     * Only the advertiser name is required, and whitespace-only names are rejected. The logo is
     * saved as it is, possibly null, in the same step as the name.
     */
    private void validateAndGoToNextScreen() {

        String errorMessage = null;

        // Check advertiser name
        if(advertiserNameEditText.getText().toString().trim().isEmpty()) {
            errorMessage = getString(R.string.err_msg_missing_advertiser);
            Helpers.requestFocus(getActivity(), advertiserNameEditText);
        }
        if(errorMessage != null){
            Helpers.showAlert(getActivity(), errorMessage, getString(R.string.button_ok));
        }
        else{
            CreatedAdvertisement createdAdvertisement = ((AddNewEditAdvertisementActivity)getActivity()).createdAdvertisement;

            createdAdvertisement.setAdvertiserName(advertiserNameEditText.getText().toString());
            createdAdvertisement.setLogo(logo);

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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent currentIntent) {
        super.onActivityResult(requestCode, resultCode, currentIntent);

        if(requestCode == REQUEST_LOGO_CHOOSE){
            if (resultCode == Activity.RESULT_OK) {
                // A successful result without the logo extra leaves the current logo and preview
                // unchanged.
                if(currentIntent.hasExtra("logo")){
                    logo = (Logo) currentIntent.getSerializableExtra("logo");
                    loadLogo();
                }
            }
        }
    }

}
