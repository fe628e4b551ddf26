/*
 * Drives a fixed search form in a RecyclerView, where an eleven-entry list of names decides each
 * row: gap rows surround a search text field, a cities text field and a country chooser. The
 * constructor reads the last search values from shared preferences and then builds the rows.
 * Binding puts those values into the fields, and each field's text watcher writes edits back into
 * the adapter's fields, which callers read through the getters. Taps on the chooser row reach
 * onClick, which maps the row's name to the country callback on the registered listener.
 */
package com.sylera.geegjob;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.sylera.geegjob.helpers.OnSingleClickListener;

import java.util.ArrayList;
import java.util.List;

public class SearchAdvertisementListAdapter extends GeneralListAdapter<String> {
    /**
     * Row names in display order; getItemViewType, onBindViewHolder and onClick all look rows up
     * here by adapter position.
     */
    private List<String> elements = new ArrayList<String>();
    private SearchAdvertisementListClickListener clickListener;

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; the three
     * values differ, so text, chooser and gap rows never share a recycled holder.
     */
    private final int VIEW_TYPE_GAP = 1;
    private final int VIEW_TYPE_TEXTFIELD = 2;
    private final int VIEW_TYPE_CHOOSER = 3;

    /**
     * Current form values: seeded from preferences, replaced on every change by the text watchers
     * or by the country setters, and read back through the getters. Each stays null if its
     * preference was never stored.
     */
    private String searchString;
    private String cities;
    private String countryID;
    private String countryName;
    public String getSearchString(){
        return this.searchString;
    }
    public String getCities(){
        return  this.cities;
    }
    public String getCountryID(){
        return this.countryID;
    }
    public String getCountryName(){
        return this.countryName;
    }


    public SearchAdvertisementListAdapter(Context context, RecyclerView recyclerView) {
        super(context, recyclerView);

        // The values are only read here; this class never writes them back to the preferences.
        SharedPreferences searchPreferences = context.getSharedPreferences(
                "com.sylera.geeg.searches", Context.MODE_PRIVATE);
        searchString = searchPreferences.getString("searchField", null);
        cities = searchPreferences.getString("cities",null);
        countryID = searchPreferences.getString("countryID", null);
        countryName = searchPreferences.getString("countryName", null);

        // Fills the row list before the constructor returns, so getItemCount is already 11 once
        // the adapter is attached.
        generateElements();
    }

    public void setClickListener(SearchAdvertisementListClickListener clickListener){
        this.clickListener = clickListener;
    }
    /**
     * Neither setter notifies the list; the chooser row shows countryName only when it is bound
     * again, so a new name appears only after a refresh.
     */
    public void setCountryID(String countryID){
        this.countryID = countryID;
    }
    public void setCountryName(String countryName){
        this.countryName = countryName;
    }

    /**
     * Maps a row name to its view type by checking, in order: an exact "gap", then "searchfield"
     * or "cities" ignoring case, then any name starting with "chooser". Anything else falls back
     * to a gap. For example, "chooser_country" gives VIEW_TYPE_CHOOSER (3).
     */
    @Override
    public int getItemViewType(int position) {
        String currentElement = elements.get(position);
        int viewType = 0;
        if(currentElement.equals("gap")){
            viewType = VIEW_TYPE_GAP;
        }
        else if (currentElement.toLowerCase().equals("searchfield") || currentElement.toLowerCase().equals("cities")){
            viewType = VIEW_TYPE_TEXTFIELD;
        }
        else if (currentElement.toLowerCase().startsWith("chooser")){
            viewType = VIEW_TYPE_CHOOSER;
        }
        else{
            viewType = VIEW_TYPE_GAP;
        }
        return viewType;
    }


    /**
     * Appends a comma and a space and gives the field focus, so the next typed word follows as
     * another list entry; the watcher then stores the new text under the field's tag.
     */
    public void typeCommaInCurrentEditText(TextInputEditText currentEditText){
        currentEditText.append(", ");
        currentEditText.requestFocus();
    }

    /**
     * Holder for the two free-text rows; its tag, set on each bind, decides both the hint and
     * which adapter field its watcher updates.
     */
    class TextFieldViewHolder extends RecyclerView.ViewHolder{
        private TextInputEditText textFieldEditText;
        private TextInputLayout textInputLayout;
        private ImageButton clearTextButton;
        private String tag;

        public void setTag(String tag){
            this.tag = tag;
            // A tag other than "searchfield" or "cities" leaves the previous hint in place.
            if(tag != null){
                if(tag.equals("searchfield")){
                    textInputLayout.setHint(mContext.getString(R.string.searchfield_placeholder));
                }
                else if (tag.equals("cities")){
                    textInputLayout.setHint(mContext.getString(R.string.search_cities_placeholder));
                }
            }
        }

