/*
 * Runs the game's Android activity. It builds the native bridge first and reads from it the store
 * flavor and the keys the other services need. It then creates each service, shows the GL surface
 * and tells the native side that creation is done. Each lifecycle callback goes on to the native
 * side, to the services that take it and to the game-services manager of the current flavor. The
 * last pause time is kept so that a long absence makes onResume set the reboot flag. Other classes
 * reach the objects built here through the static activity reference and the getters.
 */
package com.solneren.android.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.Session;
import com.solneren.android.stores.amazon.PDBillingAmazon;
import com.solneren.android.stores.playstore.GShellIAB;
import com.solneren.android.thirdparty.PDFacebook;
import com.solneren.android.thirdparty.PDFlurry;
import com.solneren.android.thirdparty.PDNanigans;
import com.solneren.android.thirdparty.PDSuperSonic;
import com.solneren.android.thirdparty.PDTinyLoot;

/**
 * The game's activity: builds the engine bridge and the services around it, shows the GL surface
 * and passes the lifecycle on to the engine and to each service.
 */
public class PDMainActivity extends PDPush {

	public static final boolean DEBUG = false;

	/**
	 * Set in onCreate to the most recently created instance; getPDMainActivity returns null before
	 * the first onCreate.
	 */
	private static PDMainActivity sActivity;

	private PDNativeMethods mNativeMethods;
	private PDIdentity mIdentity;
	private PDSurfaceView mSurfaceView;
	private PDWebViewController mWebViewController;
	private PDWebViewHandler mWebViewHandler;
	private PDChat mChat;
	private PDBillingApi mBilling;
	private PDFacebook mFacebook;
	private PDFlurry mFlurry;
	private PDSuperSonic mSuperSonic;
	private PDTinyLoot mTinyLoot;
	private PDNanigans mNanigans;
	private PDGooglePlayGamesManager mGoogleGames;
	private PDAmazonGameCircleManager mAmazonGames;
	/**
	 * Read once from the native bridge in onCreate. It picks the billing class and decides which
	 * game-services manager gets the lifecycle calls from onStart on.
	 */
	private boolean mIsGoogle;

	/** When the game was last paused (elapsed realtime ms); 0 until the first pause. */
	private long mPauseTime = 0;

	public static PDMainActivity getPDMainActivity() {
		return sActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sActivity = this;

		// Built first because every later step reads the flavor or a PARAM value through it.
		mNativeMethods = new PDNativeMethods(this);
		mIsGoogle = mNativeMethods.getIsGoogle();
		mIdentity = new PDIdentity(this);
		mWebViewController = new PDWebViewController(this);
		mWebViewHandler = new PDWebViewHandler(this);

		mSurfaceView = new PDSurfaceView(this);
		// setFlurry later takes android.R.id.content, the frame that holds this surface view, as
		// its container.
		setContentView(mSurfaceView);

		mFacebook = new PDFacebook(this, this);
		mNativeMethods.setFacebook(mFacebook);
		// getLaunchUri gives "" when the launching intent carries no data, so setRefUrl never
		// receives null from here.
		mFacebook.setRefUrl(getLaunchUri());
		mChat = new PDChat(this);
		if (mIsGoogle) {
			mBilling = new GShellIAB(this);
		} else {
			mBilling = new PDBillingAmazon(this);
		}
		mSuperSonic = new PDSuperSonic(mNativeMethods.getPARAMString("AND_SUPERSONIC_APP_KEY"), this);
		mTinyLoot = new PDTinyLoot(mNativeMethods.getPARAMInt("AND_TINYLOOT_DELAY"),
				mNativeMethods.getPARAMString("AND_TINYLOOT_API_KEY"), mNativeMethods.getPARAMString("AND_TINYLOOT_APP_KEY"), this);
		mNanigans = new PDNanigans(this, mNativeMethods.getPARAMString("PARAM_AND_FB_APP_ID"),
				mNativeMethods.getPARAMString("AND_NANIGANS_APP_ID"));

		// Both managers are created and get onCreateGameClient; the Google one routes activity results
		// by flavor, and the lifecycle calls from onStart on go to the flavor's manager only.
		mGoogleGames = new PDGooglePlayGamesManager();
		mGoogleGames.onCreateGameClient(savedInstanceState, this);
		mAmazonGames = new PDAmazonGameCircleManager();
		mAmazonGames.onCreateGameClient(savedInstanceState, this);

		onCreatePush(savedInstanceState);
		// Runs last, so by the time the native side hears of creation every getter returns a built
		// object, except getFlurry until setFlurry is called.
		mNativeMethods.nativeOnCreate();
	}

