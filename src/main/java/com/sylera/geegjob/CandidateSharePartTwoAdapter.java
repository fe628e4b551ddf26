/*
 * Builds the contact-sharing list as a header row, one row per contact, and a send-button row that
 * appears only when there is at least one contact. A parallel list of string tags ("header",
 * "item_N", "sendbutton") is rebuilt from contactDataList by generateElements after every data
 * change. getItemViewType, getItemCount and objectAtAdapterPosition all read those tags, so the
 * tags must be regenerated whenever contacts are added or removed. Each contact row shows name and
 * email, a switch that writes its state back into the contact and recolors a label, and a
 * swipe-revealed delete button. The send row forwards clicks to the optional buttonClickListener.
 */
package com.sylera.geegjob;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.sylera.geegjob.helpers.GEEGSwipeMenuHorizontalLayout;
import com.sylera.geegjob.helpers.OnSingleClickListener;
import com.sylera.geegjob.models.SharedContactData;

import java.util.ArrayList;
import java.util.List;

public class CandidateSharePartTwoAdapter extends GeneralListAdapter<SharedContactData> {

    /**
     * Contacts behind the item rows; the N in a tag "item_N" is an index into this list.
     */
    private List<SharedContactData> contactDataList = new ArrayList<>();
    /**
     * One tag per adapter position, in display order; for example two contacts give ["header",
     * "item_0", "item_1", "sendbutton"], which is four rows.
     */
    private List<String> elements = new ArrayList<>();

    /**
     * May stay null, in which case send-button clicks do nothing.
     */
    private CandidateSharePartTwoClickListener buttonClickListener;

    /**
     * Read only when the header row is bound, so a new value shows after the header is next bound.
     */
    public String headerString;

    /**
     * View type ids produced by getItemViewType and matched in onCreateViewHolder.
     */
    private final int VIEW_TYPE_HEADER = 1;
    private final int VIEW_TYPE_ITEM = 2;
    private final int VIEW_TYPE_SENDBUTTON = 3;

    /**
     * The given list is stored by reference, so a later removeContactDataAtPosition also removes
     * the contact from the caller's list.
     */
    public CandidateSharePartTwoAdapter(final List<SharedContactData> sharedContactDataList, final Context context, final RecyclerView mRecyclerView) {
        super(context, mRecyclerView);

        this.contactDataList = sharedContactDataList;

        generateElements();
    }

    public List<SharedContactData> getContactDataList() {
        return contactDataList;
    }

    public CandidateSharePartTwoClickListener getButtonClickListener() {
        return buttonClickListener;
    }

    void setButtonClickListener(CandidateSharePartTwoClickListener buttonClickListener) {
        this.buttonClickListener = buttonClickListener;
    }

    /**
     * Maps the tag at this position to a view type; only the "item_" test is case-insensitive, and
     * any tag outside the three kinds yields -1.
     */
    @Override
    public int getItemViewType(int position) {
        String currentElement = elements.get(position);
        return currentElement.toLowerCase().startsWith("item_") ? VIEW_TYPE_ITEM :
                (currentElement.equals("header") ? VIEW_TYPE_HEADER :
                        (currentElement.equals("sendbutton") ? VIEW_TYPE_SENDBUTTON :
                                -1));
    }

    /**
     * The superclass is updated first, then the tags are regenerated from the new list.
     */
    @Override
    public void refreshListWithData(List<SharedContactData> itemList, boolean fullNotify) {
        super.refreshListWithData(itemList, fullNotify);

        // Rows are rebuilt from contactDataList, which this adapter keeps separately from the
        // superclass list; like the constructor's, the passed list is stored, not copied.
        contactDataList = itemList;
        generateElements();
    }

