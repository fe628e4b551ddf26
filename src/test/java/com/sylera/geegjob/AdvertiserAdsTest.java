/*
 * Robolectric tests for the advertiser side: the ad list fragment inside the main activity, and
 * the multi-step wizard activity that creates, edits and duplicates ads. Each test signs up a new
 * advertiser in @Before and builds its data through the API, such as question lists, ads and
 * applications. It then drives the screens and checks both the rows shown and what ad-get-edit or
 * advertisement/list-advertiser return. Robolectric does not run started activities by itself, so
 * each started Intent is taken, its target activity is started with it, and the result is passed
 * back through answer, nested for chooser chains. Waiting uses idleUntil on the fragment's loading
 * flag and list sizes.
 */
package com.sylera.geegjob;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;

import com.google.android.gms.ads.AdView;
import com.sylera.geegjob.helpers.GEEGSwipeMenuHorizontalLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The advertiser's ads (issue 4): My ads, and creating, editing, duplicating and deleting an ad. */
public class AdvertiserAdsTest extends AppTest {

    /**
     * The new advertiser's session id; every API call that sets up or checks data uses it.
     */
    private String session;

    @Before
    public void signUpAdvertiser() throws Exception {
        // A fresh account per test keeps ads, question lists and credit from other tests out of
        // the counts and balances asserted below.
        session = signUp(uniqueEmail(), "password1");
        setRole("advertiser");
    }

    // ---- jobs ----

    @Test
    public void myAdsShowOwnAdsWithCandidateCountsPageByPage() throws Exception {
        // Of the two returned ids, ql[1] is the one the ads get, and it comes back as their
        // "ql_id"; ql[0] is passed with each application.
        String[] ql = questionList(session, "Basics", "Why us?");
        // 40 ads plus "Baker" make 41, one more than the first page, which the asserts show holds
        // 40 rows with the newest first.
        for (int i = 0; i < 40; i++) newAd("Job " + i, ql[1], false);
        String newest = newAd("Baker", ql[1], false);
        sendApplication(newAccount(uniqueEmail(), "Ben", "Seeker"), newest, new JSONObject(), ql[0]);
        String evaluated = sendApplication(newAccount(uniqueEmail(), "Ben", "Seeker"), newest, new JSONObject(), ql[0]);
        // Two applications, one of them evaluated, give "2/1" on the newest ad's row; the ads
        // without applications show "0/0".
        ok(post("candidate-evaluation", auth(session).put("application_id", evaluated).put("evaluation", "ok")));

        MainContentActivity main = start(MainContentActivity.class, new Intent());
        MyAdvertisementListFragment myAds = myAds(main);
        RecyclerView list = loaded(myAds, 40);
        assertEquals("Baker", text(row(list, 0), R.id.advertisementPosition));
        assertEquals("2/1", text(row(list, 0), R.id.candidateCounts));
        assertEquals("Job 39", text(row(list, 1), R.id.advertisementPosition));
        assertEquals("0/0", text(row(list, 1), R.id.candidateCounts));
        // the banner beside the list asks for an ad; the stand-in has none to fill it
        AdView banner = myAds.getView().findViewById(R.id.adBannerView);
        assertEquals(View.GONE, banner.getVisibility());

        // scrolling to the end loads the next page after the last ad_serial
        list.scrollToPosition(39);
        // Row 39 is the last of the first page, so scrolling there triggers the next page; it
        // holds only the oldest ad, "Job 0", bringing the list to 41.
        loaded(myAds, 41);
        assertEquals("Job 0", text(row(list, 40), R.id.advertisementPosition));
    }

