/*
 * Binds a list of resumes to a RecyclerView with an empty-list header and a loading footer,
 * decided the same way as in the other list adapters. Each resume row shows its file name, date
 * and size, plus a show-file button and a swipe delete button. The row also has a toggle that is
 * visible only in selection mode. At most one resume is selected at a time and is matched by
 * resume ID. Button events are handed to the optional click and swipe listeners, and
 * getSelectedResume exposes the current choice.
 */
package com.sylera.geegjob;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sylera.geegjob.helpers.GEEGSwipeMenuHorizontalLayout;
import com.sylera.geegjob.helpers.OnSingleClickListener;
import com.sylera.geegjob.models.Resume;

import java.util.List;

public class ResumesListAdapter extends GeneralListAdapter<Resume> {

    private boolean allowsResumeSelection = false;

    private final int VIEW_TYPE_ITEM = 1;

    /**
     * Changed both by toggle taps in onBindViewHolder and by the constructor, and read back
     * through getSelectedResume.
     */
    private Resume selectedResume;


    private ResumeListSwipeListener swipeListener;

    public ResumeListSwipeListener getSwipeListener() {
        return swipeListener;
    }

    public void setSwipeListener(ResumeListSwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    private ResumeListClickListener clickListener;

    public ResumeListClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(ResumeListClickListener clickListener) {
        this.clickListener = clickListener;
    }


    public ResumesListAdapter(List<Resume> resumeList, boolean _allowsResumeSelection, Resume _selectedResume, Context context, RecyclerView recyclerView) {
        super(context, recyclerView);
        emptyListHeaderViewText = mContext.getString(R.string.emptylist_header_resumes);
        allowsResumeSelection = _allowsResumeSelection;
        selectedResume = _selectedResume;
        itemList = resumeList;
    }


    public Resume getSelectedResume() {
        return selectedResume;
    }

    @Override
    public int getItemViewType(int position) {
        // An empty list outside its first load gets the header, and position itemList.size() is
        // the loading footer, so with 2 resumes positions 0 and 1 are rows and 2 is loading.
        return (((itemList.size() == 0 && !isInitialEmptyLoading))? VIEW_TYPE_EMPTYHEADERTEXT : ((position == itemList.size())? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM));
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh = null;

        if (viewType == VIEW_TYPE_EMPTYHEADERTEXT) {
            vh = inflateEmptyListHeaderViewHolder(parent);
        } else if (viewType == VIEW_TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.resumes_list_row, parent, false);

            vh = new ResumeViewHolder(v);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.loading_item, parent, false);

            vh = new LoadingViewHolder(v);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof EmptyListHeaderViewHolder) {
            EmptyListHeaderViewHolder emptyListHeaderViewHolder = (EmptyListHeaderViewHolder) holder;
            bindEmptyListHeaderViewHolder(emptyListHeaderViewHolder);

        } else if (holder instanceof ResumeViewHolder) {

            final ResumeViewHolder resumeViewHolder = (ResumeViewHolder) holder;

            final Resume resume = itemList.get(position);

            resumeViewHolder.resumeFileNameTextView.setText(resume.getFileName());
            resumeViewHolder.resumeCreationDateTextView.setText(resume.getCreationDateAsString());
            resumeViewHolder.resumeFileSizeTextView.setText(resume.getDocSize());

            resumeViewHolder.showFileButton.setOnClickListener( new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // The resume is looked up at click time by the row's current adapter position
                    // rather than captured at bind time.
                    Resume currentResume = itemList.get(resumeViewHolder.getAdapterPosition());
                    if (clickListener != null) {
                        clickListener.onClickDownloadResume(currentResume);
                    }
                }
            });

            resumeViewHolder.swipeDeleteButton.setOnClickListener( new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (getSwipeListener() != null) {
                        // Passes the resume captured at bind time together with the row's position
                        // at click time.
                        getSwipeListener().onResumeDeleteSwipeButtonPressed(resume, holder.getAdapterPosition());
                    }
                }
            });


            if (allowsResumeSelection) {
                resumeViewHolder.selectedResumeToggleButton.setVisibility(View.VISIBLE);
                // The checked state is set on every bind because a recycled toggle keeps whatever
                // state it had. Matching by ID rather than by reference lets a Resume obtained
                // elsewhere mark the row with the same ID.
                if ((selectedResume != null) && (selectedResume.getResumeID() != null) && (selectedResume.getResumeID().equals(resume.getResumeID()))) {
                    resumeViewHolder.selectedResumeToggleButton.setChecked(true);
                } else {
                    resumeViewHolder.selectedResumeToggleButton.setChecked(false);
                }

                // The ToggleButton flips its own checked state when tapped. Tapping the selected
                // row clears selectedResume, and that row's own flip already shows it unchecked.
                // Tapping another row selects it and rebinds every row, so the old selection
                // unchecks. Example: A is selected and B is tapped, so selectedResume becomes B,
                // and the rebind unchecks A and checks B.
                resumeViewHolder.selectedResumeToggleButton.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        if ((selectedResume != null) && (selectedResume.getResumeID() != null) && (selectedResume.getResumeID().equals(resume.getResumeID()))) {
                            selectedResume = null;  //Ha visszanyomtak rajta, letiltom a kijelölését
                        } else {
                            selectedResume = resume;
                            notifyDataSetChanged(); //újra rárajzoltatom
                        }
                    }
                });



            } else {
                // GONE rather than INVISIBLE, so the toggle takes no space outside selection mode.
                resumeViewHolder.selectedResumeToggleButton.setVisibility(View.GONE);
            }

            // The root must be a GEEGSwipeMenuHorizontalLayout. A recycled row may still have a
            // menu left open from its previous item, so any open menu is closed.
            GEEGSwipeMenuHorizontalLayout itemView = (GEEGSwipeMenuHorizontalLayout) holder.itemView;
            if (itemView != null) {
                itemView.setOnClickListener(this);
                if (itemView.isMenuOpen()) {
                    itemView.closeEndMenu();
                    itemView.closeBeginMenu();
                }
            }



        } else {
            // Any other holder is treated as the loading footer.
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }

    }


    class ResumeViewHolder extends RecyclerView.ViewHolder {
        private TextView resumeFileNameTextView;
        private TextView resumeCreationDateTextView;
        private TextView resumeFileSizeTextView;
        private Button showFileButton;
        private Button swipeDeleteButton;
        private  ToggleButton selectedResumeToggleButton;

        public ResumeViewHolder(View view) {
            super(view);
            resumeFileNameTextView = view.findViewById(R.id.resumeFileNameTextView);
            resumeCreationDateTextView = view.findViewById(R.id.resumeCreationDateTextView);
            resumeFileSizeTextView = view.findViewById(R.id.resumeFileSizeTextView);
            showFileButton = view.findViewById(R.id.showFileButton);
            swipeDeleteButton = view.findViewById(R.id.swipeDeleteButton);
            selectedResumeToggleButton = view.findViewById(R.id.selectedResumeToggleButton);
        }
    }


    @Override
    public int getItemCount() {

        int result = 0;

        if ((itemList != null) && (itemList.size() != 0)) {
            // 4 resumes with more to load give 5 slots. An empty list gives 1 header slot, or 0
            // during the first load.
            result = itemList.size() + ((shouldShowLoadMore)? 1 : 0);
        } else if (!isInitialEmptyLoading) {
            result = 1;
        }
        return result;
    }



}
