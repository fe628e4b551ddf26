package com.sylera.geegjob;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.sylera.geegjob.helpers.DividerItemDecoration;
import com.sylera.geegjob.models.CandidateFilterShareOption;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Lets the user choose which evaluations the candidate list shows. The options switched off are
 * kept in the "com.sylera.geeg.candidatefilter" preferences. Leaving the screen saves them and
 * returns RESULT_OK only when they changed, so the caller reloads its list.
 */
public class CandidateFilterActivity extends AppCompatActivity {

    private static final String CANDIDATE_FILTER_PREFERENCES = "com.sylera.geeg.candidatefilter";

    /**
     * The adapter toggles options in this list in place.
     */
    private List<CandidateFilterShareOption> filteredOutOptions;
    private List<CandidateFilterShareOption> initiallyFilteredOutOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_only);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle(R.string.title_candidate_filter);

        RecyclerView recyclerView = findViewById(R.id.recyleView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        filteredOutOptions = CandidateFilterShareOption.filteredOutCandidateFilterShareOptionsFromPreferences(this, CANDIDATE_FILTER_PREFERENCES);
        initiallyFilteredOutOptions = new ArrayList<>(filteredOutOptions);

        CandidateShareFilterAdapter adapter = new CandidateShareFilterAdapter(
                CandidateFilterShareOption.allFilterShareOptions(this),
                filteredOutOptions,
                getString(R.string.header_title_candidate_filter),
                this,
                recyclerView);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                saveFilterAndFinish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        saveFilterAndFinish();
    }

    private void saveFilterAndFinish() {
        boolean changed = !new HashSet<>(filteredOutOptions).equals(new HashSet<>(initiallyFilteredOutOptions));

        if (changed) {
            CandidateFilterShareOption.savePreferenceContents(this, CANDIDATE_FILTER_PREFERENCES, filteredOutOptions);
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
