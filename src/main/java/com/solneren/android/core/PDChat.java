/*
 * Drives group chat through the QuickBlox SDK and reports results through the activity's
 * native-methods object. logIn creates a session, signs the user in and logs in to chat; the
 * connection listener then starts auto presence, requests the dialog list and reports the login.
 * joinRoom looks the room up in that list, joins it and replays recent history oldest first.
 * Incoming messages and sends use the joined rooms kept in mRooms. SDK requests are mostly posted
 * to the UI thread and answered on callbacks, so the dialog list and its counter are volatile.
 */
package com.solneren.android.core;

import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.quickblox.auth.QBAuth;
import com.quickblox.auth.model.QBSession;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBGroupChat;
import com.quickblox.chat.QBGroupChatManager;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.QBSettings;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.DiscussionHistory;

public class PDChat {
	PDMainActivity mActivity;
	ConnectionListener connectionListener;
	QBGroupChatManager mGroupService;
	QBMessageListener<QBGroupChat> groupChatQBMessageListener;
	/**
	 * Replaced as a whole by each successful dialog request and read by getDialog.
	 */
	volatile ArrayList<QBDialog> mDialogs = new ArrayList<QBDialog>();
	/// answers, list or error, to the dialog list requests so far
	volatile int mDialogAnswers = 0;
	/**
	 * Rooms whose join succeeded; getGroupChat searches only these, so sendMessage reaches no
	 * other room.
	 */
	ArrayList<QBGroupChat> mRooms = new ArrayList<QBGroupChat>();
	boolean mIsLoggedIn = false;
	private static final String TAG = "PDChat";
	QBChatService mChatService;
	private final int AUTO_PRESENCE_INTERVAL_IN_SECONDS = 10;
	/**
	 * Prefix for room names and user logins, replaced by configure.
	 */
	private String mAppId = "9";
	
    public PDChat(PDMainActivity activity) {
    	// Each close or failed reconnect clears mIsLoggedIn and reports a logged-out chat; a
    	// connect or successful reconnect only sets the flag.
    	connectionListener = new ConnectionListener() {
    		@Override
            public void reconnectionSuccessful() {
    			Log.d(TAG, "Listener - reconnectionSuccessful");
    			mIsLoggedIn = true;
            }
    		
    		@Override
            public void reconnectionFailed(Exception error) {
    	       Log.d(TAG, "Listener - reconnectionFailed: " + error.getStackTrace());
    	       mActivity.getNativeMethods().ChatNotLoggedIn();
    	       mIsLoggedIn = false;
            }
    		
    		@Override
            public void reconnectingIn(int seconds) {
    			Log.d(TAG, "Listener - reconnectingIn " + seconds);
            }
    		
    		@Override
            public void connectionClosedOnError(Exception e) {
    			Log.d(TAG, "Listener - reconnectionSuccessful: " + e.getStackTrace());
    			mActivity.getNativeMethods().ChatNotLoggedIn();
    			mIsLoggedIn = false;
            }
    		
    		@Override
            public void connectionClosed() {
    			Log.d(TAG, "Listener - connectionClosed");
    			mIsLoggedIn = false;
    			mActivity.getNativeMethods().ChatNotLoggedIn();
            }

			@Override
			public void connected(XMPPConnection connection) {
				Log.d(TAG, "Listener - connected: " + connection.getConnectionID());
    			mIsLoggedIn = true;
			}

			@Override
			public void authenticated(XMPPConnection connection) {
				Log.d(TAG, "Listener - authenticated: " + connection.getConnectionID());
				// The dialog list is requested only after chat authentication, and joinRoom
				// depends on it to find rooms.
				try {
					// Start sending auto presences every AUTO_PRESENCE_INTERVAL_IN_SECONDS
					mChatService.startAutoSendPresence(AUTO_PRESENCE_INTERVAL_IN_SECONDS);
					requestDialogs();
				} catch (SmackException.NotLoggedInException e) {
					e.printStackTrace();
				}
				mIsLoggedIn = true;
				mActivity.getNativeMethods().ChatLoggedIn();
			}
        };
        
        // Forwards each live room message with the sender id as text, the send time cut to int and
        // the short room name taken from the room jid.
        groupChatQBMessageListener = new QBMessageListener<QBGroupChat>() {

            @Override
            public void processMessage(QBGroupChat groupChat, QBChatMessage chatMessage) {
            	String uid = chatMessage.getSenderId().toString();
				int dateSent = (int)chatMessage.getDateSent();
				String roomName = deconstructRoomName(groupChat.getJid());
				String msg = chatMessage.getBody();

				mActivity.getNativeMethods().ChatReceivedMessage(roomName, msg, uid, dateSent);

            }

            @Override
            public void processError(QBGroupChat groupChat, QBChatException error, QBChatMessage originMessage) {
               Log.e(TAG, error.getMessage());
            }
        };
        mActivity = activity;
	}
    
