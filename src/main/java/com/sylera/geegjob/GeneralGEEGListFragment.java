/*
 * Loads a server-backed list page by page into a RecyclerView, driven by pull-to-refresh, the
 * error page's reload button and the adapter's scroll-triggered load-more. loadListObjects puts
 * the cursor lastSerial and pageSize into functionParameters and calls serverCommunication with
 * functionURL. Its callback either replaces listElements (first page, lastSerial null) or appends
 * to it, then hands the whole list to mAdapter. It then moves lastSerial to the last element so
 * the next call continues after it. The base class returns null from getItemsFromJSON and never
 * assigns mAdapter, so subclasses supply both along with functionURL. onAttach must run before any
 * load so serverCommunication is set.
 */
package com.sylera.geegjob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.sylera.geegjob.communication.OnCommunicationReady;
import com.sylera.geegjob.communication.ServerCommunication;
import com.sylera.geegjob.helpers.DividerItemDecoration;
import com.sylera.geegjob.helpers.GEEGSwipeMenuHorizontalLayout;
import com.sylera.geegjob.helpers.Helpers;
import com.sylera.geegjob.helpers.OnLoadMoreListener;
import com.sylera.geegjob.helpers.OnSingleClickListener;
import com.sylera.geegjob.helpers.Views;
import com.sylera.geegjob.models.Advertisement;
import com.sylera.geegjob.models.GEEGSerial;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * T is the row type; paging only advances past the first page when rows implement GEEGSerial.
 */
public class GeneralGEEGListFragment<T>  extends Fragment
{
    protected Activity mActivity;

    /**
     * Returns a raw instance with an empty functionURL and no adapter or parser.
     */
    public static GeneralGEEGListFragment newInstance()
    {
        return new GeneralGEEGListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_general_list, container, false);

