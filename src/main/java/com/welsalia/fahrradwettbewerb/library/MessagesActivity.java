/*
 * Runs the messaging screen: a list of messages plus a read panel and a compose panel in one
 * layout, switched by toggling their visibility and tracked in currentlyShownView. Message and
 * friend data come from the shared State returned by StateHolder. When state.messages is null,
 * refreshMessagesList shows a progress indicator and asks the Controller to fetch; otherwise it
 * redraws the views and rebuilds the list. onPause clears state.messages, so every resume fetches
 * again. Intent extras can open one message right after creation, or open a compose form for a
 * friend on resume.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welsalia.fahrradwettbewerb.library.backend.Friend;
import com.welsalia.fahrradwettbewerb.library.backend.MessagesDataEntry;
import com.welsalia.fahrradwettbewerb.library.util.LastToastHolder;
import com.welsalia.fahrradwettbewerb.library.util.Logger;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;

import java.util.ArrayList;

public class MessagesActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    
    private static final Logger logger = Logger.getLogger(MessagesActivity.class);

    /**
     * Issues the asynchronous fetch, mark-as-read and send requests for this screen.
     */
    private Controller controller; 

    /**
     * Which layer is on top (list, read, compose, reply, compose for a given friend); the top-left
     * button, the close button and the back key all branch on it, and the show methods set it.
     */
    private ShownView currentlyShownView;

    /**
     * Message currently in the read panel; pressing the top-left button in READ_MESSAGE replies to
     * this message.
     */
    private MessagesDataEntry currentlyReadMessage;

    private LayoutInflater inflater;

    /**
     * Recipient ids for the open compose form, recreated each time the form opens, changed by the
     * multi-choice dialog and read by the send button; order follows the order of selection.
     */
    private ArrayList<Integer> selectedRecipientUserIds;

	@Override
    public void onCreate(Bundle savedInstanceState) { 
        
        super.onCreate(savedInstanceState); 
        
        logger.i("creating activity");
        
        ((MyApplication) getApplication()).setMessagesActivity(this);
        
        // Built per activity instance with the application context.
        controller = new Controller(getApplication());
        
        inflater = getLayoutInflater();  
        View activityView = inflater.inflate(R.layout.messages, null);    
        setBackground(activityView);
        setContentView(activityView);  
        
        ImageView icon = (ImageView)findViewById(R.id.logoImage);
        // Only sets the logo when the inflated layout contains the logo view.
        if (icon != null) {
        	icon.setBackgroundResource(((MyApplication) getApplication()).getLogoResourceId());
        }
        
        // Shared state; its messages and friends arrays feed both the list and the compose form.
        State state = StateHolder.getState();
        
        // initialize layout
        initialize(state, false, false, false); 
        
        createDrawerMenu(state);     
        
        ((SwipeRefreshLayout)findViewById(R.id.swipeRefreshForMessageList)).setOnRefreshListener(this);   

        // A caller can open one message directly by passing its fields as extras; a
        // MessagesDataEntry is rebuilt from them instead of being looked up in the list.
        if (this.getIntent().getBooleanExtra("triggerViewMessage", false)) {
            MessagesDataEntry msg = new MessagesDataEntry();
            msg.setDatetime(getIntent().getStringExtra("datetime"));
            msg.setMessage(getIntent().getStringExtra("message"));
            // Missing int extras become 0, so the rebuilt sender id is never null and the reply
            // button is always offered for such a message; a missing read flag counts as read.
            msg.setMessage_id(getIntent().getIntExtra("messageId", 0));
            msg.setRead(getIntent().getBooleanExtra("read", true));
            msg.setSender_id(getIntent().getIntExtra("senderId", 0));
            msg.setSender_name(getIntent().getStringExtra("senderName"));
            msg.setSubject(getIntent().getStringExtra("subject"));
            msg.setSystem_message(getIntent().getBooleanExtra("systemMessage", false));
            // Runs before onResume; the read panel stays open afterwards because the redraw path
            // calls initialize with keepReadMsgView true, and initializeTopControlView then leaves
            // currentlyShownView as READ_MESSAGE.
            triggerReadMessage(msg);
        }
    }

    @Override
    public void onPause() { 
    	super.onPause();
        logger.i("pausing activity");
    	// force complete state refresh on resume
    	StateHolder.getState().messages = null;
    }

    @Override
    public void onResume() { 
    	super.onResume();
    	logger.i("resuming activity");
    	doOnResumeWork();
    }  

    /*
     * Triggered from onResume
     */
    public void doOnResumeWork() {
    	refreshMessagesList();
        
        // the starting intent may request a message form for a given friend
        if (this.getIntent().getBooleanExtra("triggerComposeMessageToFriend", false)) {
        	int friendId = this.getIntent().getIntExtra("S_Person", 0);

            // reset state variable
            this.getIntent().putExtra("triggerComposeMessageToFriend", false);
            
			this.triggerComposeMessageToFriend(friendId);
        }
    }
    
    /**
     * Two paths. With no data it shows the progress indicator, hides the list container and starts
     * an asynchronous fetch; this method does not build the list on that path. With data it
     * redraws with all flags true, so open panels survive and the no-messages text appears for an
     * empty array, then rebuilds the list.
     */
    private void refreshMessagesList() {
		State state = StateHolder.getState();
		// no data --> complete data reload
		if (state.messages == null) {
			logger.i("fetching messages");
			findViewById(R.id.messagesProgressIndicator).setVisibility(View.VISIBLE);
			findViewById(R.id.messagesListContainer).setVisibility(View.INVISIBLE);
			controller.getMessagesAsynchronously();
		} else {
			// else simply update the views (in onPause data will be lost)
			initialize(state, true, true, true);
			buildMessagesList();
		}
    }
    
    /**
     * Steps back one layer: a reply returns to the read panel, while read, compose and
     * compose-for-friend return to the list. Only when the list is on top does the key fall
     * through to the default handling.
     */
    @Override
    public void onBackPressed() {
        if (currentlyShownView == ShownView.READ_MESSAGE ) {
            currentlyShownView = ShownView.MESSAGE_LIST;
            View readMsg = findViewById(R.id.readMessage);
            View composeMsg = findViewById(R.id.composeMessage);
            Button topLeftBtn = (Button) findViewById(R.id.messagingTopLeftButton);
            readMsg.setVisibility(View.INVISIBLE);
            composeMsg.setVisibility(View.INVISIBLE);
            topLeftBtn.setText(getResources().getString(R.string.composeMessage));
            // Re-shows the button because showReadMessageView hides it for messages without a
            // sender id.
            topLeftBtn.setVisibility(View.VISIBLE);
        } else if (currentlyShownView == ShownView.COMPOSE_NEW_MESSAGE) {
            currentlyShownView = ShownView.MESSAGE_LIST;
            View composeMsg = findViewById(R.id.composeMessage);
            View readMsg = findViewById(R.id.readMessage);
            Button topLeftBtn = (Button) findViewById(R.id.messagingTopLeftButton);
            composeMsg.setVisibility(View.INVISIBLE);
            readMsg.setVisibility(View.INVISIBLE);
            topLeftBtn.setText(getResources().getString(R.string.composeMessage));
        } else if (currentlyShownView == ShownView.REPLY_TO_MESSAGE) {
            currentlyShownView = ShownView.READ_MESSAGE;
            View composeMsg = findViewById(R.id.composeMessage);
            View readMsg = findViewById(R.id.readMessage);
            Button topLeftBtn = (Button) findViewById(R.id.messagingTopLeftButton);
            composeMsg.setVisibility(View.INVISIBLE);
            readMsg.setVisibility(View.VISIBLE);
            topLeftBtn.setText(getResources().getString(R.string.reply));
        } else if (currentlyShownView == ShownView.COMPOSE_NEW_MESSAGE_FOR_RECIPIENT ) {
            currentlyShownView = ShownView.MESSAGE_LIST;
            View composeMsg = findViewById(R.id.composeMessage);
            View readMsg = findViewById(R.id.readMessage);
            Button topLeftBtn = (Button) findViewById(R.id.messagingTopLeftButton);
            composeMsg.setVisibility(View.INVISIBLE);
            readMsg.setVisibility(View.INVISIBLE);
            topLeftBtn.setText(getResources().getString(R.string.composeMessage));
        } else {
            super.onBackPressed();
        }
    }

    
    /**
     * Hides the no-messages text first and shows it again only when showNoMessagesText is true and
     * messages are null or empty. For example, onCreate passes false, so the text stays hidden
     * while the first fetch is pending. The keep flags decide whether an open read or compose
     * panel survives the call.
     */
    public void initialize(State state, boolean showNoMessagesText, boolean keepReadMsgView, boolean keepSendMsgView) {
        findViewById(R.id.noMessagesAvailableInfoText).setVisibility(View.INVISIBLE);

        logger.i("initializing with flags: " + keepReadMsgView + "/" + keepSendMsgView);
        if (!keepReadMsgView) {
        	findViewById(R.id.readMessage).setVisibility(View.INVISIBLE);
        }
        
        if (!keepSendMsgView) {
        	findViewById(R.id.composeMessage).setVisibility(View.INVISIBLE);
        }
        
        if ((state.messages == null || state.messages.length == 0) && showNoMessagesText) {
              findViewById(R.id.noMessagesAvailableInfoText).setVisibility(View.VISIBLE);
        }

        ((EditText)findViewById(R.id.composeMessageSubjectField)).setTextColor(((MyApplication) getApplication()).getBackgroundColor());
        ((EditText)findViewById(R.id.composeMessageTextField)).setTextColor(((MyApplication) getApplication()).getBackgroundColor());

        // Must run after the panel visibilities are settled, since it reads them to decide the
        // current layer.
        initializeTopControlView();
    }
    
    /**
     * Resets the layer to MESSAGE_LIST only when neither panel is visible, so a panel kept open by
     * initialize keeps its state. Listeners are installed on every call and replace earlier ones.
     */
    private void initializeTopControlView() {
        final Button topLeftButton = (Button) findViewById(R.id.messagingTopLeftButton);
        Button closeButton = (Button) findViewById(R.id.messagingCancelButton);
        final View readMessage = findViewById(R.id.readMessage);
        final View composeMessage = findViewById(R.id.composeMessage);
        
        topLeftButton.setVisibility(View.VISIBLE);
        
        if (((readMessage.getVisibility() == View.VISIBLE) || (composeMessage.getVisibility() == View.VISIBLE))) {
            //nothing
        } else {
            currentlyShownView = ShownView.MESSAGE_LIST;
            topLeftButton.setText(getResources().getString(R.string.composeMessage));
        }
        
        topLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            
                // The button's meaning depends on the layer. From the list it opens a new message;
                // from the read panel it opens a reply to currentlyReadMessage; from any compose
                // layer it acts like back, with the same transitions as onBackPressed.
                switch (currentlyShownView) {
                    case MESSAGE_LIST :  {
                        showComposeMessageView(topLeftButton, readMessage, composeMessage, false, false, 0, null);
                        break;
                    }
                    case READ_MESSAGE :  { 
                        showComposeMessageView(topLeftButton, readMessage, composeMessage, true, false, 0, currentlyReadMessage);
                        break;
                    }
                    case COMPOSE_NEW_MESSAGE :  {
                        currentlyShownView = ShownView.MESSAGE_LIST;
                        composeMessage.setVisibility(View.INVISIBLE);
                        readMessage.setVisibility(View.INVISIBLE);
                        topLeftButton.setText(getResources().getString(R.string.composeMessage));
                        break;
                    }
                    case REPLY_TO_MESSAGE : {
                        currentlyShownView = ShownView.READ_MESSAGE;
                        composeMessage.setVisibility(View.INVISIBLE);
                        readMessage.setVisibility(View.VISIBLE);
                        topLeftButton.setText(getResources().getString(R.string.reply));
                        break;
                    }
                    case COMPOSE_NEW_MESSAGE_FOR_RECIPIENT : {
                        currentlyShownView = ShownView.MESSAGE_LIST;
                        composeMessage.setVisibility(View.INVISIBLE);
                        readMessage.setVisibility(View.INVISIBLE);
                        topLeftButton.setText(getResources().getString(R.string.composeMessage));
                        break;
                    }
                }
            }
        });
        
        final MessagesActivity thisActivity = this;
        
        closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Captured before the layer is reset. Pressing close on the list leaves for
				// TimelineActivity and finishes; pressing it over a panel only returns to the
				// list. Either way, messages are cleared and fetched again.
				boolean closeActivity = (currentlyShownView == ShownView.MESSAGE_LIST);
				
	            currentlyShownView = ShownView.MESSAGE_LIST;
	            readMessage.setVisibility(View.INVISIBLE);
	            composeMessage.setVisibility(View.INVISIBLE);
	            topLeftButton.setText(getResources().getString(R.string.composeMessage));
	            State state = StateHolder.getState();
	            state.messages = null;
	            refreshMessagesList();
	            
	            if (closeActivity) {
	                Intent intent = new Intent(thisActivity, TimelineActivity.class);
	                thisActivity.startActivity(intent);
	                thisActivity.finish();
	            }
			}
		});
    }

   /**
    * Binds a new adapter over the current state.messages (null gives an empty list) and stops the
    * swipe-refresh spinner, then installs the row click handler.
    */
   public void buildMessagesList() {
       
        State state = StateHolder.getState();
       
        ListView lvMessagesList = (ListView)findViewById(R.id.messagesList);       
        logger.i("showing messages list"); 

        ((Button) findViewById(R.id.messagingTopLeftButton)).setVisibility(View.VISIBLE);

        lvMessagesList.setAdapter(new MessagesAdapter(this, state.messages));   
        ((SwipeRefreshLayout)findViewById(R.id.swipeRefreshForMessageList)).setRefreshing(false);

        lvMessagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
            @Override
            public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {  
                
                View readMessage = findViewById(R.id.readMessage);
                View composeMessage = findViewById(R.id.composeMessage);

                // Row clicks are ignored while either panel is visible.
                if ((readMessage.getVisibility() == View.VISIBLE) || (composeMessage.getVisibility() == View.VISIBLE)) {
                    //nothing
                } else {
                    MessagesDataEntry msg = (MessagesDataEntry) parent.getItemAtPosition(position);
    		        logger.i("message was clicked: " + msg.getDatetime() + "/" + msg.getSubject() + "/" + msg.getSender_name() );
                    showReadMessageView(msg);
                    // Sent after the panel opens; the local entry's read flag is not changed here,
                    // so the unread icon remains until the list is rebuilt from new data.
                    controller.markMessageAsReadAsynchronously(msg.getMessage_id());
                }
                
            }
        });
    }
    
    /**
     * Stores the message as the reply target and shows the reply button only when the sender id is
     * non-null. The timestamp keeps the first 16 characters of the datetime string, so that string
     * must be at least 16 characters long and not null.
     */
    private void showReadMessageView(MessagesDataEntry messageToRead) {
        currentlyShownView = ShownView.READ_MESSAGE;
        currentlyReadMessage = messageToRead;
        View readMessage = findViewById(R.id.readMessage);
        View composeMessage = findViewById(R.id.composeMessage);
        Button topLeftButton = (Button) findViewById(R.id.messagingTopLeftButton);
        readMessage.setVisibility(View.VISIBLE);
        readMessage.setBackgroundResource(((MyApplication) getApplication()).getDefaultBackgroundResourceId());
        composeMessage.setVisibility(View.INVISIBLE);
        if (messageToRead.getSender_id() != null) {
            topLeftButton.setVisibility(View.VISIBLE);
            topLeftButton.setText(getResources().getString(R.string.reply));
        } else {
            topLeftButton.setVisibility(View.INVISIBLE);
        }
        
        ((TextView)findViewById(R.id.readMessageSubject)).setText(messageToRead.getSubject());
        ((TextView)findViewById(R.id.readMessageTs)).setText(messageToRead.getDatetime().substring(0, 16));
        ((TextView)findViewById(R.id.readMessageSender)).setText(messageToRead.getSender_name());
        ((TextView)findViewById(R.id.readMessageText)).setText(messageToRead.getMessage());
        
        Button readMessageCloseButton = (Button) findViewById(R.id.readMessageCloseButton);
        // Reinstalled on each call; it returns to the list without changing the loaded messages.
        readMessageCloseButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                currentlyShownView = ShownView.MESSAGE_LIST;
                readMessage.setVisibility(View.INVISIBLE);
                composeMessage.setVisibility(View.INVISIBLE);
                topLeftButton.setText(getResources().getString(R.string.composeMessage));
                topLeftButton.setVisibility(View.VISIBLE);
            }

        });
    }

    /**
     * Opens a compose form with friendId preselected as recipient, if that id is among
     * state.friends.
     */
    private void triggerComposeMessageToFriend(int friendId) {
        logger.i("triggering compose message for friend");
        final Button topLeftButton = (Button) findViewById(R.id.messagingTopLeftButton);
        final View readMessage = findViewById(R.id.readMessage);
        final View composeMessage = findViewById(R.id.composeMessage);
        showComposeMessageView(topLeftButton, readMessage, composeMessage, false, true, friendId, null);
    }
    
    private void triggerReadMessage(MessagesDataEntry message) {
        logger.i("triggering message detail view");
        showReadMessageView(message);
    }

    /**
     * isReply takes precedence over isForRecipient when the layer is chosen. The callers shown
     * never pass both flags as true, so the read panel is always hidden here. The subject and text
     * fields are cleared each time, and the recipient selection is rebuilt from state.friends.
     */
    private void showComposeMessageView(final Button topLeftButton, final View readMessage, final View composeMessage, final boolean isReply, boolean isForRecipient, int friendId, final MessagesDataEntry msgToReplyTo) {
        currentlyShownView = ShownView.COMPOSE_NEW_MESSAGE;
        if (isReply) {
            currentlyShownView = ShownView.REPLY_TO_MESSAGE;
        } else {
            if (isForRecipient) {
                currentlyShownView = ShownView.COMPOSE_NEW_MESSAGE_FOR_RECIPIENT;
            }
        }
        State state = StateHolder.getState();

        composeMessage.setVisibility(View.VISIBLE);
        composeMessage.setBackgroundResource(((MyApplication) getApplication()).getDefaultBackgroundResourceId());
        if (!(isReply && isForRecipient)) {
            readMessage.setVisibility(View.INVISIBLE);
        }
        topLeftButton.setVisibility(View.VISIBLE);
        topLeftButton.setText(getResources().getString(R.string.back));
        
        final EditText et_subject = (EditText) findViewById(R.id.composeMessageSubjectField);
        final EditText et_text = (EditText) findViewById(R.id.composeMessageTextField);
        et_subject.setText("");
        if (isReply) {
            String replySubjectPrefix = getResources().getString(R.string.replySubjectPrefix);
            String oldSubject = msgToReplyTo.getSubject();
            if (oldSubject == null) {
                oldSubject = "";
            }
            // replaceFirst removes one existing prefix plus a space before the prefix is added, so
            // replying to a reply does not stack prefixes. If the prefix were P, "P Hello" gives
            // "P Hello", not "P P Hello". The prefix is treated as a regular expression.
            oldSubject = oldSubject.replaceFirst(replySubjectPrefix+" ", "");
            et_subject.setText(replySubjectPrefix+" "+oldSubject);
        }
        et_text.setText("");
        
        // Parallel arrays indexed by friend position; state.friends must be non-null. namesPerIds
        // maps a user id to a name for building the selector label.
        final Integer[] listOfUserIds = new Integer[state.friends.length];
        final String[] listOfNamesOnly = new String[state.friends.length];
        final String[] listOfNamesAndLocations = new String[state.friends.length];
        boolean[] listOfNameSelections = new boolean[state.friends.length];
        
        int i = 0;
        final SparseArray namesPerIds = new SparseArray();
        
        for (Friend friend: state.friends) {
            listOfUserIds[i] = friend.getId();
            listOfNamesOnly[i] = friend.getName();
            listOfNamesAndLocations[i] = friend.getName() + ", " + friend.getOrt();
            namesPerIds.put(friend.getId(), friend.getName());
            i++;
        }
        
        final Button recipientsSelector = (Button) findViewById(R.id.composeMessageRecipientSelector);
        recipientsSelector.setTextColor(((MyApplication) getApplication()).getBackgroundColor());
        
        selectedRecipientUserIds = new ArrayList<Integer>();
        
        // we have a recipient UserId --> preselect this in the Recipient-MultiSelector and set the corresponding text
        if (isReply || isForRecipient) {
            // The id to preselect is the replied-to sender for a reply, or the passed friend id
            // otherwise.
            int userIdToFind = -1;
            if (isReply) { 
                userIdToFind = msgToReplyTo.getSender_id();
            } else { // is isForRecipient
                userIdToFind = friendId;
            }
            
            // Linear search for that id among friends. If it is not found, for example a sender
            // who is not a friend, an error is logged and the form starts with no recipient.
            int positionOfRecipient = -1;
            for (i = 0; i < listOfUserIds.length; i++) {
                
                int nextListItem = listOfUserIds[i];
                if (nextListItem == userIdToFind) {
                    positionOfRecipient = i;
                    break;
                }
            }
            
            if (positionOfRecipient >= 0) {
                recipientsSelector.setText(listOfNamesOnly[positionOfRecipient]);
                selectedRecipientUserIds.add(listOfUserIds[positionOfRecipient]);
                // Marks the same position as checked in the dialog, so the list and the checkboxes
                // agree.
                listOfNameSelections[positionOfRecipient] = true;
            } else {
                logger.e("failed to set selected user in recipient selector!");
                recipientsSelector.setText(getResources().getString(R.string.pleaseChoose));
                selectedRecipientUserIds.clear();
            }
            
        } else {
            recipientsSelector.setText(getResources().getString(R.string.pleaseChoose));
            selectedRecipientUserIds.clear();
        }
        
        final MessagesActivity thisActivity = this;

        recipientsSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on every click, starting from listOfNameSelections.
                ContextThemeWrapper themedContext = new ContextThemeWrapper(thisActivity, R.style.AlertDialogTheme );

                new AlertDialog.Builder(themedContext).setTitle(getResources().getString(R.string.pleaseChoose))
                .setPositiveButton(getResources().getString(R.string.ok), 
                        new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss(); 
                        return;
                    }
                })
                .setMultiChoiceItems(listOfNamesAndLocations, listOfNameSelections,
                        new DialogInterface.OnMultiChoiceClickListener() {
                    
                    @Override  
                    public void onClick(DialogInterface dialog, int position, boolean isChecked) {
                        // position = the position clicked inside the list of friends
                        // isChecked = the form of action: selected (true) or unselected (false)
                        if (isChecked) {
                            selectedRecipientUserIds.add(listOfUserIds[position]);
                        } else {
                            // listOfUserIds holds Integer, so this call resolves to remove(Object)
                            // and removes the id rather than the element at that index.
                            selectedRecipientUserIds.remove(listOfUserIds[position]);
                        } 
                        logger.i("selected userId's: "+String.valueOf(selectedRecipientUserIds));
                        
                        // Joins all names but the last with ", " and then appends the last. For
                        // example, ids [7, 3] give "name7, name3". An empty selection skips the
                        // loop and shows the pleaseChoose text.
                        StringBuilder sb = new StringBuilder();
                        int j = 0;
                        for (j = 0; j < selectedRecipientUserIds.size()-1; j++) {
                            sb.append((String) namesPerIds.get(selectedRecipientUserIds.get(j)));
                            sb.append(", ");
                        }
                        
                        if (selectedRecipientUserIds.size()>0) {
                            sb.append((String) namesPerIds.get(selectedRecipientUserIds.get(j)));
                        }
                        
                        logger.i("setting recipient selector text to: "+sb.toString());
                        
                        if (selectedRecipientUserIds.size()>0) {
                            recipientsSelector.setText(sb.toString());
                        } else {
                            recipientsSelector.setText(getResources().getString(R.string.pleaseChoose));
                        }
                        
                    }
                }).create().show();
                
                // With no friends the dialog is empty, so a red toast explains this. The previous
                // toast is cancelled first so toasts do not queue up.
                if (namesPerIds.size() == 0) {
                    LastToastHolder.cancelLastToast();
                    Toast t = Toast.makeText(thisActivity, Html.fromHtml("<font color='#ff0000'>"+thisActivity.getResources().getString(R.string.youHaveNoFriends)+"</font>"), Toast.LENGTH_LONG);
                    t.setGravity(Gravity.BOTTOM, 0, Constants.TOAST_Y_OFFSET);
                    t.show();
                    LastToastHolder.setLastToast(t);
                }
            }
        });

        final Button sendButton = (Button) findViewById(R.id.composeMessageSendButton);
        // a message sent earlier from this screen disabled the button
        sendButton.setEnabled(true);
        sendButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                final EditText text = (EditText) thisActivity.findViewById(R.id.composeMessageTextField);
                String messageText = text.getText().toString();
                
                // Sends only when the text is non-blank and at least one recipient is selected;
                // the subject may be empty. Otherwise the click does nothing and gives no
                // feedback.
                if (messageText != null && messageText.trim().length() > 0 && selectedRecipientUserIds.size() > 0) {
                    sendButton.setEnabled(false); // avoid multiple triggers
                    final EditText subject = (EditText) thisActivity.findViewById(R.id.composeMessageSubjectField);
                    
                    // Hides the keyboard for both fields, since either one may hold focus.
                    final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(subject.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
                    
                    // Uses the state captured when the form was opened. The form closes at once,
                    // without waiting for the result of the send.
                    controller.sendMessageAsynchronously(state.userId, selectedRecipientUserIds, subject.getText().toString(), messageText);
                    currentlyShownView = ShownView.MESSAGE_LIST;
                    readMessage.setVisibility(View.INVISIBLE);
                    composeMessage.setVisibility(View.INVISIBLE);
                    topLeftButton.setText(getResources().getString(R.string.composeMessage));
                }
           }
        });
    }

	@Override
	public void onRefresh() {
		logger.i("refreshing list");
		StateHolder.getState().messages = null;
		refreshMessagesList();
	}
}
