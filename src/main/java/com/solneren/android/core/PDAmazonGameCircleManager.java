/*
 * Wraps the Amazon GameCircle client for the main activity through hooks that follow the activity
 * lifecycle. onCreateGameClient must run first to store the activity and build the callback.
 * onResumeGameClient then initializes the service. Its onServiceReady callback stores the client
 * and, if the player is signed in, fetches the player id. Achievement calls are ignored until that
 * client exists, and the client is released on pause and shut down on destroy.
 */
package com.solneren.android.core;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.achievements.UpdateProgressResponse;
import com.amazon.ags.api.player.RequestPlayerResponse;

import java.io.IOException;
import java.util.EnumSet;

public class PDAmazonGameCircleManager extends FragmentActivity {	
	 	private final String TAG = "#GameCircle";
	    private AmazonGamesClient mAmazonGamesClient;
	    private AmazonGamesCallback mAmazonGamesCallback;
	
	    private String mAmazonAccount;
	    
	    /**
	     * Only achievements are requested from the service when it is initialized.
	     */
	    EnumSet<AmazonGamesFeature> myGameFeatures = EnumSet
	            .of(AmazonGamesFeature.Achievements);
	    
	    public AmazonGamesClient GetAmazonGamesClient(){
	    	return mAmazonGamesClient;
	    }
	    
	    public AmazonGamesCallback GetAmazonGamesCallback(){
	    	return mAmazonGamesCallback;
	    }
	    
	    /**
	     * Needs onServiceReady to have run; until then the client field is null.
	     */
	    public boolean GetIsSignedIn(){
	    	return mAmazonGamesClient.getPlayerClient().isSignedIn();
	    }
	    
	    public void ShowSignInPage(){
	    	// Before the service is ready, or without it, there is no page to show.
	    	if (mAmazonGamesClient != null)
	    		mAmazonGamesClient.showSignInPage();
		}
	    
	    /**
	     * Null until the player lookup started in onServiceReady completes.
	     */
	    public String GetAmazonAccount(){
	    	return mAmazonAccount;
	    }
	    
		/**
		 * percentage goes to updateProgress as the achievement's progress, and the response
		 * arrives later on the callback.
		 */
		public void SubmitAchievement(String achievementId, float percentage){
	        if (mAmazonGamesClient == null)
	        	return;
	        final AchievementsClient acClient = mAmazonGamesClient.getAchievementsClient();
	        final AGResponseHandle<UpdateProgressResponse> handle = acClient.updateProgress(achievementId, percentage);
	        handle.setCallback(new AGResponseCallback<UpdateProgressResponse>( ) {
	        public void onComplete(UpdateProgressResponse result) {
	            if(result.isError()) {
	            }
	        }});   
		}
		
	    private int mBackPressedCount = 0;
	    
		public void ShowAchievements(){
			if (mAmazonGamesClient == null)
				return;
			final AchievementsClient acClient = mAmazonGamesClient.getAchievementsClient();
			acClient.showAchievementsOverlay();
		}
		
		public boolean mSkipStartupLoginAttempt;		
		public PDMainActivity mActivity; 
   
    protected void onCreateGameClient(Bundle savedInstanceState, PDMainActivity pActivity) 
    {
    	
    	mActivity = pActivity;
    	mAmazonGamesCallback= new AmazonGamesCallback() {
            /**
             * Called when the service is ready to be used.
             */
            @Override
            public void onServiceReady(AmazonGamesClient amazonGamesClient) {
            	mAmazonGamesClient = amazonGamesClient;

                // The player id is fetched only for a player who is already signed in, and it
                // arrives asynchronously, so mAmazonAccount can be read before it is set.
                if (mAmazonGamesClient.getPlayerClient().isSignedIn()) {
                	mAmazonGamesClient.getPlayerClient().getLocalPlayer().setCallback(new AGResponseCallback<RequestPlayerResponse>(){
				    		@Override
				    		public void onComplete(RequestPlayerResponse requestPlayerResponse){  
				    			mAmazonAccount = requestPlayerResponse.getPlayer().getPlayerId();
				    			Log.i("Player", "PlayerId: "+mAmazonAccount+" - Alias: "+requestPlayerResponse.getPlayer().getAlias());
				    		}
				    	});
                }
            }

            /**
             * Called when the service is unable to initialize.
             */
            @Override
            public void onServiceNotReady(AmazonGamesStatus status) {
            }

           
	    };
	 }
    
    
	
    protected void onStartGameClient() 
    {
    }
    
    protected void onRestartGameClient() 
    {
    }
    
    protected void onResumeGameClient() 
    {
			// Opening assets/api_key.txt only checks that the file exists. Without it initialize
			// is skipped, mAmazonGamesClient stays null and the achievement methods return early.
			AssetManager assetManager = mActivity.getAssets();
			try{
	            assetManager.openFd("api_key.txt").close();
	        } catch (IOException e){
	        	Log.d(TAG, "No GameCircle assets/api_key.txt file - Not using GameCircle");
	            return;
	        }
			
			// Runs on every resume, so the service is initialized again after each pause has
			// released it.
			AmazonGamesClient.initialize(mActivity, mAmazonGamesCallback, myGameFeatures);
    }
    
	 protected void onPauseGameClient()
	    {
		 // Release is skipped while onServiceReady has delivered no client.
		 if (mAmazonGamesClient != null)
		 {
			 	AmazonGamesClient.release();
			 
		 }
	    }
	 
	 protected void onStopGameClient()
	    {
	    }
	 
	 protected void onDestroyGameClient()
	    {
		 AmazonGamesClient.shutdown();
	    }
	 
	 public void onConnectedGameClient (Bundle connectionHint) 
	  {
	  }

	  protected void onActivityResultGameClient (int requestCode, int resultCode, Intent data)
	  {
	  }
    
    
   
}
