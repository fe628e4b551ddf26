/*
 * Shows the candidate received in the "candidate" extra, with the yes, no and maybe evaluation
 * counts, the user's own evaluation, the photo and an editable comment prefilled from that
 * candidate. onCreate fills every view once from the candidate object, and nothing here refreshes
 * them later. The save menu item posts the typed text to the "candidate-comment" server call. When
 * that call reports ready, the text goes back to the caller in the "comment" extra with RESULT_OK
 * and the screen closes. The up arrow closes it without setting any result.
 */
package com.sylera.geegjob;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylera.geegjob.communication.OnCommunicationReady;
import com.sylera.geegjob.communication.ServerCommunication;
import com.sylera.geegjob.models.Candidate;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A jelölt értékeléseit megjelenítő és a hozzá tartozó megjegyzést szerkesztő activity.
 */
public class CandidateCommentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_candidate_comment);
        if(getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if(getIntent().hasExtra("candidate")){
            candidate = (Candidate) getIntent().getSerializableExtra("candidate");
        }

        setTitle(R.string.title_candidate_note);

        candidateNameTextView = findViewById(R.id.candidateNameTextView);
        candidatePhotoImageView = findViewById(R.id.candidatePhotoImageView);
        myEvaluationTextView = findViewById(R.id.myEvaluationTextView);

        yesCountTextView = findViewById(R.id.yesEvaluationCountTextView);
        noCountTextView = findViewById(R.id.noEvaluationCountTextView);
        maybeCountTextView = findViewById(R.id.maybeEvaluationCountTextView);

        //setting the text and color for all of the evaluation counters, which follows the same logic for all of them
        yesCountTextView.setText(candidate.getCountEvaluationOK().toString());
        // A count above zero gets its own colour, otherwise the neutral one; 0 yes votes gives
        // evaluation_notdetermined while 2 gives evaluation_yes. The no and maybe counters below
        // follow the same rule with their own colours.
        if(candidate.getCountEvaluationOK().intValue() > 0) yesCountTextView.setBackgroundColor(ContextCompat.getColor(CandidateCommentActivity.this, R.color.evaluation_yes));
        else yesCountTextView.setBackgroundColor(ContextCompat.getColor(CandidateCommentActivity.this, R.color.evaluation_notdetermined));

        noCountTextView.setText(candidate.getCountEvaluationNo().toString());
        if(candidate.getCountEvaluationNo().intValue() > 0) noCountTextView.setBackgroundColor(ContextCompat.getColor(CandidateCommentActivity.this, R.color.evaluation_no));
        else noCountTextView.setBackgroundColor(ContextCompat.getColor(CandidateCommentActivity.this, R.color.evaluation_notdetermined));

        maybeCountTextView.setText(candidate.getCountEvaluationMaybe().toString());
        if(candidate.getCountEvaluationMaybe().intValue() > 0) maybeCountTextView.setBackgroundColor(ContextCompat.getColor(CandidateCommentActivity.this, R.color.evaluation_maybe));
        else maybeCountTextView.setBackgroundColor(ContextCompat.getColor(CandidateCommentActivity.this, R.color.evaluation_notdetermined));


        // The name view is emptied first and the full name then appended, so no earlier text is
        // left in front of it.
        candidateNameTextView.setText(null);
        candidateNameTextView.append(candidate.getFullName());
        myEvaluationTextView.setVisibility(View.VISIBLE);

        //the background view will be colored based on my evaluation of the candidate (OK/Not OK/Maybe OK)
        myEvaluationTextView.setBackgroundResource(R.drawable.candidate_evaluation_rounded_corners);
        // The cast relies on the rounded-corner resource set just above being a GradientDrawable;
        // calling setColor on it recolours the background while keeping the rounded shape.
        GradientDrawable myEvaluationDrawable = (GradientDrawable)myEvaluationTextView.getBackground();

        // Only the signs "ok", "x" and "maybe" keep the view visible, each with its own icon on
        // the right side and its own background colour. A null or any other sign hides it with
        // GONE, so it takes no space in the layout.
        if(candidate.getMyEvaluationSign()!=null){
            switch(candidate.getMyEvaluationSign()){
                case "ok":
                    myEvaluationTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(CandidateCommentActivity.this, R.drawable.my_evaluation_icononly_ok), null);
                    myEvaluationDrawable.setColor(ContextCompat.getColor(CandidateCommentActivity.this, R.color.evaluation_yes));
                    break;
                case "x":
                    myEvaluationTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(CandidateCommentActivity.this, R.drawable.my_evaluation_icononly_no), null);
                    myEvaluationDrawable.setColor(ContextCompat.getColor(CandidateCommentActivity.this, R.color.evaluation_no));
                    break;
                case "maybe":
                    myEvaluationTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(CandidateCommentActivity.this, R.drawable.my_evaluation_icononly_maybe), null);
                    myEvaluationDrawable.setColor(ContextCompat.getColor(CandidateCommentActivity.this, R.color.evaluation_maybe));
                    break;
                default:
                    myEvaluationTextView.setVisibility(View.GONE);
                    break;

            }
        }
        else{
            myEvaluationTextView.setVisibility(View.GONE);
        }


        //loading the candidate's picture, showing the logo placeholder until it is loaded
        Picasso.with(CandidateCommentActivity.this).load(candidate.getApplicationPictureURL()).placeholder(R.drawable.logo_placeholder).into(candidatePhotoImageView);

        commentEditText = findViewById(R.id.input_comment);
        // Prefilling means a save without edits sends the existing comment back as it was.
        commentEditText.setText(candidate.getMyComment());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the action_menu_save item that onOptionsItemSelected turns
        // into a save.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true, so both handled cases report the item as consumed; only the default
        // branch takes the superclass's answer.
        boolean ret = true;

        switch (item.getItemId()) {
            /**
             Pressing the back arrow button in the top left.
             */
            case android.R.id.home:
                finish();
                break;
            case R.id.action_menu_save:
                saveComment();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }


    /**
     * Menti a felhasználó által megadott hozzászólást a szerverre.
     */
    private void saveComment(){

        // Captured as final so that the callback stores and returns exactly the text that was
        // sent, even if the field is edited while the call is still running.
        final String comment = commentEditText.getText().toString();

        // A fresh ServerCommunication is created for each save instead of being kept in a field.
        final ServerCommunication commentCommunication = new ServerCommunication(this);
        JSONObject sendCommentJSONObject = new JSONObject();

        try{
            sendCommentJSONObject.put("comment", comment);
            // The comment is tied to the candidate's application ID; an empty field is sent as an
            // empty string rather than skipped.
            sendCommentJSONObject.put("application_id", candidate.getApplicationID());

        }
        catch(JSONException e){
            e.printStackTrace();
        }

        commentCommunication.call("candidate-comment", new OnCommunicationReady() {
            @Override
            public void onReady(JSONObject data) {
                // The activity finishes only from this callback, so the screen closes after the
                // server reports ready; the caller reads the new note from the "comment" extra.
                candidate.setMyComment(comment);
                Intent resultIntent = new Intent();
                resultIntent.putExtra("comment", comment);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        }, sendCommentJSONObject);
    }

    /**
     * Holds every value shown in onCreate; its comment is replaced with the saved text once the
     * save call reports ready.
     */
    private Candidate candidate;
    private ImageView candidatePhotoImageView;
    private TextView myEvaluationTextView;
    private TextView candidateNameTextView;
    private TextView yesCountTextView;
    private TextView noCountTextView;
    private TextView maybeCountTextView;

    private TextInputEditText commentEditText;
}