    @Test
    public void createAnAdWithTheWizard() throws Exception {
        String[] ql = questionList(session, "Kitchen interview", "Why us?");
        MainContentActivity main = start(MainContentActivity.class, new Intent());
        MyAdvertisementListFragment myAds = myAds(main);
        loaded(myAds, 0);

        // The add action starts the wizard. The wizard is then started from the captured Intent so
        // that its result can later be passed back to main.
        shadowOf(main).clickMenuItem(R.id.action_menu_add);
        Intent wizardIntent = nextStarted(main);
        AddNewEditAdvertisementActivity wizard = start(AddNewEditAdvertisementActivity.class, wizardIntent);

        // 1: job title, work time, address and country
        type(wizard, R.id.input_jobtitle, "Cook");
        chooseWorkTime(wizard, "Part time");
        assertEquals("Part time", text(wizard, R.id.input_worktime));
        type(wizard, R.id.input_jobaddress, "Fő utca 1");
        type(wizard, R.id.input_jobzip, "6720");
        type(wizard, R.id.input_jobcity, "Szeged");
        chooseCountry(wizard, "Hungary");
        assertEquals("Hungary", text(wizard, R.id.input_jobcountry));
        next(wizard);

        // 2: advertiser name and logo
        type(wizard, R.id.input_advertiserName, "Szeged Bistro");
        // The logo field opens the logo chooser; its second row is tapped.
        Intent logoIntent = nextStartedAfterTap(wizard, R.id.input_logoChooser);
        LogoChooserActivity logos = start(LogoChooserActivity.class, logoIntent);
        RecyclerView logoGrid = loadedList(logos);
        logoGrid.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Index 1 of "logo_list" is taken to be the grid's second row, so this id is the one the
        // saved ad must carry.
        String logoId = ok(post("choosers/logos", auth(session))).getJSONArray("logo_list").getJSONObject(1).getString("logo_id");
        answer(wizard, logoIntent, logos);
        next(wizard);

        // 3: details
        type(wizard, R.id.input_advertisement_details, "Hot meals for 80 guests.");
        next(wizard);

        // 4: validity, question list, prioritising with price and balance
        assertEquals("Price of prioritizing the advertisement: 100 credits", text(wizard, R.id.priceDescriptionTextView));
        // The balance arrives with a later reply, hence the wait, while the price is already on
        // screen. 600 less the 100-credit price gives the 500 credit checked at the end.
        idleUntil(() -> text(wizard, R.id.balanceDescriptionTextView).equals("Your balance: 600 credits"));
        LocalDate validity = LocalDate.now().plusDays(10);
        wizard.findViewById(R.id.input_validity).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so java.time's 1-12 month value is lowered by one.
        picker.updateDate(validity.getYear(), validity.getMonthValue() - 1, validity.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        chooseQuestionList(wizard, "Kitchen interview");
        assertEquals("Kitchen interview", text(wizard, R.id.input_questionList));
        ((Switch) wizard.findViewById(R.id.prioritizeSwitch)).setChecked(true);
        wizard.findViewById(R.id.button_upload).performClick();
        assertEquals("The advertisement has been saved.", confirmAlert());
        assertTrue(wizard.isFinishing());
        answer(main, wizardIntent, wizard);

        // the new ad shows in My ads, and the server holds what the wizard took
        RecyclerView list = loaded(myAds, 1);
        assertEquals("Cook", text(row(list, 0), R.id.advertisementPosition));
        assertEquals("Szeged Bistro", text(row(list, 0), R.id.advertiserNameTextView));
        assertEquals("0/0", text(row(list, 0), R.id.candidateCounts));
        JSONObject ad = editData(myAds.listElements.get(0).getAdID());
        // The work time and country picked by name in the wizard are saved as their ids, "2" and
        // "HU".
        assertEquals("2", ad.getString("worktime_id"));
        assertEquals("Fő utca 1", ad.getString("address"));
        assertEquals("6720", ad.getString("address_postalcode"));
        assertEquals("HU", ad.getString("address_country_id"));
        assertEquals(logoId, ad.getString("logo_id"));
        assertEquals("Hot meals for 80 guests.", ad.getString("description"));
        assertEquals(validity.toString(), ad.getString("expiration"));
        assertEquals(ql[1], ad.getString("ql_id"));
        assertTrue(ad.getBoolean("flag_priority"));
        assertEquals(500, credit(session));
    }

    @Test
    public void editAnAdFromMyAds() throws Exception {
        String[] ql = questionList(session, "Basics", "Why us?");
        String id = newAd("Baker", ql[1], true);
        MainContentActivity main = start(MainContentActivity.class, new Intent());
        MyAdvertisementListFragment myAds = myAds(main);
        RecyclerView list = loaded(myAds, 1);

        // The edit button is tapped without swiping the row open first.
        row(list, 0).findViewById(R.id.swipeEditButton).performClick();
        Intent wizardIntent = nextStarted(main);
        AddNewEditAdvertisementActivity wizard = start(AddNewEditAdvertisementActivity.class, wizardIntent);
        assertEquals("Baker", text(wizard, R.id.input_jobtitle));
        type(wizard, R.id.input_jobtitle, "Head baker");
        next(wizard);
        // This is the company name newAd set, so step two shows the saved ad's fields, not blanks.
        assertEquals("Dough Ltd", text(wizard, R.id.input_advertiserName));
        next(wizard);
        // The details step is passed unchanged to reach step four.
        next(wizard);
        assertEquals("Basics", text(wizard, R.id.input_questionList));
        assertEquals("Save advertisement", text(wizard, R.id.button_upload));
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.prioritizedPriceContainerLayout).getVisibility());
        wizard.findViewById(R.id.button_upload).performClick();
        assertEquals("The advertisement has been saved.", confirmAlert());
        answer(main, wizardIntent, wizard);