        errorView = view.findViewById(R.id.listErrorView);
        errorTextView = errorView.findViewById(R.id.listErrorTextView);
        // Hidden until showErrorOnErrorPage is called after a failed first-page load.
        errorView.setVisibility(View.GONE);
        Button reloadButton = errorView.findViewById(R.id.listErrorViewReloadButton);
        reloadButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Passing true clears the cursor, so the first page is fetched again and replaces
                // the list.
                loadListObjects(true);
            }
        });

        Button logoutButton = errorView.findViewById(R.id.listErrorViewLogOutButton);
        logoutButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                ProfileViewFragment.logOut(serverCommunication, getActivity());
            }
        });

        recyclerView = view.findViewById(R.id.advertisement_list_recycler_view);

        // Must be a LinearLayoutManager because GeneralListAdapter casts the layout manager to
        // that type.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        if(getShowSeparatorLines()) {
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        }

        swipeContainer = view.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Skips a refresh while a request is in flight, so a cursor reset cannot
                // interleave with a pending page.
                if(!loading)
                    loadListObjects(true);
            }
        });

        mAdView = view.findViewById(R.id.adBannerView);
        // The banner stays hidden until onAdLoaded, and nothing is requested unless a subclass
        // overrides shouldShowAdBanner.
        mAdView.setVisibility(View.GONE);
        AdRequest adRequest = new AdRequest.Builder().build();
        if (shouldShowAdBanner()) {
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    mAdView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    mAdView.setVisibility(View.GONE);
                }
            });
        }

        return view;
    }

    @Override
    public void onPause() {
        // mAdView is null when no view was created, so each lifecycle forward is guarded.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (mAdView != null) {
            mAdView.resume();
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Load-more is wired only if a subclass assigned mAdapter before this point; the footer
        // stays off until a response reports has_more.
        if(mAdapter!=null) {
            mAdapter.setShouldShowLoadMore(false);

            mAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    // hasMorePages comes from the last response, so scrolling past the final page
                    // sends no request.
                    if (hasMorePages) {
                        loadListObjects(false);
                    }
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof android.app.Activity){
            // A MainContentActivity shares its ServerCommunication; any other activity gets a new
            // one on each attach.
            if(context instanceof MainContentActivity) {
                mActivity = (MainContentActivity)context;
                serverCommunication = ((MainContentActivity)context).mServerCommunication;
            }
            else {
                mActivity = (Activity) context;
                serverCommunication = new ServerCommunication(mActivity);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // With mActivity null, showListLeftRightButtons returns early if its delayed call lands
        // after detach.
        mActivity = null;
    }

    /**
     * Hook run after each successfully parsed page, before the cursor is advanced.
     */
    protected void onFinishedLoading() {

    }

    protected boolean needsToShowLeftRightAccessory() {
        return true;
    }

    private boolean hasShownLeftRightAccessoryBefore = false;
    /**
     * Runs once per fragment instance: finds every GEEGSwipeMenuHorizontalLayout under the content
     * root and animates the second one if there are several, otherwise the first; with three
     * found, index 1 is used.
     */
    private void showListLeftRightButtons() {
        if(mActivity == null || hasShownLeftRightAccessoryBefore || !needsToShowLeftRightAccessory())
            return;

        ViewGroup root = (ViewGroup) getActivity()
                .findViewById(android.R.id.content);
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

    protected void updateLeftRightDanceDateDefaults() {
    }

    /**
     * Returning null is treated as a page with no new rows, not as a parse error.
     */
    protected List<T> getItemsFromJSON(JSONObject data)
    {
       return null;
    }

    protected Boolean getShowSeparatorLines() {
        return true;
    }

    /**
     * isReload true drops the cursor, so the response replaces the list instead of appending to
     * it.
     */
    protected void loadListObjects(Boolean isReload) {

        if(isReload) {
            lastSerial = null;
        }
        try {
            // With no cursor the key is put with a null value, which org.json treats as removing
            // it, so a first-page request carries no cursor.
            if (lastSerial != null && serialParameterName != null) {
                functionParameters.put(serialParameterName, lastSerial);
            }
            else {
                functionParameters.put(serialParameterName, null);
            }
            // page_size goes with every call and defaults to 40.
            functionParameters.put("page_size", pageSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        errorView.setVisibility(View.GONE);

        // The progress indicator is shown only for first-page loads; appended pages rely on the
        // adapter's loading state.
        serverCommunication.mShowProgress = (lastSerial == null);
        loading = true;
        if(mAdapter != null) {
            mAdapter.setLoading(true);
        }

        serverCommunication.call(functionURL, new OnCommunicationReady() {
            @Override
            public void onReady(JSONObject data) {

                // Stays true if data is null or a JSONException is thrown, and selects the error
                // branch below.
                Boolean couldNotParseError = true;
                Boolean danceLeftRightButtons = false;

                if (data != null) {

                    try {

                        // A missing has_more counts as no more pages.
                        hasMorePages = (data.has("has_more") && data.getBoolean("has_more"));
                        List<T> newElements = GeneralGEEGListFragment.this.getItemsFromJSON(data);
                        if(mAdapter != null) {
                            mAdapter.setShouldShowLoadMore(hasMorePages);
                        }

                        couldNotParseError = false;

                        // lastSerial still holds the value sent with this request, so null here
                        // means this response is the first page.
                        if (lastSerial == null) {
                            //reset entire set!
                            listElements = new ArrayList<T>();

                            danceLeftRightButtons = true;
                        }

                        if (newElements != null)
                            listElements.addAll(newElements);

                        if(mAdapter != null)
                        {
                            mAdapter.setLoading(false);
                            // A full notify for a new first page; an appended page that adds no
                            // rows only rebinds the existing range.
                            if(lastSerial == null) {      //new adverts loaded!
                                mAdapter.refreshListWithData(listElements, true);
                            }
                            else
                                mAdapter.refreshListWithData(listElements, false);
                        }
                        // A new first page always starts at the top, even after a refresh from
                        // further down.
                        if(lastSerial == null)
                        {
                            recyclerView.scrollToPosition(0);       //scroll to top of list
                        }

                        // An empty first page turns off the load-more footer and lets the adapter
                        // show its empty state.
                        if(lastSerial == null && (newElements == null || newElements.size() == 0))
                        {
                            //empty list
                            mAdapter.setShouldShowLoadMore(false);
                            mAdapter.notifiedOfEmptyList();
                            mAdapter.notifyDataSetChanged();
                        }

                        onFinishedLoading();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // A parse failure on the first page swaps the list for the error page. While
                // paging, an alert keeps the rows already shown. Once the screen is left, neither.
                if (couldNotParseError) {
                    if(mAdapter != null) {
                        mAdapter.setLoading(false);
                    }
                    if (isAdded() && lastSerial == null) {
                        showErrorOnErrorPage(getString(R.string.message_could_not_parse_data));
                    } else if (isAdded()) {
                        Helpers.showAlert(mActivity, getString(R.string.message_could_not_parse_data), getString(R.string.button_ok));
                    }
                } else {
                    // Re-shown because a previous first-page error hid it.
                    swipeContainer.setVisibility(View.VISIBLE);

                    // The cursor becomes the last row's serial, except for deleted and favorite
                    // advertisement lists, which page by timestamp; with 40 favorites, lastSerial
                    // becomes the 40th row's favorite timestamp. If the rows are not GEEGSerial,
                    // lastSerial is null and the next load-more refetches and replaces the first
                    // page.
                    if (listElements.size() > 0 && listElements.get(0) instanceof GEEGSerial) {

                        GEEGSerial lastElement = (GEEGSerial) listElements.get(listElements.size() - 1);
                        lastSerial = lastElement.getSerial();

                        if (listElements.get(listElements.size() - 1) instanceof Advertisement) {
                            if (functionURL.equals("advertisement/list-deleted")) {
                                Advertisement advertisement = (Advertisement) listElements.get(listElements.size() - 1);
                                lastSerial = advertisement.getAdDeleteTimeStampString();
                            } else if (functionURL.equals("advertisement/list-favorites")) {
                                Advertisement advertisement = (Advertisement) listElements.get(listElements.size() - 1);
                                lastSerial = advertisement.getAdFavoriteTimeStampString();
                            }
                        }
                    }
                    else {
                        lastSerial = null;
                    }
                }

                // Both outcomes end the pull-to-refresh spinner and clear loading so another
                // request can start.
                swipeContainer.setRefreshing(false);

                loading = false;

                if(danceLeftRightButtons) {

                    // Posted 300 ms later because showListLeftRightButtons searches the live view
                    // tree for rows from this first page.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            GeneralGEEGListFragment.this.showListLeftRightButtons();
                            GeneralGEEGListFragment.this.updateLeftRightDanceDateDefaults();

                        }
                    }, 300);
                }

            }

            @Override
            public void onError(int errorCode, String errorMessage) {

                swipeContainer.setRefreshing(false);
                if(mAdapter != null)
                {
                    mAdapter.setLoading(false);
                }
                loading = false;

                // Paging errors keep the rows already shown and raise an alert only while
                // attached; first-page errors replace the list with the error page.
                if (lastSerial != null) {
                    if (isAdded()) {
                        Helpers.showAlert(mActivity, errorMessage, getString(R.string.button_ok));
                    }
                } else {
                    showErrorOnErrorPage(errorMessage);
                }

            }
        }, functionParameters);
    }

    /**
     * Hides the list container so only the message and the reload and logout buttons remain.
     */
    private void showErrorOnErrorPage(String errorText) {
        swipeContainer.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        errorTextView.setText(errorText);
    }

    /**
     * Ads are off unless a subclass overrides this.
     */
    protected Boolean shouldShowAdBanner() { return  false;}

    /**
     * Endpoint path passed to serverCommunication.call; the deleted and favorites advertisement
     * paths also change how the cursor is taken.
     */
    protected String functionURL = "";
    /**
     * Request key for the cursor; when null, no cursor is ever sent.
     */
    protected String serialParameterName = null;
    /**
     * Reused across calls, so keys added by subclasses persist and only the cursor and page_size
     * are rewritten per load.
     */
    protected JSONObject functionParameters = new JSONObject();
    protected Integer pageSize = 40;
    protected Boolean hasMorePages = false;
    protected Boolean loading = false;

    protected RecyclerView recyclerView;
    private TextView errorTextView;
    protected View errorView;
    protected GeneralListAdapter<T> mAdapter;
    /**
     * The adapter copies these references into its own itemList on each refresh, so the two lists
     * are separate.
     */
    protected List<T> listElements = new ArrayList<T>();
    protected SwipeRefreshLayout swipeContainer;
    private AdView mAdView;
    protected ServerCommunication serverCommunication;

    /**
     * Null means the next load fetches the first page; otherwise it holds a serial or timestamp
     * from the last row.
     */
    protected Object lastSerial;
}
