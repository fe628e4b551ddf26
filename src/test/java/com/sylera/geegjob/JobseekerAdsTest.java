package com.sylera.geegjob;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sylera.geegjob.models.Advertisement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 5, the job seeker's job ads: the ads list of MainContentActivity (paging, refresh, swipe
 * buttons), the search, the ad detail, the favourites and the restore-deleted screen. The ads are
 * made in setup by an advertiser through ad-new, as the app's new-ad wizard sends it.
 */
public class JobseekerAdsTest extends AppTest {

    /** Drawer positions of the job-seeker menu (MainContentActivity.generateUserMenu). */
    private static final int MENU_ADVERTISEMENTS = 1, MENU_FAVORITES = 2, MENU_UNDODELETED = 7;

    private static String advertiserSession;
    private static String questionListId;

    private String seekerSession;
    private final String tag = "t" + UUID.randomUUID().toString().substring(0, 6);

    @Test
    public void adsListShowsNewestFirstPageByPageAndRefreshes() throws Exception {
        for (int i = 1; i <= 41; i++) {
            newAd("Cook " + tag + " " + i, "Graz", "AT");
        }
        MainContentActivity main = openAsJobseeker();

        // The first page: the 40 newest, with the loading row below them.
        assertEquals("Cook " + tag + " 41", rowTitle(main, 0));
        assertEquals("Cook " + tag + " 40", rowTitle(main, 1));
        assertEquals(40, titles(main).size());
        assertEquals(41, list(main).getAdapter().getItemCount());

        // Scrolling to the end loads the next page after the last ad shown.
        list(main).scrollToPosition(39);
        idleUntil(() -> titles(main).size() > 40);
        List<String> titles = titles(main);
        assertEquals("Cook " + tag + " 1", titles.get(40));
        assertEquals(titles.size(), new HashSet<>(titles).size());

        // Pull to refresh starts again from the newest.
        newAd("Cook " + tag + " 42", "Graz", "AT");
        pullToRefresh(main);
        assertEquals("Cook " + tag + " 42", rowTitle(main, 0));
        assertEquals(40, titles(main).size());
    }

    @Test
    public void searchShowsOnlyMatchingAdsAndIsKept() throws Exception {
        newAd("Baker " + tag + " A", "Graz", "AT");
        newAd("Baker " + tag + " B", "Linz", "AT");
        newAd("Baker " + tag + " C", "Graz", "HU");
        newAd("Welder " + tag + " D", "Graz", "AT");
        MainContentActivity main = openAsJobseeker();

        // The country is chosen after the typing, which stays.
        SearchAdvertisementActivity search = openSearch(main);
        typeIn(search, 2, "baker, " + tag);
        typeIn(search, 5, "Graz");
        chooseCountry(search, "Austria");
        search(main, search);
        assertEquals(List.of("Baker " + tag + " A"), titles(main));
        assertEquals(R.drawable.icon_search_marked, searchIcon(main));

        // The next search starts from the stored one; emptied, it shows every ad again.
        search = openSearch(main);
        assertEquals("baker, " + tag, field(search, 2).getText().toString());
        assertEquals("Graz", field(search, 5).getText().toString());
        assertEquals("Austria", field(search, 8).getText().toString());
        chooseCountry(search, "Austria");
        assertEquals("", field(search, 8).getText().toString());
        typeIn(search, 2, "");
        typeIn(search, 5, "");
        search(main, search);
        assertEquals(R.drawable.icon_search, searchIcon(main));
        assertEquals("Welder " + tag + " D", rowTitle(main, 0));
        assertTrue(titles(main).containsAll(List.of("Baker " + tag + " A", "Baker " + tag + " B", "Baker " + tag + " C")));
    }

