/*
 * Generic paginated list screen that subclasses configure by setting functionURL,
 * serialParameterName, mAdapter and by overriding the hook methods. loadListObjects sends the
 * shared functionParameters with a page size and, for later pages, the serial of the last loaded
 * item. It then merges the parsed items into listElements and refreshes the adapter.
 * Pull-to-refresh, the error view's reload button and the adapter's load-more callback all feed
 * into loadListObjects; the loading flag keeps a pull-to-refresh from starting a second load.
 * After each first-page load it animates one swipe row once to reveal its side buttons.
 */
package com.sylera.geegjob;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sylera.geegjob.communication.OnCommunicationReady;
import com.sylera.geegjob.communication.ServerCommunication;
import com.sylera.geegjob.helpers.DividerItemDecoration;
import com.sylera.geegjob.helpers.GEEGSwipeMenuHorizontalLayout;
import com.sylera.geegjob.helpers.Helpers;
import com.sylera.geegjob.helpers.OnLoadMoreListener;
import com.sylera.geegjob.helpers.OnSingleClickListener;
import com.sylera.geegjob.helpers.Views;
import com.sylera.geegjob.models.GEEGSerial;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralGEEGListActivity<T> extends AppCompatActivity {

    protected String functionURL = "";
    /**
     * JSON key under which the paging cursor is sent; when null, no cursor is added to the
     * request.
     */
    protected String serialParameterName = null;
    protected JSONObject functionParameters = new JSONObject();
    /**
     * True from the moment a request is sent until its reply or error is handled; onRefresh checks
     * it to skip overlapping reloads.
     */
    protected Boolean loading = false;
    protected Integer pageSize = 40;
    protected Boolean hasMorePages = false;
    /**
     * Paging cursor: null means the next load is the first page, otherwise it holds the serial of
     * the last GEEGSerial item already shown.
     */
    protected Object lastSerial = null;
    protected List<T> listElements = new ArrayList<>();
    protected SwipeRefreshLayout swipeContainer;
    protected RecyclerView recyclerView;
    protected ServerCommunication serverCommunication;
    protected View errorView;
    protected TextView errorTextView;
    /**
     * Never assigned in this class; a subclass must create it before onStart, which calls it
     * without a null check.
     */
    protected GeneralListAdapter<T> mAdapter;
    private boolean hasShownLeftRightAccessoryBefore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutNameForActivity());

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The ServerCommunication is created here because it needs this activity as its context.
        serverCommunication = new ServerCommunication(this);

        errorView = findViewById(R.id.listErrorView);
        if (errorView != null) {
            errorTextView = errorView.findViewById(R.id.listErrorTextView);
            errorView.setVisibility(View.GONE);
            Button reloadButton = errorView.findViewById(R.id.listErrorViewReloadButton);
            reloadButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    loadListObjects(true);
                }
            });
            Button logoutButton = errorView.findViewById(R.id.listErrorViewLogOutButton);
            logoutButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    ProfileViewFragment.logOut(serverCommunication, GeneralGEEGListActivity.this);
                }
            });
        }

        recyclerView = findViewById(R.id.advertisement_list_recycler_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        if (getShowSeparatorLines()) {
            recyclerView.addItemDecoration(new DividerItemDecoration(GeneralGEEGListActivity.this, LinearLayoutManager.VERTICAL));
        }
        swipeContainer = findViewById(R.id.swipeContainer);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()  {
            @Override
            public void onRefresh() {
                // A swipe while a request is in flight is ignored, so two replies cannot race to
                // rebuild listElements.
                if (!loading) {
                    // Subclasses can reset their own state in reloadHandler before the first page
                    // is requested again.
                    reloadHandler();
                    loadListObjects(true);
                }
            }
        });

        if (!getPullToRefreshEnabled()) {
            swipeContainer.setEnabled(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is attached in onStart rather than onCreate, so a subclass can build
        // mAdapter in its own onCreate after calling super. It only loads more when the last reply
        // said has_more.
        mAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (hasMorePages) {
                    loadListObjects(false);
                }
            }
        });
    }

    /**
     * isReload=true discards the cursor and fetches the first page, replacing the list; false
     * appends the page after lastSerial. Example with pageSize 40: the first call sends page_size
     * 40 and no serial, and shows a progress indicator. If the reply has has_more true and 40
     * items, lastSerial becomes the serial of item 40 and the next load-more sends it.
     */
    protected void loadListObjects(Boolean isReload) {
        if (isReload) {
            lastSerial = null;
        }
        try {
            if (lastSerial != null && serialParameterName != null) {
                functionParameters.put(serialParameterName, lastSerial);
            } else {
                // For a first-page request, the cursor key is cleared from the reused
                // functionParameters so a stale serial from the previous page is not sent.
                functionParameters.put(serialParameterName, null);
            }
            functionParameters.put("page_size", pageSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        errorView.setVisibility(View.GONE);
        // Only first-page loads show the progress indicator; load-more relies on the adapter's
        // loading row instead.
        serverCommunication.mShowProgress = (lastSerial == null);
        loading = true;
        mAdapter.setLoading(true);
        serverCommunication.call(functionURL, new OnCommunicationReady() {
            @Override
            public void onReady(JSONObject data) {
                Boolean danceLeftRightButtons = false;
                Boolean couldNotParseError = true;
                if (data != null) {
                    try {
                        // A missing "has_more" key counts as no further pages.
                        hasMorePages = (data.has("has_more") && data.getBoolean("has_more"));
                        List<T> newElements = getItemsFromJSON(data);
                        if (mAdapter != null) {
                            mAdapter.setShouldShowLoadMore(hasMorePages);
                        }
                        Boolean needToScrollToBottom = getScrollToBottom();
                        // Reached only if getItemsFromJSON did not throw, so any JSONException
                        // during parsing leads to the parse-error branch below.
                        couldNotParseError = false;

                        // A first-page reply replaces the whole list and schedules the side-button
                        // animation.
                        if (lastSerial == null) {
                            listElements = new ArrayList<>();
                            danceLeftRightButtons = true;
                        }

                        // In a reversed list the new page is placed before the items already
                        // loaded; otherwise it is appended.
                        if (isReversedList()) {
                            ArrayList<T> newElementsList = new ArrayList<>();
                            newElementsList.addAll(newElements);
                            newElementsList.addAll(listElements);
                            listElements = newElementsList;
                        } else {
                            listElements.addAll(newElements);
                        }
                        if (mAdapter != null) {
                            mAdapter.setLoading(false);
                            // The second argument is true only for a first-page load.
                            if (lastSerial == null) {
                                mAdapter.refreshListWithData(listElements, true);
                            } else {
                                mAdapter.refreshListWithData(listElements, false);
                            }
                        }
                        // Scrolling happens only after a first-page load: to the last item when
                        // getScrollToBottom is true, otherwise to the top; load-more keeps the
                        // current position.
                        if (needToScrollToBottom && lastSerial == null) {
                            recyclerView.scrollToPosition(listElements.size() - 1);
                        } else if (lastSerial == null) {
                            recyclerView.scrollToPosition(0);
                        }

                        // An empty first page hides the load-more row and lets the adapter show
                        // its empty-list state.
                        if (lastSerial == null && (newElements == null || newElements.size() == 0)) {
                            mAdapter.setShouldShowLoadMore(false);
                            mAdapter.notifiedOfEmptyList();
                            mAdapter.notifyDataSetChanged();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (couldNotParseError) {
                    mAdapter.setLoading(false);
                    // A parse failure on the first page replaces the list with the error view; on
                    // a later page it only shows an alert, so loaded items stay visible.
                    if (lastSerial == null) {
                        showErrorOnErrorPage(getString(R.string.message_could_not_parse_data));
                    } else {
                        Helpers.showAlert(GeneralGEEGListActivity.this, getString(R.string.message_could_not_parse_data), getString(R.string.button_ok));
                    }
                } else {
                    swipeContainer.setVisibility(View.VISIBLE);
                    // The new cursor is the serial of the last list element, taken only when the
                    // items implement GEEGSerial; otherwise lastSerial is reset and the next load
                    // starts from the first page.
                    if (listElements.size() > 0 && listElements.get(0) instanceof GEEGSerial) {
                        GEEGSerial lastElement = (GEEGSerial) listElements.get(listElements.size() - 1);
                        lastSerial = lastElement.getSerial();
                    } else {
                        lastSerial = null;
                    }
                }
                swipeContainer.setRefreshing(false);
                loading = false;
                if (danceLeftRightButtons) {
                    Handler handler = new Handler();
                    // The 300 ms delay lets the RecyclerView lay out the new rows before searching
                    // the view tree for swipe layouts.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showListLeftRightButtons();
                            updateLeftRightDanceDateDefaults();
                        }
                    }, 300);
                }
            }

            @Override
            public void onError(int errorCode, String error) {
                swipeContainer.setRefreshing(false);
                mAdapter.setLoading(false);
                loading = false;
                // Errors follow the same split as parse failures: a full error page for the first
                // page, an alert for later pages.
                if (lastSerial != null) {
                    Helpers.showAlert(GeneralGEEGListActivity.this, error, getString(R.string.button_ok));
                } else {
                    showErrorOnErrorPage(error);
                }
            }
        }, functionParameters);
    }

    protected void reloadHandler() {

    }

    protected int layoutNameForActivity() {
        return R.layout.activity_general_list;
    }

    protected Boolean isReversedList() {
        return false;
    }

    protected Boolean getShowSeparatorLines() {
        return true;
    }

    protected Boolean getPullToRefreshEnabled() {
        return true;
    }

    protected Boolean getScrollToBottom() {
        return false;
    }

    /**
     * Subclasses override this to turn the server reply into list items.
     */
    protected List<T> getItemsFromJSON(JSONObject data) {
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    private void showErrorOnErrorPage(String errorText) {
        swipeContainer.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        errorTextView.setText(errorText);
    }

    private boolean needsToShowLeftRightAccessory() {
        return true;
    }

    private void showListLeftRightButtons() {
        if (!hasShownLeftRightAccessoryBefore && needsToShowLeftRightAccessory()) {
            ViewGroup root = findViewById(android.R.id.content);
            // Searches the whole content view for swipe rows and animates the second one if there
            // are at least two, else the first. The flag makes this happen at most once per
            // activity instance, and only once a swipe row exists.
            List<GEEGSwipeMenuHorizontalLayout> swipeViews = Views.find(root, GEEGSwipeMenuHorizontalLayout.class);
            if (swipeViews != null && swipeViews.size() > 0) {
                GEEGSwipeMenuHorizontalLayout showSwipeView = swipeViews.get(0);
                if (swipeViews.size() > 1) {
                    showSwipeView = swipeViews.get(1);
                }
                showSwipeView.smoothDanceBothSideButtons();
                hasShownLeftRightAccessoryBefore = true;
            }
        }
    }


    /**
     * Hook called right after the side-button animation is triggered; empty by default.
     */
    protected void updateLeftRightDanceDateDefaults() {

    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
