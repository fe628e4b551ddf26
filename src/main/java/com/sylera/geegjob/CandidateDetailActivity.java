/*
 * Shows one candidate's contact details and evaluation summary, taken from the launching Intent,
 * and offers actions on them. onCreate reads the serialized candidate and the optional candidate
 * list extras. It then fills each section, hiding any whose value is null or empty and attaching
 * click handlers only to the visible ones. Those handlers, and the share menu item, hand off to
 * other apps through implicit Intents (dialer, maps, browser, email, SMS) or to
 * MessageListActivity. Each handler reads the candidate field set in onCreate. When no app can
 * handle an Intent, the exception is caught and either ignored or reported with a short Toast.
 */
package com.sylera.geegjob;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sylera.geegjob.helpers.OnSingleClickListener;
import com.sylera.geegjob.models.Candidate;
import com.sylera.geegjob.models.CandidateList;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the candidate and candidate list for the life of the screen, so every action method reads
 * the candidate field instead of reading the Intent again.
 */
public class CandidateDetailActivity extends AppCompatActivity {

    /**
     * Optional, and only used to decide whether the in-app message button is shown.
     */
    private CandidateList candidateList;
    private Candidate candidate;
    private TextView candidateNameTextView, myEvaluationTextView, yesCountTextView, noCountTextView, maybeCountTextView,
            myCommentTextView, emailTextView, phoneNumberTextView, addressTextView, noteTextView;
    private LinearLayout addressContainerLayout, phoneContainerLayout, emailContainerLayout, noteContainerLinearLayout,
            faceBookContainerLinearLayout, linkedInContainerLinearLayout, resumeContainerLinearLayout,
            sendGEEGMessageButton;
    private ImageView candidatePhotoImageView, phoneImageView, emailImageView;
    /**
     * Share kinds passed from the share dialog to prepareShareWithShareKind. The dialog maps item
     * index 0 to email and 1 to message.
     */
    private final int SHARE_KIND_EMAIL = 0, SHARE_KIND_MESSAGE = 1;

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_candidate_detail);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Candidate to be shown
        if (getIntent().hasExtra("candidate")) {
            // The rest of onCreate dereferences candidate before any null check, so the launching
            // screen must supply this extra.
            candidate = (Candidate) getIntent().getSerializableExtra("candidate");
        }
        // Candidate list - get whether we can send messages for the project (candidate list)
        if (getIntent().hasExtra("candidateList")) {
            candidateList = (CandidateList) getIntent().getSerializableExtra("candidateList");
        }

        setTitle(R.string.title_candidate_contact);

        // Get views
        candidateNameTextView = findViewById(R.id.candidateNameTextView);
        candidatePhotoImageView = findViewById(R.id.candidatePhotoImageView);
        myEvaluationTextView = findViewById(R.id.myEvaluationTextView);
        yesCountTextView = findViewById(R.id.yesEvaluationCountTextView);
        noCountTextView = findViewById(R.id.noEvaluationCountTextView);
        maybeCountTextView = findViewById(R.id.maybeEvaluationCountTextView);
        myCommentTextView = findViewById(R.id.candidateMyNoteTextView);

        // The button's visibility is decided further down, after the candidate list check.
        sendGEEGMessageButton = findViewById(R.id.sendMessageButton);
        sendGEEGMessageButton.setOnClickListener(new OnSingleClickListener() {
            public void onSingleClick(View view) {
                sendGEEGMessage();
            }
        });

        // Address container is shown only if needed
        addressContainerLayout = findViewById(R.id.addressContainer);
        addressTextView = findViewById(R.id.addressTextView);
        // Each section below follows one pattern. A null or empty value hides the container;
        // otherwise the text is shown and a click handler is attached, so handlers exist only on
        // visible sections.
        String wholeAddress = candidate.getFullAddress();
        if (wholeAddress == null || wholeAddress.length() == 0) {
            addressContainerLayout.setVisibility(View.GONE);
        } else {
            addressContainerLayout.setVisibility(View.VISIBLE);
            addressTextView.setText(wholeAddress);

            // Tapping anywhere in the address row opens a map search for the address through
            // openMaps.
            addressContainerLayout.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    openMaps();
                }
            });
        }

        // Hide sendMessageButton if there is a ban on messages for project (candidate list)
        if (candidateList != null && !candidateList.isCanShareList()) {
            sendGEEGMessageButton.setVisibility(View.GONE);
        } else {
            sendGEEGMessageButton.setVisibility(View.VISIBLE);
        }

        // Phone container is shown only if needed
        phoneContainerLayout = findViewById(R.id.phoneContainer);
        phoneNumberTextView = findViewById(R.id.phoneTextView);
        phoneImageView = findViewById(R.id.phoneImageView);
        String phoneNumber = candidate.getPhoneNumber();
        if (phoneNumber == null || phoneNumber.length() == 0) {
            phoneContainerLayout.setVisibility(View.GONE);
        } else {
            phoneContainerLayout.setVisibility(View.VISIBLE);
            phoneNumberTextView.setText(phoneNumber);

            // Only the phone icon, not the whole row, starts the call flow, and it asks for
            // confirmation first. The Yes button dismisses the dialog before handing off to
            // callCandidate; No only dismisses.
            phoneImageView.setOnClickListener(new OnSingleClickListener() {
                public void onSingleClick(View view) {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CandidateDetailActivity.this);
                    alertDialogBuilder.setMessage(R.string.message_ays_to_call_candidate);

                    alertDialogBuilder.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            callCandidate();
                        }
                    });

                    alertDialogBuilder.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });


                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });
        }

        // Email container is shown only if needed
        emailContainerLayout = findViewById(R.id.emailContainer);
        emailTextView = findViewById(R.id.emailTextView);
        emailImageView = findViewById(R.id.emailImageView);
        String emailAddress = candidate.getEmail();
        if (emailAddress == null || emailAddress.length() == 0) {
            emailContainerLayout.setVisibility(View.GONE);
        } else {
            emailContainerLayout.setVisibility(View.VISIBLE);
            emailTextView.setText(emailAddress);

            // As with the phone, only the icon is clickable here; sendEmail opens a chooser of
            // email apps addressed to this candidate.
            emailImageView.setOnClickListener(new OnSingleClickListener() {
                public void onSingleClick(View view) {
                    sendEmail();
                }
            });
        }

        // Note container is shown only if needed
        noteContainerLinearLayout = findViewById(R.id.noteContainer);
        noteTextView = findViewById(R.id.noteTextView);

        // The note is display-only, so no click handler is attached when it is shown.
        String note = candidate.getNote();
        if (note == null || note.length() == 0) {
            noteContainerLinearLayout.setVisibility(View.GONE);
        } else {
            noteContainerLinearLayout.setVisibility(View.VISIBLE);
            noteTextView.setText(note);
        }

        faceBookContainerLinearLayout = findViewById(R.id.facebookContainer);
        assert faceBookContainerLinearLayout != null;
        // The Facebook, LinkedIn and resume rows each open a link in another app, and each is
        // hidden unless its value is non-empty.
        if (candidate == null || candidate.getFacebookID() == null || candidate.getFacebookID().length() == 0) {
            faceBookContainerLinearLayout.setVisibility(View.GONE);
        } else {
            faceBookContainerLinearLayout.setVisibility(View.VISIBLE);
            faceBookContainerLinearLayout.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    showFaceBook();
                }
            });
        }

        linkedInContainerLinearLayout = findViewById(R.id.linkedinContainer);
        assert linkedInContainerLinearLayout != null;
        if (candidate == null || candidate.getLinkedInPublicURL() == null || candidate.getLinkedInPublicURL().length() == 0) {
            linkedInContainerLinearLayout.setVisibility(View.GONE);
        } else {
            linkedInContainerLinearLayout.setVisibility(View.VISIBLE);
            linkedInContainerLinearLayout.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    showLinkedIn();
                }
            });
        }

        resumeContainerLinearLayout = findViewById(R.id.resumeContainer);
        assert resumeContainerLinearLayout != null;
        if (candidate == null || candidate.getResumeURL() == null || candidate.getResumeURL().length() == 0) {
            resumeContainerLinearLayout.setVisibility(View.GONE);
        } else {
            resumeContainerLinearLayout.setVisibility(View.VISIBLE);
            resumeContainerLinearLayout.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    showResume();
                }
            });
        }

        //set counters for all evaluations
        yesCountTextView.setText(candidate.getCountEvaluationOK().toString());
        // Each counter shows its number and gets its own colour when positive, or the undetermined
        // colour at zero. For example, 3 yes votes show "3" on the yes colour, and 0 no votes show
        // "0" on the undetermined colour.
        if (candidate.getCountEvaluationOK() > 0) {
            yesCountTextView.setBackgroundColor(ContextCompat.getColor(this, R.color.evaluation_yes));
        } else {
            yesCountTextView.setBackgroundColor(ContextCompat.getColor(this, R.color.evaluation_notdetermined));
        }
        noCountTextView.setText(candidate.getCountEvaluationNo().toString());
        if (candidate.getCountEvaluationNo() > 0) {
            noCountTextView.setBackgroundColor(ContextCompat.getColor(this, R.color.evaluation_no));
        } else {
            noCountTextView.setBackgroundColor(ContextCompat.getColor(this, R.color.evaluation_notdetermined));
        }
        maybeCountTextView.setText(candidate.getCountEvaluationMaybe().toString());
        if (candidate.getCountEvaluationMaybe() > 0) {
            maybeCountTextView.setBackgroundColor(ContextCompat.getColor(this, R.color.evaluation_maybe));
        } else {
            maybeCountTextView.setBackgroundColor(ContextCompat.getColor(this, R.color.evaluation_notdetermined));
        }

        //populate controls with data
        candidateNameTextView.setText(null);
        // setText(null) clears the view first, so after append the text is just the full name.
        candidateNameTextView.append(candidate.getFullName());

        // If no known evaluation is returned, hide evaluation block
        myEvaluationTextView.setVisibility(View.VISIBLE);
        // The background is reset to the rounded shape before it is read back. The cast to
        // GradientDrawable below relies on that shape, and setColor then changes only its fill
        // colour.
        myEvaluationTextView.setBackgroundResource(R.drawable.candidate_evaluation_rounded_corners); // set default background; will be changed for all evaluations
        GradientDrawable myEvaluationDrawable = (GradientDrawable) myEvaluationTextView.getBackground();

        // The known signs "ok", "x" and "maybe" set a matching right-hand icon and fill colour.
        // Any other string, or null, hides the view even though it was made visible above.
        if (candidate.getMyEvaluationSign() != null) {
            switch (candidate.getMyEvaluationSign()) {
                case "ok":
                    myEvaluationTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.my_evaluation_icononly_ok), null);
                    myEvaluationDrawable.setColor(ContextCompat.getColor(this, R.color.evaluation_yes));
                    break;
                case "x":
                    myEvaluationTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.my_evaluation_icononly_no), null);
                    myEvaluationDrawable.setColor(ContextCompat.getColor(this, R.color.evaluation_no));
                    break;
                case "maybe":
                    myEvaluationTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.my_evaluation_icononly_maybe), null);
                    myEvaluationDrawable.setColor(ContextCompat.getColor(this, R.color.evaluation_maybe));
                    break;
                default:
                    myEvaluationTextView.setVisibility(View.GONE);
                    break;
            }
        } else {
            myEvaluationTextView.setVisibility(View.GONE);
        }

        // Picasso loads the photo asynchronously into the image view, showing the placeholder
        // until the picture arrives.
        Picasso.with(CandidateDetailActivity.this)
                .load(candidate.getApplicationPictureURL())
                .placeholder(R.drawable.logo_placeholder)
                .into(candidatePhotoImageView);
        // Unlike the other text fields, the comment is set without an empty check, and its view is
        // never hidden.
        myCommentTextView.setText(candidate.getMyComment());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the share item, which onOptionsItemSelected routes to shareCandidateDetails.
        this.getMenuInflater().inflate(R.menu.menu_candidate_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the two items handled here and defers every other item to the
        // superclass.
        boolean result = true;
        switch (item.getItemId()) {
            // The Up arrow enabled in onCreate simply finishes this screen, returning to whichever
            // screen launched it.
            case android.R.id.home:
                finish();
                break;
            case R.id.action_menu_share:
                shareCandidateDetails();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void callCandidate() {
        // Repeats the phone check, so the method does nothing if called without a number.
        if (candidate != null && candidate.getPhoneNumber() != null && candidate.getPhoneNumber().length() != 0) {

            TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            // only devices with phone functions can dial
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                try {
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // places the call. If no dialer app exists, the exception is caught and
                    // nothing happens.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + candidate.getPhoneNumber()));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        }
    }

    private void openMaps() {
        if (candidate != null && candidate.getFullAddress() != null && candidate.getFullAddress().length() != 0) {
            // Uri.encode escapes the address for the query; for example, "1 Main St" becomes
            // "1%20Main%20St".
            String uri = String.format("http://maps.google.com/maps?q=%s", Uri.encode(candidate.getFullAddress()));

            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
            // The Intent is first pinned to the Maps app. If that app is missing, startActivity
            // throws, and the catch retries the same URL with no target so any viewer, such as a
            // browser, can open it.
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // trying without google maps
                try {
                    Intent unrestrictedIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(unrestrictedIntent);
                } catch (ActivityNotFoundException nfe) {
                    // device has no maps
                }
            }
        }
    }

    private void sendEmail() {
        Intent i = new Intent(Intent.ACTION_SEND);
        // The rfc822 MIME type limits the chooser to apps that handle email. EXTRA_EMAIL takes an
        // array of recipients, here holding just the candidate's address.
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{candidate.getEmail()});

        try {
            // If no app can take the Intent, a Toast tells the user no email client is installed.
            startActivity(Intent.createChooser(i, getString(R.string.intent_chooser_email)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(CandidateDetailActivity.this, R.string.error_no_email_client_installed, Toast.LENGTH_SHORT).show();
        }
    }

    private void sendGEEGMessage() {
        // MessageListActivity receives the candidate's application ID and uses the candidate's
        // full name as its title.
        Intent messagesActivity = new Intent(CandidateDetailActivity.this, MessageListActivity.class);
        messagesActivity.putExtra("applicationID", candidate.getApplicationID());
        messagesActivity.putExtra("title", candidate.getFullName());
        startActivity(messagesActivity);
    }

    private void showFaceBook() {
        if (candidate != null && candidate.getFacebookID() != null && candidate.getFacebookID().length() != 0) {
            // The Facebook ID is appended to the profile base URL, whereas the LinkedIn and resume
            // values below are used as full URLs. In all three, a missing viewer app is ignored.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://facebook.com/" + candidate.getFacebookID()));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        }
    }

    private void showLinkedIn() {
        if (candidate != null && candidate.getLinkedInPublicURL() != null && candidate.getLinkedInPublicURL().length() != 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(candidate.getLinkedInPublicURL()));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        }
    }

    private void showResume() {
        if (candidate != null && candidate.getResumeURL() != null && candidate.getResumeURL().length() != 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(candidate.getResumeURL()));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        }
    }

    private void shareCandidateDetails() {

        // Item order matters, because the click handler maps index 0 to email and 1 to message.
        final CharSequence[] shareAsArray = {getString(R.string.candidate_share_email), getString(R.string.candidate_share_message)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.candidate_share_how_dialog_title));

        // Cancel just dismisses the dialog; picking an item closes the dialog by itself before the
        // item handler runs.
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setItems(shareAsArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    prepareShareWithShareKind(SHARE_KIND_EMAIL);
                } else if (which == 1) {
                    prepareShareWithShareKind(SHARE_KIND_MESSAGE);
                }
            }
        });
        builder.show();
    }

    private void prepareShareWithShareKind(int shareKind) {

        // Collects only the non-empty fields, in the order name, address, Facebook, LinkedIn,
        // resume, and then joins them with newlines.
        List<String> shareMessageArray = new ArrayList<>();
        if (candidate.getFullName() != null && candidate.getFullName().length() > 0) {
            shareMessageArray.add(candidate.getFullName());
        }
        if (candidate.getFullAddress() != null && candidate.getFullAddress().length() > 0) {
            // The address carries its own trailing newline, so the join leaves a blank line after
            // it. For example, name "A", address "B" and resume "C" give "A\nB\n\n" followed by
            // the resume label, ": C".
            shareMessageArray.add(candidate.getFullAddress() + "\n");
        }
        if (candidate.getFacebookID() != null && candidate.getFacebookID().length() > 0) {
            shareMessageArray.add(getString(R.string.lbl_contactdetail_facebook) + ": https://facebook.com/" + candidate.getFacebookID());
        }
        if (candidate.getLinkedInPublicURL() != null && candidate.getLinkedInPublicURL().length() > 0) {
            shareMessageArray.add(getString(R.string.lbl_contactdetail_linkedin) + ": " + candidate.getLinkedInPublicURL());
        }
        if (candidate.getResumeURL() != null && candidate.getResumeURL().length() > 0) {
            shareMessageArray.add(getString(R.string.lbl_contactdetail_resume) + ": " + candidate.getResumeURL());
        }

        String shareMessage = TextUtils.join("\n", shareMessageArray);

        if (shareKind == SHARE_KIND_EMAIL) {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_TEXT, shareMessage);
            // The subject is set only when a name exists. The body is the joined text, which is
            // empty if every field was empty. The candidate's email is added as the recipient.
            if (candidate.getFullName() != null) {
                i.putExtra(Intent.EXTRA_SUBJECT, candidate.getFullName());
            }
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{candidate.getEmail()});

            try {
                startActivity(Intent.createChooser(i, getString(R.string.intent_chooser_email)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(CandidateDetailActivity.this, R.string.error_no_email_client_installed, Toast.LENGTH_SHORT).show();
            }
        } else if (shareKind == SHARE_KIND_MESSAGE) {
            // The bare "sms:" URI opens a messaging app with no recipient, and the sms_body extra
            // prefills the text in apps that read it. If no app handles it, a Toast reports the
            // failure.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
            intent.putExtra("sms_body", shareMessage);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(CandidateDetailActivity.this, R.string.error_could_not_send_sms, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