        // Waits until the reload shows the new title in the first row. The size check then shows
        // the edit changed the ad in place rather than adding one.
        idleUntil(() -> !myAds.loading && "Head baker".equals(myAds.listElements.get(0).getAdPosition()));
        assertEquals(1, myAds.listElements.size());
        assertEquals("Head baker", text(row(list, 0), R.id.advertisementPosition));
        JSONObject ad = editData(id);
        assertEquals("Head baker", ad.getString("position"));
        assertEquals("Szeged", ad.getString("address_city"));
        assertEquals(ql[1], ad.getString("ql_id"));
        // the ad stays prioritised without paying again
        assertTrue(ad.getBoolean("flag_priority"));
        // This is 600 less the 100 charged when newAd created the prioritised ad; the edit charges
        // nothing.
        assertEquals(500, credit(session));
    }

    @Test
    public void duplicateAnAdFromMyAds() throws Exception {
        String[] ql = questionList(session, "Basics", "Why us?");
        String original = newAd("Baker", ql[1], true);
        MainContentActivity main = start(MainContentActivity.class, new Intent());
        MyAdvertisementListFragment myAds = myAds(main);
        RecyclerView list = loaded(myAds, 1);

        // Duplicate starts the same wizard, filled from the original ad.
        row(list, 0).findViewById(R.id.swipeDuplicateButton).performClick();
        Intent wizardIntent = nextStarted(main);
        AddNewEditAdvertisementActivity wizard = start(AddNewEditAdvertisementActivity.class, wizardIntent);
        assertEquals("Baker", text(wizard, R.id.input_jobtitle));
        type(wizard, R.id.input_jobcity, "Pécs");
        next(wizard);
        next(wizard);
        next(wizard);
        // The copy's prioritise switch starts off even though the original is prioritised.
        assertFalse(((Switch) wizard.findViewById(R.id.prioritizeSwitch)).isChecked());
        wizard.findViewById(R.id.button_upload).performClick();
        assertEquals("The advertisement has been saved.", confirmAlert());
        answer(main, wizardIntent, wizard);

        loaded(myAds, 2);
        // The copy is the newest ad, so it takes row 0 and the original moves down to row 1.
        String copy = myAds.listElements.get(0).getAdID();
        assertNotEquals(original, copy);
        assertEquals("Baker", text(row(list, 0), R.id.advertisementPosition));
        JSONObject ad = editData(copy);
        assertEquals("Pécs", ad.getString("address_city"));
        assertEquals("Dough Ltd", ad.getString("company_name"));
        assertEquals(ql[1], ad.getString("ql_id"));
        // the copy is a new ad, not prioritised, and the original is as it was
        assertFalse(ad.getBoolean("flag_priority"));
        assertEquals("Szeged", editData(original).getString("address_city"));
        // Still 500, because the copy is not prioritised and costs nothing.
        assertEquals(500, credit(session));
    }

    @Test
    public void deleteAnAdFromMyAds() throws Exception {
        String[] ql = questionList(session, "Basics", "Why us?");
        // 40 + "Baker" + "Cook" = 42 ads, so the first page of 40 holds "Cook", "Baker" and "Job
        // 39" down to "Job 2".
        for (int i = 0; i < 40; i++) newAd("Job " + i, ql[1], false);
        newAd("Baker", ql[1], false);
        String kept = newAd("Cook", ql[1], false);
        MainContentActivity main = start(MainContentActivity.class, new Intent());
        MyAdvertisementListFragment myAds = myAds(main);
        RecyclerView list = loaded(myAds, 40);

        // scrolled so that Baker is the top row, then swiped open to its delete button
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(1, 0);
        idleUntil(() -> ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() == 1);
        GEEGSwipeMenuHorizontalLayout baker = (GEEGSwipeMenuHorizontalLayout) row(list, 1);
        baker.openEndMenu();
        baker.findViewById(R.id.swipeDeleteButton).performClick();
        assertEquals("Are you sure you want to delete this advertisement?", confirmAlert());

        // Confirming the dialog removes the ad from the adapter, taking it from 40 to 39 rows.
        idleUntil(() -> myAds.mAdapter.itemList.size() == 39);
        // the deleted row's menu closes as the row goes
        idleUntil(() -> !baker.isMenuOpen());
        assertEquals("Cook", text(row(list, 0), R.id.advertisementPosition));
        assertEquals("Job 39", text(row(list, 1), R.id.advertisementPosition));
        // the next page loads after the delete; the deleted ad does not come back with it
        list.scrollToPosition(38);
        // Row 38 is the last of the 39 rows left, so scrolling there asks for the next page. That
        // page must start after "Job 2" and bring "Job 1" and "Job 0", giving 41 rows with "Job 0"
        // at row 40.
        idleUntil(() -> !myAds.loading && myAds.mAdapter.itemList.size() > 39);
        assertEquals("Job 39", text(row(list, 1), R.id.advertisementPosition));
        assertEquals(41, myAds.mAdapter.itemList.size());
        assertEquals("Job 0", text(row(list, 40), R.id.advertisementPosition));
        // A page size of 100 lists every ad at once: 41 remain on the server, newest first, so
        // "Cook" heads the list.
        JSONArray left = ok(post("advertisement/list-advertiser", auth(session).put("page_size", 100))).getJSONArray("ad_list");
        assertEquals(41, left.length());
        assertEquals(kept, left.getJSONObject(0).getString("ad_id"));
    }

    // ---- rules and error paths ----

    /** Each step's checks show their message and keep the step; a list the server refuses shows its reason. */
    @Test
    public void wizardKeepsTheStepOnAMissingField() throws Exception {
        questionList(session, "Basics", "Why us?");
        // This list gets one question but no video, so it can be picked in the wizard but the
        // server refuses it when the ad is saved.
        String silent = ok(post("questionlist-new", auth(session).put("ql_name", "Silent").put("language_code", "en"))).getString("ql_id");
        ok(post("question-new", auth(session).put("ql_id", silent).put("question", "Why us?").put("answer_length_allowed_sec", 30)));
        AddNewEditAdvertisementActivity wizard = start(AddNewEditAdvertisementActivity.class, new Intent());

        // The step argument is the back-stack depth the wizard must stay at: 0 on step one, 1 on
        // step two, 2 on step three.
        assertEquals("Please enter the job title.", nextRefused(wizard, 0));
        type(wizard, R.id.input_jobtitle, "Cook");
        assertEquals("Please choose the work time.", nextRefused(wizard, 0));
        chooseWorkTime(wizard, "Full time");
        assertEquals("Please enter the city.", nextRefused(wizard, 0));
        type(wizard, R.id.input_jobcity, "Szeged");
        assertEquals("Please choose the country.", nextRefused(wizard, 0));
        chooseCountry(wizard, "Austria");
        next(wizard);

        assertEquals("Please enter the name of the employer.", nextRefused(wizard, 1));
        type(wizard, R.id.input_advertiserName, "Bistro");
        next(wizard);

        assertEquals("Please enter the details of the job.", nextRefused(wizard, 2));
        type(wizard, R.id.input_advertisement_details, "Hot meals.");
        next(wizard);

        // On the last step the checks run on upload, not on Next, and a missing question list is
        // reported first.
        wizard.findViewById(R.id.button_upload).performClick();
        assertEquals("Please choose a question list.", confirmAlert());
        // a list whose question has no video yet can be picked, but the server will not take it
        chooseQuestionList(wizard, "Silent");
        wizard.findViewById(R.id.button_upload).performClick();
        assertEquals("This question list cannot be chosen yet. Every question needs its video.", confirmAlert());
        assertFalse(wizard.isFinishing());
        // After both refusals the server still holds no ad for this advertiser.
        assertEquals(0, ok(post("advertisement/list-advertiser", auth(session))).getJSONArray("ad_list").length());
    }

    // ---- driving the screens ----

    /** The list once it holds this many ads and has laid out its rows. */
    private static RecyclerView loaded(MyAdvertisementListFragment f, int count) throws InterruptedException {
        // Waits for the data first and then for the RecyclerView to lay out rows, because callers
        // read rows by position right away.
        idleUntil(() -> !f.loading && f.listElements.size() == count);
        RecyclerView list = f.recyclerView;
        idleUntil(() -> !list.isLayoutRequested() && list.getChildCount() > 0);
        return list;
    }

    /** A list screen's rows after its first page. */
    private static RecyclerView loadedList(Activity a) throws InterruptedException {
        // The screen passed in must extend GeneralGEEGListActivity, or the cast throws.
        GeneralGEEGListActivity<?> screen = (GeneralGEEGListActivity<?>) a;
        idleUntil(() -> !screen.loading && screen.recyclerView.getChildCount() > 0 && !screen.recyclerView.isLayoutRequested());
        return screen.recyclerView;
    }

    /** The wizard's "Next" menu item, then the step it opens. */
    private static void next(AddNewEditAdvertisementActivity wizard) {
        // Each wizard step adds one back-stack entry, so the count before Next is the current
        // step's index and must grow by exactly one.
        int step = wizard.getSupportFragmentManager().getBackStackEntryCount();
        shadowOf(wizard).clickMenuItem(R.id.action_menu_next);
        // Runs the fragment transaction queued by the menu click, so the count below includes the
        // new step.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(step + 1, wizard.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** "Next" on a step with a missing field: returns the alert's message; the step stays. */
    private static String nextRefused(AddNewEditAdvertisementActivity wizard, int step) throws InterruptedException {
        shadowOf(wizard).clickMenuItem(R.id.action_menu_next);
        // The alert is confirmed before idling; afterwards the count must still equal the given
        // step.
        String message = confirmAlert();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(step, wizard.getSupportFragmentManager().getBackStackEntryCount());
        return message;
    }

    private static Intent nextStartedAfterTap(Activity a, int id) throws InterruptedException {
        tap(a.findViewById(id));
        return nextStarted(a);
    }

    /** Step one's work time field: the list from choosers/worktimes in a dialog. */
    private static void chooseWorkTime(AddNewEditAdvertisementActivity wizard, String name) throws InterruptedException {
        tap(wizard.findViewById(R.id.input_worktime));
        // Waits until a support AlertDialog is both the latest dialog and showing, because the
        // work time list arrives asynchronously and an earlier dialog may still be the latest one.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = findListView(dialog.getWindow().getDecorView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Each row view is built through the adapter rather than taken from the ListView's
            // children, so items that are not laid out are still found; the click passes the
            // adapter's own id.
            View item = items.getAdapter().getView(i, null, items);
            if (hasText(item, name)) {
                items.performItemClick(item, i, items.getAdapter().getItemId(i));
                // Picking an item must also close the dialog.
                assertFalse(dialog.isShowing());
                return;
            }
        }
        fail("no work time " + name);
    }

    private static ListView findListView(View v) {
        // Depth-first search like viewWithText, but for the first ListView; returns null when
        // there is none.
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findListView(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Step one's country field: SearchCategoryElementListActivity with choosers/countries. */
    private static void chooseCountry(AddNewEditAdvertisementActivity wizard, String name) throws InterruptedException {
        Intent started = nextStartedAfterTap(wizard, R.id.input_jobcountry);
        SearchCategoryElementListActivity countries = start(SearchCategoryElementListActivity.class, started);
        // The row with the country's name is tapped, and the chooser's result is passed back to
        // the wizard.
        tapRowWithText(loadedList(countries), name);
        answer(wizard, started, countries);
    }

    /** Step four's question list field: language, then the list, then its questions' "select". */
    private static void chooseQuestionList(AddNewEditAdvertisementActivity wizard, String name) throws InterruptedException {
        // The choice goes three screens deep: language, then question lists, then questions. Each
        // screen is started from the Intent the previous one started.
        Intent languageIntent = nextStartedAfterTap(wizard, R.id.input_questionList);
        APILanguageChooserActivity languages = start(APILanguageChooserActivity.class, languageIntent);
        tapRowWithText(loadedList(languages), "English");

        Intent listsIntent = nextStarted(languages);
        QuestionListChooserActivity lists = start(QuestionListChooserActivity.class, listsIntent);
        tapRowWithText(loadedList(lists), name);

        Intent questionsIntent = nextStarted(lists);
        QuestionListQuestionsActivity questions = start(QuestionListQuestionsActivity.class, questionsIntent);
        row(loadedList(questions), 0).findViewById(R.id.selectQuestionListButton).performClick();

        // Results are passed back innermost first, so each chooser receives its child's answer
        // before passing its own answer to its parent.
        answer(lists, questionsIntent, questions);
        answer(languages, listsIntent, lists);
        answer(wizard, languageIntent, languages);
    }

    // ---- setup through the server ----

    private String newAd(String position, String ql, boolean prioritized) throws Exception {
        // Every ad made here gets the same company name; the remaining fields come from adForm,
        // including the city that the edit and duplicate tests expect to find unchanged.
        return newAd(adForm(session, position, ql).put("company_name", "Dough Ltd").put("flag_priority", prioritized));
    }

    private JSONObject editData(String adId) throws Exception {
        // Returns the ad as the server stores it, so the tests check what was saved, not only what
        // the list shows.
        return ok(post("ad-get-edit", auth(session).put("ad_id", adId)));
    }
}