    @Test
    public void adDetailFavouritesAndDeletesAndTheListFollows() throws Exception {
        String first = newAd("Driver " + tag + " A", "Graz", "AT");
        String second = newAd("Driver " + tag + " B", "Graz", "AT");
        MainContentActivity main = openAsJobseeker();

        AdvertisementDetailActivity detail = openDetail(main, 0);
        assertEquals("Driver " + tag + " B", text(detail, R.id.advertisementPosition));
        assertEquals("Acme", text(detail, R.id.advertismentAdvertiser));
        assertEquals("Work time: Full time", text(detail, R.id.worktimeTextView));
        assertEquals("Bake bread for " + tag + ".", text(detail, R.id.advertisementDetailTextView));
        detail.findViewById(R.id.favoriteButton).performClick();
        idleUntil(detail::isFinishing);
        idleUntil(() -> rowTitle(main, 0).equals("Driver " + tag + " A"));
        assertEquals(List.of(second), adIds("advertisement/list-favorites"));

        detail = openDetail(main, 0);
        detail.findViewById(R.id.deleteButton).performClick();
        idleUntil(detail::isFinishing);
        idleUntil(() -> !titles(main).contains("Driver " + tag + " A"));
        assertEquals(List.of(first), adIds("advertisement/list-deleted"));

        // Over a page of ads, after a swiped favourite and a swiped delete, a delete from the
        // detail screen drops that very ad, and the next page brings none of them back.
        for (int i = 1; i <= 45; i++) newAd("Driver " + tag + " " + i, "Graz", "AT");
        pullToRefresh(main);
        swipeButton(main, 1, R.id.swipeFavoriteButton);
        idleUntil(() -> rowTitle(main, 1).equals("Driver " + tag + " 43"));
        swipeButton(main, 2, R.id.swipeDeleteButton);
        idleUntil(() -> rowTitle(main, 2).equals("Driver " + tag + " 41"));
        detail = openDetail(main, 3);
        assertEquals("Driver " + tag + " 40", text(detail, R.id.advertisementPosition));
        detail.findViewById(R.id.deleteButton).performClick();
        idleUntil(detail::isFinishing);
        idleUntil(() -> titles(main).size() == 37);
        assertEquals(adIds("advertisement/list-jobseeker").subList(0, 37), ids(main));
        loadAllPages(main);
        assertEquals(adIds("advertisement/list-jobseeker"), ids(main));

        // A favourite and a delete pressed on two rows before the first reply: each drops its own row.
        int count = titles(main).size();
        row(list(main), 1).findViewById(R.id.swipeFavoriteButton).performClick();
        Thread.sleep(300);
        row(main, 3).findViewById(R.id.swipeDeleteButton).performClick();
        idleUntil(() -> titles(main).size() == count - 2);
        assertEquals(adIds("advertisement/list-jobseeker"), ids(main));
    }

    @Test
    public void favouritesListShowsSwipedFavouritesAndLetsThemGo() throws Exception {
        newAd("Nurse " + tag + " A", "Graz", "AT");
        String newer = newAd("Nurse " + tag + " B", "Graz", "AT");
        MainContentActivity main = openAsJobseeker();

        swipeButton(main, 0, R.id.swipeFavoriteButton);
        idleUntil(() -> rowTitle(main, 0).equals("Nurse " + tag + " A"));
        swipeButton(main, 0, R.id.swipeFavoriteButton);
        idleUntil(() -> !titles(main).contains("Nurse " + tag + " A"));

        // Latest favourite first; one goes by swipe, the other from its detail screen.
        openMenu(main, MENU_FAVORITES);
        assertEquals(List.of("Nurse " + tag + " A", "Nurse " + tag + " B"), titles(main));
        swipeButton(main, 0, R.id.swipeNotFavoriteButton);
        idleUntil(() -> titles(main).equals(List.of("Nurse " + tag + " B")));
        assertEquals(List.of(newer), adIds("advertisement/list-favorites"));

        AdvertisementDetailActivity detail = openDetail(main, 0);
        detail.findViewById(R.id.favoriteButton).performClick();
        idleUntil(detail::isFinishing);
        idleUntil(() -> titles(main).isEmpty());
        assertEquals(List.of(), adIds("advertisement/list-favorites"));
        assertEquals("You have no favorite advertisements yet.", rowText(main, 0, R.id.headerTitleTextView));
    }

