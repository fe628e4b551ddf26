/*
 * Supplies RecyclerView rows for a message thread, choosing an own-message layout, a
 * received-message layout or, when shouldShowLoadMore is set, a loading row at position 0. All row
 * lookups shift the position by one while that loading row is shown, so adapter positions and
 * itemList indices line up. The list passed to the constructor is stored as itemList as is.
 */
package com.sylera.geegjob;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylera.geegjob.models.Message;

import java.util.List;

public class MessageListAdapter extends GeneralListAdapter<Message> {
    /**
     * Used as viewType values; they must differ from the inherited VIEW_TYPE_LOADING to keep
     * onCreateViewHolder's branches apart.
     */
    private final int VIEW_TYPE_OWNMESSAGE = 1;
    private final int VIEW_TYPE_RECEIVEDMESSAGE = 2;

    public MessageListAdapter(List<Message>messageList, Context context, RecyclerView recyclerView) {
        super(context, recyclerView);
        this.itemList = messageList;
    }

    @Override
    public int getItemViewType(int position) {

        // Example: five messages with shouldShowLoadMore set give six rows; position 0 is the
        // loading row and position 3 reads itemList index 2.
        if (position == 0 && shouldShowLoadMore) {
            // loading item
            return VIEW_TYPE_LOADING;
        } else {
            // don't forget about changing index of current item, if pagination is enabled
            Message message = itemList.get(position - (shouldShowLoadMore ? 1 : 0));

            // The type follows each message's own-message flag, so the two kinds of rows use
            // separate layouts.
            if (message.getOwnMessage()) {
                return VIEW_TYPE_OWNMESSAGE;
            } else {
                return VIEW_TYPE_RECEIVEDMESSAGE;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any viewType other than the three handled.
        RecyclerView.ViewHolder holder = null;

        if (viewType == VIEW_TYPE_OWNMESSAGE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_ownmessage, parent, false);

            holder = new MessageListAdapter.OwnMessageViewHolder(v);
        } else if (viewType == VIEW_TYPE_RECEIVEDMESSAGE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_receivedmessage, parent, false);

            holder = new MessageListAdapter.ReceivedMessageViewHolder(v);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_item, parent, false);

            holder = new GeneralListAdapter.LoadingViewHolder(v);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MessageListAdapter.OwnMessageViewHolder) {
            MessageListAdapter.OwnMessageViewHolder messageViewHolder = (MessageListAdapter.OwnMessageViewHolder) holder;

            // don't forget about changing index of current item, if pagination is enabled
            Message message = itemList.get(position - (shouldShowLoadMore ? 1 : 0));

            messageViewHolder.messageTextView.setText(message.getMessageText());
            messageViewHolder.messageDateTextView.setText(message.getMessageTimeStampAsString());
        } else if (holder instanceof MessageListAdapter.ReceivedMessageViewHolder) {
            MessageListAdapter.ReceivedMessageViewHolder messageViewHolder = (MessageListAdapter.ReceivedMessageViewHolder) holder;

            // don't forget about changing index of current item, if pagination is enabled
            Message message = itemList.get(position - (shouldShowLoadMore ? 1 : 0));

            messageViewHolder.messageTextView.setText(message.getMessageText());
            messageViewHolder.messageDateTextView.setText(message.getMessageTimeStampAsString());
        } else {
            // Any holder that isn't one of the two message holders is taken to be a
            // LoadingViewHolder.
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    // here we are pretending that size of our items array are +1 items, if we use pagination
    // we need +1 view to show progress-bar until new data will be ready
    @Override
    public int getItemCount() {
        // A null or empty list gives zero rows, so no loading row shows even when
        // shouldShowLoadMore is set.
        return itemList == null || itemList.size() == 0 ? 0 : itemList.size() + (shouldShowLoadMore ? 1 : 0);
    }

    /**
     * Both holders look up the same two view IDs, so each message layout must define
     * messageTextView and messageDateTextView.
     */
    class OwnMessageViewHolder extends RecyclerView.ViewHolder {
        private TextView messageTextView;
        private TextView messageDateTextView;

        public OwnMessageViewHolder(View view) {
            super(view);

            messageTextView = view.findViewById(R.id.messageTextView);
            messageDateTextView = view.findViewById(R.id.messageDateTextView);
        }
    }

    class ReceivedMessageViewHolder extends RecyclerView.ViewHolder {
        private TextView messageTextView;
        private TextView messageDateTextView;

        public ReceivedMessageViewHolder(View view) {
            super(view);

            messageTextView = view.findViewById(R.id.messageTextView);
            messageDateTextView = view.findViewById(R.id.messageDateTextView);
        }
    }
}
