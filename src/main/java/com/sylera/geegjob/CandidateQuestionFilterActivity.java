package com.sylera.geegjob;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.sylera.geegjob.helpers.DividerItemDecoration;
import com.sylera.geegjob.models.CandidateAnswer;

import java.util.ArrayList;

/**
 * Lists the questions from the answers passed in the intent. On Up it reports through the result
 * code whether any question filter changed.
 */
public class CandidateQuestionFilterActivity extends AppCompatActivity {

    private RecyclerView recyclerView;

    ArrayList<CandidateAnswer> candidateAnswerList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the content view to our XML file
        setContentView(R.layout.activity_list_only);

        //add the back button on action bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Set the title for this screen
        setTitle(R.string.title_candidate_questions);

        // Obtain the RecyclerView in this layout by its id
        recyclerView = findViewById(R.id.recyleView);

        

        // Use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        //add divider between items
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        //read the answers passed in the intent
        if (getIntent().hasExtra("candidateAnswerList")) {
            // The extra must be a serializable ArrayList of CandidateAnswer. The cast is
            // unchecked, so a wrong element type fails only later, when an element is used.
            candidateAnswerList = (ArrayList<CandidateAnswer>) getIntent().getSerializableExtra("candidateAnswerList");
            CandidateQuestionFilterAdapter adapter = new CandidateQuestionFilterAdapter(candidateAnswerList,this, recyclerView);
            recyclerView.setAdapter(adapter);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                //close current activity
                Intent resultIntent = new Intent();
                //if changed, it will be signified by data return
                CandidateQuestionFilterAdapter adapter = (CandidateQuestionFilterAdapter) recyclerView.getAdapter();
                // RESULT_OK only when the adapter saved a change to the question filter. The
                // result intent carries no extras, so the code alone signals the change.
                setResult(adapter.changed ? RESULT_OK : RESULT_CANCELED, resultIntent);
                finish();
                result = true;
                break;
            default:
                //default behavior for this menu item
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}