	@Override
	protected void onStart() {
		super.onStart();
		mNativeMethods.nativeOnStart();
		if (mIsGoogle) {
			mGoogleGames.onStartGameClient();
		} else {
			mAmazonGames.onStartGameClient();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mNativeMethods.nativeOnRestart();
		onRestartPush();
		if (mIsGoogle) {
			mGoogleGames.onRestartGameClient();
		} else {
			mAmazonGames.onRestartGameClient();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A pause longer than the engine's long pause restarts the game through the reboot path.
		if (mPauseTime != 0 && SystemClock.elapsedRealtime() - mPauseTime > 1000L * mNativeMethods.getPARAMLONGPAUSE()) {
			PDNativeMethods.RebootFlag = true;
		}
		mNativeMethods.nativeOnResume();
		mNativeMethods.onResume();
		mSurfaceView.onResume();
		onResumePush();
		mChat.onResume();
		mSuperSonic.onResume();
		mTinyLoot.onResume();
		if (mIsGoogle) {
			mGoogleGames.onResumeGameClient();
		} else {
			mAmazonGames.onResumeGameClient();
		}
		// Applied on every resume and not only once, so the bars are hidden again each time the
		// game comes back.
		goImmersive();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// elapsedRealtime keeps counting while the device sleeps, so sleep time counts toward the
		// long-pause limit in onResume.
		mPauseTime = SystemClock.elapsedRealtime();
		mNativeMethods.nativeOnPause();
		mNativeMethods.onPause();
		mSurfaceView.onPause();
		mChat.onPause();
		mSuperSonic.onPause();
		mTinyLoot.onPause();
		if (mIsGoogle) {
			mGoogleGames.onPauseGameClient();
		} else {
			mAmazonGames.onPauseGameClient();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		mNativeMethods.nativeOnStop();
		onStopPush();
		if (mIsGoogle) {
			mGoogleGames.onStopGameClient();
		} else {
			mAmazonGames.onStopGameClient();
		}
	}

	@Override
	protected void onDestroy() {
		// The native side is told first and the activity's own teardown runs last, after every
		// service has been shut.
		mNativeMethods.nativeOnDestroy(0);
		mBilling.onDestroy();
		mFacebook.onDestroy();
		// mFlurry stays null until setFlurry is called.
		if (mFlurry != null) {
			mFlurry.stop(this);
		}
		if (mIsGoogle) {
			mGoogleGames.onDestroyGameClient();
		} else {
			mAmazonGames.onDestroyGameClient();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to all three receivers in turn, whatever any of them does with it.
		mBilling.handleActivityResult(requestCode, resultCode, data);
		mGoogleGames.onActivityResult(requestCode, resultCode, data);
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// super is not called, so the system does not finish the activity; the native side decides
		// what back does.
		mNativeMethods.JNIPressBackButton();
	}

	/** Restarts the pause clock, so time spent in a full-screen ad does not count as a pause. */
	public void resetPauseTime() {
		mPauseTime = SystemClock.elapsedRealtime();
	}

	public void goImmersive() {
		// The three LAYOUT flags let the surface lay out under the bars, and IMMERSIVE_STICKY
		// hides the bars again after the user swipes them in.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	/** The data URI the game was launched with, or "" when there is none. */
	public String getLaunchUri() {
		Uri data = getIntent().getData();
		return (data != null) ? data.toString() : "";
	}

	public void setQuickblox(String appId, String authKey, String authSecret) {
		mChat.configure(appId, authKey, authSecret);
	}

	public void setFlurry(String apiKey, String adSpace, String pid) {
		// Each call replaces the earlier instance.
		mFlurry = new PDFlurry(apiKey, adSpace, (ViewGroup) findViewById(android.R.id.content), pid, this);
	}

	public PDNativeMethods getNativeMethods() {
		return mNativeMethods;
	}

	public PDIdentity getIdentity() {
		return mIdentity;
	}

	public PDSurfaceView getSurfaceView() {
		return mSurfaceView;
	}

	public PDWebViewController getWebViewController() {
		return mWebViewController;
	}

	public PDWebViewHandler getWebViewHandler() {
		return mWebViewHandler;
	}

	public PDChat getChat() {
		return mChat;
	}

	public PDBillingApi getBilling() {
		return mBilling;
	}

	public PDFacebook getFacebook() {
		return mFacebook;
	}

	public PDFlurry getFlurry() {
		return mFlurry;
	}

	public PDSuperSonic getSuperSonic() {
		return mSuperSonic;
	}

	public PDTinyLoot getTinyLoot() {
		return mTinyLoot;
	}

	public PDNanigans getNanigans() {
		return mNanigans;
	}

	public PDGooglePlayGamesManager GetGameClientManagerGoogle() {
		return mGoogleGames;
	}

	public PDAmazonGameCircleManager GetGameClientManagerAmazon() {
		return mAmazonGames;
	}

	public PDPushMessageReceivingService getPDPushMessageReceivingService() {
		// Reads the service's static field; this activity holds no reference of its own.
		return PDPushMessageReceivingService.mSelf;
	}
}