    @Test
    public void deletedAdIsGoneFromTheListUntilRestored() throws Exception {
        newAd("Painter " + tag + " A", "Graz", "AT");
        String deleted = newAd("Painter " + tag + " B", "Graz", "AT");
        MainContentActivity main = openAsJobseeker();

        swipeButton(main, 0, R.id.swipeDeleteButton);
        idleUntil(() -> rowTitle(main, 0).equals("Painter " + tag + " A"));
        pullToRefresh(main);
        assertEquals("Painter " + tag + " A", rowTitle(main, 0));

        openMenu(main, MENU_UNDODELETED);
        assertEquals("Painter " + tag + " B", rowTitle(main, 0));
        row(main, 0).performClick();
        swipeButton(main, 0, R.id.swipeRestoreButton);
        idleUntil(() -> titles(main).isEmpty());
        assertFalse(adIds("advertisement/list-deleted").contains(deleted));

        openMenu(main, MENU_ADVERTISEMENTS);
        assertEquals("Painter " + tag + " B", rowTitle(main, 0));

        // Over two pages of deleted ads, the restored one does not come back with the next page.
        for (int i = 1; i <= 41; i++) {
            String id = newAd("Painter " + tag + " " + i, "Graz", "AT");
            ok(post("advertisement/set-delete", auth(seekerSession).put("ad_id", id).put("flag", "set")));
        }
        openMenu(main, MENU_UNDODELETED);
        row(main, 0).performClick();
        swipeButton(main, 0, R.id.swipeRestoreButton);
        idleUntil(() -> rowTitle(main, 0).equals("Painter " + tag + " 40"));
        loadAllPages(main);
        assertFalse(titles(main).contains("Painter " + tag + " 41"));
        assertEquals(adIds("advertisement/list-deleted"), ids(main));

        // Two rows restored before the first reply: each reply drops its own row.
        row(list(main), 0).findViewById(R.id.swipeRestoreButton).performClick();
        Thread.sleep(300);
        row(main, 2).findViewById(R.id.swipeRestoreButton).performClick();
        idleUntil(() -> titles(main).size() == 38);
        assertEquals(adIds("advertisement/list-deleted"), ids(main));
    }

    @Test
    public void emptyAndFailedListsTellTheUser() throws Exception {
        MainContentActivity main = openAsJobseeker();
        openMenu(main, MENU_FAVORITES);
        assertEquals("You have no favorite advertisements yet.", rowText(main, 0, R.id.headerTitleTextView));

        // A session the server no longer knows: the ads list gives way to the server's message.
        defaults().edit().putString("session_id", "expired").commit();
        openMenu(main, MENU_ADVERTISEMENTS);
        assertEquals(View.VISIBLE, main.findViewById(R.id.listErrorView).getVisibility());
        assertEquals("Your session has expired. Please log in again.", text(main, R.id.listErrorTextView));
    }

    // ---- the screens ----

    /** Logs in a new job seeker as LoginActivity stores it, opens the main screen and waits for its ads. */
    private MainContentActivity openAsJobseeker() throws Exception {
        advertiser();
        seekerSession = signUp(uniqueEmail(), "password1");
        defaults().edit().putString("username", "Anna Test").commit();
        setRole("jobseeker");
        MainContentActivity main = start(MainContentActivity.class, new Intent());
        waitForList(main);
        return main;
    }

    private void openMenu(MainContentActivity main, int position) throws InterruptedException {
        ListView drawer = main.findViewById(R.id.navList);
        Fragment before = shown(main);
        drawer.performItemClick(null, position, position);
        // The new screen, not the one it replaces, and then its first page.
        idleUntil(() -> shown(main) != before);
        waitForList(main);
    }

