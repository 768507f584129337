/*
 * Receives incoming push broadcasts, passes pushes whose origin is helpshift to Helpshift and
 * reads an optional numeric jobId and a source from the extras. If PDPush.inBackground is set, it
 * posts a system notification that opens the game class; otherwise it queues a nonzero job id for
 * the running game.
 */
package com.solneren.android.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.helpshift.Helpshift;

public class PDPushExternalReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("#Push","onReceive Pid="+android.os.Process.myPid());
		if (intent != null) {
			Bundle gcmBundle = intent.getExtras();
			// 0 means the push carried no job; the in-game path queues nothing for it.
			int jobID = 0;

			String source = "";
			if (gcmBundle != null) {
				// Helpshift
				String origin = gcmBundle.getString( "origin" );
				// Helpshift pushes are not filtered out, so they still go on to the notification
				// logic below.
				if (origin != null && origin.equals("helpshift")) {
					Log.i( "#notification", "Helpshift thingy" );
					Helpshift.handlePush(context, intent);
				}
				String jobId = gcmBundle.getString( "jobId" );
				if (jobId != null) {
					// A jobId that is not a decimal integer makes parseInt throw
					// NumberFormatException, which nothing here catches.
					jobID = Integer.parseInt(jobId);
					Log.d("#Push","jobID="+jobId);
				}

				// Source
				source = gcmBundle.getString( "source" );

			}

			// PD Notification
			if (PDPush.inBackground) {

				Log.d("#PUSH","NoitificationMessage: InBackground");

				// Any exception, such as a failed class lookup or a null bundle, is swallowed and
				// no notification is posted.
				try { 


					PDPushMessageReceivingService.postNotification(
							new Intent(
									context, 
									Class.forName( PDPushMessageReceivingService.getRString(context, "push_game_class_name") )
									),
									context, 
									gcmBundle.getString("message"), 
									jobID, 
									source
							);
				} catch ( Exception e ) {}


			} else {
				Log.d("#PUSH","NoitificationMessage: InGame");

				if ( jobID != 0 )
				{
					// Add RemoteNotif...
					PDPushMessageReceivingService.AddRemoteNotif(jobID, source, PDPush.PUSHNOTIFICATIONACTION.PUSHNOTIFICATIONACTION_INGAME);
				}
			}

		}// intent
	}
}
