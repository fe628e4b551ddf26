/*
 * Drives the main screen under Robolectric against the shared server: signIn creates a fresh
 * account and stores a display name, then each case starts MainContentActivity and taps drawer
 * entries, checking the fragment placed in the content container and the activity title. Server
 * replies arrive off the main thread, so content waits for the main looper to stay idle before
 * reading the fragment. Cases that never call setRole get the job-seeker menu; the badge case
 * builds its conversation through direct server calls, and the About case drives the page's
 * WebViewClient by hand and reads the intents it starts.
 */
package com.sylera.geegjob;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.ListView;

import com.sylera.geegjob.menu.MenuNavigationItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's drawer menu of both roles, the new-message badge, About, FAQ and the in-app browser. */
public class MainContentTest extends AppTest {

    /**
     * Session id from signIn; the badge case uses it to act as the advertiser in server calls.
     */
    private String session;

    @Before
    public void signIn() throws Exception {
        session = signUp(uniqueEmail(), "password1");
        // The menu's first row shows this name, and checkMenu asserts it.
        defaults().edit().putString("username", "Anna Test").commit();
    }

    private static ListView menu(MainContentActivity a) {
        return (ListView) a.findViewById(R.id.navList);
    }

    /** Idles until the screen's server calls have come back, as a user waits for a screen to load. */
    private static Fragment content(MainContentActivity a) throws InterruptedException {
        // quiet counts consecutive passes that found the looper already idle, and any busy pass
        // resets it to zero, so the loop ends only after five quiet checks in a row, at least 250
        // ms given the 50 ms sleeps; for example idle, idle, busy leaves quiet at 0 and the count
        // starts over.
        for (int quiet = 0; quiet < 5; quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return a.getSupportFragmentManager().findFragmentById(R.id.fragmentContent);
    }

    /** Taps each entry in turn and checks the screen it opens; returns the FAQ page's URL. */
    private static String checkMenu(MainContentActivity a, String[] ids, Class<?>[] screens) throws InterruptedException {
        ListView list = menu(a);
        // The entry count must match exactly, so adding a drawer entry means extending both
        // arrays.
        assertEquals(ids.length, list.getAdapter().getCount());
        assertEquals("Anna Test", ((MenuNavigationItem) list.getAdapter().getItem(0)).menuTitle);
        String faqUrl = null;
        for (int i = 0; i < ids.length; i++) {
            MenuNavigationItem item = (MenuNavigationItem) list.getAdapter().getItem(i);
            assertEquals(ids[i], item.menuIdentifier);
            // A null view is passed, so the drawer's click handling has to work from the position
            // alone.
            list.performItemClick(null, i, i);
            Fragment screen = content(a);
            // The menu id is the failure message, so a wrong screen names its entry.
            assertEquals(ids[i], screens[i], screen.getClass());
            assertEquals(item.menuTitle, a.getTitle().toString());
            // In both role lists only the FAQ entry opens a WebBrowserFragment, so faqUrl ends as
            // its last loaded URL, or stays null if no entry opens one.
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
        // Before any tap, the job-seeker home screen is the ad list.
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
        // setRole comes before start so the activity opens with the advertiser menu.
        setRole("advertiser");
        MainContentActivity a = start(MainContentActivity.class, null);
        assertTrue(content(a) instanceof MyAdvertisementListFragment);

        String faq = checkMenu(a,
                new String[]{"user", "myadvertisements", "balancetopup", "messages_advertiser", "faq", "about"},
                new Class<?>[]{ProfileViewFragment.class, MyAdvertisementListFragment.class, BalanceTopupFragment.class,
                        AdvertiserConversationFragment.class, WebBrowserFragment.class, AboutViewFragment.class});
        assertEquals(a.getString(R.string.faq_url_advertiser), faq);
    }

    @Test
    public void newMessageBadgeFollowsTheServer() throws Exception {
        // The signed-in account advertises a job; another account applies and writes to it.
        String application = applyToOwnAd(session);
        setRole("advertiser");
        MainContentActivity a = start(MainContentActivity.class, null);
        // The seeker's message from applyToOwnAd is unread, so the badge must show on the
        // advertiser's messages entry.
        idleUntil(() -> badgeShown(a, "messages_advertiser"));

        // Once the conversation is read, opening the drawer checks again and clears the badge.
        ok(post("messages/list", auth(session).put("application_id", application)));
        ((DrawerLayout) a.findViewById(R.id.drawerLayout)).openDrawer(Gravity.START);
        // The wait can only end if opening the drawer made the app ask the server again after the
        // list call read the thread.
        idleUntil(() -> !badgeShown(a, "messages_advertiser"));
    }

    @Test
    public void aboutShowsTheInfoPageAndSendsLinksOut() throws Exception {
        MainContentActivity a = start(MainContentActivity.class, null);
        ListView list = menu(a);
        // About is the last job-seeker entry, so the last position opens it without a lookup.
        list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
        Fragment about = content(a);
        assertTrue(about instanceof AboutViewFragment);

        WebView web = (WebView) about.getView().findViewById(R.id.webView);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        // The base URL is the asset html folder plus the file name from infofilename, so relative
        // references in the page resolve against the assets.
        assertEquals("file:///android_asset/html/" + a.getString(R.string.infofilename), page.baseUrl);
        assertTrue(page.data, page.data.contains("video job interview"));
        // The version placeholder must be replaced before the page is loaded.
        assertFalse(page.data.contains("{#APPLICATIONVERSION}"));

        // The page's own links: its web site opens in the in-app browser, its address goes to a mail app.
        List<String> links = new ArrayList<>();
        // Collects each href value in page order; the next assertion expects exactly two, the mail
        // link first.
        for (Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(page.data); m.find(); ) links.add(m.group(1));
        assertEquals(Arrays.asList("mailto:info@service.example", "https://www.service.example/"), links);
        // true means the WebView does not navigate itself; the client starts WebBrowserActivity
        // with the link in urlToLoad instead.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, links.get(1)));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://www.service.example/", next.getStringExtra("urlToLoad"));

        // The mail link becomes an ACTION_SENDTO intent carrying the mailto URI as data.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, links.get(0));
        next = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, next.getAction());
        assertEquals("mailto:info@service.example", next.getDataString());

        // A PDF goes to a viewer.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/terms.pdf");
        // The PDF URL is handed out as ACTION_VIEW with the same URL as data.
        next = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://example.com/terms.pdf", next.getDataString());

        // With no viewer installed, a PDF link leaves the page as it is.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities(true) makes Robolectric fail starts that no installed activity resolves;
        // the call still returns true without throwing, so the failure is absorbed and the page
        // stays.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/terms.pdf"));
    }

    @Test
    public void webBrowserLoadsTheGivenUrl() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebBrowserActivity.class)
                .putExtra("urlToLoad", "https://example.com/policy");
        WebBrowserActivity a = start(WebBrowserActivity.class, intent);
        // The browser fragment is found by its tag, not by a container id.
        Fragment browser = a.getSupportFragmentManager().findFragmentByTag("browserFragmentTag");
        WebView web = (WebView) browser.getView().findViewById(R.id.browserWebView);
        assertEquals("https://example.com/policy", shadowOf(web).getLastLoadedUrl());
    }

    // ---- setup through the server ----

    /**
     * The advertiser (session) posts an ad with a one-question list, a new account answers and
     * applies and then writes a message in the conversation. Returns the application's id.
     */
    private static String applyToOwnAd(String advertiser) throws Exception {
        // Index 0 of the returned pair is passed where a question is wanted, index 1 where the
        // list is.
        String[] ql = questionList(advertiser, "Basics", "Why us?");
        String ad = newAd(adForm(advertiser, "Baker", ql[1]));
        String seeker = newAccount(uniqueEmail(), "Ben", "Seeker");
        // An empty object sends no applicant details.
        String application = sendApplication(seeker, ad, new JSONObject(), ql[0]);
        // Written as the seeker, so the advertiser has an unread message.
        ok(post("messages/send", auth(seeker).put("application_id", application).put("message", "Hello, when can I start?")));
        return application;
    }
}
