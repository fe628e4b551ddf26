package com.sylera.geegjob;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sylera.geegjob.menu.MenuNavigationItem;
import com.sylera.geegjob.models.Advertisement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import geegserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that drive the app's screens against the API server replacement in stubs/:
 * one server for each test class, the app pointed at it by the geeg.api_url setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static ApiServer server;

    /**
     * Before the class's tests: Robolectric creates each test's application, whose onCreate already
     * calls the server, before @Before (and before a static initializer, which runs with the first instance).
     */
    @BeforeClass
    public static void startServer() {
        // A fresh server for each class: the classes do not see each other's data.
        if (server != null) {
            server.stop();
        }
        server = ApiServer.start(0);
        useServer();
    }

    /** Again before each test: a test may have pointed the app elsewhere. */
    @Before
    public void pointAppAtServer() {
        useServer();
    }

    static void useServer() {
        System.setProperty("geeg.api_url", server.baseUrl());
        System.setProperty("geeg.linkedin_url", server.linkedInUrl());
    }

    /** Idles the main looper until done: loopj and Picasso deliver there. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        boolean ok;
        // Asked once a round: a check may take what it waits for (nextStarted).
        while (!(ok = done.getAsBoolean()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("timed out", ok);
    }

    static SharedPreferences defaults() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.sylera.geeg.default_values", Context.MODE_PRIVATE);
    }

    /** Waits for the next alert (not the loading dialog) and returns its message. */
    static String alertMessage() throws InterruptedException {
        idleUntil(AppTest::alertShowing);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        return message;
    }

    /** An alert shows; ServerCommunication's loading dialog (a ProgressDialog) does not count. */
    static boolean alertShowing() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits for the activity to start the next one and returns its intent. */
    static Intent nextStarted(Activity a) throws InterruptedException {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String uniqueEmail() {
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** A call straight to the server, for a test's setup; returns the reply. */
    static JSONObject post(String command, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + command).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream is = c.getInputStream()) {
            return new JSONObject(new String(is.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * POSTs a multipart/form-data form to an upload link: the text fields (name, value pairs), then
     * one file part. Returns the reply.
     */
    static JSONObject postForm(String url, String[][] fields, String fileField, String filename, String type, byte[] data) throws Exception {
        String boundary = "----b" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String[] f : fields) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + filename
                + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(data);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toByteArray());
        }
        try (InputStream is = c.getInputStream()) {
            return new JSONObject(new String(is.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Registers an account on the server and stores its session as the app would. */
    static String signUp(String email, String password) throws Exception {
        JSONObject reply = post("user-registration", new JSONObject().put("email", email).put("psw", password)
                .put("first_name", "Anna").put("last_name", "Test"));
        String session = reply.getString("session_id");
        defaults().edit().putString("session_id", session).commit();
        return session;
    }

    // ---- driving the screens ----

    /** A string resource of the app. */
    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        CharSequence t = ((TextView) a.findViewById(id)).getText();
        return t == null ? "" : t.toString();
    }

    /** A tap after the single-click guard's 600 ms. */
    static void tap(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        v.performClick();
    }

    /** The next screen opened by a: its class is checked and it is built. */
    static <T extends Activity> T open(Activity a, Class<T> cls) throws InterruptedException {
        Intent next = nextStarted(a);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return start(cls, next);
    }

    /** Hands the screen's result back to the one that started it. */
    static void answer(Activity host, Intent started, Activity screen) {
        assertTrue(screen.isFinishing());
        shadowOf(host).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next alert (not the loading dialog), presses the button and returns its message. */
    static String answerAlert(int button) throws InterruptedException {
        idleUntil(AppTest::alertShowing);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /** Waits for the next alert, presses its positive button and returns its message. */
    static String confirmAlert() throws InterruptedException {
        return answerAlert(DialogInterface.BUTTON_POSITIVE);
    }

    /** What LoginActivity stores for the role logged in: "jobseeker" or "advertiser". */
    static void setRole(String menuType) {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.sylera.geeg.menu", Context.MODE_PRIVATE)
                .edit().putString("menuType", menuType).commit();
    }

    /** The position of the drawer entry with this id. */
    static int menuPosition(MainContentActivity main, String id) {
        ListView menu = main.findViewById(R.id.navList);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuNavigationItem) menu.getAdapter().getItem(i)).menuIdentifier.equals(id)) return i;
        }
        throw new AssertionError("no entry " + id);
    }

    /** Whether the drawer entry shows its mark (the new-message badge). */
    static boolean badgeShown(MainContentActivity main, String id) {
        ListView menu = main.findViewById(R.id.navList);
        View row = menu.getAdapter().getView(menuPosition(main, id), null, menu);
        return row.findViewById(R.id.menuRightIconView).getVisibility() == View.VISIBLE;
    }

    /** The advertiser's My ads, once the main screen shows it. */
    static MyAdvertisementListFragment myAds(MainContentActivity main) throws InterruptedException {
        idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragmentContent) instanceof MyAdvertisementListFragment);
        return (MyAdvertisementListFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragmentContent);
    }

    /** The list of a list screen. */
    static RecyclerView list(Activity a) {
        return a.findViewById(R.id.advertisement_list_recycler_view);
    }

    /** The row view at this position, scrolled into sight. */
    static View row(RecyclerView list, int position) throws InterruptedException {
        list.scrollToPosition(position);
        idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null && !list.isLayoutRequested());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The shown row that shows this text. */
    static View row(RecyclerView rows, String shown) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains(shown)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + shown);
    }

    /** Taps the first row of the list whose texts include this one. */
    static void tapRowWithText(RecyclerView list, String wanted) throws InterruptedException {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            if (hasText(row, wanted)) {
                row.performClick();
                return;
            }
        }
        fail("no row shows " + wanted);
    }

    static boolean hasText(View v, String wanted) {
        if (v instanceof TextView && wanted.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), wanted)) return true;
            }
        }
        return false;
    }

    /** The texts of the visible text views under v, in layout order. */
    static List<String> texts(View v) {
        List<String> found = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            found.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return found;
    }

    /** The answer lengths the screen's list shows, top to bottom. */
    static List<String> durations(Activity a) {
        List<String> found = new ArrayList<>();
        RecyclerView rows = list(a);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView duration = rows.getChildAt(i).findViewById(R.id.answerDurationTextView);
            if (duration != null) {
                found.add(duration.getText().toString());
            }
        }
        return found;
    }

    // ---- setup through the server ----

    /** The server's reply, checked to have succeeded. */
    static JSONObject ok(JSONObject reply) throws Exception {
        assertEquals(reply.toString(), 0, reply.getInt("status_code"));
        return reply;
    }

    static JSONObject auth(String session) throws Exception {
        return new JSONObject().put("session_id", session);
    }

    static byte[] get(String url) throws Exception {
        try (InputStream is = new URL(url).openStream()) {
            return is.readAllBytes();
        }
    }

    /** Registers another account, leaving the app's stored session as it is; returns its session. */
    static String newAccount(String email, String firstName, String lastName) throws Exception {
        return ok(post("user-registration", new JSONObject().put("email", email).put("psw", "password1")
                .put("first_name", firstName).put("last_name", lastName))).getString("session_id");
    }

    static int credit(String session) throws Exception {
        return ok(post("credit/get-credit-info", auth(session))).getInt("credit");
    }

    /** The advertiser's question list with these questions, each with its video; the list's id comes last. */
    static String[] questionList(String advertiser, String name, String... questions) throws Exception {
        String ql = ok(post("questionlist-new", auth(advertiser).put("ql_name", name).put("language_code", "en")))
                .getString("ql_id");
        String[] ids = Arrays.copyOf(questions, questions.length + 1);
        for (int i = 0; i < questions.length; i++) {
            ids[i] = ok(post("question-new", auth(advertiser).put("ql_id", ql).put("question", questions[i])
                    .put("answer_length_allowed_sec", 30))).getString("question_id");
            uploadVideo(advertiser, "question-video-upload-get-url", ids[i], 0);
        }
        ids[questions.length] = ql;
        return ids;
    }

    /** An ad in Szeged, open for five days, with the question list: the form the new-ad wizard sends. */
    static JSONObject adForm(String advertiser, String position, String questionList) throws Exception {
        return auth(advertiser).put("position", position).put("worktime_id", "1").put("address_city", "Szeged")
                .put("address_country_id", "HU").put("description", "Bread at dawn.")
                .put("expiration", LocalDate.now().plusDays(5).toString()).put("ql_id", questionList);
    }

    /** Posts the ad's form to ad-new; returns the ad's id. */
    static String newAd(JSONObject form) throws Exception {
        return ok(post("ad-new", form)).getString("ad_id");
    }

    /** The ad as the job seeker's list shows it. */
    static Advertisement advertisement(String seeker, String ad) throws Exception {
        Advertisement a = new Advertisement();
        assertTrue(a.loadJSON(ok(post("advertisement/get-details", auth(seeker).put("ad_id", ad)))));
        return a;
    }

    /** The ad's questions with the job seeker's answers, as the server now holds them (application/step-1). */
    static JSONArray stepOneQuestions(String seeker, String ad) throws Exception {
        return ok(post("application/step-1", auth(seeker).put("ad_id", ad))).getJSONArray("question_list");
    }

    /** An answer the job seeker recorded, uploaded as the recording screen uploads it. */
    static JSONObject uploadAnswer(String seeker, String question, int seconds) throws Exception {
        return uploadVideo(seeker, "answer-get-upload-url", question, seconds);
    }

    /** Uploads a video for the question to the link the command hands out. */
    private static JSONObject uploadVideo(String session, String urlCommand, String question, int seconds) throws Exception {
        String url = ok(post(urlCommand, auth(session))).getString("upload_url");
        String[][] fields = {{"session_id", session}, {"question_id", question}, {"duration_in_sec", String.valueOf(seconds)}};
        return ok(postForm(url, fields, "video", "v.mp4", "video/mp4", new byte[]{1, 2, 3, 4}));
    }

    /**
     * The job seeker answers each question anew and applies to the ad with the form's fields;
     * returns the application's id.
     */
    static String sendApplication(String seeker, String ad, JSONObject form, String... questions) throws Exception {
        JSONArray answers = new JSONArray();
        for (String q : questions) {
            answers.put(new JSONObject().put("question_id", q).put("answer_id", uploadAnswer(seeker, q, 5).getString("answer_id")));
        }
        ok(post("application/step-2", form.put("session_id", seeker).put("ad_id", ad).put("answers", answers)));
        JSONArray applications = ok(post("application/list", auth(seeker))).getJSONArray("application_list");
        for (int i = 0; i < applications.length(); i++) {
            if (applications.getJSONObject(i).getString("ad_id").equals(ad)) {
                return applications.getJSONObject(i).getString("application_id");
            }
        }
        throw new AssertionError("no application to " + ad);
    }

    /** The latest mail the server sent to this address, or null. */
    static JSONObject lastMailTo(String address) throws Exception {
        JSONArray mails = new JSONArray(new String(get(server.baseUrl() + "mail"), StandardCharsets.UTF_8));
        for (int i = mails.length() - 1; i >= 0; i--) {
            if (address.equals(mails.getJSONObject(i).optString("to"))) {
                return mails.getJSONObject(i);
            }
        }
        return null;
    }

    /** A CV uploaded through the link the server mails to the address; returns the upload's reply. */
    static JSONObject uploadCv(String seeker, String email, String filename, byte[] data) throws Exception {
        ok(post("cv-email-upload", auth(seeker).put("email", email)));
        return ok(postForm(lastMailTo(email).getString("link"), new String[0][], "cv", filename, "application/pdf", data));
    }
}
