/*
 * Robolectric tests that drive the account screens through their views. Each test then checks the
 * result twice: in the app's stored preferences and by calling the server with the stored session.
 * Most tests first register an account under a unique e-mail through the API or the form. The
 * private helpers wrap the repeated checks: that the main screen opened with its task cleared,
 * which profile the stored session belongs to, and which menu type was saved.
 */
package com.sylera.geegjob;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.StandInFacebookUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 3: registering, logging in and a forgotten password, from the intro screen on. */
public class AccountsTest extends AppTest {

    /**
     * Consumes the next activity started by a, so it must run after the action that opens the main
     * screen and before anything else reads started activities. FLAG_ACTIVITY_CLEAR_TASK means the
     * sign-in screens do not stay on the back stack.
     */
    private static void assertMainOpened(Activity a) throws InterruptedException {
        Intent main = nextStarted(a);
        assertEquals(MainContentActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /** The stored session's profile, as the server now holds it. */
    private static JSONObject storedSessionProfile() throws Exception {
        // The session id comes from the app's default preferences; when none is stored, an empty
        // id is sent.
        return ok(post("get-user-profile", auth(defaults().getString("session_id", ""))));
    }

    private static String menuType() {
        // The drawer type sits in its own preferences file, not the defaults, so clearing the
        // defaults does not reset it. It is null when no login has stored one.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.sylera.geeg.menu", Context.MODE_PRIVATE)
                .getString("menuType", null);
    }

    /**
     * Depth-first search in child order for the first TextView whose text equals s exactly.
     * Returns null when nothing matches, so a caller that clicks the result fails with a
     * NullPointerException on a missing label.
     */
    private static View viewWithText(View v, String s) {
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) v).getChildAt(i), s);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Registers the account straight through the API, skipping the screens, so the login tests
     * start from an existing user; the reply is returned unchecked.
     */
    private static JSONObject account(String email, String password) throws Exception {
        return post("user-registration", new JSONObject().put("email", email).put("psw", password)
                .put("first_name", "Anna").put("last_name", "Test"));
    }

    @Test
    public void registerWithFormStoresSessionAndOpensMain() throws Exception {
        IntroActivity intro = start(IntroActivity.class, null);
        intro.findViewById(R.id.loginRegisterButton).performClick();
        RegistrationActivity reg = open(intro, RegistrationActivity.class);
        String email = uniqueEmail();
        type(reg, R.id.input_first_name, "Eva");
        type(reg, R.id.input_last_name, "Kovacs");
        type(reg, R.id.input_email, email);
        type(reg, R.id.input_password, "secret123");
        type(reg, R.id.input_password_again, "secret123");
        reg.findViewById(R.id.button_register).performClick();

        assertEquals(text(R.string.message_registration_success), confirmAlert());
        assertMainOpened(reg);
        JSONObject profile = storedSessionProfile();
        assertEquals(email, profile.getString("email"));
        assertEquals("Eva", profile.getString("first_name"));
        // The display name stored in preferences is the typed first and last name joined by a
        // single space.
        assertEquals("Eva Kovacs", defaults().getString("username", null));
    }

    @Test
    public void registrationFormErrorsShowTheirAlerts() throws Exception {
        RegistrationActivity reg = start(RegistrationActivity.class, null);
        type(reg, R.id.input_first_name, "Eva");
        type(reg, R.id.input_last_name, "Kovacs");
        // Each round fixes the field that failed in the round before and breaks one other rule, so
        // each alert is checked on its own: e-mail format, then password length, then the two
        // passwords matching.
        type(reg, R.id.input_email, "eva@");
        type(reg, R.id.input_password, "secret123");
        type(reg, R.id.input_password_again, "secret123");
        tap(reg.findViewById(R.id.button_register));
        assertEquals(text(R.string.err_msg_notvalid_email), alertMessage());

        type(reg, R.id.input_email, uniqueEmail());
        type(reg, R.id.input_password, "short");
        type(reg, R.id.input_password_again, "short");
        tap(reg.findViewById(R.id.button_register));
        assertEquals(text(R.string.err_msg_password_short), alertMessage());

        type(reg, R.id.input_password, "secret123");
        type(reg, R.id.input_password_again, "secret124");
        tap(reg.findViewById(R.id.button_register));
        assertEquals(text(R.string.err_msg_missing_passwords_nomatch), alertMessage());

        // Lets a second of queued main-looper work run, so a delayed screen change or session
        // store would already have happened before the two asserts below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(reg).getNextStartedActivity());
        assertNull(defaults().getString("session_id", null));
    }