    /**
     * Must precede logIn and the room calls, because the app id becomes part of every login and
     * room jid.
     */
    public void configure(String appId, String authKey, String authSecret){
    	mAppId = appId;
    	QBSettings.getInstance().fastConfigInit(appId, authKey, authSecret);
        QBSettings.getInstance().setServerApiDomain("api.chatservice.example");
        QBSettings.getInstance().setChatServerDomain("chat.chatservice.example");
        QBSettings.getInstance().setContentBucketName("qb-content");
	}
	
	private void logErrors(List<String> errors, String note) {
        Log.e(TAG, "error(s) " + note + ":");
        for (String s : errors) {
            Log.e(TAG, s);
        }
	}
	
	/**
	 * Initializes the SDK chat service once; the connection listener is attached only at that
	 * first init, so it is not registered twice.
	 */
	private void ensureServiceExists() {
        if (!QBChatService.isInitialized()) {
        	QBChatService.setDebugEnabled(mActivity.DEBUG);
        	QBChatService.init(mActivity);
            mChatService = QBChatService.getInstance();
            mChatService.addConnectionListener(connectionListener);
        }
	}
    
    /** Note that the service must already exist */
    private void ensureGroupServiceExists() {
        if (mGroupService == null) {
            mGroupService = QBChatService.getInstance().getGroupChatManager();
        }
    }
    
    private String constructRoomName(String id){
        return mAppId + "_" +
        		id + "@muc.chat.chatservice.example";
    }
    
    /**
     * Inverse of constructRoomName: the first '_' ends the app id and the first '@' ends the room
     * name, so 'A1_lobby@muc…' gives 'lobby'. The split limit of 2 keeps underscores inside the
     * room name, but a jid with no '_' makes arr0[1] throw.
     */
    private String deconstructRoomName(String jid){
    	String[] arr0 = jid.split("_", 2);
    	String[] arr1 = arr0[1].split("@");
    	return arr1[0];
    }
    
	/**
	 * Skips login when the service already reports logged in. Success shows up through the
	 * listener's authenticated callback, so only errors are handled here.
	 */
	private void chatLogin(final QBUser user) {
		ensureServiceExists();
		if (!mChatService.isLoggedIn()) {
			mChatService.login(user, new QBEntityCallbackImpl<QBUser>() {
	            @Override
	            public void onError(List<String> errors) {
	                logErrors(errors, "signing in");
	            }
	        });
		}
	}
	
	/**
	 * Posts the request to the UI thread and returns at once. At most 100 dialogs are requested,
	 * and both outcomes increment mDialogAnswers so a waiting joinRoom can stop.
	 */
	private void requestDialogs() {
		Runnable r = new Runnable() {
			public void run() {
				QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
				requestBuilder.setPagesLimit(100);
				QBChatService.getChatDialogs(null, requestBuilder, new QBEntityCallbackImpl<ArrayList<QBDialog>>() {
		            @Override
		            public void onSuccess(ArrayList<QBDialog> dialogs, Bundle args) {
		            	Log.i(TAG, dialogs.toString());
		            	mDialogs = dialogs;
		            	mDialogAnswers++;
		            }
		
		            @Override
		            public void onError(List<String> errors) {
		            	logErrors(errors, "retrieving dilogs");
		            	mDialogAnswers++;
		            }
		        });
			}
		};
		
		mActivity.runOnUiThread(r);
	}
	
	/**
	 * Accepts either a short name, which it expands, or a full room jid compared as given;
	 * joinRoom uses both forms.
	 */
	private QBDialog getDialog(String roomName){
		String cjid = constructRoomName(roomName);
		String jid = roomName;
		
		QBDialog r = null;
		for (Iterator<QBDialog> it = mDialogs.iterator(); it.hasNext();) {
			r = it.next();
			if (r.getRoomJid().equals(cjid) || r.getRoomJid().equals(jid)) {
				return r;
			}
		}
		return null;
	}
	
