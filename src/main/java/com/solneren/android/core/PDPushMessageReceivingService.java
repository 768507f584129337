/*
 * Sets up push registration and keeps the static state shared with PDPush and
 * PDPushExternalReceiver. onCreate enables push only for the google build flavor on devices other
 * than Kindle Fire, opens the preferences and asks the main activity's service instance to
 * register with GCM on a background thread. The token then goes to native code and to Helpshift.
 * postNotification shows a single replaceable system notification. A stack of up to ten remote
 * notifications feeds native code: GetRemoteNotifJobId and GetRemoteNotifAction read the newest
 * entry and GetRemoteNotifSource removes it, so the source must be read last for each entry.
 */
package com.solneren.android.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.helpshift.Helpshift;

import java.io.IOException;

public class PDPushMessageReceivingService extends Service {
	
	private PDMainActivity mActivity;

	public static PDPushMessageReceivingService mSelf;
	
	/**
	 * Starts true, so postNotification works before onCreate runs; once onCreate clears it,
	 * postNotification and register do nothing.
	 */
	private static boolean usePush = true;
	
	/**
	 * Entries 0 to remoteNotifsNumber-1 of the three parallel arrays below each describe one
	 * queued notification.
	 */
	private static int remoteNotifsNumber = 0;
	private static int remoteNotifsJobIds[];
	private static PDPush.PUSHNOTIFICATIONACTION remoteNotifsAction[];
	private static String remoteNotifsSource[];	
	private static final int REMOTE_NOTIFS_MAX = 10;
	
	/**
	 * Every push notification uses this id, so a new one replaces the old; PDPush.getMessage
	 * cancels by the same id.
	 */
	public final static int int_notification_number = 2375234;
		
	/**
	 * Holds the GCM token; it stays empty until a registration succeeds.
	 */
	public static String Push_token = "";
	
    public final static String string_preferences = "PreferencesFile";
	public final static String string_preferences_notification_ID = "notificationID";
	public final static String string_first_launch = "first_launch";
	public final static String string_lines_of_message_count = "LinesOfMessageCount";
	public final static String string_num_of_missed_messages = "MissedMessageCount";

	public final static Boolean mStoreMessages = false;
	public static SharedPreferences savedValues;
	
	private GoogleCloudMessaging gcm;

	/**
	 * Returns null when no string resource has that name, because getIdentifier then yields 0.
	 */
	public static String getRString(Context context, String Identifier)    	
    {
    	String result = null;
		int value = context.getResources().getIdentifier(Identifier, "string", context.getPackageName());
		if( value != 0 )
		{
			result = context.getString( value );
		}
		
		return result;
	}	

	/**
	 * Yields 0 when no drawable has that name.
	 */
	public static int getRDrawable(Context context, String Identifier)    	
    {
		return context.getResources().getIdentifier(Identifier, "drawable", context.getPackageName());
	}		
	
	/* Send the push data to the game activity */	
	public static void sendToApp(Bundle dataBundle, Context context) {
		
		Intent activityIntent = new Intent();
		try {
			// If the class lookup fails, the exception is ignored and the intent is started with
			// no target class.
			activityIntent.setClass(context, Class.forName( getRString(context, "push_game_class_name") ) );
		} catch (Exception e) {
			
		}
		
		activityIntent.putExtras(dataBundle);
		// The two flags are distinct bits, so + equals |; SINGLE_TOP routes the intent to a
		// running instance's onNewIntent, which PDPush overrides.
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(activityIntent);
	}	
	
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    
	    // The app_build_flavor resource must exist, or equals below is called on null.
	    String buildFlavor = PDPushMessageReceivingService.getRString(this.getApplicationContext(), "app_build_flavor" );
	    