    @Test
    public void registerAndLogInWithFacebook() throws Exception {
        RegistrationActivity reg = start(RegistrationActivity.class, null);
        reg.findViewById(R.id.facebookLoginButton).performClick();
        assertEquals(text(R.string.message_registration_success), confirmAlert());
        assertMainOpened(reg);
        JSONObject profile = storedSessionProfile();
        assertEquals(StandInFacebookUser.EMAIL, profile.getString("email"));
        assertEquals(StandInFacebookUser.FIRST_NAME, profile.getString("first_name"));
        assertEquals(StandInFacebookUser.LAST_NAME, profile.getString("last_name"));

        // Clearing all default preferences drops the session that registration stored. The
        // following login must store a new one for storedSessionProfile to find the profile.
        defaults().edit().clear().commit();
        LoginActivity login = start(LoginActivity.class, new Intent().putExtra("isAdvertiserLogin", false));
        login.findViewById(R.id.facebookLoginButton).performClick();
        assertMainOpened(login);
        assertEquals(StandInFacebookUser.EMAIL, storedSessionProfile().getString("email"));
    }

    @Test
    public void logInFromBothIntroEntriesRemembersEmail() throws Exception {
        String email = uniqueEmail();
        account(email, "secret123");

        IntroActivity intro = start(IntroActivity.class, null);
        viewWithText(intro.getWindow().getDecorView(), text(R.string.btn_intro_login)).performClick();
        LoginActivity login = open(intro, LoginActivity.class);
        type(login, R.id.editText_email, email);
        type(login, R.id.editText_password, "secret123");
        // Turning on remember-email here is what makes the advertiser login below open with the
        // e-mail already filled in.
        login.findViewById(R.id.switch_remember_email).performClick();
        login.findViewById(R.id.button_login).performClick();
        assertMainOpened(login);
        assertEquals("jobseeker", menuType());
        assertEquals(email, storedSessionProfile().getString("email"));

        // Only the session is removed, not the whole preferences, so the remembered e-mail
        // survives for the second login.
        defaults().edit().remove("session_id").commit();
        // This is the second entry on the same intro screen; its login must store "advertiser" as
        // the menu type, where the first login stored "jobseeker".
        tap(intro.findViewById(R.id.loginAsAdvertiserButton));
        LoginActivity advertiserLogin = open(intro, LoginActivity.class);
        assertEquals(email, ((TextView) advertiserLogin.findViewById(R.id.editText_email)).getText().toString());
        type(advertiserLogin, R.id.editText_password, "secret123");
        advertiserLogin.findViewById(R.id.button_login).performClick();
        assertMainOpened(advertiserLogin);
        assertEquals("advertiser", menuType());
        assertEquals(email, storedSessionProfile().getString("email"));
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        String email = uniqueEmail();
        account(email, "secret123");
        LoginActivity login = start(LoginActivity.class, new Intent());
        type(login, R.id.editText_email, email);
        type(login, R.id.editText_password, "secret124");
        login.findViewById(R.id.button_login).performClick();

        // The expected text is a literal, not a string resource, because the alert shows the
        // message the server sent.
        assertEquals("Wrong e-mail address or password.", alertMessage());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(defaults().getString("session_id", null));
    }

    @Test
    public void forgotPasswordFromLoginShowsServerReply() throws Exception {
        String email = uniqueEmail();
        account(email, "secret123");
        LoginActivity login = start(LoginActivity.class, new Intent());
        type(login, R.id.editText_email, email);
        login.findViewById(R.id.textView_forgot_password).performClick();
        ForgotPasswordActivity forgot = open(login, ForgotPasswordActivity.class);
        // The e-mail typed on the login screen must be carried over into the reset screen's field.
        assertEquals(email, ((TextView) forgot.findViewById(R.id.editText_forgotEmail)).getText().toString());
        forgot.findViewById(R.id.button_reset).performClick();

        assertEquals("We have sent a new password to " + email + ".", confirmAlert());
        assertTrue(forgot.isFinishing());
        // Checked directly against the API with the password set before the reset; the reply's
        // status_code must be 100.
        JSONObject oldLogin = post("user-login", new JSONObject().put("email", email).put("psw", "secret123"));
        assertEquals(100, oldLogin.getInt("status_code"));
    }
}
