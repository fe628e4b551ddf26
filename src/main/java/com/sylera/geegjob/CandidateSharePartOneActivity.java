package com.sylera.geegjob;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.sylera.geegjob.helpers.DividerItemDecoration;
import com.sylera.geegjob.models.Advertisement;
import com.sylera.geegjob.models.CandidateFilterShareOption;

import java.util.ArrayList;

/**
 * First step of sharing candidates: the user chooses which of their evaluations are shared.
 * "Next" opens CandidateSharePartTwoActivity with the advertisement and the options switched off
 * ("shareOptions"). When the second step has shared, this step closes as well.
 */
public class CandidateSharePartOneActivity extends AppCompatActivity {

    private static final int SHARE_PART_TWO_REQUESTCODE = 1;

    private Advertisement advertisement;

    /**
     * The options switched off, toggled in place by the adapter. All options start switched on.
     */
    private ArrayList<CandidateFilterShareOption> filteredOutShareOptions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_only);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle(R.string.title_candidate_share);

        if (getIntent().hasExtra("advertisement")) {
            advertisement = (Advertisement) getIntent().getSerializableExtra("advertisement");
        }

        RecyclerView recyclerView = findViewById(R.id.recyleView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        CandidateShareFilterAdapter adapter = new CandidateShareFilterAdapter(
                CandidateFilterShareOption.allFilterShareOptions(this),
                filteredOutShareOptions,
                getString(R.string.candidate_share_part_one_header),
                this,
                recyclerView);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The wizard menu holds the single "Next" item.
        getMenuInflater().inflate(R.menu.menu_add_advertisement, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            case R.id.action_menu_next:
                goToSharePartTwo();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void goToSharePartTwo() {
        Intent sharePartTwoIntent = new Intent(this, CandidateSharePartTwoActivity.class);
        sharePartTwoIntent.putExtra("advertisement", advertisement);
        sharePartTwoIntent.putExtra("shareOptions", filteredOutShareOptions);
        startActivityForResult(sharePartTwoIntent, SHARE_PART_TWO_REQUESTCODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The second step returns RESULT_OK once the candidates are shared.
        if (requestCode == SHARE_PART_TWO_REQUESTCODE && resultCode == RESULT_OK) {
            finish();
        }
    }
}
