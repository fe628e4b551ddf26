/*
 * Exercises the profile screens and the remote logger under Robolectric against the shared server.
 * Profile cases sign up a fresh account, open the profile through the drawer's first entry on one
 * MainContentActivity kept in main, and drive the edit, change-password and delete screens by
 * starting each from the intent the previous screen started, handing results back with
 * receiveResult. Outcomes are checked both on screen and with direct server calls such as
 * user-login and get-user-profile. The logger cases read the pending logs kept in preferences and
 * the logs the server received, and toggle the active network to keep logs pending.
 */
package com.sylera.geegjob;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sylera.geegjob.helpers.GeegRemoteLogger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile jobs (view, edit, password, views, logout, delete) and the remote log. */
public class ProfileTest extends AppTest {

    /**
     * Created on the first openProfile and reused, so later menu clicks and results reach the same
     * activity.
     */
    private MainContentActivity main;

    /** Opens the profile from the drawer's first entry and waits for the server's rows. */
    private ProfileViewFragment openProfile() throws InterruptedException {
        if (main == null) {
            main = start(MainContentActivity.class, new Intent());
        }
        ListView drawer = main.findViewById(R.id.navList);
        drawer.performItemClick(null, 0, 0);
        // Waits for both the profile fragment and at least one row, since the rows come from the
        // server.
        idleUntil(() -> content() instanceof ProfileViewFragment && rows().size() > 0);
        return (ProfileViewFragment) content();
    }

