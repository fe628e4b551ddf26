/*
 * Shows the user's profile as a list of label/value rows, with a footer that holds a menu-type
 * switch and a logout button. onAttach captures the host activity's ServerCommunication.
 * onCreateView inflates the footer, and onActivityCreated attaches it, wires its buttons and
 * requests the profile from the server. Each server reply, and each successful return from
 * EditProfileActivity, rebuilds the rows from mUserProfile through refreshProfileDataAdapter. The
 * menu type is stored under "menuType" in the "com.sylera.geeg.menu" preferences, and the activity
 * reads it again in reloadMenu. logOut is static and takes its activity and communication object
 * as arguments, so it uses no fragment state.
 */
package com.sylera.geegjob;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.login.LoginManager;
import com.sylera.geegjob.communication.OnCommunicationReady;
import com.sylera.geegjob.communication.ServerCommunication;
import com.sylera.geegjob.helpers.Helpers;
import com.sylera.geegjob.helpers.OnSingleClickListener;
import com.sylera.geegjob.models.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * This view shows the profile data of the user.
 */

public class ProfileViewFragment extends ListFragment {

    /**
     * Request code for the edit screen; onActivityResult accepts a result only when it matches
     * this value.
     */
    private final static int PROFILE_EDIT_FINISHED = 1;

    /**
     * Set only when the host is a MainContentActivity, and cleared in onDetach; the switch
     * listener checks it before using it.
     */
    private MainContentActivity mActivity;
    /**
     * Starts empty, so the edit menu item has a profile to pass even before the server reply
     * arrives.
     */
    private UserProfile mUserProfile = new UserProfile();
    /**
     * Replaced on every refresh; kept in a field so onResume can notify it. It is null until the
     * first refresh.
     */
    private ProfileViewAdapter adapter;


    /**
     * Taken from the host activity in onAttach rather than created here.
     */
    private ServerCommunication serverCommunication;
    /**
     * Inflated in onCreateView and added to the list in onActivityCreated, once the list view
     * exists.
     */
    private View mFooterView;

    private Button switchButton;
    private Button logoutButton;



    public static ProfileViewFragment newInstance() {
        ProfileViewFragment fragment = new ProfileViewFragment();
        return fragment;
    }

