/*
 * Shows the conversation for one application and lets the user reply. The list side configures the
 * inherited list behaviour: endpoint "messages/list", a reversed layout scrolled to the bottom
 * with a MessageListAdapter, and request parameters. Those parameters hold application_id and,
 * once a page has parsed, first_timestamp taken from it. Sending posts the text to "messages/send"
 * and appends any returned messages whose IDs aren't already listed. The send button is enabled
 * only while the text field is non-empty.
 */
package com.sylera.geegjob;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.sylera.geegjob.communication.OnCommunicationReady;
import com.sylera.geegjob.helpers.Helpers;
import com.sylera.geegjob.helpers.OnSingleClickListener;
import com.sylera.geegjob.models.Message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListActivity extends GeneralGEEGListActivity<Message> {
    /**
     * Taken from the applicationID intent extra; it stays null when the extra is absent, and list
     * requests then omit application_id.
     */
    private String applicationID;

    private Button sendMessageButton;

    private EditText messageEditText;

    /**
     * Formatted timestamp of element 0 of the last parsed page; null until a page parses and again
     * after a reload.
     */
    private String lastMessageTimeStampString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sendMessageButton = findViewById(R.id.sendButton);
        sendMessageButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                sendMessage();
            }
        });

        messageEditText = findViewById(R.id.messageEditText);
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                toggleSendMessageButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Sets the starting disabled state, since the watcher fires only on later edits; both
        // views must already be found here.
        toggleSendMessageButtonState();

        if (getIntent().hasExtra("applicationID")) {
            applicationID = getIntent().getStringExtra("applicationID");
        }

        if (getIntent().hasExtra("title")) {
            setTitle(getIntent().getStringExtra("title"));
        }

        // The adapter stores this same listElements object as its itemList, so both refer to one
        // list.
        mAdapter = new MessageListAdapter(listElements, this, recyclerView);
        mAdapter.isReversedLayout = true;
        recyclerView.setAdapter(mAdapter);


        functionURL = "messages/list";

        lastSerial = 0;

        // Parameters must exist before loadListObjects runs its first request.
        updateFunctionParameters();

        loadListObjects(true);
    }

    /**
     * Rebuilds the object from scratch, so a key whose field is null is dropped rather than left
     * over from an earlier call.
     */
    private void updateFunctionParameters() {
        functionParameters = new JSONObject();
        try {
            if (applicationID != null) {
                functionParameters.put("application_id", applicationID);
            }
            if (lastMessageTimeStampString != null) {
                functionParameters.put("first_timestamp", lastMessageTimeStampString);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Boolean getShowSeparatorLines() {
        return false;
    }

    /**
     * Clearing the timestamp and rebuilding before calling super makes the reload go out without
     * first_timestamp.
     */
    @Override
    protected void reloadHandler() {
        lastMessageTimeStampString = null;

        updateFunctionParameters();

        super.reloadHandler();
    }

    @Override
    protected Boolean getScrollToBottom() {
        return true;
    }

    /**
     * Returns null if message_list is missing or if any message fails to parse, even after earlier
     * ones were added. An empty array gives an empty list and leaves the timestamp unchanged.
     */
    @Override
    protected List<Message> getItemsFromJSON(JSONObject data) {
        JSONArray messageArrayJSON;
        try {
            messageArrayJSON = data.getJSONArray("message_list");

            List<Message> list = new ArrayList<Message>();

            for (int i = 0; i < messageArrayJSON.length(); i++) {
                JSONObject oneMessageJSON = messageArrayJSON.getJSONObject(i);

                Message oneMessage = new Message();

                Boolean objectParseSuccess = oneMessage.loadJSON(oneMessageJSON);

                list.add(oneMessage);

                if (!objectParseSuccess) {
                    return null;
                }
            }

            // With e.g. three parsed messages, element 0's timestamp becomes first_timestamp, and
            // the parameters are rebuilt at once for the next request.
            if (list.size() > 0) {
                // store date of last message retrieved
                Message lastMessage = list.get(0);

                lastMessageTimeStampString = Message.messageServerDateTimeFormatter.print(lastMessage.getMessageTimeStamp());

                updateFunctionParameters();
            }

            return list;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected Boolean isReversedList() {
        return true;
    }

    @Override
    protected int layoutNameForActivity() {
        return R.layout.activity_send_message;
    }

    /**
     * Empty text disables sending; any character, even a space, enables it.
     */
    private void toggleSendMessageButtonState() {
        if (messageEditText.getText().toString().isEmpty()) {
            sendMessageButton.setEnabled(false);
        } else {
            sendMessageButton.setEnabled(true);
        }
    }

    /**
     * Uses the inherited serverCommunication and also sends page_size. The text and button are
     * reset only when the reply is non-null and has message_list, so on any other reply the typed
     * text stays.
     */
    private void sendMessage() {
        Helpers.hideKeyboard(this);

        JSONObject functionParameters = new JSONObject();
        try {
            functionParameters.put("application_id", applicationID);
            functionParameters.put("message", messageEditText.getText().toString());
            functionParameters.put("page_size", pageSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        serverCommunication.call("messages/send", new OnCommunicationReady() {
            @Override
            public void onReady(JSONObject data) {
                if (data != null && data.has("message_list")) {
                    messageEditText.setText(null);
                    toggleSendMessageButtonState();
                    try {
                        JSONArray newMessagesArrayJSON = data.getJSONArray("message_list");

                        ArrayList<Message> newMessages = new ArrayList<Message>();

                        for (int i = 0; i < newMessagesArrayJSON.length(); i++) {
                            JSONObject oneMessageJSON = newMessagesArrayJSON.getJSONObject(i);

                            Message oneMessage = new Message();

                            oneMessage.loadJSON(oneMessageJSON);

                            // check if message already exists on list
                            Boolean foundMessage = false;
                            // Matches by ID against listElements, so a reply that repeats already
                            // loaded messages adds only the unseen ones.
                            for (int j = 0; j < listElements.size(); j++) {
                                Message currentMessage = listElements.get(j);

                                if (currentMessage.getMessageID().equals(oneMessage.getMessageID())) {
                                    foundMessage = true;
                                    break;
                                }
                            }

                            if (!foundMessage) {
                                newMessages.add(oneMessage);
                            }
                        }

                        if (newMessages.size() > 0) {
                            listElements.addAll(newMessages);
                            mAdapter.addItemsToBottom(newMessages);

                            // Scrolls to the last index: 20 loaded plus 2 new gives position 21.
                            recyclerView.scrollToPosition(listElements.size() - 1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, functionParameters);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action buttons
        switch(item.getItemId()) {
            // Up in the action bar just closes this screen.
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                finish();

                return true;
            default:
                // When we don't handle the event we let the super class do it
                return super.onOptionsItemSelected(item);
        }
    }

}
