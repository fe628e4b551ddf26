/*
 * Checks message threads and credit top-up under Robolectric against the shared server. Each case
 * builds its data through server calls (accounts, adAndApplication, message), then actAs writes
 * the session and role into preferences before an activity starts, so the screen loads as that
 * account. The list helpers wait on the RecyclerView's attached children, so they see only rows
 * that have been laid out. Two cases point the geeg.api_url system property at a local HttpServer
 * to slow or fail replies and restore it in a finally block; the billing activity's outcome comes
 * from a static field set by reflection and cleared after every case.
 */
package com.sylera.geegjob;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import sydavel.com.barionlibrary.activities.SydavelActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Conversations of an application on both sides, a conversation's thread, and the credit top-up. */
public class MessagesCreditTest extends AppTest {

    /**
     * Filled by accounts: the two session ids plus the question and list ids that adAndApplication
     * reuses; the top-up cases set only advertiser.
     */
    private String advertiser, seeker, questionList, question;

    @After
    public void unpaid() throws Exception {
        // The flag is static, so without this reset a paid case would leave later cases paying.
        setPaid(false);
    }

    @Test
    public void conversationListsShowOneRowPerApplicationNewestFirstWithTheNewMark() throws Exception {
        accounts();
        String baker = adAndApplication("Baker");
        String cook = adAndApplication("Cook");
        // Sending order sets the row order: Cook's message goes out later, so Cook sits on top for
        // both accounts.
        ok(post("messages/send", message(seeker, baker, "About the bakery job")));
        ok(post("messages/send", message(advertiser, cook, "Can you come on Monday?")));

        // The job seeker: the advertiser's unread message makes the Cook conversation the newest.
        actAs(seeker, "jobseeker");
        MainContentActivity main = start(MainContentActivity.class, null);
        RecyclerView list = listOf(openFromMenu(main, "messages"));
        // Job-seeker rows carry the advertiser-name view, so counting rows that hold it skips any
        // other row; exactly two must appear.
        List<View> rows = rows(list, R.id.advertismentAdvertiser, 2);
        assertEquals("Cook", text(rows.get(0), R.id.advertisementPosition));
        assertEquals("Ada Boss", text(rows.get(0), R.id.advertismentAdvertiser));
        // The mark shows where the last message came from the other side: Cook holds the
        // advertiser's note, Baker only the seeker's own.
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.newMessageImageView).getVisibility());
        assertEquals("Baker", text(rows.get(1), R.id.advertisementPosition));
        assertEquals(View.GONE, rows.get(1).findViewById(R.id.newMessageImageView).getVisibility());

        rows.get(0).performClick();
        // A row tap starts the thread screen with the application id and, as its title, the other
        // party's name.
        Intent thread = nextStarted(main);
        assertEquals(MessageListActivity.class.getName(), thread.getComponent().getClassName());
        assertEquals(cook, thread.getStringExtra("applicationID"));
        assertEquals("Ada Boss", thread.getStringExtra("title"));

        // The advertiser: the same order, the mark now on the job seeker's message, and the applicant's name.
        actAs(advertiser, "advertiser");
        main = start(MainContentActivity.class, null);
        list = listOf(openFromMenu(main, "messages_advertiser"));
        // Advertiser rows carry the applicant's name view instead.
        rows = rows(list, R.id.fullNameTextView, 2);
        assertEquals("Cook", text(rows.get(0), R.id.advertisementPosition));
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.newMessageImageView).getVisibility());
        assertEquals("Baker", text(rows.get(1), R.id.advertisementPosition));
        assertEquals("Ben Seeker", text(rows.get(1), R.id.fullNameTextView));
        assertEquals(View.VISIBLE, rows.get(1).findViewById(R.id.newMessageImageView).getVisibility());

        rows.get(1).performClick();
        thread = nextStarted(main);
        assertEquals(baker, thread.getStringExtra("applicationID"));
        assertEquals("Ben Seeker", thread.getStringExtra("title"));
    }

    /** An application whose thread holds 41 notes from the advertiser, read as the job seeker. */
    private String threadOf41Notes() throws Exception {
        accounts();
        String application = adAndApplication("Baker");
        // 41 is one more than a page of 40, so note 1 sits on the older page and the first load
        // shows notes 2 to 41.
        for (int i = 1; i <= 41; i++) {
            ok(post("messages/send", message(advertiser, application, "Note " + i)));
        }
        // Switching to the seeker makes every note a received message.
        actAs(seeker, "jobseeker");
        return application;
    }

    @Test
    public void threadLoadsOlderMessagesAtTheTopAndSendsAtTheBottom() throws Exception {
        String application = threadOf41Notes();
        MessageListActivity thread = start(MessageListActivity.class, threadIntent(application, "Ada Boss"));
        assertEquals("Ada Boss", thread.getTitle().toString());
        RecyclerView list = list(thread);
        // A page of 40, the latest at the bottom, and the loading row above them.
        idleUntil(() -> list.getAdapter().getItemCount() == 41 && shownTexts(list).contains("Note 41"));
        // Note 1 belongs to the older page, which is not loaded yet.
        assertFalse(shownTexts(list).contains("Note 1"));

        // Position 0 is the loading row; bringing it into view is what asks for the older page.
        list.scrollToPosition(0);
        idleUntil(() -> shownTexts(list).contains("Note 1"));
        // Still 41: the one older note replaces the loading row, 40 + 1 = 41, so the loading row
        // is gone once nothing older is left.
        assertEquals(41, list.getAdapter().getItemCount());
        assertEquals("Note 1", shownTexts(list).get(0));

        // Sending: the button waits for text; the sent message lands at the bottom as the user's own.
        View send = thread.findViewById(R.id.sendButton);
        assertFalse(send.isEnabled());
        type(thread, R.id.messageEditText, "Thanks, see you Monday");
        assertTrue(send.isEnabled());
        send.performClick();
        TextView field = thread.findViewById(R.id.messageEditText);
        // Waiting for the empty field waits for the send to finish.
        idleUntil(() -> field.getText().length() == 0);
        assertFalse(send.isEnabled());
        // 42 = the 41 rows plus the sent message; the loading row is already gone.
        assertEquals(42, list.getAdapter().getItemCount());
        // The holder class tells the user's own messages from received ones.
        idleUntil(() -> rowShowing(list, "Thanks, see you Monday") instanceof MessageListAdapter.OwnMessageViewHolder);
        // Read back as the advertiser: the server's last message is the one just sent.
        JSONArray onServer = ok(post("messages/list", auth(advertiser)
                .put("application_id", application))).getJSONArray("message_list");
        assertEquals("Thanks, see you Monday", onServer.getJSONObject(onServer.length() - 1).getString("message"));
    }

    @Test
    public void messageSentWhileTheOlderPageFailsStillArrives() throws Exception {
        String application = threadOf41Notes();
        MessageListActivity thread = start(MessageListActivity.class, threadIntent(application, "Ada Boss"));
        RecyclerView list = list(thread);
        // The first page must have finished before the server is swapped, or its request would hit
        // the slow server too.
        idleUntil(() -> !thread.loading && shownTexts(list).contains("Note 41"));

        // A slow link: the older page fails after half a second, the sent message is answered after a second and a half.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Without an executor HttpServer handles requests on one thread, so the send would queue
        // behind the page request; the pool lets them overlap.
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.createContext("/", ex -> {
            try {
                // Requests are told apart by path: sends are forwarded, anything else, here the
                // older page, fails.
                boolean send = ex.getRequestURI().getPath().endsWith("messages/send");
                JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // The delays put the page's failure at 0.5 s and the send's reply at 1.5 s, so the
                // failure lands while the send is still open.
                Thread.sleep(send ? 1500 : 500);
                if (send) {
                    // The send is forwarded to the real server with the same body and its reply
                    // relayed with status 200, so the message is stored.
                    byte[] reply = post("messages/send", body).toString().getBytes(StandardCharsets.UTF_8);
                    ex.sendResponseHeaders(200, reply.length);
                    ex.getResponseBody().write(reply);
                } else {
                    // A length of -1 sends the 503 with no body.
                    ex.sendResponseHeaders(503, -1);
                }
            } catch (Exception e) {
                // The handler may throw only IOException, so other errors are wrapped.
                throw new IOException(e);
            } finally {
                // Closing in finally ends every exchange, even a failed one.
                ex.close();
            }
        });
        slow.start();
        try {
            // Redirects the app's API calls to the slow server for this part only.
            System.setProperty("geeg.api_url", "http://127.0.0.1:" + slow.getAddress().getPort() + "/");
            list.scrollToPosition(0);
            // Waits until the older page is in flight before sending, so the two overlap.
            idleUntil(() -> thread.loading);
            type(thread, R.id.messageEditText, "Still there?");
            thread.findViewById(R.id.sendButton).performClick();
            // the field is cleared when the send's reply arrives
            TextView field = thread.findViewById(R.id.messageEditText);
            // Passing means the older page's failure did not drop or block the send's reply.
            idleUntil(() -> field.getText().length() == 0);
        } finally {
            slow.stop(0);
            // Restored in finally so later cases reach the shared server even after a failure
            // here.
            System.setProperty("geeg.api_url", server.baseUrl());
        }
    }

    @Test
    public void sentMessageReachesTheOtherSideAndReadingItClearsTheBadge() throws Exception {
        accounts();
        String application = adAndApplication("Baker");

        actAs(seeker, "jobseeker");
        MessageListActivity thread = start(MessageListActivity.class, threadIntent(application, "Ada Boss"));
        idleUntil(() -> !thread.loading);
        type(thread, R.id.messageEditText, "When can I start?");
        thread.findViewById(R.id.sendButton).performClick();
        TextView field = thread.findViewById(R.id.messageEditText);
        idleUntil(() -> field.getText().length() == 0);

        actAs(advertiser, "advertiser");
        MainContentActivity main = start(MainContentActivity.class, null);
        // The seeker's message is unread, so the advertiser's badge must show.
        idleUntil(() -> badgeShown(main, "messages_advertiser"));
        List<View> rows = rows(listOf(openFromMenu(main, "messages_advertiser")), R.id.fullNameTextView, 1);
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.newMessageImageView).getVisibility());
        rows.get(0).performClick();
        // Starts the thread from the intent the row tap produced, so it carries the same extras.
        MessageListActivity other = start(MessageListActivity.class, nextStarted(main));
        RecyclerView list = list(other);
        // Received, not own: the advertiser sees the seeker's text in the other holder type.
        idleUntil(() -> rowShowing(list, "When can I start?") instanceof MessageListAdapter.ReceivedMessageViewHolder);

        // Read: opening the drawer asks again and the mark goes.
        ((DrawerLayout) main.findViewById(R.id.drawerLayout)).openDrawer(Gravity.START);
        // Opening the thread above read the conversation, so the new check finds nothing unread.
        idleUntil(() -> !badgeShown(main, "messages_advertiser"));
    }

    @Test
    public void topUpShowsProductsBalanceAndPremiumAndAnUnpaidPaymentKeepsTheBalance() throws Exception {
        advertiser = newAccount(uniqueEmail(), "Ada", "Boss");
        // Bought with the account's own credit: a new account shows 1000 in the paid cases, so
        // premium1 costs 100 and leaves 900, with a premium date in the footer.
        ok(post("credit/buy-service", auth(advertiser).put("service_to_buy", "premium1")));

        actAs(advertiser, "advertiser");
        MainContentActivity main = start(MainContentActivity.class, null);
        RecyclerView list = listOf(openFromMenu(main, "balancetopup"));
        // The footer is the only row holding the credit text; waiting on its start text also waits
        // for the balance.
        View footer = footer(list, "Current credit: 900");
        assertTrue(text(footer, R.id.currentCreditTextView).contains("Premium until: "));
        // Three products; the second is 1000 credits for 9.00 EUR, as the confirmation below
        // reads.
        List<View> products = rows(list, R.id.creditNameTextView, 3);
        assertEquals("500 credits", text(products.get(0), R.id.creditNameTextView));
        assertEquals("Price: 9.00 EUR", text(products.get(1), R.id.creditPriceTextView));

        // The policy button opens the in-app browser on payment_policy_url.
        footer.findViewById(R.id.paymentPolicyButton).performClick();
        Intent policy = nextStarted(main);
        assertEquals(WebBrowserActivity.class.getName(), policy.getComponent().getClassName());
        assertEquals(main.getString(R.string.payment_policy_url), policy.getStringExtra("urlToLoad"));

        // The billing stand-in answers unpaid: its error is shown and nothing is credited.
        Intent payment = buy(main, products.get(1));
        // The question echoes the tapped product's credits and price.
        assertEquals("Do you want to buy 1000 credits for 9.00 EUR?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The billing activity is started from the captured intent, and its result code and data
        // are fed back through receiveResult as the system would for a started-for-result call.
        Activity billing = start(SydavelActivity.class, payment);
        shadowOf(main).receiveResult(payment, shadowOf(billing).getResultCode(), shadowOf(billing).getResultIntent());
        assertEquals("The payment did not go through: no payment service is available.", alertMessage());
        // No result screen follows an unpaid answer.
        assertNull(shadowOf(main).getNextStartedActivity());
        footer(list, "Current credit: 900");
        // Both the footer and the server still show 900.
        assertEquals(900, credit(advertiser));
    }

    @Test
    public void paidTopUpIsConfirmedAndTheListShowsTheNewBalance() throws Exception {
        setPaid(true);
        advertiser = newAccount(uniqueEmail(), "Ada", "Boss");
        actAs(advertiser, "advertiser");
        MainContentActivity main = start(MainContentActivity.class, null);
        RecyclerView list = listOf(openFromMenu(main, "balancetopup"));
        footer(list, "Current credit: 1000");

        // Product 0 is 500 credits: 1000 + 500 = 1500.
        pay(main, rows(list, R.id.creditNameTextView, 3).get(0));
        assertEquals(main.getString(R.string.success_payment), alertMessage());
        footer(list, "Current credit: 1500");
        assertEquals(1500, credit(advertiser));
    }

    @Test
    public void confirmationThatFailsIsKeptAndSentWhenTheScreenOpensNext() throws Exception {
        setPaid(true);
        advertiser = newAccount(uniqueEmail(), "Ada", "Boss");
        actAs(advertiser, "advertiser");
        MainContentActivity main = start(MainContentActivity.class, null);
        RecyclerView list = listOf(openFromMenu(main, "balancetopup"));
        footer(list, "Current credit: 1000");

        // The server is down while the payment is confirmed.
        HttpServer down = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        down.createContext("/", ex -> {
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        down.start();
        try {
            System.setProperty("geeg.api_url", "http://127.0.0.1:" + down.getAddress().getPort() + "/");
            // Product 2 is 3000 credits, as the pending record shows; its confirmation gets only
            // 503 replies.
            pay(main, rows(list, R.id.creditNameTextView, 3).get(2));
            assertEquals(main.getString(R.string.payment_receipt_send_error), alertMessage());
        } finally {
            down.stop(0);
            System.setProperty("geeg.api_url", server.baseUrl());
        }
        // Not credited yet: 1000 stays.
        assertEquals(1000, credit(advertiser));
        // The failed confirmation is kept in the pending-payments preference, whose text holds the
        // 3000.
        assertTrue(pendingPayments().contains("3000"));

        // Opening the screen again sends it.
        RecyclerView again = listOf(openFromMenu(main, "balancetopup"));
        // Reopening the top-up screen sends the kept confirmation; the stored string empties once
        // it succeeds, and 1000 + 3000 = 4000.
        idleUntil(() -> pendingPayments().isEmpty());
        assertEquals(4000, credit(advertiser));
        footer(again, "Current credit: 4000");
    }

    // ---- the screens ----

    private static void actAs(String session, String menuType) {
        // actAs must run before the next activity starts, since the screens take the session and
        // role from these preferences.
        defaults().edit().putString("session_id", session).commit();
        setRole(menuType);
    }

    private static Fragment openFromMenu(MainContentActivity main, String id) {
        // The two roles' menus differ, so the position is looked up by id.
        int position = menuPosition(main, id);
        ((ListView) main.findViewById(R.id.navList)).performItemClick(null, position, position);
        // One idle lets the fragment transaction run so the container holds the new fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContent);
    }

    private static RecyclerView listOf(Fragment fragment) {
        // Both the conversation and top-up screens use this recycler id.
        return fragment.getView().findViewById(R.id.advertisement_list_recycler_view);
    }

    /** Waits until the list shows count rows holding the view id; returns them top to bottom. */
    private static List<View> rows(RecyclerView list, int id, int count) throws InterruptedException {
        List<View> rows = new ArrayList<>();
        idleUntil(() -> {
            // Rebuilt on every pass so views from an earlier layout are not counted twice; only
            // attached children are seen.
            rows.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getChildAt(i).findViewById(id) != null) rows.add(list.getChildAt(i));
            }
            // The count must match exactly, so the wait also rejects a list still filling or
            // holding extra rows.
            return rows.size() == count;
        });
        return rows;
    }

    /** The message texts the thread shows, top to bottom. */
    private static List<String> shownTexts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.messageTextView);
            // Rows without a message text, such as the loading row, are skipped.
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }

    /** The holder of the shown row with this message text, or null. */
    private static RecyclerView.ViewHolder rowShowing(RecyclerView list, String message) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.messageTextView);
            // Returns the holder so callers can check its class.
            if (text != null && text.getText().toString().equals(message)) return list.getChildViewHolder(list.getChildAt(i));
        }
        return null;
    }

    /** Waits until the top-up list's footer text starts with the given text; returns the footer. */
    private static View footer(RecyclerView list, String start) throws InterruptedException {
        // A one-element array because the lambda cannot assign a local.
        View[] footer = new View[1];
        idleUntil(() -> {
            List<View> found = new ArrayList<>();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getChildAt(i).findViewById(R.id.currentCreditTextView) != null) found.add(list.getChildAt(i));
            }
            // Exactly one footer must be attached; none or two counts as not ready yet.
            footer[0] = found.size() == 1 ? found.get(0) : null;
            return footer[0] != null && text(footer[0], R.id.currentCreditTextView).startsWith(start);
        });
        return footer[0];
    }

    private static Intent threadIntent(String application, String title) {
        // The same extras the conversation rows put in their intent.
        return new Intent(RuntimeEnvironment.getApplication(), MessageListActivity.class)
                .putExtra("applicationID", application).putExtra("title", title);
    }

    /** Taps the product, says yes to the question and returns the payment screen's intent. */
    private static Intent buy(MainContentActivity main, View product) throws InterruptedException {
        product.performClick();
        // The latest dialog is the question the product tap opened; its positive button starts the
        // billing screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent payment = nextStarted(main);
        assertEquals(SydavelActivity.class.getName(), payment.getComponent().getClassName());
        return payment;
    }

    /** Buys the product through the (paid) billing stand-in and opens the payment result screen. */
    private static void pay(MainContentActivity main, View product) throws InterruptedException {
        Intent payment = buy(main, product);
        Activity billing = start(SydavelActivity.class, payment);
        // With the flag on, the billing activity finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(billing).getResultCode());
        shadowOf(main).receiveResult(payment, Activity.RESULT_OK, shadowOf(billing).getResultIntent());
        // After an OK result main starts the payment result screen; starting it here runs the
        // confirmation with the server.
        Intent result = nextStarted(main);
        assertEquals(SydavelPaymentResultActivity.class.getName(), result.getComponent().getClassName());
        start(SydavelPaymentResultActivity.class, result);
    }

    private static String pendingPayments() {
        // Empty string when nothing is kept, which is what the isEmpty checks rely on.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.sylera.geeg.pendingpayments", Context.MODE_PRIVATE)
                .getString("pendingpayments", "");
    }

    /** Sets the billing stand-in to answer paid (test code only). */
    private static void setPaid(boolean paid) throws Exception {
        // The field is static, so setBoolean takes a null receiver; setAccessible opens it to
        // reflection.
        Field field = SydavelActivity.class.getDeclaredField("paid");
        field.setAccessible(true);
        field.setBoolean(null, paid);
    }

    // ---- setup through the server ----

    private static JSONObject message(String session, String application, String text) throws Exception {
        // Session credentials plus the application and text, as messages/send takes them.
        return auth(session).put("application_id", application).put("message", text);
    }

    /** An advertiser with a one-question list whose video is uploaded, and a job seeker. */
    private void accounts() throws Exception {
        advertiser = newAccount(uniqueEmail(), "Ada", "Boss");
        seeker = newAccount(uniqueEmail(), "Ben", "Seeker");
        String[] ql = questionList(advertiser, "Basics", "Why us?");
        question = ql[0];
        questionList = ql[1];
    }

    /** The advertiser posts an ad, the job seeker answers its question and applies; returns the application's id. */
    private String adAndApplication(String position) throws Exception {
        String ad = newAd(adForm(advertiser, position, questionList));
        // Names go with the application, so advertiser rows can show the applicant's full name.
        return sendApplication(seeker, ad, new JSONObject().put("first_name", "Ben").put("last_name", "Seeker"), question);
    }
}
