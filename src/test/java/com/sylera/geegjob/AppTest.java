package com.sylera.geegjob;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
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
import java.util.UUID;
import java.util.function.BooleanSupplier;

import geegserver.ApiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that drive the app's screens against the API server replacement in stubs/:
 * one server for the JVM, the app pointed at it by the geeg.api_url setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static ApiServer server;

    @Before
    public void pointAppAtServer() {
        if (server == null) {
            server = ApiServer.start(0);
        }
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
}
