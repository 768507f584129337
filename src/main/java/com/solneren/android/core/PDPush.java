/*
 * Holds the push-notification side of the main activity, which subclasses this class and calls its
 * lifecycle hooks. onCreatePush starts PDPushMessageReceivingService. onStopPush and onResumePush
 * flip the static inBackground flag, which PDPushExternalReceiver reads to choose between posting
 * a system notification and queueing the job for the running game. sendLocalNotification builds a
 * notification and has AlarmManager deliver it later to PDNotificationPublisher, or cancels that
 * alarm. getMessage gathers the text of missed pushes from shared preferences or from the current
 * intent's extras.
 */
package com.solneren.android.core;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Set;

public class PDPush extends FragmentActivity {
	
	/**
	 * Resource name of the drawable that getRDrawable resolves for the small icon of both local
	 * and remote notifications.
	 */
	public static final String NotificationIconFile = "notif_icon";
	
	/**
	 * Static so the static sendLocalNotification can reach a Context; it is only set in
	 * onCreatePush, so that must run first.
	 */
	public static PDMainActivity mActivity;	
	
	private String missedMessagesCountKey;
	private SharedPreferences savedValues;

	
	/**
	 * Starts true, so until onResumePush runs, incoming pushes take the background path in
	 * PDPushExternalReceiver.
	 */
	public static Boolean inBackground = true;
	
    // constructor
    public PDPush() {
    	
    }
    
    
    public void onCreatePush(Bundle savedInstanceState)
    {
		Log.d("#Push","onCreatePush");
    	
    	// The cast requires that the concrete activity extending this class is a PDMainActivity.
    	mActivity = (PDMainActivity) this;
    	
    	// The service is only started when native code reports platform 0; otherwise
    	// missedMessagesCountKey stays null.
    	if(mActivity.getNativeMethods().JAVA_GetAndroidPlatform() == 0)
    	{
    		// onResumePush reads the missed-message count under this key.
    		missedMessagesCountKey = PDPushMessageReceivingService.string_num_of_missed_messages;
        	startService(new Intent(this, PDPushMessageReceivingService.class));
        	
    	}
    	
    }

	public void onStopPush() {
		Log.d("#Push","onStopPush");    
		
		// Once stopped, PDPushExternalReceiver posts a system notification for each push instead
		// of queueing it.
		inBackground = true;
		
	}
	
	public void onRestartPush() {
		
	}
	