	/**
	 * Matches only the expanded jid, so roomName must be the short name.
	 */
	private QBGroupChat getGroupChat(String roomName){
		String jid = constructRoomName(roomName);
		QBGroupChat r = null;
		for (Iterator<QBGroupChat> it = mRooms.iterator(); it.hasNext();) {
			r = it.next();
			if (r.getJid().equals(jid)) {
				return r;
			}
		}
		return null;
	}
	
	public void reset(){
		
		LogOut();
	}

	public void onPause(){
	}
	public void onResume(){
	}
    
	public void logIn(String jid, String pass) {
		// Login and password are both the app id joined to pass; for example, app id 'A1' and pass
		// '42' give 'A1_42'.
		final String uid = mAppId + "_" + pass;
		final QBUser user = new QBUser(uid, uid);
		
		Runnable r = new Runnable() {
			public void run() {
								// Session, then user sign-in, then chat login: each step starts
								// only after the previous step succeeds, and a failure is only
								// logged.
								QBAuth.createSession(user, new QBEntityCallbackImpl<QBSession>() {
						            @Override
						            public void onSuccess(QBSession session, Bundle params) {
						            	Log.i(TAG, "session created");
						            	// The session's user id is copied onto the user before
						            	// sign-in and chat login use it.
						            	user.setId(session.getUserId());
						            	
						                QBUsers.signIn(user, new QBEntityCallbackImpl<QBUser>() {
						                    @Override
						                    public void onSuccess(QBUser usr, Bundle params) {
						                    	Log.i(TAG, "signed in" + usr.toString());
						                    	chatLogin(user);
						                    }
				
						                    @Override
						                    public void onError(List<String> errors) {
						                    	logErrors(errors, "signing in");
						                    }
						                });
						            }
				
						            @Override
						            public void onError(List<String> errors) {
						                logErrors(errors, "creating session");
						            }
						        });
			}
		};
		
		mActivity.runOnUiThread(r);
	}
    
    /**
     * Teardown happens only when logout succeeds: the service is destroyed and the group manager
     * and joined rooms are dropped.
     */
    public void LogOut(){
    	ensureServiceExists();
        if (!mChatService.isLoggedIn()) {
            Log.d(TAG, "already logged out");
        } else {
        	mChatService.logout(new QBEntityCallbackImpl<QBSession>() {
                @Override
                public void onSuccess() {
                    // logout is successfully complete
                    Log.d(TAG, "logged out");
                    mChatService.destroy();
                    mChatService = null;
                    mGroupService = null;
                    mRooms.clear();
                }

                @Override
                public void onError(List<String> errors) {
                    logErrors(errors, "logging out");
                }
            });
        }
    }
    
    public void joinRoom(final String roomName, int numhistory){
    	ensureServiceExists();
    	ensureGroupServiceExists();
    	//check if it's in the dialog list
    	String constructedRoomName = constructRoomName(roomName);
    	// Snapshot taken before the new request, so any answer after this point changes
    	// mDialogAnswers and ends the wait below.
    	int answers = mDialogAnswers;
    	requestDialogs();
    	
    	QBDialog cdialog = getDialog(constructedRoomName);
    	// off the UI thread, wait until the dialog list requested here has been answered; on the
    	// UI thread the answer can't arrive while this waits. A room missing from the list isn't joined.
    	while(cdialog == null && mDialogAnswers == answers && Looper.myLooper() != Looper.getMainLooper()){
    		cdialog = getDialog(roomName);
    	}
    	// Second lookup by short name, which getDialog expands; on the UI thread the list may
    	// still be the one from before this call's request.
    	if(cdialog == null){
    		cdialog = getDialog(roomName);
    	}
    	if(cdialog == null){
    		Log.e(TAG, "no chat room " + roomName);
    		return;
    	}
    	final QBDialog dialog = cdialog;
    	final String jid = dialog.getRoomJid();
		
		// The chat object is created and given the shared listener before joining, but it goes
		// into mRooms only once the join succeeds.
		final QBGroupChat room = mGroupService.createGroupChat(jid);
		room.addMessageListener(groupChatQBMessageListener);
		DiscussionHistory history = new DiscussionHistory();
	    // numhistory caps how many past messages the server replays on join, and it is also the
	    // page size of the history request below.
	    history.setMaxStanzas(numhistory);
		room.join(history, new QBEntityCallbackImpl<QBSession>() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "Joined chat room : " + jid);
                mRooms.add(room);
				mActivity.getNativeMethods().ChatJoinedRoom(roomName);
            }

