/*
 * Adapts an array of messages to the messages ListView. A null array gives an empty list, item ids
 * are positions, and each row is inflated fresh, showing the sender with an unread icon when
 * needed, the timestamp, the subject and the message text.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.welsalia.fahrradwettbewerb.library.backend.MessagesDataEntry;

public class MessagesAdapter extends BaseAdapter {
    
    private LayoutInflater inflater;
    private MessagesDataEntry[] messages;
    private MessagesActivity messagesActivity;

    
    public MessagesAdapter(MessagesActivity messagesActivity, MessagesDataEntry[] messages) {
        this.messagesActivity = messagesActivity;
        this.messages = messages;
        this.inflater = this.messagesActivity.getLayoutInflater();
    }
    
    @Override
    public int getCount() {
        if (messages == null) {
           return 0;
        } else {
            return messages.length;
        }
    }
    
    @Override
    public MessagesDataEntry getItem(int index) {
        if (messages == null) {
            return null;
        }
        // Only a null array is handled; an index outside the array throws.
        return messages[index];
    }
       
    @Override
    public long getItemId(int index) {
       return index;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        MessagesDataEntry entry = messages[index];
        LinearLayout result = (LinearLayout) inflater.inflate(R.layout.messages_list_entry, null);

        TextView sender = (TextView) result.findViewById(R.id.messagesListEntrySender);
        TextView ts = (TextView) result.findViewById(R.id.messagesListEntryTs);
        TextView subject = (TextView) result.findViewById(R.id.messagesListEntrySubject);
        TextView textEllipsized = (TextView) result.findViewById(R.id.messagesListEntryTextEllipsized);
        
        // An icon is shown left of the sender only for unread messages; read rows clear it.
        if (entry.isRead()) {
            sender.setCompoundDrawablesWithIntrinsicBounds( null, null, null, null);
        } else {
            sender.setCompoundDrawablesWithIntrinsicBounds( ResourcesCompat.getDrawable(messagesActivity.getResources(), R.drawable.unread_message_icon, null), null, null, null);
        }
        
        sender.setText(entry.getSender_name());
        ts.setText(entry.getDatetime().substring(0, 16));
        subject.setText(entry.getSubject());
        textEllipsized.setText(entry.getMessage());
        
        return result;
    }

}
