/*
 * Shows a candidate's evaluations, one row per Evaluation, taken directly from the superclass
 * itemList with no header or extra rows. Each row shows the evaluator's name, a comment line when
 * the comment is non-empty, and, for evaluations that are not the user's own, a badge whose color
 * and icon follow the sign "ok", "x" or "maybe".
 */
package com.sylera.geegjob;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylera.geegjob.models.Evaluation;

import java.util.List;

public class CandidateVideoPlayerEvaluationListAdapter extends GeneralListAdapter<Evaluation> {

    private final int VIEW_TYPE_EVALUATION = 1;

    /**
     * The list is stored in the inherited itemList as given; null is allowed and then gives zero
     * rows.
     */
    public CandidateVideoPlayerEvaluationListAdapter(List<Evaluation> itemList, Context context, RecyclerView mRecyclerView) {
        super(context, mRecyclerView);

        this.itemList = itemList;
    }

    /**
     * Adapter position equals list index because there are no header or footer rows.
     */
    public Object objectAtAdapterPosition(int adapterPosition) {
        return itemList.get(adapterPosition);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position uses the same type, so onCreateViewHolder always builds an
        // EvaluationViewHolder.
        return VIEW_TYPE_EVALUATION;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        if (viewType == VIEW_TYPE_EVALUATION) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.candidate_evaluation_list_row, parent, false);
            holder = new EvaluationViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof EvaluationViewHolder) {
            final EvaluationViewHolder evaluationViewHolder = (EvaluationViewHolder) holder;
            final Evaluation currentEvaluation = itemList.get(position);

            evaluationViewHolder.evaluatorNameTextView.setText(currentEvaluation.getFullName());

            // A null or empty comment hides the note; the note is set to VISIBLE explicitly
            // because a recycled row may have hidden it before.
            if (currentEvaluation.getComment() != null && currentEvaluation.getComment().length() > 0) {
                evaluationViewHolder.evaluationNoteTextView.setVisibility(View.VISIBLE);
                evaluationViewHolder.evaluationNoteTextView.setText(currentEvaluation.getComment());
            } else
                evaluationViewHolder.evaluationNoteTextView.setVisibility(View.GONE);

            // The user's own evaluation hides the sign badge; other evaluations make it visible
            // again for the same recycling reason.
            if (currentEvaluation.isOwnEvaluation())
                evaluationViewHolder.evaluationTextView.setVisibility(View.GONE);
            else {
                evaluationViewHolder.evaluationTextView.setVisibility(View.VISIBLE);

                String mySign = currentEvaluation.getEvaluationSign();
                // A sign other than the three cases leaves the background and icon as they already
                // were on this view.
                switch (mySign) {
                    case "ok":
                        evaluationViewHolder.evaluationTextView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.evaluation_yes));
                        // The icon goes in the third slot, so it is drawn at the right (end) side
                        // of the text.
                        evaluationViewHolder.evaluationTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(mContext, R.drawable.my_evaluation_icononly_ok), null);
                        break;
                    case "x":
                        evaluationViewHolder.evaluationTextView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.evaluation_no));
                        evaluationViewHolder.evaluationTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(mContext, R.drawable.my_evaluation_icononly_no), null);
                        break;
                    case "maybe":
                        evaluationViewHolder.evaluationTextView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.evaluation_maybe));
                        evaluationViewHolder.evaluationTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(mContext, R.drawable.my_evaluation_icononly_maybe), null);
                        break;
                }
            }
        } else {
            final LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {

        // A null list counts as empty instead of throwing.
        return itemList != null ? itemList.size() : 0;
    }

    /**
     * Holds the three text views, looked up once when the row view is created.
     */
    class EvaluationViewHolder extends RecyclerView.ViewHolder {
        private TextView evaluatorNameTextView;
        private TextView evaluationTextView;
        private TextView evaluationNoteTextView;

        public EvaluationViewHolder(View view) {
            super(view);
            this.evaluatorNameTextView = view.findViewById(R.id.evaluatorNameTextView);
            this.evaluationTextView = view.findViewById(R.id.evaluationTextView);
            this.evaluationNoteTextView = view.findViewById(R.id.evaluationNoteTextView);
        }
    }

}