	    if( buildFlavor.equals( "google" ) )
	    {
		    // Example: manufacturer "Amazon" with model "KFTT" disables push even in the google
		    // flavor.
		    if (Build.MANUFACTURER.equals("Amazon")) {
	            if (Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF")) {
	            	usePush = false;
	            }
	        }
	        
	    }
	    else
	    {
        	usePush = false;	    	
	    }
	    
	    
	    if( usePush )
	    {
		    Log.i("#notification oncreate", "");
		    
		    savedValues = getSharedPreferences(string_preferences, MODE_PRIVATE);
		    
		    if( Build.VERSION.SDK_INT >  Build.VERSION_CODES.GINGERBREAD)
		    {
		    	// Above Gingerbread, the preferences are reopened with MODE_MULTI_PROCESS so that
		    	// writes made from other processes are read back.
		    	savedValues = getSharedPreferences(string_preferences, MODE_MULTI_PROCESS );
		    }
		    
		    gcm = GoogleCloudMessaging.getInstance(getBaseContext());
			
			if( mStoreMessages )
			{
				PreferenceManager.getDefaultSharedPreferences(this);
			}
			
			// mSelf is only set when push is enabled.
			mSelf = this;
			
			RegisterForPushNotification();
			
			
		}		
	}
	
	public void RegisterForPushNotification() {
		if( usePush )
		{
			mActivity = PDMainActivity.getPDMainActivity();
			if( mActivity == null )
			{
				Log.d("PDPush","RegisterForPushNotification no mActivity");
			}
			else 
			{
				// Registration runs on the instance the activity returns, which may differ from
				// this one.
				mActivity.getPDPushMessageReceivingService().register(); 
				
				if( mStoreMessages )
				{	
					SharedPreferences.Editor toWriteEditor;
					toWriteEditor = savedValues.edit();
					toWriteEditor.putBoolean(string_first_launch, false);
					toWriteEditor.commit();
				}

			}

		}

	}
	

	protected static void postNotification(Intent intent_action, Context context, String message, int JobId, String source) {
		
		if( usePush ) {
			
			Log.i("#Notification", "Title:" + getRString(context, "push_notification_title") + "Text:" + message + "R.test:"
                    + getRString(context, "app_name") + "JobId=" + JobId  );
			
			// With request code 0 and FLAG_UPDATE_CURRENT, the pending intent's extras are
			// overwritten, so tapping opens the game with the newest push's job id and source.
			intent_action.putExtra("NotificationJobId", JobId);
			intent_action.putExtra("NotificationSource", source);
					
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
			
			PendingIntent pendingIntent = PendingIntent.getActivity( context, 0, intent_action, PendingIntent.FLAG_UPDATE_CURRENT);  

		
		
			
		    Notification notification = new NotificationCompat.Builder( context )    
			.setSmallIcon( getRDrawable(context, PDPush.NotificationIconFile))
			.setContentTitle( getRString(context, "push_notification_title") )
			.setContentText( message )
			.setContentIntent( pendingIntent )           
			.setAutoCancel(true)
			.build();
		  
	      
		    
			
		    mNotificationManager.notify(int_notification_number, notification);			
			
			
		
		}		
		
	}

	
	public void register() {
		
		if(usePush)
		{
			// gcm.register blocks on the network, so it runs in doInBackground; on IOException the
			// previous token (empty at first) is still passed to native code and to Helpshift.
			AsyncTask<Void, Void, String> task =  new AsyncTask<Void, Void, String>() {    	
				@Override
				protected String doInBackground(Void... params) {
					
					Context context = PDPushMessageReceivingService.this.getApplicationContext();
					try {
						
						String gcmSenderId = PDPushMessageReceivingService.getRString(context, "playstore_app_id");
						Push_token = gcm.register(gcmSenderId);
						
					} catch (IOException ex) {
						Log.i("Registration Error", ex.getMessage()); 
					}
					
					// store the registered ID from GCM here
					Log.d("PushId:", Push_token);
					
					// Uses this instance's mActivity, which only RegisterForPushNotification
					// assigns.
					mActivity.getNativeMethods().SetPushID(Push_token);
					return Push_token;
				}
	
				// Runs on the main thread after doInBackground returns.
				@Override
				protected void onPostExecute(String msg) {
					// GCM has registered now, so we can register with Helpshift
					Helpshift.registerDeviceToken(PDPushMessageReceivingService.this.getApplicationContext(), Push_token);
				}
			};
			task.execute( new Void[] {null,null,null} );
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// No binding is offered; the service only runs through startService.
		return null;
	}

	/**
	 * The arrays are allocated on first use; once REMOTE_NOTIFS_MAX (10) entries are queued,
	 * further calls drop their data without logging.
	 */
	public static void AddRemoteNotif( int jobId, String source, PDPush.PUSHNOTIFICATIONACTION action )
	{	
		
		if( remoteNotifsJobIds == null )
		{
			remoteNotifsJobIds = new int[REMOTE_NOTIFS_MAX];
			remoteNotifsAction = new PDPush.PUSHNOTIFICATIONACTION[REMOTE_NOTIFS_MAX];
			remoteNotifsSource = new String[REMOTE_NOTIFS_MAX];			
		}
		
		
		if( remoteNotifsNumber < REMOTE_NOTIFS_MAX )
		{
			Log.d("#Push","AddRemoteNotif #"+remoteNotifsNumber+" jobId="+jobId+" source:"+source+" action:"+action);
			remoteNotifsJobIds[remoteNotifsNumber] = jobId;
			remoteNotifsAction[remoteNotifsNumber] = action;
			remoteNotifsSource[remoteNotifsNumber] = source;
			remoteNotifsNumber = remoteNotifsNumber + 1;
			
		}
	}
	
	/**
	 * Reads the newest entry without removing it; returns 0 when the queue is empty.
	 */
	public static int GetRemoteNotifJobId()
	{
		int ret =0;
		if( remoteNotifsJobIds != null && remoteNotifsNumber != 0 )
		{
			Log.d("#push GetRemote","JobId="+remoteNotifsJobIds[remoteNotifsNumber-1]);
			ret = remoteNotifsJobIds[ remoteNotifsNumber-1 ];
		}
		
		return ret;
	}
	
	/**
	 * Returns the newest entry's ordinal, or UNDEFINED's ordinal 0 when the queue is empty.
	 */
	public static int GetRemoteNotifAction()
	{
		int ret =PDPush.PUSHNOTIFICATIONACTION.PUSHNOTIFICATIONACTION_UNDEFINED.ordinal();
		if( remoteNotifsJobIds != null && remoteNotifsNumber != 0 )
		{
			Log.d("#push GetRemote","Action="+remoteNotifsAction[remoteNotifsNumber-1]);
			ret = remoteNotifsAction[ remoteNotifsNumber-1 ].ordinal();
		}
		
		return ret;
	}	
	
	/**
	 * Pops the newest entry. Example: after adding A then B, the job id and action reads return
	 * B's values, this call returns B's source and drops the count from 2 to 1, and the next reads
	 * return A.
	 */
	public static String GetRemoteNotifSource()
	{
		String ret =null;
		if( remoteNotifsJobIds != null && remoteNotifsNumber != 0 )
		{
			remoteNotifsNumber = remoteNotifsNumber -1 ;
			ret = remoteNotifsSource[ remoteNotifsNumber ];
		}
		
		return ret;
	}	
}