        public TextFieldViewHolder(View view){
            super(view);

            textFieldEditText = view.findViewById(R.id.input_textfield);
            textInputLayout = view.findViewById(R.id.input_layout_textfield);
            clearTextButton = view.findViewById(R.id.clear_textfield_button);
            // Clearing fires onTextChanged with empty text, so the tagged field becomes an empty
            // string, not null.
            clearTextButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    textFieldEditText.setText(null);
                }
            });

            // Keeps the clear button visible only while the field has focus.
            textFieldEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if(view.hasFocus()){
                        clearTextButton.setVisibility(View.VISIBLE);
                    }
                    else{
                        clearTextButton.setVisibility(View.GONE);
                    }
                }
            });

            textFieldEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // This runs on every change, including the setText done while binding. A null
                    // tag, as before the first bind, drops the change.
                    if (tag != null){
                        if (tag.equals("searchfield")){
                            searchString = charSequence.toString();
                        }
                        else{
                            if (tag.equals("cities")){
                                cities = charSequence.toString();
                            }
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }
    }

    /**
     * Holder for chooser rows; its text only displays the chosen name, which onBindViewHolder
     * sets.
     */
    class ChooserViewHolder extends RecyclerView.ViewHolder
    {
        private TextInputEditText textFieldEditText;
        private TextInputLayout textInputLayout;
        private String tag;
        public void setTag(String tag){
            this.tag = tag;
            if(tag != null){
                if(tag.equals("chooser_country")){
                    textInputLayout.setHint(mContext.getString(R.string.search_country_placeholder));
                }
            }
        }

        public ChooserViewHolder(final View view){
            super(view);
            textFieldEditText = view.findViewById(R.id.input_chooser);
            textInputLayout = view.findViewById(R.id.input_layout_chooser);
            // clicks on the inner fields are handled as clicks on the whole row
            textInputLayout.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Passes the row view captured by the constructor rather than v, because
                    // onClick needs the list's direct child to find the adapter position.
                    SearchAdvertisementListAdapter.this.onClick(view);
                }
            });
            textFieldEditText.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    SearchAdvertisementListAdapter.this.onClick(view);
                }
            });
        }
    }

    class GapViewHolder extends RecyclerView.ViewHolder{
        private LinearLayout gapView;

        public GapViewHolder(View view){
            super(view);
            gapView = view.findViewById(R.id.gap);
        }
    }

    /**
     * Rebuilds the fixed layout of eleven rows: the search field at position 2, cities at 5 and
     * the country chooser at 8, each set between pairs of gaps.
     */
    private void generateElements(){
        elements.clear();
        elements.add("gap");

        elements.add("gap");
        elements.add("searchfield");
        elements.add("gap");
        elements.add("gap");
        elements.add("cities");
        elements.add("gap");
        elements.add("gap");
        elements.add("chooser_country");
        elements.add("gap");
        elements.add("gap");

        notifyDataSetChanged();
    }

    /**
     * getItemViewType returns only these three codes, so each position gets a non-null holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == VIEW_TYPE_TEXTFIELD){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_textfield, parent, false);
            viewHolder = new TextFieldViewHolder(view);
        }
        else if (viewType == VIEW_TYPE_GAP){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.applyforjob_gap_list_row, parent, false);
            viewHolder = new GapViewHolder(view);
        }
        else if (viewType == VIEW_TYPE_CHOOSER){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_chooser, parent, false);
            viewHolder = new ChooserViewHolder(view);
        }

        return viewHolder;
    }

    public Object objectAtAdapterPosition(int position){
        Object objectAtPosition = null;
        String stringFromList = elements.get(position);

        return objectAtPosition;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String elementName = elements.get(position);
        if (holder instanceof TextFieldViewHolder){
            TextFieldViewHolder textFieldViewHolder = (TextFieldViewHolder)holder;
            // setTag must run before setText. setText fires the watcher, and a recycled holder
            // still carrying another row's tag would otherwise write this row's text into the
            // wrong field.
            textFieldViewHolder.setTag(elementName);
            if (elementName.equals("searchfield")){
                textFieldViewHolder.textFieldEditText.setText(searchString);
            }
            else if (elementName.equals("cities")){
                textFieldViewHolder.textFieldEditText.setText(cities);
            }
        }
        else if (holder instanceof  ChooserViewHolder){
            ChooserViewHolder chooserViewHolder = (ChooserViewHolder)holder;
            chooserViewHolder.setTag(elementName);
            if (elementName.equals("chooser_country")){
                chooserViewHolder.textFieldEditText.setText(countryName);
            }
            // The whole row also forwards to onClick, in addition to the inner field listeners.
            if(chooserViewHolder.itemView != null){
                chooserViewHolder.itemView.setOnClickListener(this);
            }
        }
        else if (!(holder instanceof  GapViewHolder)){
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder)holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        return elements.size();
    }

    /**
     * Finds the tapped row by position and splits a chooser name at underscores: "chooser_country"
     * gives ["chooser", "country"], which fires onClickedOnCountryChooser when a listener is set.
     * A name with no second part, or with another second part, does nothing.
     */
    @Override
    public void onClick(View view) {
        int itemPosition = mRecyclerView.getChildAdapterPosition(view);
        String currentNameString = elements.get(itemPosition);
        if (currentNameString.toLowerCase().startsWith("chooser")){
            String[] typeElements = currentNameString.split("_");
            if (typeElements.length > 1){
                if (typeElements[1].equals("country")){
                    if (clickListener != null){
                        clickListener.onClickedOnCountryChooser();
                    }
                }
            }
        }
    }
}