    public ProfileViewFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile_view , container , false);
        // Inflated without a parent because it goes into the ListView through addFooterView, not
        // into the container.
        mFooterView = inflater.inflate(R.layout.profileview_list_footer , null , false);
        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onDestroyView() {
        // Clears the adapter while the list view still exists, before the superclass tears the
        // view down.
        setListAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainContentActivity) {
            mActivity = (MainContentActivity) context;
            serverCommunication = mActivity.mServerCommunication;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu , MenuInflater inflater) {
        inflater.inflate(R.menu.menu_profile , menu);
        super.onCreateOptionsMenu(menu , inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_menu_edit:
                Intent editProfileActivity = new Intent(getActivity() , EditProfileActivity.class);
                // The profile goes out under "profileData", but the edited copy comes back under
                // "userData".
                editProfileActivity.putExtra("profileData" , mUserProfile);
                startActivityForResult(editProfileActivity , PROFILE_EDIT_FINISHED);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode , int resultCode , Intent data) {
        // Any other request code, and a cancelled edit, leave the shown profile unchanged.
        if ((requestCode == PROFILE_EDIT_FINISHED) && (resultCode == Activity.RESULT_OK)) {
            // Replaces the whole object rather than merging, so the edited copy becomes the source
            // for later rows and later edits.
            mUserProfile = (UserProfile) data.getSerializableExtra("userData");
            refreshProfileDataAdapter();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mFooterView != null) {
            // Added before refreshProfileDataAdapter sets any adapter; older ListView versions
            // accept footers only before setAdapter.
            getListView().addFooterView(mFooterView);

            switchButton = mFooterView.findViewById(R.id.button_switch_view);
            switchButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // After detach the tap does nothing, because preferences and the menu reload
                    // need the activity.
                    if (mActivity != null) {
                        // A missing "menuType" counts as "jobseeker", so
                        // the first tap switches to "advertiser".
                        SharedPreferences settings = mActivity.getSharedPreferences("com.sylera.geeg.menu" , Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        if (settings.getString("menuType" , "jobseeker").equals("jobseeker")) {
                            editor.putString("menuType" , "advertiser");
                        } else {
                            editor.putString("menuType" , "jobseeker");
                        }
                        // apply updates the in-memory preferences at once, so reloadMenu and
                        // changeSwitchButtonText below already read the new value.
                        editor.apply();
                        mActivity.reloadMenu();
                        changeSwitchButtonText();
                    }
                }
            });

            logoutButton = mFooterView.findViewById(R.id.button_logout);
            logoutButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    Helpers.hideKeyboard(getActivity());
                    logOut(serverCommunication , getActivity());
                }
            });
            // Gives the button its first label from the stored menu type before any tap.
            changeSwitchButtonText();
        }
        // Runs whether or not a footer was inflated.
        reloadUserProfileData();
    }

    //region Helpers

    public static void logOut(final ServerCommunication logoutServerComminication , final Activity mActivity) {
        // Asks for confirmation first. On "yes" it sends "user-logout", and only a non-null reply
        // clears the local login state and restarts at IntroActivity; "no" just closes the dialog.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        alertDialogBuilder.setMessage(mActivity.getString(R.string.msg_ays_logout));
        alertDialogBuilder.setPositiveButton(mActivity.getString(R.string.button_yes)
            ,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog , int which) {
                    dialog.dismiss();
                    logoutServerComminication.call("user-logout" , new OnCommunicationReady() {
                        @Override
                        public void onReady(JSONObject data) {
                            // On a null reply the dialog is already gone and every stored value
                            // stays, so the user remains signed in on this device.
                            if (data != null) {
                                //Clear login information
                                SharedPreferences defaultSettings = mActivity.getSharedPreferences("com.sylera.geeg.default_values" , Context.MODE_PRIVATE);
                                SharedPreferences.Editor defaultEditor = defaultSettings.edit();
                                // Only these four keys are removed; other values in the default
                                // preferences survive logout.
                                defaultEditor.remove("username");
                                defaultEditor.remove("session_id");
                                defaultEditor.remove("edittext_password_value");
                                defaultEditor.remove("loginEmailAddress");
                                defaultEditor.apply();

                                //Clear send application requirements
                                SharedPreferences sendApplicationPreferences = mActivity.getSharedPreferences("com.sylera.geeg.sendapplication" , Context.MODE_PRIVATE);
                                SharedPreferences.Editor sendApplicationEditor = sendApplicationPreferences.edit();
                                // clear empties the whole send-application file, unlike the
                                // selective removes above.
                                sendApplicationEditor.clear();
                                sendApplicationEditor.apply();

                                //Facebook logout
                                LoginManager.getInstance().logOut();

                                //Show intro activity
                                Intent intent = new Intent(mActivity.getBaseContext() , IntroActivity.class);
                                // NEW_TASK together with CLEAR_TASK drops every activity in the
                                // task, so Back cannot return to a signed-in screen.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                mActivity.startActivity(intent);
                                // Also finishes the calling activity.
                                mActivity.finish();

                            }
                        }
                    }, "");
                }
            });


        alertDialogBuilder.setNegativeButton(mActivity.getString(R.string.button_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
                dialog.dismiss();
            }
        });
        // Создаем AlertDialog:
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }



    /**
     * Uses the same "jobseeker" default as the switch listener, and the label names the mode a tap
     * switches to: with nothing stored, the button offers the advertiser view. Needs mActivity and
     * switchButton to be set, which holds only while the fragment is attached and after the footer
     * is wired.
     */
    private void changeSwitchButtonText() {
        SharedPreferences settings = mActivity.getSharedPreferences("com.sylera.geeg.menu" , Context.MODE_PRIVATE);
        if (settings.getString("menuType" , "jobseeker").equals("jobseeker")) {
            switchButton.setText(getString(R.string.button_switch_advertiser_view));
        } else {
            switchButton.setText(getString(R.string.button_switch_jobseeker_view));
        }
    }



    /**
     * A null response is ignored, so the previously shown rows stay on screen. A reply that comes
     * after the fragment's view is gone (the user left the profile) is ignored too.
     */
    private void reloadUserProfileData() {

        serverCommunication.call("get-user-profile" , new OnCommunicationReady() {
            @Override
            public void onReady(JSONObject data) {
                if (data != null && getView() != null) {
                    // loadJSON fills the existing object in place, so the same instance is what
                    // the edit menu item later passes on.
                    mUserProfile.loadJSON(data);
                    refreshProfileDataAdapter();
                }
            }
        } , "");
    }




    /**
     * Rebuilds the list from mUserProfile: ten fixed rows, each a map with "name" holding a
     * localized label and "value" holding the profile field, plus an optional premium row.
     */
    private void refreshProfileDataAdapter() {

        ArrayList<HashMap<String , String>> data = new ArrayList<HashMap<String , String>>();

        HashMap<String , String> firstnameRow = new HashMap<String , String>();
        firstnameRow.put("name" , getString(R.string.registration_placeholder_first_name));
        firstnameRow.put("value" , mUserProfile.getFirstName());
        data.add(firstnameRow);

        HashMap<String , String> lastNameRow = new HashMap<String , String>();
        lastNameRow.put("name" , getString(R.string.registration_placeholder_last_name));
        lastNameRow.put("value" , mUserProfile.getLastName());
        data.add(lastNameRow);

        HashMap<String , String> emailRow = new HashMap<String , String>();
        emailRow.put("name" , getString(R.string.registration_placeholder_email));
        emailRow.put("value" , mUserProfile.getEmail());
        data.add(emailRow);

        HashMap<String , String> phoneRow = new HashMap<String , String>();
        phoneRow.put("name" , getString(R.string.registration_placeholder_phonenumber));
        phoneRow.put("value" , mUserProfile.getPhone());
        data.add(phoneRow);

        HashMap<String , String> invoiceNameRow = new HashMap<String , String>();
        invoiceNameRow.put("name" , getString(R.string.registration_placeholder_invoice_name));
        invoiceNameRow.put("value" , mUserProfile.getInvoiceName());
        data.add(invoiceNameRow);

        HashMap<String , String> zipRow = new HashMap<String , String>();
        zipRow.put("name" , getString(R.string.registration_placeholder_zip));
        zipRow.put("value" , mUserProfile.getPostalCode());
        data.add(zipRow);

        HashMap<String , String> cityRow = new HashMap<String , String>();
        cityRow.put("name" , getString(R.string.registration_placeholder_city));
        cityRow.put("value" , mUserProfile.getCity());
        data.add(cityRow);

        HashMap<String , String> addressRow = new HashMap<String , String>();
        addressRow.put("name" , getString(R.string.registration_placeholder_address));
        addressRow.put("value" , mUserProfile.getAddress1());
        data.add(addressRow);

        HashMap<String , String> addressOtherRow = new HashMap<String , String>();
        addressOtherRow.put("name" , getString(R.string.registration_placeholder_address_other));
        addressOtherRow.put("value" , mUserProfile.getAddress2());
        data.add(addressOtherRow);

        HashMap<String , String> countyRow = new HashMap<String , String>();
        countyRow.put("name" , getString(R.string.registration_placeholder_county));
        countyRow.put("value" , mUserProfile.getStateOrProvince());
        data.add(countyRow);


        // The premium row is added only for a non-null, non-empty date string. With "" the list
        // has 10 rows; with a date it has 11.
        if (mUserProfile != null) {
            if (mUserProfile.getPremiumUntilDateAsString() != null) {
                if (mUserProfile.getPremiumUntilDateAsString().length() > 0) {
                    HashMap<String , String> premiumUntilRow = new HashMap<String , String>();
                    premiumUntilRow.put("name" , getString(R.string.registration_placeholder_premium_until));
                    premiumUntilRow.put("value" , mUserProfile.getPremiumUntilDateAsString());
                    data.add(premiumUntilRow);
                }
            }
        }


        // A new adapter is built on every call, and the field is updated so onResume notifies the
        // current one.
        adapter = new ProfileViewAdapter(mActivity , data);
        getListView().setAdapter(null);
        getListView().setAdapter(adapter);
    }

    //endregion
}