            @Override
            public void onError(List<String> list) {
                // Entries equal to the room jid are dropped, so only the error texts are logged.
                for (Iterator<String> it = list.iterator(); it.hasNext();) {
                    String r = it.next();
                    if (r.equals(jid)) {
                        it.remove();
                    }
                }
                logErrors(list, "couldn't join room");
            }
        });
		Log.d("GROUP CHAT OCCUPANTS", dialog.getOccupants().toString());	
		
		Log.i(TAG, "roomName: "+roomName);
		final QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
    	requestBuilder.setPagesLimit(numhistory);
	    // A newest-first sort with a page limit fetches the latest numhistory messages, which are
	    // re-sorted oldest first below before being passed on.
	    requestBuilder.sortDesc("date_sent");
        
		Runnable r = new Runnable() {
			public void run() {
				
				QBChatService.getDialogMessages(dialog, requestBuilder, new QBEntityCallbackImpl<ArrayList<QBChatMessage>>() {
		            @Override
		            public void onSuccess(ArrayList<QBChatMessage> messages, Bundle args) {
		                Log.i(TAG, "chat history follows");
		                
		                // Ascending by send time, so history is reported in the order it was sent.
		                Collections.sort(messages, new Comparator<QBChatMessage>() {
				              @Override
				              public int compare(QBChatMessage lhs,
				                      QBChatMessage rhs) {
				            	  return (int)(lhs.getDateSent() - rhs.getDateSent()); 
				              }
		                });
		            	for (Iterator<QBChatMessage> it = messages.iterator(); it.hasNext();) {
		                    QBChatMessage msg = it.next();
		                    int currTime = (int) new Date().getTime();
		                    Log.i(TAG, roomName+","+msg.getBody()+","+jid+","+currTime);
		                    
		                    String m = msg.getBody();
		    				String uid = msg.getSenderId().toString();
		    				int dateSent = (int)msg.getDateSent();
		    				mActivity.getNativeMethods().ChatReceivedMessage(roomName, m, uid, dateSent);

		                }
		            }
		
		            @Override
		            public void onError(List<String> errors) {
		                logErrors(errors, "retreiving history");
		            }
		        });
			}
		};
		mActivity.runOnUiThread(r);
		
    }
    
    /**
     * Reports the room's occupant ids as one comma-separated string plus a count; for example,
     * occupants 5, 8 and 13 give '5,8,13' and 3. Nothing is reported when the room is not in the
     * dialog list.
     */
    public void requestUsers(String roomName) {
    	QBDialog d = getDialog(roomName);
    	if (d != null) {
			ArrayList<Integer> occupants = d.getOccupants();
		
			String occupantsStr = "";
			for (Iterator<Integer> it2 = occupants.iterator(); it2.hasNext();) {
				Integer jid = it2.next();
				occupantsStr = occupantsStr + String.valueOf(jid);
				if (it2.hasNext()) {
					occupantsStr = occupantsStr + ",";
				}
			}
			mActivity.getNativeMethods().ChatReceivedAllowedUserList(roomName, occupants.size(), occupantsStr);
    	}
    }
    
	/**
	 * Sent only to a room already joined in this session; an unknown room or a failed send
	 * produces no message and at most a log line.
	 */
	public void sendMessage(String roomName, String message) {
		ensureServiceExists();
		QBChatMessage msg = new QBChatMessage();
		msg.setBody(message);
        // Set on every message so the server stores it in the room's history.
        msg.setProperty("save_to_history", "1");
        QBGroupChat r = getGroupChat(roomName);
        
        if (r != null) {
        	try {
				r.sendMessage(msg);
			} catch (XMPPException e) {
				Log.e(TAG, e.getMessage());
			} catch (SmackException.NotConnectedException e) {
				Log.e(TAG, e.getMessage());
			} catch (IllegalStateException e) { 
				Log.e(TAG, e.getMessage());
			}
        }
	}

    
	public void sendPresence(){
		
	}
	
	public void leaveRoom(String roomName){
		
	}

}
