/*
 * Connects a host PDMainActivity to the Facebook SDK for login, invitable friends, profile
 * pictures, app-request dialogs and interstitial ads, exposing results as polled getters and 1/0
 * ints. The constructor loads the app id from host parameters, makes sure an active session exists
 * and starts loading the first interstitial. Login state changes reach call(), which stores the
 * token and asynchronously fetches the user's name and id. The request dialog's outcome is written
 * to mCurrentRequestId. Ad listener callbacks flip mAdIsReady and mAdIsFinished, which the FBADS_
 * methods read and reset.
 */
package com.solneren.android.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.internal.SessionTracker;
import com.facebook.internal.Utility;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.solneren.android.core.PDMainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class PDFacebook implements Session.StatusCallback, InterstitialAdListener {

	private final String TAG = "#PDFacebook";
	
	/**
	 * Created lazily by getSession, which must run before mSessionTracker is used directly, as the
	 * constructor and login do.
	 */
	private SessionTracker mSessionTracker;

	private String mUserName;
	private String mUserId;
	private String mToken;
	private String mAppId;
	private String mRefUrl = "";
	
	private List<GraphUser> friends;
	/**
	 * -1 means no friend list is available: it is reset at the start of each fetch and set to the
	 * list size only on success.
	 */
	private int mNumFriends = -1;

	private Context mContext;
	
	/** Facebook Ad Instance **/
	private InterstitialAd interstitialAd;
	private PDMainActivity mActivity;
	private boolean mAdIsFinished;
	private boolean mAdIsReady;
	/**
	 * null while no dialog result exists, "FAIL" after an error or cancel, otherwise the request
	 * id returned by the dialog.
	 */
	private String mCurrentRequestId;



	public PDFacebook(Context context, PDMainActivity activity) {
		
		mContext = context;
		mActivity = activity;
		mAppId = Utility.getMetadataApplicationId(context);
		// Overwrites the manifest value, so the host parameter PARAM_AND_FB_APP_ID is the id
		// actually used.
		mAppId = mActivity.getNativeMethods().getPARAMString("PARAM_AND_FB_APP_ID");
		
		//Initialise any opened session
		Session session = getSession();
		// An existing session that is not closed is kept; a missing or closed one is replaced by a
		// new, unopened session for mAppId.
		if (session == null || session.getState().isClosed()) {
			mSessionTracker.setSession(null);
			session = new Session.Builder(context).setApplicationId(mAppId).build();
			Session.setActiveSession(session);
		}

		// Starts loading an ad at construction; the placement comes from host parameters, not from
		// this argument.
		FBADS_Init("");

	}
	
	public void login() {
		Session session = getSession();
		if (session == null || session.getState().isClosed()) {
			mSessionTracker.setSession(null);
			session = new Session.Builder(mContext).setApplicationId(mAppId).build();
			Session.setActiveSession(session);
		}
		
		//Open a new session
		Session.OpenRequest openReq = new Session.OpenRequest((Activity)mContext);
		if (openReq != null) {
			openReq.setDefaultAudience(SessionDefaultAudience.FRIENDS);
			openReq.setPermissions(getRequiredPermissions());
			openReq.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
			session.openForRead(openReq);
			openReq.setCallback(this);
		}
	}
	
	public void logout () {
		Session session = getSession();
		if (session != null) {
			// Tests the static active session, not the tracked one; the cached token and user
			// fields are cleared whether or not anything was closed.
			if (Session.getActiveSession().isOpened()) {
				session.closeAndClearTokenInformation();
			}
		}
		
		mToken = null;	
		mUserId = null;
		mUserName = null;
	}
	
	//Return if the user is logged in on Facebook
	public int isActive() {
		Session session = getSession();
		Boolean isOpen = false;
		if (session != null) {
			// A session with only a cached token (CREATED_TOKEN_LOADED) counts as logged in, as
			// does any opened state; the result is 1 or 0.
			isOpen = (session.getState() == SessionState.CREATED_TOKEN_LOADED) || (session.getState().isOpened());
		}
		return (isOpen == false) ? 0 : 1;
	}
	
	public String getToken() {
		return mToken;
	}

	public void loadDetails() {
		// Only makes sure the tracker and its session exist.
		getSession();
	}

	public String getUserName() {
		return mUserName;
	}

	public String getUserId() {
		return mUserId;
	}

	public void requestPermission(String name) {
		
		Session session = getSession(); 
		// Asks for a publish permission through the SDK's permission flow on mActivity; the
		// outcome reaches call() through the session callback.
		session.requestNewPublishPermissions(new Session.NewPermissionsRequest(mActivity, name));
		
	}

	public boolean isPermissionGranted(String name) {
		
		return getSession().isPermissionGranted(name);
		
	}
	
	public void refreshPermissions() {
		
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Posted to the UI thread, so the refresh happens after this method returns.
				getSession().refreshPermissions();
			}
		});
	}

	
	public void makeRequest(String msg, String friendList, String data) {
		
		// Bundle for the SDK's apprequests dialog; "frictionless" "1" is passed through to the
		// dialog.
		Bundle params = new Bundle();
		// The outcome of an earlier dialog is no answer to this one.
		mCurrentRequestId = null;
		
		params.putString("method", "apprequests");
		params.putString("message", msg);
		params.putString("to", friendList);
		params.putString("data", data);
		params.putString("frictionless", "1");
		
		mActivity.runOnUiThread(new RequestRunnable(params));
		
	}
	
	/**
	 * Polled after makeRequest: null until the dialog completes, then "FAIL" or the request id.
	 */
	public String getCurrentRequestId() {
		return mCurrentRequestId;
	}
	

	public String checkForNotifications() {
		// Stub: always logs and returns an empty string.
		Log.e(TAG, "Called non-implemented method 'checkForNotifications'");
		return "";
	}
	
	
	public void requestInvitableFriends() {

		
		mNumFriends = -1;

		final Session session = getSession();

		// Fetches the invitable-friends list; a response is kept only if the session is still the
		// active one when it arrives.
		Request req = new Request(session, "/me/invitable_friends", null, HttpMethod.GET, new Request.Callback() {
			public void onCompleted(Response response) {
				FacebookRequestError err = response.getError();
				
				if (err != null) {
	            	Log.e(TAG, err.toString());
	            } else if (session == Session.getActiveSession()) {
	            	if (response != null) {
	            		friends = getResults(response);
	            		mNumFriends = friends.size();
	            	}
	            }
			}
		});

		// Blocks the calling thread until the request completes.
		req.executeAndWait();
	}


    /**
     * Reads the response's "data" array and views each entry as a GraphUser.
     */
    private List<GraphUser> getResults(Response response) {
        GraphMultiResult multiResult = response.getGraphObjectAs(GraphMultiResult.class);
        GraphObjectList<GraphObject> data = multiResult.getData();
        return data.castToListOf(GraphUser.class);
    }

	public int getNumFriends() {
		return mNumFriends;
	}
	
	/**
	 * field 0 gives the id, 1 the name, 2 the last name, any other value null. index must be below
	 * getNumFriends(), or List.get throws.
	 */
	public String getFriendData(int index, int field) {
		String res = null;
		
		if (friends != null) {

			GraphUser fbUser = friends.get(index);
			
			if (fbUser != null) {
				if (field == 0) { //ID
					res = fbUser.getId();
				} else if (field == 1) { //Name
					res = fbUser.getName();
				} else if (field == 2) { //Surname
					res = fbUser.getLastName();
				}
			}
		}
		
		return res;
	}
	
	/**
	 * Downloads and decodes the picture on the calling thread, then hands the raw pixels to the
	 * callback only if they take exactly 4 bytes each with no row padding. A malformed URL or an
	 * IOException logs the message and returns without calling back.
	 */
	public void requestProfilePic(String id, final AssetCallback callback) {
		URL img_url = null;
		try {
			img_url = new URL("https://graph.facebook.com/" + id + "/picture?type=large&width=100&height=100");
		} catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage());
            return;
        }

		Bitmap bmp = null;
		
		try {
			//Cache the image as is, no particular resizing
			InputStream in = img_url.openConnection().getInputStream();
			bmp = BitmapFactory.decodeStream(in);
			in.close();
			if (bmp != null) {
				// Rejects any other layout; for example a 100×100 bitmap passes only when
				// getRowBytes() is 400, giving 40000 bytes.
				if ((bmp.getWidth() * bmp.getHeight() * 4) != (bmp.getRowBytes() * bmp.getHeight())) {
					bmp = null;
				}
			}
			
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			return;
		}

		ByteBuffer bb = null;

		int size = 0;
		if (bmp != null) {
			// The buffer is sized from the row stride, so copyPixelsToBuffer fills it exactly.
			size = bmp.getRowBytes()*bmp.getHeight();
			bb = ByteBuffer.allocate(size);
			bmp.copyPixelsToBuffer(bb);
		}
		
		if (bmp != null) {
			if (size == bmp.getWidth() * 4 * bmp.getHeight()) {
				//Looks good.
				callback.JNIStoreImageData(bb.array(), bmp.getWidth(), bmp.getHeight());
			} else {
				Log.e(TAG, "Bitmap size not 4*w*h");
			}			
		}
	}
	
	/**
	 * Returns null if the asset cannot be opened; a stream that fails to decode also yields null.
	 */
	public static Bitmap getBitmapFromAsset(Context context, String filePath) {
	    AssetManager assetManager = context.getAssets();
	 
	    InputStream istr;
	    Bitmap bitmap = null;
	    try {
	        istr = assetManager.open(filePath);
	        bitmap = BitmapFactory.decodeStream(istr);
	        istr.close();
	    } catch (IOException e) {
	        // handle exception
	    }
	 
	    return bitmap;
	}
	
	//Called once facebook returns a session
	@Override
    public void call(final Session session, SessionState state, Exception exception) {
		//Get the facebook token info
		if (state.isOpened()) {
						
			// The token is stored at once, but the name and id arrive later from an async request,
			// so their getters may return null until then.
			this.mToken = session.getAccessToken();
			
			// request user data and show the results
			Request.newMeRequest(session, new Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser user, Response response) {
					if (user != null) {
						mUserName = user.getName();
						mUserId = user.getId();
					}
				}
			}).executeAsync();
		}
		
		//Close and clear active session
		if (state.isClosed() || state == SessionState.CREATED || state == SessionState.CREATED_TOKEN_LOADED ) {
			// Closed sessions and unopened ones, including those holding only a cached token, are
			// torn down and the cached user fields cleared.
			session.closeAndClearTokenInformation();
			logout();
		}
	}

	/**
	 * SessionTracker registers this object as the status callback, so session state changes arrive
	 * in call().
	 */
	private Session getSession() {
		
		if (mSessionTracker == null) {
			mSessionTracker = new SessionTracker(mContext, this);
		}

		return mSessionTracker.getSession();
	}
		
	/**
	 * Read permissions requested at login.
	 */
	private List<String> getRequiredPermissions() {
		return Arrays.asList(
				"email", //Get the user's actual email
				"user_friends"); //Get more than one friend
	}

	public String getRefUrl() {
		return mRefUrl;
	}

	public void setRefUrl(String refUrl) {
		// Null is stored as an empty string, so getRefUrl never returns null.
		if (refUrl == null) {
			refUrl = "";
		}
		mRefUrl = refUrl;
	}

	public interface AssetCallback {
		/**
		 * Receives width×height×4 bytes of pixel data from requestProfilePic.
		 */
		public void JNIStoreImageData(byte[] data, int w, int h);
	}

	private class RequestRunnable implements Runnable {
		
		private Bundle params;

		public RequestRunnable(Bundle _params) {
			params = _params;
		}

		/**
		 * Runs on the UI thread via runOnUiThread; the dialog uses whatever session is active at
		 * that moment.
		 */
		public void run() {

			//Open the facebook request gui, this will spawn an alert dialogue
			WebDialog reqDialogue = (new WebDialog.RequestsDialogBuilder(mContext, Session.getActiveSession(),
                    params))
                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                        @Override
                        public void onComplete(Bundle values, FacebookException error) {
                        	// Restores immersive mode before handling the result.
                        	mActivity.goImmersive();
                        	if (error != null) {
                                if (error instanceof FacebookOperationCanceledException) {
                                    Toast.makeText(mContext, "Request Cancelled", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(mContext, "Network Error", Toast.LENGTH_SHORT).show();
                                }
                                // Errors and cancels both map to "FAIL"; a completion without a
                                // "request" value is treated the same way.
                                mCurrentRequestId = "FAIL";
                            } else {

                                final String requestId = values.getString("request");

                                mCurrentRequestId = requestId;
                                
                                if (requestId != null) {
                                    Toast.makeText(mContext, "Request sent",  Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(mContext, "Request cancelled", Toast.LENGTH_SHORT).show();
                                    mCurrentRequestId = "FAIL";
                                }
                            }
                        }

                    })
                    .build();

			reqDialogue.show();
		}
	}
	
	/**
	 * Destroys any previous ad, creates a new one for the host's placement id, registers this
	 * object as its listener and starts loading. mAdIsReady turns true only in onAdLoaded.
	 */
	private void loadInterstitialAd() {
		        
		// destroy old adds
		if (interstitialAd != null) {
			interstitialAd.destroy();
		}
		mAdIsReady = false;
		
		interstitialAd = new InterstitialAd(mActivity, mActivity.getNativeMethods().getPARAMString("ANDROID_FB_PLACEMENT_ID"));
		
        // Set listeners for the InterstitialAd
        interstitialAd.setAdListener(this);
		 
		// Debug builds register fixed test device ids.
		if (PDMainActivity.DEBUG == true) {
			// Add test device id's 
			AdSettings.addTestDevice("3a1bf9dae6d13b3fa332c1134cfa8543");
			AdSettings.addTestDevice("0e2d9bf9e187b193032a3822024dd456");
		}
		
        interstitialAd.loadAd();
        
	}
	
	/** @see com.facebook.ads.AdListener#onError(Ad, AdError) */
	@Override
	public void onError(Ad ad, AdError error) {
		// Only error code 1001 is logged; every error leaves mAdIsReady false, and no reload is
		// attempted.
		if (error.getErrorCode() == 1001) {
			// no add available
			Log.e(TAG, "FB Interstitial failed (1001) no ad to show");
		} 
	}

	/** @see com.facebook.ads.AdListener#onAdLoaded(Ad) */
	@Override
	public void onAdLoaded(Ad ad) {
		 mAdIsReady = true;
	}

	/** @see com.facebook.ads.InterstitialAdListener#onInterstitialDisplayed(Ad) */ 
	@Override
	public void onInterstitialDisplayed(Ad ad) {
		mAdIsFinished = false;
	}

	/** @see com.facebook.ads.InterstitialAdListener#onInterstitialDismissed(Ad) */
	@Override
	public void onInterstitialDismissed(Ad ad) {
		// Dismissal marks the ad finished and immediately starts loading the next one.
		mAdIsFinished = true;
		mAdIsReady = false;
		// reload another add
		loadInterstitialAd();
	}

	@Override 
	public void onAdClicked(Ad ad) {
		// Left blank 
	}

	/** Destroy the advert **/
	public void onDestroy() {
		if(interstitialAd != null) {
			interstitialAd.destroy();
		}
	}



	/*
	 * Load Facebook Adverts
	 */
	public void FBADS_Init(String placementId) {
		// placementId is ignored; loadInterstitialAd reads the placement from host parameters.
		mAdIsReady = false;
		loadInterstitialAd();
	}
	
	/** Check to see if the ad is ready to show **/
	public int FBADS_IsAdReady() {
		return mAdIsReady ? 1 : 0;
	}
	
	/** Show the ad **/
	public void FBADS_ShowAd(int i) {
		// Shows only a loaded ad and clears mAdIsReady, so each load allows at most one show.
		if(!mAdIsReady) {
			Log.d(TAG, "Ad is not ready");
		} else {
			// Show InterstitialAd
			mAdIsFinished = false;
	        interstitialAd.show();
	        mAdIsReady = false;
		}

	}
	
	public int FBADS_IsAdFinished() {
		// 1 after the last shown ad was dismissed; reset to 0 when an ad is shown or displayed.
		return mAdIsFinished ? 1 : 0;
	}

	/** Stop the Ad **/
	public void FBADS_StopAd(int i) {
	}

	/** Prepare the ad to play **/
	public void FBADS_PrepareAd() {
		// Discards any loaded ad and starts a new load, so readiness drops to 0 until onAdLoaded.
		mAdIsReady = false;
		loadInterstitialAd();
	}

	public void FBADS_ShowOfferWall() {
	}

    
}
