/*
 * Connects a Google Play Games and Drive client for the game's main activity and mirrors the
 * player's sign-in choice into a value stored through the activity's native methods.
 * onCreateGameClient must run first, because it sets mActivity and builds the client that every
 * other method uses. onStartGameClient reads the stored state to decide whether to connect.
 * onStopGameClient saves the state and then disconnects. Connection failures are resolved by a
 * resolution activity or an error dialog, with mResolvingError blocking new attempts until
 * onActivityResultGameClient or onDialogDismissed clears it. onConnected loads the achievements
 * into mAchievements, which SubmitAchievement checks before unlocking.
 */
package com.solneren.android.core;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

import java.util.HashMap;
import java.util.Map;

public class PDGooglePlayGamesManager extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{		
	/**
	 * Key of the stored login-state string. setLoginState writes it, and
	 * onActivityResultGameClient also writes "Cancelled" directly.
	 */
	private static final String GCLoginKey = "GameCenterLogin";
	
	private GoogleApiClient mGoogleApiClient;
	private final String TAG = "#GoogleAPIClient";
	private String mGooglePlayAccount;
		
	/**
	 * Map of all achievements. When we load them, we'll add them into this map.
	 */
	Map<String, Achievement> mAchievements = new HashMap<String, Achievement>();
	
	public PDMainActivity mActivity;
	
	/**
	 * Each value maps to one stored string in getLoginState and setLoginState.
	 */
	private enum eGAMECENTERLOGIN
	{ eGAMECENTERLOGIN_UNDEFINED, eGAMECENTERLOGIN_SIGNEDIN, eGAMECENTERLOGIN_SIGNEDOUT, eGAMECENTERLOGIN_CANCELLED };
	
	/// Request codes for the error resolution activity
	private static final int REQUEST_RESOLVE_ERROR = 1001;
	/**
	 * A RESULT_CANCELED result with this request code stores "Cancelled", so later starts won't
	 * connect automatically.
	 */
	private static final int RC_UNUSED = 1002;
	
	/**
	 * While true, onActivityResultGameClient handles any request code as it does request 0, and
	 * then clears this flag.
	 */
	public boolean mPlayerClickedToConnect;
	/**
	 * Set by onStartGameClient. onConnectionFailed only tries a resolution or error dialog when
	 * this is true.
	 */
	public boolean mAllowAccountChooserPopup;
		
    private static final String DIALOG_ERROR = "dialog_error";
    /**
     * True while a resolution activity or error dialog is pending. While it's set,
     * onStartGameClient and onConnectionFailed do nothing.
     */
    private boolean mResolvingError = false;
	
	public GoogleApiClient GetGoogleApiClient()
	{
		return mGoogleApiClient;
	}
	
	public Map<String, Achievement> GetAchievements()
	{
		return mAchievements;
	}
	
	public String GetGooglePlayAccount()
	{
		return mGooglePlayAccount;
	}
	
	public boolean GetIsConnected()
	{
		boolean connected;
		connected = mGoogleApiClient.isConnected();
		Log.d(TAG, "connected=" + connected);
		return connected;
	}
	
	public void Connect()
	{
		mGoogleApiClient.connect();
	}
	
	/**
	 * 	SubmitAchievementKey
	 */
    public void SubmitAchievement(String achievementID, float percentage)
    {
		// Unknown or not-yet-loaded achievement IDs are ignored. Below 100 percent nothing is
		// sent, e.g. 99.5 makes no call, and an achievement already unlocked is not unlocked
		// again.
		if(mActivity.GetGameClientManagerGoogle().GetAchievements().get(achievementID) != null)
		{
			boolean bAchievementCompleted = (mAchievements.get(achievementID).getState() == Achievement.STATE_UNLOCKED);
			
			if(percentage >= 100.0F && bAchievementCompleted == false)
			{
				Games.Achievements.unlock(mGoogleApiClient, achievementID);
			}
		}

    }
    