    /**
     * With an empty list only the header tag is added, so getItemCount is 1 and no send row
     * appears.
     */
    private void generateElements() {
        // Clearing first keeps repeated calls from appending a second set of tags.
        elements.clear();
        elements.add("header");
        for (int i = 0; i < contactDataList.size(); i++) {
            elements.add("item_" + i);
        }
        if (contactDataList.size() > 0)
            elements.add("sendbutton");

        // A full refresh is used because removing one contact renumbers every later "item_" tag
        // and shifts the send row.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Stays null when the view type matches none of the branches below.
        RecyclerView.ViewHolder holder = null;

        if (viewType == VIEW_TYPE_ITEM) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.share_candidate_item_row, parent, false);
            holder = new CandidateSharePartTwoAdapter.ItemViewHolder(view);

        }
        else if (viewType == VIEW_TYPE_HEADER) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.general_list_black_header, parent, false);
            holder = new CandidateSharePartTwoAdapter.HeaderViewHolder(view);

        }
        else if (viewType == VIEW_TYPE_SENDBUTTON) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.candidate_share_part_two_sendbutton, parent, false);
            holder = new CandidateSharePartTwoAdapter.SendButtonViewHolder(view);

        }
        else if (viewType == VIEW_TYPE_LOADING) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_item, parent, false);
            holder = new GeneralListAdapter.LoadingViewHolder(view);

        }

        return holder;
    }

    /**
     * Returns the contact for an item row and null for the header and send rows. For example
     * "item_3" splits on "_" into ["item", "3"], giving index 3.
     */
    public Object objectAtAdapterPosition(int adapterPosition) {
        Object obj = null;
        String currentElement = elements.get(adapterPosition);
        if (currentElement.startsWith("item_")) {
            String[] elementElements = currentElement.split("_");
            // Falls back to index 0 when the tag has no number after the underscore; tags from
            // generateElements always have one.
            int arrayIndex = 0;
            if (elementElements.length > 1) {
                arrayIndex = Integer.parseInt(elementElements[1]);
            }
            obj = contactDataList.get(arrayIndex);
        }
        return obj;
    }

    /**
     * Closes the cell's swipe menu, then removes the contact and rebuilds the tags. For example,
     * removing "item_1" of three contacts turns the old "item_2" into "item_1". Header and send
     * positions change nothing apart from closing a menu.
     */
    public void removeContactDataAtPosition(int adapterPosition) {

        // Close the swipe menu of the cell at this position if it is open.
        View ch = mRecyclerView.getLayoutManager().findViewByPosition(adapterPosition);
        if (ch instanceof GEEGSwipeMenuHorizontalLayout) {
            GEEGSwipeMenuHorizontalLayout openedItemCell = (GEEGSwipeMenuHorizontalLayout)ch;
            if (openedItemCell!=null) {
                if (openedItemCell.isMenuOpen()) {
                    openedItemCell.closeBeginMenu();
                    openedItemCell.closeEndMenu();
                }
            }
        }

        String currentElement = elements.get(adapterPosition);
        if (currentElement.startsWith("item_")) {
            String[] elementElements = currentElement.split("_");
            if (elementElements.length > 1) {
                int arrayIndex = Integer.parseInt(elementElements[1]);
                // Removes from the same list object the adapter was constructed or refreshed with.
                contactDataList.remove(arrayIndex);

                // Regenerating keeps the tags in step with the shortened list; without it the last
                // "item_" tag would point past the end.
                generateElements();
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof CandidateSharePartTwoAdapter.HeaderViewHolder) {
            CandidateSharePartTwoAdapter.HeaderViewHolder headerViewHolder = (CandidateSharePartTwoAdapter.HeaderViewHolder)holder;
            headerViewHolder.headerTitleTextView.setText(headerString);

        }
        else if (holder instanceof CandidateSharePartTwoAdapter.SendButtonViewHolder) {
            CandidateSharePartTwoAdapter.SendButtonViewHolder sendButtonViewHolder = (CandidateSharePartTwoAdapter.SendButtonViewHolder)holder;

            // A new listener replaces the old one each time the row is bound.
            sendButtonViewHolder.sendButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (buttonClickListener != null) {
                        buttonClickListener.onClickOnSendButton();
                    }
                }
            });

        }
        else if (holder instanceof CandidateSharePartTwoAdapter.ItemViewHolder) {
            final CandidateSharePartTwoAdapter.ItemViewHolder itemViewHolder = (CandidateSharePartTwoAdapter.ItemViewHolder) holder;

            // Item rows always map to a contact, so this cast result is not null here.
            final SharedContactData currentContactData = (SharedContactData) objectAtAdapterPosition(position);

            itemViewHolder.contactNameTextView.setText(currentContactData.getName());
            itemViewHolder.contactEmailTextView.setText(currentContactData.getEmail());

            // The checked state is set before this holder's new listener is attached below, with
            // the listener of the holder's previous contact removed, so it does not fire.
            itemViewHolder.canSeeEvaluationSwitch.setOnCheckedChangeListener(null);
            itemViewHolder.canSeeEvaluationSwitch.setChecked(currentContactData.isCanSeeOtherPeoplesEvaluation());
            // Sets the label text and color from the stored flag before any user interaction.
            toggleItemViewHolderBasedOnCanSeeState(position, itemViewHolder);

            itemViewHolder.canSeeEvaluationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    // Reads the holder's position at the moment of the change rather than the
                    // position captured when the row was bound.
                    int currentAdapterPosition = itemViewHolder.getAdapterPosition();
                    SharedContactData contactData = (SharedContactData)objectAtAdapterPosition(currentAdapterPosition);
                    contactData.setCanSeeOtherPeoplesEvaluation(isChecked);

                    // Refreshes the label from the contact at the bind-time position.
                    toggleItemViewHolderBasedOnCanSeeState(position, itemViewHolder);
                }
            });

            itemViewHolder.swipeDeleteButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(final View v) {
                    // Uses the position at click time, so the contact now shown in this row is the
                    // one removed.
                    int currentAdapterPosition = itemViewHolder.getAdapterPosition();
                    removeContactDataAtPosition(currentAdapterPosition);
                }
            });


            // when move ViewHolder to next row, you have to close it if opened
            GEEGSwipeMenuHorizontalLayout ch = (GEEGSwipeMenuHorizontalLayout)itemViewHolder.itemView;
            if (ch!=null) {
                ch.setOnClickListener(this);
                if (ch.isMenuOpen()) {
                    ch.closeBeginMenu();
                    ch.closeEndMenu();
                }
            }
        } else {

            // Any other holder is treated as the superclass's loading row.
            final LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);

        }
    }

    /**
     * A true flag shows the "can see" text in the primary color, and a false flag shows the
     * "cannot see" text in black.
     */
    private void toggleItemViewHolderBasedOnCanSeeState(int position, ItemViewHolder itemViewHolder) {
        final SharedContactData currentContactData = (SharedContactData) objectAtAdapterPosition(position);
        if (currentContactData.isCanSeeOtherPeoplesEvaluation()) {
            itemViewHolder.canSeeEvaluationTextView.setText(R.string.lbl_can_see_other_peoples_evaluation);
            itemViewHolder.canSeeEvaluationTextView.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
        } else {
            itemViewHolder.canSeeEvaluationTextView.setText(R.string.lbl_cannot_see_other_peoples_evaluation);
            itemViewHolder.canSeeEvaluationTextView.setTextColor(ContextCompat.getColor(mContext, R.color.black));
        }
    }

    /**
     * Counts tags rather than contacts, so the result is contacts + 2 when there are contacts and
     * 1 when there are none.
     */
    @Override
    public int getItemCount() {

        return elements.size();
    }

    /**
     * View references are looked up once here and reused on every bind of this holder.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView contactNameTextView;
        private TextView contactEmailTextView;
        private TextView canSeeEvaluationTextView;
        private Switch canSeeEvaluationSwitch;
        private Button swipeDeleteButton;

        public ItemViewHolder(View view) {
            super(view);
            this.contactNameTextView = view.findViewById(R.id.contactNameTextView);
            this.contactEmailTextView = view.findViewById(R.id.contactEmailTextView);
            this.canSeeEvaluationTextView = view.findViewById(R.id.canSeeEvaluationTextView);
            this.canSeeEvaluationSwitch = view.findViewById(R.id.canSeeEvaluationSwitch);
            this.swipeDeleteButton = view.findViewById(R.id.swipeDeleteButton);
        }
    }

    private class SendButtonViewHolder extends RecyclerView.ViewHolder {
        private Button sendButton;
        SendButtonViewHolder(View view) {
            super(view);

            this.sendButton = view.findViewById(R.id.button_send);
        }
    }


    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView headerTitleTextView;
        HeaderViewHolder(View view) {
            super(view);

            this.headerTitleTextView = view.findViewById(R.id.headerTitleTextView);
        }
    }

}
