/*
 * Hosts the app's navigation drawer and swaps the main content area between section fragments.
 * onCreate wires the toolbar toggle and list clicks and reads the stored username. It then calls
 * reloadMenu, which builds either the jobseeker or the advertiser list of MenuNavigationItem
 * entries (chosen by the menuType preference), attaches a new MainMenuAdapter and opens that
 * mode's default section. Picking an entry maps its identifier string to a fragment and replaces
 * the content without a back stack entry. A "messages/check" server call sets hasNewMessage, which
 * decides whether the messages entry shows its right-hand icon; it runs on each menu reload and
 * whenever the drawer starts opening from closed.
 */
package com.sylera.geegjob;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.sylera.geegjob.communication.OnCommunicationReady;
import com.sylera.geegjob.communication.ServerCommunication;
import com.sylera.geegjob.menu.MainMenuAdapter;
import com.sylera.geegjob.menu.MenuNavigationItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainContentActivity extends AppCompatActivity {

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private FrameLayout mDrawerPane;
    /**
     * Read once in onCreate and used as the title of the first menu entry; a later change to the
     * preference shows only after the activity is created again.
     */
    private String username;


    /**
     * Replaced wholesale by each generate*Menu call; positions here match drawer rows because the
     * adapter is built from this same list.
     */
    private List<MenuNavigationItem> menuItems = new ArrayList<MenuNavigationItem>();

    /**
     * Identifiers are matched by selectItemFromDrawer's switch and by
     * toggleNewMessageMenuItemState; within one menu each should appear once, since
     * selectItemFromDrawerWithIdentifier stops at the first match.
     */
    private final String MENU_USER = "user";
    private final String MENU_ADVERTISEMENTS = "advertisements";
    private final String MENU_FAVORITES = "favorites";
    private final String MENU_SENTADS = "sentads";
    private final String MENU_RESUMES = "resumes";
    private final String MENU_ANSWEREDQUESTIONLISTS = "answeredquestionlists";
    private final String MENU_MESSAGES = "messages";
    private final String MENU_MESSAGES_ADVERTISER = "messages_advertiser";
    private final String MENU_UNDODELETED = "undodeleted";
    private final String MENU_FAQ = "faq";
    private final String MENU_ABOUT = "about";
    private final String MENU_MYADVERTISEMENTS = "myadvertisements";
    private final String MENU_BALANCETOPUP = "balancetopup";

    public ServerCommunication mServerCommunication = new ServerCommunication(this);

    /**
     * Written by the server check's callback and reset to false by reloadMenu; read only by
     * toggleNewMessageMenuItemState.
     */
    private Boolean hasNewMessage = false;

    private MainMenuAdapter menuAdapter;

    /**
     * Replaced by a new instance on every check, so only the latest check's object is held here.
     */
    private ServerCommunication mNewMessageServerCommunication;

    /**
     * True until the drawer finishes opening and again after it finishes closing; it tells an
     * opening settle from a closing one.
     */
    private Boolean drawerClosed = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mainview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar must be the support action bar before the toggle below is built on it.
        setSupportActionBar(toolbar);


        mDrawerLayout = findViewById(R.id.drawerLayout);
        mDrawerPane = findViewById(R.id.drawerPane);
        mDrawerList = findViewById(R.id.navList);

        // drawerToggle as an ActionBarDrawerToggle
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
                drawerClosed = false;
            }

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
                drawerClosed = true;
            }

            @SuppressLint("NewApi")
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }

            // STATE_SETTLING occurs both when the drawer animates open and when it animates shut.
            // drawerClosed still being true means it is heading open, so the check runs once per
            // opening. E.g. open: settling with drawerClosed true, check sent; close: settling
            // with drawerClosed false, no check.
            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                if (newState == DrawerLayout.STATE_SETTLING) {
                    // Drawer started opening, check if update from server required
                    if (drawerClosed) {
                        loadNewMessageStateFromServer();
                    }
                }
            }
        };
        // Without this listener the toggle gets no drawer callbacks, so neither drawerClosed nor
        // the open-time check would ever update.
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        // The clicked row position indexes menuItems directly.
        mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItemFromDrawer(position);
            }
        });


        // A missing username falls back to the app name string.
        SharedPreferences settings = getSharedPreferences("com.sylera.geeg.default_values", MODE_PRIVATE);
        username = settings.getString("username", getText(R.string.app_name).toString());

        // Must follow the findViewById calls above, because generate*Menu sets the adapter on
        // mDrawerList.
        reloadMenu();
    }

    /**
     * Public so callers can rebuild the menu after the menuType preference changes. Resetting
     * hasNewMessage first makes the new menu start with its message icon hidden.
     */
    public void reloadMenu() {
        // Menu handling
        hasNewMessage = false;

        // A missing menuType falls back to jobseeker; any other stored value selects the
        // advertiser menu.
        if (getSharedPreferences("com.sylera.geeg.menu", MODE_PRIVATE).getString("menuType", "jobseeker").equals("jobseeker")) {
            generateUserMenu();

            // Each mode opens on its own default section: index 1 of either menu, right after the
            // username entry.
            selectItemFromDrawerWithIdentifier(MENU_ADVERTISEMENTS);
        } else {
            // Menu is about ads
            generateAdvertiserMenu();

            selectItemFromDrawerWithIdentifier(MENU_MYADVERTISEMENTS);
        }

        // Clears the icons for the new menu now; the check's callback shows the server's answer.
        loadNewMessageStateFromServer();
        toggleNewMessageMenuItemState();
    }


    /**
     * Sends flag jobseeker or advertiser by the same menuType rule as reloadMenu. If the reply
     * lacks new_message or its value can't be read as a boolean, hasNewMessage keeps its previous
     * value, but the icons are still refreshed.
     */
    private void loadNewMessageStateFromServer() {
        mNewMessageServerCommunication = new ServerCommunication(this);
        // Turned off for this background check.
        mNewMessageServerCommunication.mShowProgress = false;
        JSONObject functionParameters = new JSONObject();
        try {
            if (getSharedPreferences("com.sylera.geeg.menu", MODE_PRIVATE).getString("menuType", "jobseeker").equals("jobseeker")) {
                functionParameters.put("flag", "jobseeker");
            } else {
                functionParameters.put("flag", "advertiser");

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mNewMessageServerCommunication.call("messages/check", new OnCommunicationReady() {
            @Override
            public void onReady(JSONObject data) {
                if (data.has("new_message")) {
                    try {
                        hasNewMessage = data.getBoolean("new_message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                toggleNewMessageMenuItemState();
            }
        }, functionParameters);

    }

    /**
     * The toggle handles taps on the toolbar's drawer button before anything else sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }


        // Handle action buttons
        return super.onOptionsItemSelected(item);
    }

    /**
     * Syncs the indicator again once restored state has been applied, so it matches whether the
     * drawer is actually open.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        mDrawerToggle.syncState();
    }

    /**
     * Linear search by identifier; the first matching entry is selected, and an identifier missing
     * from the current menu selects nothing.
     */
    private void selectItemFromDrawerWithIdentifier(String identifier) {
        for (int i = 0; i < menuItems.size(); i++) {
            MenuNavigationItem currentItem = menuItems.get(i);

            if (currentItem.menuIdentifier.equals(identifier)) {
                selectItemFromDrawer(i);

                break;
            }
        }
    }

    /**
     * Needs menuAdapter, so it can only run after a generate*Menu call. Only the two messages
     * identifiers are touched, and each menu holds one of them.
     */
    private void toggleNewMessageMenuItemState() {
        // this method updates the menu items to show / hide notification
        for (int i = 0; i < menuItems.size(); i++) {
            MenuNavigationItem currentItem = menuItems.get(i);

            if (currentItem.menuIdentifier.equals(MENU_MESSAGES) || currentItem.menuIdentifier.equals(MENU_MESSAGES_ADVERTISER)) {
                currentItem.showRightMenuIcon = hasNewMessage;
            }
        }

        menuAdapter.notifyDataSetChanged();
    }

    /**
     * position must be a valid index into menuItems. An identifier with no case below leaves the
     * empty Fragment created first as the content.
     */
    private void selectItemFromDrawer(int position) {
        Fragment fragment = new Fragment();

        String itemIdentifier = menuItems.get(position).menuIdentifier;

        switch (itemIdentifier) {
            case MENU_ADVERTISEMENTS:
                fragment = AdvertisementListFragment.newInstance();
                break;
            case MENU_USER:
                fragment = ProfileViewFragment.newInstance();
                break;
            case MENU_FAVORITES:
                fragment = FavoritesListFragment.newInstance();
                break;
            case MENU_UNDODELETED:
                fragment = RestoreDeletedFragment.newInstance();
                break;
            case MENU_RESUMES:
                fragment = ResumesListFragment.newInstance();
                break;
            case MENU_ANSWEREDQUESTIONLISTS:
                fragment = AnsweredQuestionListsFragment.newInstance();
                break;
            case MENU_SENTADS:
                fragment = SentJobInterviewsFragment.newInstance();
                break;
            case MENU_ABOUT:
                fragment = new AboutViewFragment();
                break;
            // The FAQ page URL depends on the same menuType rule as the menu itself.
            case MENU_FAQ:
                if (getSharedPreferences("com.sylera.geeg.menu", MODE_PRIVATE).getString("menuType", "jobseeker").equals("jobseeker")) {
                    fragment = WebBrowserFragment.newInstance(getString(R.string.faq_url_jobseeker), false);
                } else {
                    fragment = WebBrowserFragment.newInstance(getString(R.string.faq_url_advertiser), false);
                }
                break;
            case MENU_MESSAGES:
                fragment = new JobseekerConversationFragment();
                break;
            case MENU_MESSAGES_ADVERTISER:
                fragment = new AdvertiserConversationFragment();
                break;
            case MENU_MYADVERTISEMENTS:
                fragment = MyAdvertisementListFragment.newInstance();
                break;
            case MENU_BALANCETOPUP:
                fragment = BalanceTopupFragment.newInstance();
                break;
            default:
                break;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // replace drops whichever section was showing, and disallowAddToBackStack keeps back from
        // returning to it, so back presses go to onBackPressed.
        fragmentManager.beginTransaction().replace(R.id.fragmentContent, fragment).disallowAddToBackStack().commit();

        mDrawerList.setItemChecked(position, true);
        setTitle(menuItems.get(position).menuTitle);

        // The adapter is told the selected index as well as the ListView's checked state.
        menuAdapter.setSelectedIndex(position);

        mDrawerLayout.closeDrawer(mDrawerPane);
    }

    /**
     * An open drawer is closed first; only a back press with the drawer closed reaches the default
     * handling.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Ten entries with the username first; the last three use the constructor without a drawable.
     * A new adapter is attached each time, so menuAdapter always wraps the latest menuItems.
     */
    private void generateUserMenu() {
        List<MenuNavigationItem> generatedMenuItems = new ArrayList<MenuNavigationItem>();

        generatedMenuItems.add(new MenuNavigationItem(username, R.drawable.menu_user_account, MENU_USER));

        generatedMenuItems.add(new MenuNavigationItem(getResources().getString(R.string.menuitem_advertisements), R.drawable.menu_ads, MENU_ADVERTISEMENTS));
        generatedMenuItems.add(new MenuNavigationItem(getResources().getString(R.string.menuitem_favorites), R.drawable.menu_favorites, MENU_FAVORITES));
        generatedMenuItems.add(new MenuNavigationItem(getResources().getString(R.string.menuitem_sentinterviews), R.drawable.menu_sentads, MENU_SENTADS));
        generatedMenuItems.add(new MenuNavigationItem(getResources().getString(R.string.menuitem_cvs), R.drawable.menu_cv, MENU_RESUMES));
        generatedMenuItems.add(new MenuNavigationItem(getResources().getString(R.string.menuitem_answered_questionlists), R.drawable.menu_answeredquestions, MENU_ANSWEREDQUESTIONLISTS));
        generatedMenuItems.add(new MenuNavigationItem(getResources().getString(R.string.menuitem_messages), R.drawable.menu_messages, MENU_MESSAGES));
        generatedMenuItems.add(new MenuNavigationItem(getResources().getString(R.string.menuitem_restoredeleted), MENU_UNDODELETED));
        generatedMenuItems.add(new MenuNavigationItem(getResources().getString(R.string.menuitem_faq), MENU_FAQ));
        generatedMenuItems.add(new MenuNavigationItem(getResources().getString(R.string.menuitem_about), MENU_ABOUT));

        menuItems = generatedMenuItems;

        menuAdapter = new MainMenuAdapter(this, menuItems);

        mDrawerList.setAdapter(menuAdapter);
    }

    /**
     * Six entries; its messages entry uses MENU_MESSAGES_ADVERTISER, so the other conversation
     * fragment opens.
     */
    private void generateAdvertiserMenu() {
        List<MenuNavigationItem> generatedMenuItems = new ArrayList<MenuNavigationItem>();

        generatedMenuItems.add(new MenuNavigationItem(username, R.drawable.menu_user_account, MENU_USER));

        generatedMenuItems.add(new MenuNavigationItem(getResources().getString(R.string.menuitem_myadvertisements), R.drawable.menu_myads, MENU_MYADVERTISEMENTS));
        generatedMenuItems.add(new MenuNavigationItem(getResources().getString(R.string.menuitem_balance), R.drawable.menu_balance, MENU_BALANCETOPUP));
        generatedMenuItems.add(new MenuNavigationItem(getResources().getString(R.string.menuitem_messages), R.drawable.menu_messages, MENU_MESSAGES_ADVERTISER));
        generatedMenuItems.add(new MenuNavigationItem(getResources().getString(R.string.menuitem_faq), MENU_FAQ));
        generatedMenuItems.add(new MenuNavigationItem(getResources().getString(R.string.menuitem_about), MENU_ABOUT));

        menuItems = generatedMenuItems;

        menuAdapter = new MainMenuAdapter(this, menuItems);

        mDrawerList.setAdapter(menuAdapter);
    }


    /**
     * Does nothing when ctx is already this activity. Otherwise it starts it with
     * FLAG_ACTIVITY_CLEAR_TOP, which closes the activities above an existing instance in the task.
     */
    public static void goToThisRootFromContext(Context ctx) {
        if (!(ctx instanceof MainContentActivity)) {
            Intent intent = new Intent(ctx, MainContentActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ctx.startActivity(intent);
        }
    }
}