    public void ShowAchievements() 
    {
    	// Request code 0 is the case onActivityResultGameClient treats as a player-driven result.
    	mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), 0);
    }    
 
    //  Setup
    public PDGooglePlayGamesManager()
    {	
    	mResolvingError  = false;
    }  
	//  Setup
	protected void onCreateGameClient(Bundle savedInstanceState, PDMainActivity pActivity)
	{
		mActivity = pActivity;
		
		mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
        .addApi(Games.API).addScope(Games.SCOPE_GAMES)
        .addApi(Drive.API)   
        .addScope(Drive.SCOPE_FILE)    
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this) 
        .build();
	}

	/**
	 * The state must be saved before disconnect, because isConnected is false afterwards.
	 */
	protected void onStopGameClient()
	{       
		/// cache login state. On/Off?
		if (mGoogleApiClient.isConnected() == true)
		{
			/// Fast re-connect on activity resume.
			setLoginState(eGAMECENTERLOGIN.eGAMECENTERLOGIN_SIGNEDIN);
		}
		else
		{
			/// Don't overwrite login UNDEFINED state if user never logged in, we need it for first load!
			if(getLoginState() != eGAMECENTERLOGIN.eGAMECENTERLOGIN_UNDEFINED)
				setLoginState(eGAMECENTERLOGIN.eGAMECENTERLOGIN_SIGNEDOUT);			
		}
		
		mGoogleApiClient.disconnect();
	}
	
	protected void onRestartGameClient()
	{
	}
	
	protected void onResumeGameClient()
	{
	}
		
	protected void onPauseGameClient()
	{
		Log.d(TAG, "onPauseGameClient");
	}
	
	protected void onDestroyGameClient()
	{
		
	}	
	
	protected void onStartGameClient()
	{
		if (!mResolvingError)
		{
			boolean bShowPopUP = false;
			boolean bConnect = false;
			
			// UNDEFINED connects and allows the account popup. SIGNEDIN connects without it.
			// SIGNEDOUT and CANCELLED stay offline.
			switch(getLoginState())
			{
			// An unexpected value is handled like a first launch.
			default:
			case eGAMECENTERLOGIN_UNDEFINED:
				// never logged in before
				bShowPopUP = true;
				bConnect = true;
				break;
				
			case eGAMECENTERLOGIN_SIGNEDIN:
				/// not connected from onStopGameClient but login as best we can.
				bShowPopUP = false;
				bConnect = true;
				break;
				
			case eGAMECENTERLOGIN_SIGNEDOUT:
				bShowPopUP = false;
				break;
				
			case eGAMECENTERLOGIN_CANCELLED:
				bShowPopUP = false;
				break;
			};
			
			mAllowAccountChooserPopup = bShowPopUP;
			
			if(bConnect == true)
			{
				mGoogleApiClient.connect();
			}
		}
	}
	@Override
    protected void onActivityResult(int request, int response, Intent data) 
    {
    	super.onActivityResult(request, response, data);
    	
		// Results go to the Google or Amazon manager depending on the native store flag.
		if(mActivity.getNativeMethods().getIsGoogle())
		{
			mActivity.GetGameClientManagerGoogle().onActivityResultGameClient(request, response, data);
		}
		else
		{
			mActivity.GetGameClientManagerAmazon().onActivityResultGameClient(request, response, data);
		}
    }	
	/**
	 * The three checks are independent, so one result can match more than one of them.
	 */
	protected void onActivityResultGameClient(int request, int response, Intent data) 
	{
			if (request == REQUEST_RESOLVE_ERROR)
			{
				mResolvingError = false;
				
				if (response == RESULT_OK)
				{
					// Make sure the app is not already connecting/connected
					if (!mGoogleApiClient.isConnecting()&& !mGoogleApiClient.isConnected())
					{
						mGoogleApiClient.connect();
					}
				}
			}
			
			if(request == RC_UNUSED)
			{
				if(response == RESULT_CANCELED)
				{
					Log.d("PDGPGamesManager", "Player did cancel");
					mActivity.getNativeMethods().JAVA_StoreValue(GCLoginKey, "Cancelled");
				}
			}
			
			if(request == 0 || mPlayerClickedToConnect==true)
			{
				mPlayerClickedToConnect = false;
				mResolvingError = false;		

				/// Try to handle these GMS Error codes.
				if(response==GamesActivityResultCodes.RESULT_APP_MISCONFIGURED)	{
					Log.i("PDGPGamesManager","resultCode== GamesActivityResultCodes.RESULT_APP_MISCONFIGURED");
				}
				
				if (response == RESULT_OK)
				{
					boolean bConnecting = mGoogleApiClient.isConnecting();
					boolean bConnected = mGoogleApiClient.isConnected();
					if (bConnecting == false && bConnected == false)
					{
						mGoogleApiClient.connect();
					}
				}
				
				// If the player signs out from the Games UI, the client is disconnected and
				// SIGNEDOUT is stored, so the next onStartGameClient won't reconnect.
				if(response == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)
				{
					mGoogleApiClient.disconnect();
					setLoginState(eGAMECENTERLOGIN.eGAMECENTERLOGIN_SIGNEDOUT);
				}
			}
	}	
	
	@Override
	public void onConnected(Bundle connectionHint)
	{		
		Log.i(TAG, "GoogleApiClient CONNECTED.");
		
		mGooglePlayAccount = Games.getCurrentAccountName(mGoogleApiClient);
		
		// Passing false lets the service return cached achievement data instead of forcing a
		// reload.
		Games.Achievements.load(mGoogleApiClient, false).setResultCallback  
		(  
		new ResultCallback<Achievements.LoadAchievementsResult>() 
		{  
			@Override  
			public void onResult(Achievements.LoadAchievementsResult loadAchievementsResult) 
			{  
				// If the load fails, the buffer is released and mAchievements keeps its earlier
				// entries.
				if (loadAchievementsResult.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK)  
				loadAchievementsResult.release();  
				else 
				{  
					AchievementBuffer achievementBuff = loadAchievementsResult.getAchievements();  
					for(int i=0; i<achievementBuff.getCount(); i++) 
					{  
						Achievement ach = achievementBuff.get(i);
						String id = ach.getAchievementId();
						
						///Storing key value using id of global scores
						mAchievements.put(id, ach);  

						int iAchievementNumSteps = 0;
						
						// for incremental achievements, get the current steps
						if (ach.getType() == Achievement.TYPE_INCREMENTAL)  
							iAchievementNumSteps = ach.getCurrentSteps();   
						else   
							iAchievementNumSteps = 0;  

						String achievementName = ach.getName();  
						boolean bAchieved = ach.getState() == Achievement.STATE_UNLOCKED;  
					} 
				} 
			} 
		}
		); 		
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{		
		// A new failure is ignored while a resolution is pending. When popups aren't allowed,
		// failures are ignored silently.
		if (mResolvingError)
		{
		    // Already attempting to resolve an error.
		    return;
		}
		else if(mAllowAccountChooserPopup == true) 
		{
			if (result.hasResolution()) 
			{
				try
				{
				    // The flag is set before the resolution starts, so failures reported in the
				    // meantime are ignored.
				    mResolvingError = true;  
				    result.startResolutionForResult(mActivity, REQUEST_RESOLVE_ERROR);
				}
				catch (IntentSender.SendIntentException e)
				{
				    // There was an error with the resolution intent. Try again, and let a failure of
				    // that try be resolved in turn.
				    mResolvingError = false;
				    mGoogleApiClient.connect();
				}
			} 
			else 
			{
			    // Show dialog using GooglePlayServicesUtil.getErrorDialog()
			    showErrorDialog(result.getErrorCode());
			    // The flag stays set until onDialogDismissed runs.
			    mResolvingError = true;
			}
		}
	}

    private void showErrorDialog(int errorCode) 
    {
        // Create a fragment for the error dialog
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        // The code travels in the fragment's arguments, which survive the fragment being
        // recreated.
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(mActivity.getSupportFragmentManager(), "errordialog");
    }

    // The rest of this code is all about building the error dialog
    /* Creates a dialog for an error message */
    public static class ErrorDialogFragment extends DialogFragment
    {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) 
        {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = getArguments().getInt(DIALOG_ERROR);
            // The dialog's resolution uses REQUEST_RESOLVE_ERROR, so its result takes the same
            // reconnect path as startResolutionForResult.
            return GooglePlayServicesUtil.getErrorDialog(errorCode,
                    getActivity(), REQUEST_RESOLVE_ERROR);
        }

        @Override
        public void onDismiss(DialogInterface dialog) 
        {
        	// The dialog is hosted by the game's activity; the dismissal goes to the manager it
        	// created.
        	PDMainActivity activity = (PDMainActivity)getActivity();
            
        	activity.GetGameClientManagerGoogle().onDialogDismissed();
        }
    }
     	
    
    public void onDialogDismissed() 
    {
    	mResolvingError = false;
    }    

    /// getLoginState()
    eGAMECENTERLOGIN getLoginState()
    {    	
    	eGAMECENTERLOGIN state = eGAMECENTERLOGIN.eGAMECENTERLOGIN_UNDEFINED;
    	
    	String GCLoginString = mActivity.getNativeMethods().JAVA_GetValue(GCLoginKey);
    	
    	// Any value other than the three known strings also gives UNDEFINED.
    	if(GCLoginString.equals(""))
    	{
    		state = eGAMECENTERLOGIN.eGAMECENTERLOGIN_UNDEFINED;
    	}
    	else if(GCLoginString.equals("SignedIn"))
    	{
    		state = eGAMECENTERLOGIN.eGAMECENTERLOGIN_SIGNEDIN;
    	}
    	else if(GCLoginString.equals("SignedOut"))
    	{
    		state = eGAMECENTERLOGIN.eGAMECENTERLOGIN_SIGNEDOUT;
    	}
    	else if(GCLoginString.equals("Cancelled"))
    	{
    		state = eGAMECENTERLOGIN.eGAMECENTERLOGIN_CANCELLED;
    	}
 
    	return state;    	
    }
    
    /// setLoginState()
    void setLoginState(eGAMECENTERLOGIN state)
    {
    	/// Convert to String
    	String GCLoginString = "";
    	
    	// The reverse of getLoginState, so each state read back after being stored is the same
    	// state.
    	switch(state)
    	{    		
    	case eGAMECENTERLOGIN_UNDEFINED:
    		GCLoginString = "";
    		break;
    		
    	case eGAMECENTERLOGIN_SIGNEDIN:
    		GCLoginString = "SignedIn";
    		break;
    	
    	case eGAMECENTERLOGIN_SIGNEDOUT:
    		GCLoginString = "SignedOut";
    		break;
    		
    	case eGAMECENTERLOGIN_CANCELLED:
    		GCLoginString = "Cancelled";
    		break;
    		
    	default:
       		break;
        }
    	
    	mActivity.getNativeMethods().JAVA_StoreValue(GCLoginKey,  GCLoginString);
    }
}
