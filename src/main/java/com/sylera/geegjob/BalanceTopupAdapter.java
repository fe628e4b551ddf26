/*
 * Shows credit top-up options in a RecyclerView, with spacer rows between them and a footer that
 * shows the current credit and the premium end date. generateElements turns the option list into
 * an ordered list of string keys, one per row. getItemViewType, onBindViewHolder and onClick all
 * resolve a position through that key list, so the list must be rebuilt whenever the options
 * change. The owning fragment sets balance and premiumUntilDateTime directly, and the footer only
 * shows new values after a rebind. Taps on option rows go to the registered
 * BalanceTopupClickListener.
 */
package com.sylera.geegjob;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylera.geegjob.helpers.Helpers;
import com.sylera.geegjob.models.CreditOption;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class BalanceTopupAdapter extends GeneralListAdapter<CreditOption>{
    private BalanceTopupClickListener clickListener;

    private List<CreditOption> optionsList = new ArrayList<CreditOption>();
    /**
     * One string key per row: "gap", "footer" or "creditoption_N", where N indexes optionsList.
     * The size of this list is the row count.
     */
    private List<String> elements = new ArrayList<String>();
    private final int VIEW_TYPE_CREDITOPTION = 1;
    private final int VIEW_TYPE_GAP = 2;
    private final int VIEW_TYPE_FOOTER = 3;


    /**
     * Read only when the footer row is bound, so a change shows only after the adapter is
     * notified.
     */
    int balance = 0;
    DateTime premiumUntilDateTime = null;


    public BalanceTopupClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(BalanceTopupClickListener newListener) {
        clickListener = newListener;
    }



    /**
     * optionsList is assigned by reference, so the adapter works on the same list object the
     * caller passed in.
     */
    BalanceTopupAdapter(List<CreditOption> newOptionsList, int newBalance, Context context, RecyclerView rv) {
        super(context, rv);
        optionsList = newOptionsList;
        balance = newBalance;
        generateElements();
    }

    @Override
    public int getItemViewType(int position) {
        String currentElement = elements.get(position);
        // Any key other than creditoption_ or footer falls back to the gap type.
        int result = VIEW_TYPE_GAP;
        if (currentElement.equals("gap") == false) {
            if (currentElement.toLowerCase().startsWith("creditoption_")) {
                result = VIEW_TYPE_CREDITOPTION;
            }
            else if (currentElement.equals("footer")) {
                result = VIEW_TYPE_FOOTER;
            }
        }
        return result;
    }

    @Override
    public void refreshListWithData(List<CreditOption> newList, boolean append) {
        super.refreshListWithData(newList, append);

        // The keys are rebuilt after the new data is copied in; otherwise rows would keep pointing
        // at the old indexes.
        optionsList.clear();
        optionsList.addAll(newList);
        generateElements();
    }

    /**
     * Always starts with three gaps, then adds each option followed by a gap, and adds a footer
     * only when there is at least one option. With two options the keys are gap, gap, gap,
     * creditoption_0, gap, creditoption_1, gap, footer, which gives eight rows. With no options
     * there are just three gap rows.
     */
    private void generateElements() {
        elements.clear();
        for (int i = 0; i < 3; i++) elements.add("gap");
        for (int i = 0; i < optionsList.size(); i++) {
            elements.add("creditoption_" + i);
            elements.add("gap");
        }
        if (optionsList.size() > 0) {
            elements.add("footer");
        }

        // Every row is refreshed, since a rebuild can shift the position of any key.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder vh = null;
        View v;

        // Each view type inflates its own layout. A type that matches no branch returns a null
        // holder.
        if (viewType == VIEW_TYPE_CREDITOPTION) {
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.balancetopup_list_row, viewGroup, false);

            vh = new CreditOptionViewHolder(v);
        }
        else if (viewType == VIEW_TYPE_LOADING) {
            // loading row
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.loading_item, viewGroup, false);

            vh = new LoadingViewHolder(v);
        }
        else if (viewType == VIEW_TYPE_GAP) {
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.small_gap_row, viewGroup, false);

            vh = new GapViewHolder(v);
        }
        else if (viewType == VIEW_TYPE_FOOTER) {
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.balancetopup_footer, viewGroup, false);

            vh = new FooterViewHolder(v);
        }

        return vh;
    }

    /**
     * Maps a row position to its CreditOption by parsing the index after the underscore. In the
     * two-option example, position 5 holds creditoption_1 and gives optionsList.get(1). Gap,
     * footer and any other key give null.
     */
    public Object objectAtAdapterPosition(int pos) {
        String currentElement = elements.get(pos);
        Object result = null;

        if (currentElement.equals("gap") || currentElement.equals("smallgap")) {

        }
        else if (currentElement.startsWith("creditoption_")) {
            String[] elementElements = currentElement.split("_");
            int creditOptionIndex = 0;
            // A key with nothing after the underscore splits into a single part and falls back to
            // index 0.
            if (elementElements.length > 1) creditOptionIndex = Integer.parseInt(elementElements[1]);
            result = optionsList.get(creditOptionIndex);
        }

        return result;
    }

    @Override
    public void onClick(View view) {
        // The tapped row's layout position is resolved through the same key list that binding
        // uses.
        int pos = mRecyclerView.getChildLayoutPosition(view);
        Object o = objectAtAdapterPosition(pos);

        if (getClickListener() != null) {
            // Only option rows pass a tap on; gaps and the footer map to null and are ignored.
            if (o instanceof CreditOption)
                getClickListener().onClickOnCreditOption((CreditOption) o);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object currentObject = objectAtAdapterPosition(position);

        if (holder instanceof CreditOptionViewHolder) {
            CreditOptionViewHolder cov = (CreditOptionViewHolder)holder;
            CreditOption currentOption = (CreditOption)currentObject;

            cov.creditOptionNameTextView.setText(currentOption.getCreditName());
            // Shows the price label, the price text and the currency, separated by spaces.
            cov.creditOptionPriceTextView.setText(mContext.getString(R.string.price_credit) + " " + currentOption.getCreditPriceText() + " " + currentOption.getCreditCurrency());
            if(cov.itemView != null) {
                // The adapter itself handles the tap, and onClick works out which option was hit
                // from the view's position.
                cov.itemView.setOnClickListener(this);
            }
        }
        else if (holder instanceof GapViewHolder) {
            GapViewHolder cv = (GapViewHolder)holder;
        }
        else if (holder instanceof FooterViewHolder) {
            FooterViewHolder fv = (FooterViewHolder)holder;

            // The balance is formatted into the current_credit string. The premium line is
            // appended only when a date is set, and the newline before it is added only if the
            // first line is not empty.
            String currentCreditString = String.format(mContext.getString(R.string.current_credit), balance);
            if (premiumUntilDateTime != null) {
                if (currentCreditString != null && currentCreditString.length() > 0)
                    currentCreditString += "\n";
                currentCreditString += mContext.getString(R.string.registration_placeholder_premium_until) + ": "
                        + Helpers.premiumUntildisplayDateFormatter.print(premiumUntilDateTime);
            }

            fv.currentCreditTextView.setText(currentCreditString);
        }
        else {
            // Any holder that is not an option, gap or footer holder is cast as a loading row, and
            // its spinner is set to indeterminate.
            LoadingViewHolder cv = (LoadingViewHolder)holder;
            cv.progressBar.setIndeterminate(true);
        }
    }


    @Override
    public int getItemCount() {
        return elements.size();
    }

    private class CreditOptionViewHolder extends RecyclerView.ViewHolder {
        private TextView creditOptionNameTextView, creditOptionPriceTextView;

        CreditOptionViewHolder(View itemView) {
            super(itemView);
            creditOptionNameTextView = itemView.findViewById(R.id.creditNameTextView);
            creditOptionPriceTextView = itemView.findViewById(R.id.creditPriceTextView);
        }
    }

    private class GapViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout gapView;

        GapViewHolder(View itemView) {
            super(itemView);
            gapView = itemView.findViewById(R.id.gap);
        }
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {
        private TextView currentCreditTextView, paymentPolicyButton;

        FooterViewHolder(View itemView) {
            super(itemView);
            currentCreditTextView = itemView.findViewById(R.id.currentCreditTextView);

            paymentPolicyButton = itemView.findViewById(R.id.paymentPolicyButton);
            // Opens the payment policy page in WebBrowserActivity, passing the URL from resources
            // as the urlToLoad extra.
            paymentPolicyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(mContext, WebBrowserActivity.class);
                    browserIntent.putExtra("urlToLoad", mContext.getString(R.string.payment_policy_url));
                    mContext.startActivity(browserIntent);
                }
            });
        }
    }
}