    private Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContent);
    }

    /** The profile rows as shown: label to value. */
    private Map<String, String> rows() {
        Map<String, String> rows = new HashMap<>();
        ListView list = ((ProfileViewFragment) content()).getListView();
        ListAdapter adapter = list.getAdapter();
        // Stops before the footer rows, and yields an empty map while the adapter is unset.
        for (int i = 0; adapter != null && i < list.getCount() - list.getFooterViewsCount(); i++) {
            // Each row view is made afresh from the adapter, so rows scrolled out of view are read
            // too; a repeated label keeps its last value.
            View row = adapter.getView(i, null, list);
            rows.put(((TextView) row.findViewById(R.id.profileRowNameTextView)).getText().toString(),
                    ((TextView) row.findViewById(R.id.profileRowValueTextView)).getText().toString());
        }
        return rows;
    }

    /** The profile list's footer with the switch and logout buttons. */
    private static View footer(ProfileViewFragment profile) {
        ListView list = profile.getListView();
        // The last position is the footer, which rows leaves out.
        return list.getAdapter().getView(list.getCount() - 1, null, list);
    }

    /** Opens the edit screen from the profile's menu. */
    private EditProfileActivity openEdit() throws InterruptedException {
        openProfile();
        shadowOf(main).clickMenuItem(R.id.action_menu_edit);
        // The edit screen is started from the intent the menu action started.
        return start(EditProfileActivity.class, nextStarted(main));
    }

    /** Waits for an app alert (not the loading dialog). */
    private static AlertDialog alert() throws InterruptedException {
        idleUntil(AppTest::alertShowing);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the positive button; the dialog runs the click and closes through the main looper. */
    private static void tapYes(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Without the idle, the click's work and the dismissal stay queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int login(String email, String password) throws Exception {
        // status_code 0 means signed in; the cases below expect 100 for a rejected login.
        return post("user-login", new JSONObject().put("email", email).put("psw", password)).getInt("status_code");
    }

    @Test
    public void profileShowsServerDataAndEditReachesServer() throws Exception {
        String email = uniqueEmail();
        String session = signUp(email, "password1");
        // City and phone are set on the server before the profile opens, so the rows must show
        // them.
        post("set-user-profile", auth(session).put("city", "Debrecen").put("phone", "+3630111"));

        openProfile();
        Map<String, String> rows = rows();
        assertEquals("Anna", rows.get(text(R.string.registration_placeholder_first_name)));
        assertEquals(email, rows.get(text(R.string.registration_placeholder_email)));
        assertEquals("Debrecen", rows.get(text(R.string.registration_placeholder_city)));
        assertEquals("+3630111", rows.get(text(R.string.registration_placeholder_phonenumber)));

        shadowOf(main).clickMenuItem(R.id.action_menu_edit);
        Intent editIntent = nextStarted(main);
        EditProfileActivity edit = start(EditProfileActivity.class, editIntent);
        assertEquals("Debrecen", ((TextView) edit.findViewById(R.id.input_city)).getText().toString());
        type(edit, R.id.input_city, "Szeged");
        type(edit, R.id.input_first_name, "Berta");
        shadowOf(edit).clickMenuItem(R.id.action_menu_save);
        // Saving finishes the edit screen only after its server call.
        idleUntil(edit::isFinishing);
        // Handing the result back makes the profile show the edited values without reopening it.
        shadowOf(main).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

        assertEquals("Szeged", rows().get(text(R.string.registration_placeholder_city)));
        assertEquals("Berta", rows().get(text(R.string.registration_placeholder_first_name)));
        JSONObject stored = post("get-user-profile", auth(session));
        assertEquals("Szeged", stored.getString("city"));
        assertEquals("Berta", stored.getString("first_name"));
        // The phone was not edited and must survive the save.
        assertEquals("+3630111", stored.getString("phone"));
    }

    @Test
    public void leavingTheProfileBeforeItsReply() throws Exception {
        signUp(uniqueEmail(), "password1");
        openProfile();
        // Lets the first load settle before the quick switch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The profile is opened and left for About at once; its reply comes to the left fragment.
        ListView drawer = main.findViewById(R.id.navList);
        drawer.performItemClick(null, 0, 0);
        drawer.performItemClick(null, menuPosition(main, "about"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Waits until the latest dialog is no longer showing; About must then still be the
        // content.
        idleUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(content() instanceof AboutViewFragment);
    }

    @Test
    public void editProfileErrors() throws Exception {
        String taken = uniqueEmail();
        signUp(taken, "password1");
        String email = uniqueEmail();
        String session = signUp(email, "password1");
        EditProfileActivity edit = openEdit();

        // A single space counts as a missing first name.
        type(edit, R.id.input_first_name, " ");
        shadowOf(edit).clickMenuItem(R.id.action_menu_save);
        assertEquals(text(R.string.err_msg_missing_first_name), alertMessage());
        type(edit, R.id.input_first_name, "Anna");
        type(edit, R.id.input_email, "not-an-address");
        shadowOf(edit).clickMenuItem(R.id.action_menu_save);
        assertEquals(text(R.string.err_msg_notvalid_email), alertMessage());

        // The server refuses an e-mail address another account uses: its message shows, the screen stays.
        type(edit, R.id.input_email, taken);
        shadowOf(edit).clickMenuItem(R.id.action_menu_save);
        // The refusal text comes from the server and is shown in an alert.
        assertEquals("Another account uses this e-mail address.", shadowOf(alert()).getMessage().toString());
        assertFalse(edit.isFinishing());
        // The refused address was not stored.
        assertEquals(email, post("get-user-profile", auth(session)).getString("email"));
    }

    @Test
    public void changePasswordFromEditProfile() throws Exception {
        String email = uniqueEmail();
        signUp(email, "oldpassword");
        EditProfileActivity edit = openEdit();
        // Tapping the password field opens the change-password screen instead of editing in place.
        edit.findViewById(R.id.input_password).performClick();
        ChangePasswordActivity change = start(ChangePasswordActivity.class, nextStarted(edit));

        type(change, R.id.editText_oldpassword, "oldpassword");
        type(change, R.id.editText_newpassword, "newpassword");
        type(change, R.id.editText_newpassword_again, "newpassword");
        change.findViewById(R.id.button_reset).performClick();
        assertEquals("Your password has been changed.", confirmAlert());
        assertTrue(change.isFinishing());

        // Only the new password signs in now.
        assertEquals(0, login(email, "newpassword"));
        assertEquals(100, login(email, "oldpassword"));
    }

    @Test
    public void changePasswordErrors() throws Exception {
        String email = uniqueEmail();
        signUp(email, "oldpassword");
        ChangePasswordActivity change = start(ChangePasswordActivity.class, new Intent());
        // Each row is old password, new, repeat and the expected alert; the first two expect the
        // app's own strings, the third a literal text.
        String[][] cases = {
                {"oldpassword", "short", "short", text(R.string.err_msg_password_short)},
                {"oldpassword", "newpassword", "newpassworX", text(R.string.err_msg_new_passwords_dont_match)},
                {"wrongpassword", "newpassword", "newpassword", "The old password is wrong."},
        };
        for (String[] c : cases) {
            type(change, R.id.editText_oldpassword, c[0]);
            type(change, R.id.editText_newpassword, c[1]);
            type(change, R.id.editText_newpassword_again, c[2]);
            tap(change.findViewById(R.id.button_reset));
            assertEquals(c[3], alertMessage());
        }
        // No case changed the password.
        assertEquals(0, login(email, "oldpassword"));
    }

    @Test
    public void switchBetweenJobseekerAndAdvertiserViews() throws Exception {
        signUp(uniqueEmail(), "password1");
        // The footer's switch moves to the advertiser home screen and stores the role under
        // menuType.
        footer(openProfile()).findViewById(R.id.button_switch_view).performClick();
        idleUntil(() -> content() instanceof MyAdvertisementListFragment);
        assertEquals("advertiser", main.getSharedPreferences("com.sylera.geeg.menu", 0).getString("menuType", null));

        // openProfile reuses main, whose button now offers the job-seeker view.
        TextView switchButton = footer(openProfile()).findViewById(R.id.button_switch_view);
        assertEquals(text(R.string.button_switch_jobseeker_view), switchButton.getText().toString());
        switchButton.performClick();
        idleUntil(() -> content() instanceof AdvertisementListFragment);
        assertEquals("jobseeker", main.getSharedPreferences("com.sylera.geeg.menu", 0).getString("menuType", null));
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        String session = signUp(uniqueEmail(), "password1");
        footer(openProfile()).findViewById(R.id.button_logout).performClick();
        // Logout is confirmed through an alert before it runs.
        confirmAlert();

        Intent next = nextStarted(main);
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The session id is removed locally and rejected by the server afterwards.
        assertNull(defaults().getString("session_id", null));
        assertEquals(100, post("get-user-profile", auth(session)).getInt("status_code"));
    }

    @Test
    public void deleteProfileRemovesTheAccount() throws Exception {
        String email = uniqueEmail();
        signUp(email, "password1");
        EditProfileActivity edit = openEdit();

        // A wrong password shows the server's message and keeps the account.
        edit.findViewById(R.id.button_delete_profile).performClick();
        // Two dialogs follow: a confirmation, then a password prompt whose view is the EditText.
        confirmAlert();
        AlertDialog ask = alert();
        ((EditText) shadowOf(ask).getView()).setText("wrongpassword");
        tapYes(ask);
        // The refusal is shown and the account still signs in.
        assertEquals("Wrong password.", alertMessage());
        assertEquals(0, login(email, "password1"));

        tap(edit.findViewById(R.id.button_delete_profile));
        confirmAlert();
        ask = alert();
        ((EditText) shadowOf(ask).getView()).setText("password1");
        tapYes(ask);
        assertEquals("Your profile has been deleted.", confirmAlert());

        // Deletion sends the user to LoginActivity, unlike logout, which opens the intro.
        assertEquals(LoginActivity.class.getName(), nextStarted(edit).getComponent().getClassName());
        assertNull(defaults().getString("session_id", null));
        assertEquals(100, login(email, "password1"));
    }

    // ---- GeegRemoteLogger ----

    /** The logs stored as pending, as the logger keeps them. */
    private static JSONArray pendingLogs() {
        try {
            // Defaults to an empty array when nothing is kept.
            return new JSONArray(RuntimeEnvironment.getApplication().getSharedPreferences("com.sylera.geeg.remotelogs",
                    Context.MODE_PRIVATE).getString("pendingLogs", "[]"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The UUID of the latest pending log with this text, or null. */
    private static String pendingUuid(String text) {
        JSONArray logs = pendingLogs();
        String found = null;
        for (int i = 0; i < logs.length(); i++) {
            // Later matches overwrite earlier ones, so the last one in the array wins.
            if (text.equals(logs.optJSONObject(i).optString("log_text"))) found = logs.optJSONObject(i).optString("log_uuid");
        }
        return found;
    }

    private static boolean isPending(String uuid) {
        // A text search over the whole array, enough for a unique UUID.
        return pendingLogs().toString().contains(uuid);
    }

    /** The log the server received with this UUID, or null. */
    private static JSONObject serverLog(String uuid) {
        try {
            // Reads every log the server has received.
            JSONArray logs = new JSONArray(new String(get(server.baseUrl() + "logs"), StandardCharsets.UTF_8));
            for (int i = 0; i < logs.length(); i++) {
                if (uuid.equals(logs.getJSONObject(i).optString("log_uuid"))) return logs.getJSONObject(i);
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void warningLogFromApplicationStartReachesServer() throws Exception {
        // Queued during application start, so it is pending before the case does anything.
        String uuid = pendingUuid("Could not load FFMpeg library");
        assertNotNull(uuid);

        // Sent means present on the server and gone from the pending list.
        idleUntil(() -> serverLog(uuid) != null && !isPending(uuid));
        JSONObject log = serverLog(uuid);
        assertEquals("warning", log.getString("log_flag"));
        assertEquals("Could not load FFMpeg library", log.getString("log_text"));
        assertTrue(log.getString("log_meta").startsWith("Android "));
    }

    @Test
    public void logsLeftPendingOfflineAreSentOnceOnline() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network info to restore it; null makes the device look offline.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // A random UUID in each text keeps pendingUuid from matching logs of other cases.
        String first = "offline warning " + UUID.randomUUID();
        String second = "offline warning " + UUID.randomUUID();
        GeegRemoteLogger.sharedLogger().sendWarningLog(first);
        GeegRemoteLogger.sharedLogger().sendWarningLog(second);
        // After a second of idling both logs must still be pending and absent from the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String firstUuid = pendingUuid(first);
        String secondUuid = pendingUuid(second);
        assertNotNull(firstUuid);
        assertNotNull(secondUuid);
        assertNull(serverLog(firstUuid));
        assertNull(serverLog(secondUuid));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Back online, the pending logs are flushed explicitly.
        GeegRemoteLogger.sharedLogger().sendAllPendingLogs();
        idleUntil(() -> serverLog(firstUuid) != null && serverLog(secondUuid) != null
                && !isPending(firstUuid) && !isPending(secondUuid));
    }
}