    @SuppressWarnings("unchecked")
    private static GeneralGEEGListFragment<Advertisement> shown(MainContentActivity main) {
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.fragmentContent);
        return (GeneralGEEGListFragment<Advertisement>) f;
    }

    /** Waits until the shown list has its view and no load runs, then lets it lay out. */
    private static void waitForList(MainContentActivity main) throws InterruptedException {
        idleUntil(() -> shown(main) != null && shown(main).getView() != null && !shown(main).loading);
        idle(400);
    }

    private static void pullToRefresh(MainContentActivity main) throws Exception {
        // What SwipeRefreshLayout calls once the user has pulled the list down far enough.
        SwipeRefreshLayout container = main.findViewById(R.id.swipeContainer);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(container)).onRefresh();
        waitForList(main);
    }

    /** The row at this adapter position, scrolled into view. */
    private static View row(Activity a, int position) throws InterruptedException {
        RecyclerView list = list(a);
        if (list.findViewHolderForAdapterPosition(position) == null) {
            list.scrollToPosition(position);
            idle(200);
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(Activity a, int position, int id) throws InterruptedException {
        return ((TextView) row(a, position).findViewById(id)).getText().toString();
    }

    private static String rowTitle(Activity a, int position) {
        try {
            return rowText(a, position, R.id.advertisementPosition);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The titles of the ads the shown list holds for its rows. */
    private static List<String> titles(MainContentActivity main) {
        List<String> titles = new ArrayList<>();
        for (Advertisement ad : shown(main).mAdapter.itemList) titles.add(ad.getAdPosition());
        return titles;
    }

    /** The ids of the ads the shown list holds for its rows. */
    private static List<String> ids(MainContentActivity main) {
        List<String> ids = new ArrayList<>();
        for (Advertisement ad : shown(main).mAdapter.itemList) ids.add(ad.getAdID());
        return ids;
    }

    /** Scrolls to the end of the list again and again until the server has no further page. */
    private static void loadAllPages(MainContentActivity main) throws InterruptedException {
        while (shown(main).hasMorePages) {
            int count = titles(main).size();
            list(main).scrollToPosition(count - 1);
            idleUntil(() -> titles(main).size() > count && !shown(main).loading);
        }
    }

    /** The drawable resource the toolbar's search item shows. */
    private static int searchIcon(MainContentActivity main) throws InterruptedException {
        idle(200);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        return shadowOf(toolbar.getMenu().findItem(R.id.action_menu_search).getIcon()).getCreatedFromResId();
    }

    private static void swipeButton(Activity a, int position, int button) throws InterruptedException {
        row(a, position).findViewById(button).performClick();
        idle(700);
    }

    private static AdvertisementDetailActivity openDetail(MainContentActivity main, int position) throws InterruptedException {
        row(main, position).performClick();
        AdvertisementDetailActivity detail = start(AdvertisementDetailActivity.class, nextStarted(main));
        idleUntil(() -> detail.findViewById(R.id.wholeContainer).getVisibility() == View.VISIBLE);
        return detail;
    }

    private static SearchAdvertisementActivity openSearch(MainContentActivity main) throws InterruptedException {
        shadowOf(main).clickMenuItem(R.id.action_menu_search);
        SearchAdvertisementActivity search = start(SearchAdvertisementActivity.class, nextStarted(main));
        idle(200);
        return search;
    }

    private static TextView field(SearchAdvertisementActivity search, int position) throws InterruptedException {
        View row = row(search, position);
        View field = row.findViewById(R.id.input_textfield);
        return (TextView) (field != null ? field : row.findViewById(R.id.input_chooser));
    }

    private static void typeIn(SearchAdvertisementActivity search, int position, String text) throws InterruptedException {
        field(search, position).setText(text);
    }

    /** Taps the country row, picks the country in the chooser and hands its answer back. */
    private static void chooseCountry(SearchAdvertisementActivity search, String country) throws InterruptedException {
        row(search, 8).performClick();
        Intent request = nextStarted(search);
        SearchCategoryElementListActivity chooser = start(SearchCategoryElementListActivity.class, request);
        idleUntil(() -> !chooser.loading && chooser.mAdapter.itemList.size() > 0);
        idle(200);
        int at = 0;
        while (!chooser.mAdapter.itemList.get(at).getCategoryItemText().equals(country)) at++;
        row(chooser, at).performClick();
        assertTrue(chooser.isFinishing());
        shadowOf(search).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idle(200);
    }

    /** The search button of the search screen, and its answer to the ads list. */
    private static void search(MainContentActivity main, SearchAdvertisementActivity search) throws InterruptedException {
        Intent request = search.getIntent();
        shadowOf(search).clickMenuItem(R.id.action_menu_search);
        assertTrue(search.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        waitForList(main);
    }

    private static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    // ---- setup through the server ----

    /** The ad ids of one of the job seeker's lists, as the server now holds them. */
    private List<String> adIds(String command) throws Exception {
        JSONArray ads = ok(post(command, auth(seekerSession).put("page_size", 1000)))
                .getJSONArray("ad_list");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < ads.length(); i++) ids.add(ads.getJSONObject(i).getString("ad_id"));
        return ids;
    }

    /** An ad as AddNewEditAdvertisementScreenFourFragment sends it to ad-new. */
    private String newAd(String position, String city, String countryId) throws Exception {
        advertiser();
        JSONObject ad = auth(advertiserSession).put("position", position)
                .put("worktime", "Full time").put("worktime_id", "1").put("address", "Main street 1")
                .put("address_postalcode", "8010").put("address_city", city).put("address_state_or_province", "")
                .put("address_country_id", countryId).put("address_country", countryId.equals("AT") ? "Austria" : "Hungary")
                .put("company_name", "Acme").put("description", "Bake bread for " + tag + ".")
                .put("expiration", LocalDate.now().plusDays(10).toString()).put("ql_id", questionListId)
                .put("flag_priority", false);
        return newAd(ad);
    }

    /** An advertiser whose question list (one question with its video) ads can use; made once. */
    private static void advertiser() throws Exception {
        if (advertiserSession != null) return;
        String session = signUp(uniqueEmail(), "password1");
        questionListId = questionList(session, "Kitchen", "Why us?")[1];
        advertiserSession = session;
    }
}
