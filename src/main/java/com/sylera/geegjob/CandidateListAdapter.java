/*
 * Feeds a RecyclerView with one advertisement header at adapter position 0, one row per candidate
 * at positions 1..n, and a loading row at n+1 when the inherited shouldShowLoadMore flag is set.
 * Every translation between adapter position and list index uses the same offset of one (index =
 * position - 1): objectAtAdapterPosition, onBindViewHolder and removeCandidateAtPosition all rely
 * on it. Header and candidate rows are bound with this adapter as their click listener, so onClick
 * resolves the tapped row back to its Advertisement or Candidate and forwards it to the optional
 * click listener. The delete button in a candidate's swipe menu reports to the optional swipe
 * listener instead. Open swipe menus are closed whenever a row is bound or removed, so a recycled
 * row never appears with its menu showing.
 */
package com.sylera.geegjob;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylera.geegjob.helpers.GEEGSwipeMenuHorizontalLayout;
import com.sylera.geegjob.helpers.OnSingleClickListener;
import com.sylera.geegjob.models.Advertisement;
import com.sylera.geegjob.models.Candidate;
import com.sylera.geegjob.models.CandidateFilterShareOption;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CandidateListAdapter extends GeneralListAdapter<Candidate> {

    /**
     * View-type ids returned by getItemViewType and matched in onCreateViewHolder; the loading
     * type is inherited and must not collide with these two values.
     */
    private final int VIEW_TYPE_ADVERTISEMENTHEADER = 1;
    private final int VIEW_TYPE_CANDIDATE = 2;

    /**
     * Shown in the header row and returned for adapter position 0; it is set only by the
     * constructor.
     */
    private Advertisement advertisement;

    /**
     * Optional; onClick checks for null, so taps are silently dropped until a listener is set.
     */
    private CandidateListClickListener clickListener;
    public CandidateListClickListener getClickListener() {
        return clickListener;
    }
    public void setClickListener(CandidateListClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Optional; the delete button handler checks it at click time, so setting it after binding
     * still takes effect.
     */
    private CandidateListSwipeListener swipeListener;
    public CandidateListSwipeListener getSwipeListener() {
        return swipeListener;
    }
    public void setSwipeListener(CandidateListSwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }


    /**
     * The list is kept by reference, so callers that change it must also send the matching notify
     * calls.
     */
    public CandidateListAdapter(Advertisement advertisement, List<Candidate> dataSet, Context context, RecyclerView recyclerView) {
        super(context, recyclerView);
        this.advertisement = advertisement;
        this.itemList = dataSet;
    }

    /**
     * Takes an adapter position, not a list index: removing position 3 drops itemList index 2. The
     * visible row's swipe menu is closed first; if the row is off screen, findViewByPosition
     * returns null, the instanceof test fails and only the data is updated.
     */
    public void removeCandidateAtPosition(int adapterPosition) {

        //get the itemview at this adapterPosition
        View itemView = mRecyclerView.getLayoutManager().findViewByPosition(adapterPosition);
        //close the menu if open
        if (itemView instanceof GEEGSwipeMenuHorizontalLayout) {
            GEEGSwipeMenuHorizontalLayout swipeLayoutView = (GEEGSwipeMenuHorizontalLayout) itemView;
            // Both menus are closed because the open one may be on either side.
            if (swipeLayoutView.isMenuOpen()) {
                swipeLayoutView.closeBeginMenu();
                swipeLayoutView.closeEndMenu();

            }
        }

        // The header occupies position 0, hence the minus one.
        itemList.remove(adapterPosition - 1);
        notifyItemRemoved(adapterPosition);
        // Rebinds every row from the removed position onward, because their positions, and with
        // them the positions their delete buttons report, shifted down by one.
        notifyItemRangeChanged(adapterPosition, itemList.size());

    }

    /**
     * Returns the advertisement for 0 and the candidate for 1..n. For any other position it
     * returns null; with three candidates, position 4 (the loading row) gives null.
     */
    public Object objectAtAdapterPosition(int pos) {
        Object obj = null;

        if (pos == 0) {
            obj = advertisement;
        } else if (pos < itemList.size() + 1) {
            obj = itemList.get(pos - 1);
        }
        return obj;
    }

    /**
     * Registered on the header and candidate rows in onBindViewHolder; a tap on any other view
     * resolves to null and is ignored.
     */
    public void onClick(View v) {
        // The layout position, not the adapter position, is used, so it reflects the row as
        // currently drawn.
        int adapterPosition =  mRecyclerView.getChildLayoutPosition(v);
        Object object = objectAtAdapterPosition(adapterPosition);
        //if the click is on advertisement header
        if (getClickListener() != null) {
            if (object instanceof Advertisement)
            {

                getClickListener().onClickOnAdvertisementHeader((Advertisement)object);
            }
            //if the click is on a candidate
            else if (object instanceof Candidate)
            {
                getClickListener().onClickOnCandidate((Candidate)object);
            }
        }

    }



    /**
     * With n candidates: 0 is the header, n+1 the loading row, and everything else a candidate.
     * n+1 is only reached when getItemCount includes the loading row.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) //header
            return VIEW_TYPE_ADVERTISEMENTHEADER;
        else if (position == itemList.size() + 1)
        {
            //loading row at the footer
            return VIEW_TYPE_LOADING;
        }
        return VIEW_TYPE_CANDIDATE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for an unrecognised view type.
        RecyclerView.ViewHolder vh = null;
        if (viewType == VIEW_TYPE_CANDIDATE) {
            View v = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.candidate_list_row, parent, false);
            vh = new CandidateViewHolder(v);
        }
        else if (viewType == VIEW_TYPE_ADVERTISEMENTHEADER) {
            View v = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.candidatelist_advertisement_header, parent, false);
            vh = new CandidateHeaderViewHolder(v);
        }
        else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_item, parent, false);
            vh = new LoadingViewHolder(view);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CandidateViewHolder) {

            final CandidateViewHolder candidateViewHolder = (CandidateViewHolder) holder;
            // Adapter position is offset by the header, so position 1 binds itemList index 0.
            final Candidate currentCandidate=itemList.get(position-1);


            // A null or empty note hides the note view; both branches set visibility because a
            // recycled row may carry the previous candidate's state.
            if (currentCandidate.getMyComment()!=null && currentCandidate.getMyComment().length()>0)
            {
                candidateViewHolder.myNoteTextView.setVisibility(View.VISIBLE);
                candidateViewHolder.myNoteTextView.setText(currentCandidate.getMyComment());
            }
            else
            {
                candidateViewHolder.myNoteTextView.setVisibility(View.GONE);
            }

            // Each count shows its number and a coloured background only when above zero; both
            // branches set the colour so recycled rows lose the previous colour. For example, a
            // count of 0 gets the not-determined colour.
            candidateViewHolder.yesCountTextView.setText(currentCandidate.getCountEvaluationOK().toString());
            if (currentCandidate.getCountEvaluationOK() > 0)
                candidateViewHolder.yesCountTextView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.evaluation_yes));
            else
                candidateViewHolder.yesCountTextView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.evaluation_notdetermined));

            candidateViewHolder.noCountTextView.setText(currentCandidate.getCountEvaluationNo().toString());
            if (currentCandidate.getCountEvaluationNo() > 0)
                candidateViewHolder.noCountTextView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.evaluation_no));
            else
                candidateViewHolder.noCountTextView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.evaluation_notdetermined));

            candidateViewHolder.maybeCountTextView.setText(currentCandidate.getCountEvaluationMaybe().toString());
            if (currentCandidate.getCountEvaluationMaybe() > 0)
                candidateViewHolder.maybeCountTextView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.evaluation_maybe));
            else
                candidateViewHolder.maybeCountTextView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.evaluation_notdetermined));

            candidateViewHolder.candidateNameTextView.setText(currentCandidate.getFullName());

            String mySign = currentCandidate.getMyEvaluationSign();
            // Visibility and background are reset on every bind because the row may come from one
            // where the badge was hidden. The background is read back as a GradientDrawable so its
            // fill can be set per sign, so the rounded-corner drawable must be a shape. It is mutated
            // first: the drawables of one resource share their state, colour included.
            candidateViewHolder.myEvaluationTextView.setVisibility(View.VISIBLE);
            candidateViewHolder.myEvaluationTextView.setBackgroundResource(R.drawable.candidate_evaluation_rounded_corners);
            GradientDrawable bgShape = (GradientDrawable) candidateViewHolder.myEvaluationTextView.getBackground().mutate();
            // Only the signs "ok", "x" and "maybe" get an icon and colour; any other value or null
            // hides the badge after it was made visible above.
            if (mySign != null) {
                switch (mySign) {
                    case "ok":
                        candidateViewHolder.myEvaluationTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(mContext, R.drawable.my_evaluation_icononly_ok), null);
                        bgShape.setColor(ContextCompat.getColor(mContext, R.color.evaluation_yes));
                        break;
                    case "x":
                        candidateViewHolder.myEvaluationTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(mContext, R.drawable.my_evaluation_icononly_no), null);
                        bgShape.setColor(ContextCompat.getColor(mContext, R.color.evaluation_no));
                        break;
                    case "maybe":
                        candidateViewHolder.myEvaluationTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(mContext, R.drawable.my_evaluation_icononly_maybe), null);
                        bgShape.setColor(ContextCompat.getColor(mContext, R.color.evaluation_maybe));
                        break;
                    default:
                        candidateViewHolder.myEvaluationTextView.setVisibility(View.GONE);
                        break;
                }
            }
            else
            {
                candidateViewHolder.myEvaluationTextView.setVisibility(View.GONE);
            }




            // Picasso shows the placeholder until the candidate's picture loads into the reused
            // image view.
            Picasso.with(mContext).load(currentCandidate.getApplicationPictureURL()).placeholder(R.drawable.logo_placeholder).into(candidateViewHolder.candidatePhotoImageView);

            //define click actions
            candidateViewHolder.swipeDeleteButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // The position is read when the button is pressed, not captured at bind time,
                    // so it stays correct after earlier rows were removed. The candidate itself is
                    // captured at bind time.
                    if (getSwipeListener() != null) {
                        getSwipeListener().onCandidateDeleteSwipeButtonPressed(currentCandidate, candidateViewHolder.getAdapterPosition());
                    }

                }
            });

            // The candidate row layout's root must be a GEEGSwipeMenuHorizontalLayout, or this
            // cast throws.
            GEEGSwipeMenuHorizontalLayout swipeLayoutView = (GEEGSwipeMenuHorizontalLayout) candidateViewHolder.itemView;
            if (swipeLayoutView != null) {
                swipeLayoutView.setOnClickListener(this);
                // A recycled row may still have its menu open from the candidate it showed before.
                if (swipeLayoutView.isMenuOpen()) {
                    swipeLayoutView.closeBeginMenu();
                    swipeLayoutView.closeEndMenu();

                }
            }

        }
        else if (holder instanceof CandidateHeaderViewHolder)
        {
            CandidateHeaderViewHolder advertisementHeaderViewHolder = (CandidateHeaderViewHolder)holder;

            // The header always shows the advertisement given to the constructor.
            advertisementHeaderViewHolder.positionNameTextView.setText(advertisement.getAdPosition());
            advertisementHeaderViewHolder.addressTextView.setText(advertisement.getAdAddress());
            advertisementHeaderViewHolder.advertiserNameTextView.setText(advertisement.getAdAdvertiser());
            advertisementHeaderViewHolder.validityDateTextView.setText(advertisement.getFromToDateAsString());

            // An empty list gets a message; its wording depends on whether any candidate filter
            // options are stored in the "com.sylera.geeg.candidatefilter" preferences. If any are,
            // the empty list is attributed to the search criteria; otherwise no one has applied
            // yet.
            if (itemList.size() == 0) {
                advertisementHeaderViewHolder.noCandidateOrNoFoundCandidateTextView.setVisibility(View.VISIBLE);

                //check if there are questions to filter
                List<CandidateFilterShareOption> filteredOutOptions =
                        CandidateFilterShareOption.filteredOutCandidateFilterShareOptionsFromPreferences(mContext, "com.sylera.geeg.candidatefilter");
                if (filteredOutOptions.size() > 0)
                    advertisementHeaderViewHolder.noCandidateOrNoFoundCandidateTextView.setText(R.string.no_candidates_for_search_criteria);
                else
                    advertisementHeaderViewHolder.noCandidateOrNoFoundCandidateTextView.setText(R.string.no_candidates_for_advertisement_yet);

            } else {
                advertisementHeaderViewHolder.noCandidateOrNoFoundCandidateTextView.setVisibility(View.GONE);
            }

            // The header picture is loaded the same way as candidate photos, with the same
            // placeholder.
            Picasso.with(mContext).load(advertisement.getAdPictureURL()).placeholder(R.drawable.logo_placeholder).into(advertisementHeaderViewHolder.advertisementThumbnailImageView);

            if (advertisementHeaderViewHolder.itemView != null) {
                advertisementHeaderViewHolder.itemView.setOnClickListener(this);
            }

        }
        else
        {
            // Any holder that is neither a candidate nor a header is taken to be the loading row.
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder)holder;
            loadingViewHolder.progressBar.setIndeterminate(true);


        }
    }



        /**
         * An empty or null list still yields one row, the header, which then shows the empty-list
         * message. Otherwise, for example with 5 candidates and shouldShowLoadMore set, this
         * returns 7: header, 5 candidates, then the loading row at position 6.
         */
        @Override
        public int getItemCount() {
            if (itemList == null || itemList.size() == 0) {
                return 1;
            } else {
               /* session
                 header
                 cell1
                 cell2
                 ...
                 celln
                 loading
                 */
                return itemList.size() + (shouldShowLoadMore ? 1 : 0) + 1;
            }
        }




    /**
     * Looks up its child views once per inflated row so that binding does no view searches.
     */
    class CandidateViewHolder extends RecyclerView.ViewHolder
    {
        private TextView candidateNameTextView, yesCountTextView, noCountTextView, maybeCountTextView, myEvaluationTextView, myNoteTextView;
        private ImageView  candidatePhotoImageView;
        private Button swipeDeleteButton;

        public CandidateViewHolder (View view){
            super(view);
            // define views
            candidateNameTextView = view.findViewById(R.id.candidateNameTextView);
            candidatePhotoImageView = view.findViewById(R.id.candidatePhotoImageView);
            myEvaluationTextView = view.findViewById(R.id.myEvaluationTextView);

            yesCountTextView = view.findViewById(R.id.yesEvaluationCountTextView);
            noCountTextView = view.findViewById(R.id.noEvaluationCountTextView);
            maybeCountTextView = view.findViewById(R.id.maybeEvaluationCountTextView);

            myNoteTextView = view.findViewById(R.id.candidateMyNoteTextView);

            swipeDeleteButton = view.findViewById(R.id.swipeDeleteButton);
        }
    }


    /**
     * Holds the header row's views, each looked up once when the header is inflated.
     */
    class CandidateHeaderViewHolder extends RecyclerView.ViewHolder
    {
        private TextView positionNameTextView, advertiserNameTextView, addressTextView, validityDateTextView, noCandidateOrNoFoundCandidateTextView;
        private ImageView advertisementThumbnailImageView;

        public CandidateHeaderViewHolder(View view){
            super(view);

            positionNameTextView = view.findViewById(R.id.advertisementPositionTextView);
            advertiserNameTextView = view.findViewById(R.id.advertiserNameTextView);
            advertisementThumbnailImageView = view.findViewById(R.id.advertisementThumbnailImageView);
            addressTextView = view.findViewById(R.id.advertisementAddressTextView);
            validityDateTextView = view.findViewById(R.id.validityDateTextView);
            noCandidateOrNoFoundCandidateTextView = view.findViewById(R.id.noCandidateOrNoFoundCandidateTextView);
        }
    }


}
