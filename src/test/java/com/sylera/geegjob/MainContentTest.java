package com.sylera.geegjob;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.sylera.geegjob.menu.MenuNavigationItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's drawer menu of both roles, the new-message badge, About, FAQ and the in-app browser. */
public class MainContentTest extends AppTest {

    private String session;

    @Before
    public void signIn() throws Exception {
        session = signUp(uniqueEmail(), "password1");
        defaults().edit().putString("username", "Anna Test").commit();
    }

    private static void setRole(String menuType) {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.sylera.geeg.menu", Context.MODE_PRIVATE)
                .edit().putString("menuType", menuType).commit();
    }

    private static ListView menu(MainContentActivity a) {
        return (ListView) a.findViewById(R.id.navList);
    }

    /** Idles until the screen's server calls have come back, as a user waits for a screen to load. */
    private static Fragment content(MainContentActivity a) throws InterruptedException {
        for (int quiet = 0; quiet < 5; quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return a.getSupportFragmentManager().findFragmentById(R.id.fragmentContent);
    }

    /** Taps each entry in turn and checks the screen it opens; returns the FAQ page's URL. */
    private static String checkMenu(MainContentActivity a, String[] ids, Class<?>[] screens) throws InterruptedException {
        ListView list = menu(a);
        assertEquals(ids.length, list.getAdapter().getCount());
        assertEquals("Anna Test", ((MenuNavigationItem) list.getAdapter().getItem(0)).menuTitle);
        String faqUrl = null;
        for (int i = 0; i < ids.length; i++) {
            MenuNavigationItem item = (MenuNavigationItem) list.getAdapter().getItem(i);
            assertEquals(ids[i], item.menuIdentifier);
            list.performItemClick(null, i, i);
            Fragment screen = content(a);
            assertEquals(ids[i], screens[i], screen.getClass());
            assertEquals(item.menuTitle, a.getTitle().toString());
            if (screen instanceof WebBrowserFragment) {
                WebView web = (WebView) screen.getView().findViewById(R.id.browserWebView);
                faqUrl = shadowOf(web).getLastLoadedUrl();
            }
        }
        return faqUrl;
    }

    @Test
    public void jobSeekerMenuOpensEachScreen() throws Exception {
        MainContentActivity a = start(MainContentActivity.class, null);
        assertTrue(content(a) instanceof AdvertisementListFragment);

        String faq = checkMenu(a,
                new String[]{"user", "advertisements", "favorites", "sentads", "resumes", "answeredquestionlists",
                        "messages", "undodeleted", "faq", "about"},
                new Class<?>[]{ProfileViewFragment.class, AdvertisementListFragment.class, FavoritesListFragment.class,
                        SentJobInterviewsFragment.class, ResumesListFragment.class, AnsweredQuestionListsFragment.class,
                        JobseekerConversationFragment.class, RestoreDeletedFragment.class, WebBrowserFragment.class,
                        AboutViewFragment.class});
        assertEquals(a.getString(R.string.faq_url_jobseeker), faq);
    }

    @Test
    public void advertiserMenuOpensEachScreen() throws Exception {
        setRole("advertiser");
        MainContentActivity a = start(MainContentActivity.class, null);
        assertTrue(content(a) instanceof MyAdvertisementListFragment);

        String faq = checkMenu(a,
                new String[]{"user", "myadvertisements", "balancetopup", "messages_advertiser", "faq", "about"},
                new Class<?>[]{ProfileViewFragment.class, MyAdvertisementListFragment.class, BalanceTopupFragment.class,
                        AdvertiserConversationFragment.class, WebBrowserFragment.class, AboutViewFragment.class});
        assertEquals(a.getString(R.string.faq_url_advertiser), faq);
    }

    private static boolean badgeShown(MainContentActivity a, String id) {
        ListView list = menu(a);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuNavigationItem) list.getAdapter().getItem(i)).menuIdentifier.equals(id)) {
                View row = list.getAdapter().getView(i, null, list);
                return row.findViewById(R.id.menuRightIconView).getVisibility() == View.VISIBLE;
            }
        }
        throw new AssertionError("no entry " + id);
    }

    @Test
    public void newMessageBadgeFollowsTheServer() throws Exception {
        // The signed-in account advertises a job; another account applies and writes to it.
        String application = applyToOwnAd(session);
        setRole("advertiser");
        MainContentActivity a = start(MainContentActivity.class, null);
        idleUntil(() -> badgeShown(a, "messages_advertiser"));

        // Once the conversation is read, opening the drawer checks again and clears the badge.
        ok(post("messages/list", new JSONObject().put("session_id", session).put("application_id", application)));
        ((DrawerLayout) a.findViewById(R.id.drawerLayout)).openDrawer(Gravity.START);
        idleUntil(() -> !badgeShown(a, "messages_advertiser"));
    }

    @Test
    public void aboutShowsTheInfoPageAndSendsLinksOut() throws Exception {
        MainContentActivity a = start(MainContentActivity.class, null);
        ListView list = menu(a);
        list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
        Fragment about = content(a);
        assertTrue(about instanceof AboutViewFragment);

        WebView web = (WebView) about.getView().findViewById(R.id.webView);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/html/" + a.getString(R.string.infofilename), page.baseUrl);
        assertTrue(page.data, page.data.contains("video job interview"));
        assertFalse(page.data.contains("{#APPLICATIONVERSION}"));

        // A web page opens in the in-app browser, mail goes to a mail app, a PDF to a viewer.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/terms"));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://example.com/terms", next.getStringExtra("urlToLoad"));

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:info@example.com");
        next = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, next.getAction());
        assertEquals("mailto:info@example.com", next.getDataString());

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/terms.pdf");
        next = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://example.com/terms.pdf", next.getDataString());
    }

    @Test
    public void webBrowserLoadsTheGivenUrl() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebBrowserActivity.class)
                .putExtra("urlToLoad", "https://example.com/policy");
        WebBrowserActivity a = start(WebBrowserActivity.class, intent);
        Fragment browser = a.getSupportFragmentManager().findFragmentByTag("browserFragmentTag");
        WebView web = (WebView) browser.getView().findViewById(R.id.browserWebView);
        assertEquals("https://example.com/policy", shadowOf(web).getLastLoadedUrl());
    }

    // ---- setup through the server ----

    private static JSONObject ok(JSONObject reply) throws Exception {
        assertEquals(reply.toString(), 0, reply.getInt("status_code"));
        return reply;
    }

    /**
     * The advertiser (session) posts an ad with a one-question list, a new account answers and
     * applies and then writes a message in the conversation. Returns the application's id.
     */
    private static String applyToOwnAd(String advertiser) throws Exception {
        String ql = ok(post("questionlist-new", new JSONObject().put("session_id", advertiser)
                .put("ql_name", "Basics").put("language_code", "en"))).getString("ql_id");
        String question = ok(post("question-new", new JSONObject().put("session_id", advertiser).put("ql_id", ql)
                .put("question", "Why us?").put("answer_length_allowed_sec", 30))).getString("question_id");
        upload(advertiser, "question-video-upload-get-url", question);
        String ad = ok(post("ad-new", new JSONObject().put("session_id", advertiser).put("position", "Baker")
                .put("worktime_id", "1").put("address_city", "Szeged").put("address_country_id", "HU")
                .put("description", "Bread at dawn.").put("expiration", LocalDate.now().plusDays(5).toString())
                .put("ql_id", ql))).getString("ad_id");

        String seeker = ok(post("user-registration", new JSONObject().put("email", uniqueEmail()).put("psw", "password1")
                .put("first_name", "Ben").put("last_name", "Seeker"))).getString("session_id");
        String answer = upload(seeker, "answer-get-upload-url", question).getString("answer_id");
        ok(post("application/step-2", new JSONObject().put("session_id", seeker).put("ad_id", ad)
                .put("answers", new JSONArray().put(new JSONObject().put("question_id", question).put("answer_id", answer)))));
        String application = ok(post("application/list", new JSONObject().put("session_id", seeker)))
                .getJSONArray("application_list").getJSONObject(0).getString("application_id");
        ok(post("messages/send", new JSONObject().put("session_id", seeker).put("application_id", application)
                .put("message", "Hello, when can I start?")));
        return application;
    }

    /** Uploads a video for the question to the link the command hands out. */
    private static JSONObject upload(String session, String urlCommand, String question) throws Exception {
        String url = ok(post(urlCommand, new JSONObject().put("session_id", session))).getString("upload_url");
        String boundary = "----b" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String[][] fields = {{"session_id", session}, {"question_id", question}, {"duration_in_sec", "5"}};
        for (String[] f : fields) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"video\"; filename=\"v.mp4\"\r\n"
                + "Content-Type: video/mp4\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(new byte[]{1, 2, 3, 4});
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toByteArray());
        }
        try (InputStream is = c.getInputStream()) {
            return ok(new JSONObject(new String(is.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }
}