	public void onResumePush() {
		
		// In the foreground, PDPushExternalReceiver queues pushes that carry a job id through
		// AddRemoteNotif instead of notifying.
		inBackground = false;
		
		if( PDPushMessageReceivingService.mStoreMessages )
		{
			savedValues = PDPushMessageReceivingService.savedValues;
			
			int numOfMissedMessages = 0;
	        
	        // savedValues stays null until the push service has set it up
	        if (savedValues != null) {
	            numOfMissedMessages = savedValues.getInt( missedMessagesCountKey, 0);
	        }
	        
			String msg  = getMessage( numOfMissedMessages );
			if( msg != "" )
			{
	        	Log.i("displaying message", msg);	
			}
		}
    	 
	}
	
	
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes getMessage's getIntent read the extras of the newest
        // intent rather than the launch intent.
        setIntent(intent);
    }	
    
    
	/**
	 * Example: two missed messages with two stored lines "a" and "b" give "a\nb\n\n" and reset
	 * both counters to 0; with none missed, extras {jobId="5"} give "jobId=5\n\n".
	 */
	private  String getMessage( int numOfMissedMessages ) {
		// using the activity's NotificationManager, cancel any outstanding alarms from this app
    	// (may have just been started by clicking on an alarm)
  		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(PDPushMessageReceivingService.int_notification_number);

  		String message = "";
  		
  		if( PDPushMessageReceivingService.mStoreMessages )
  		{
  			String countMessageLines = PDPushMessageReceivingService.string_lines_of_message_count;
            int i;
        	if (numOfMissedMessages > 0) { 

        		// log an extra s if there are multiple missed messages
        		String extra_s = "";
        		if (numOfMissedMessages > 1) {
        			extra_s = "s";
        		}
        		Log.i("onResume", "missed " + numOfMissedMessages + " message" + extra_s);

        		// Lines are stored under "MessageLine0", "MessageLine1" and so on; a missing key
        		// contributes an empty line.
        		for (i = 0; i < savedValues.getInt( countMessageLines, 0); i += 1) {
        			String messageLine = savedValues.getString( "MessageLine" + i, "");

        			message += messageLine + "\n";
        		}

        		// put the missed message data back to 0
        		SharedPreferences.Editor toWriteEditor = savedValues.edit();
        		toWriteEditor.putInt(missedMessagesCountKey, 0);
        		toWriteEditor.putInt(PDPushMessageReceivingService.string_lines_of_message_count, 0);
        		toWriteEditor.commit();
        	}
        	else {
        		Log.i("onResume", "no missed messages");    				

        		// using an extras representation of the intent which was passed to the application startup,
        		// cycle through and add its data to the message to be displayed
        		Intent clickIntent = getIntent();
        		if (clickIntent != null) { 
        			Bundle extras = clickIntent.getExtras();
        			if (extras != null) { 
        				Set<String> keys = extras.keySet();
        				for (String s: keys) { 
        					// Bundle.getString yields null for a key whose value is not a String,
        					// so such entries appear as "key=null".
        					message += s + "=" + extras.getString(s) + "\n";
        				}
        			}
        		}

        	}
        	message += "\n";
  		}

  		return message;
	}
    
    /**
     * delay is in seconds and remove equal to 1 cancels instead of scheduling. Both PendingIntents
     * use request code 0 and FLAG_UPDATE_CURRENT, so every call resolves to the same alarm: a new
     * schedule replaces the pending one and its extras, and a cancel removes whatever is
     * scheduled.
     */
    public static void sendLocalNotification(String message, float delay, int remove) 
    {
    	  //create a notification
    	  Notification n  = null;
    	   
    	  Intent appIntent = null;
  	      try {
  	    	 // The class name comes from the string resource push_game_class_name and must name a
  	    	 // class on the classpath.
  	    	 appIntent = new Intent(mActivity, Class.forName(PDPushMessageReceivingService.getRString(mActivity, "push_game_class_name")));
  	      } catch(ClassNotFoundException e) {
  	         e.printStackTrace();
  	      }
  	    PendingIntent pendingIntent = PendingIntent.getActivity(mActivity, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);  
  	      
    	  NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mActivity) ;
    	  // setDefaults is called twice and the later call wins, leaving sound and lights but not
    	  // vibration.
    	  mBuilder
    	    .setAutoCancel(true)
    	    .setDefaults(Notification.DEFAULT_ALL)
    	    .setWhen(System.currentTimeMillis())
    	    .setSmallIcon(PDPushMessageReceivingService.getRDrawable(mActivity, NotificationIconFile))
    	    .setContentTitle(PDPushMessageReceivingService.getRString(mActivity, "push_notification_title"))
    	    .setContentText(message)
    	    .setDefaults( Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS )  
            .setContentIntent( pendingIntent );
    	 
    	
        n = mBuilder.build();
        
    	  
    	  //creates the intent needed to show the notification
        Intent notificationIntent = new Intent(mActivity, PDNotificationPublisher.class);
        notificationIntent.putExtra(PDNotificationPublisher.NOTIFICATION_ID, 1);
    	notificationIntent.putExtra(PDNotificationPublisher.NOTIFICATION, n); 
    	notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(mActivity, 0, 
    	                                                                     notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT); 
    	  
    	  
    	  AlarmManager alarmManager = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
    	  if( remove == 1 )
    	    alarmManager.cancel( alarmPendingIntent ); 
    	  else
    	  {
    	    // The delay is in seconds, so 2.5 gives 2500 ms. Elapsed realtime ignores wall-clock
    	    // changes, and the WAKEUP type fires even while the device sleeps.
    	    long futureInMillis = SystemClock.elapsedRealtime() + (long)(delay*1000);
    	    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, alarmPendingIntent);
    	  }
    	
    	  
    	}	
    	
 
    /**
     * Native code receives these as ordinals through GetRemoteNotifAction (UNDEFINED 0, LAUNCH 1,
     * BACKGROUND 2, INGAME 3), so reordering them changes the values it sees.
     */
    public enum PUSHNOTIFICATIONACTION
    {
    	PUSHNOTIFICATIONACTION_UNDEFINED,
    	PUSHNOTIFICATIONACTION_LAUNCH,    		
    	PUSHNOTIFICATIONACTION_BACKGROUND,
    	PUSHNOTIFICATIONACTION_INGAME
    };
   
       
    
}
