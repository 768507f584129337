/*
 * Bridge between the native game library loaded as "pdandroid" and Android: native code calls the
 * JAVA_* methods, and Java sends results and events back through the declared native methods. The
 * constructor builds the keyboard, message-box, sound and file-system helpers, passing this object
 * as their callback, so typed text and button choices come back here and are relayed to
 * keyboardResult and messageBoxResult. Many other JAVA_* methods hand the call to objects owned by
 * PDMainActivity (billing, chat, web views, ad and game-service clients) and turn Java booleans
 * into 1 or 0 for native code. Shared state here is small: a static timer baseline, a cached
 * game-service availability value, an id reused by the Adjust events and a static reboot flag.
 */
package com.solneren.android.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.plugin.AdjustCriteo;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.helpshift.Helpshift;
import com.solneren.android.thirdparty.PDFacebook;
import com.solneren.android.thirdparty.PDTinyLoot;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PDNativeMethods implements
		PDFileSystem.AssetCallback,				//PDFileSystem
		PDFileSystem.SaveCallback,				//PDFileSystem
		PDMessageBox.Callback,					//PDMessageBox
		PDSoftKeyboard.Callback,
		PDFacebook.AssetCallback

{
	/**
	 * Log tag for this class; it is also used by the static Reboot method.
	 */
	private static final String TAG = "#PDNativeMethods";

	/**
	 * Static, so every instance shares one baseline: the first JAVA_GetMSTimer call stores its
	 * nanoTime here and later calls measure from it.
	 */
	static long nTimeFirst = 0;
	/**
	 * -1 means not yet checked; JAVA_GameCenterIsAvailable replaces it with 0 or 1 on first use
	 * and returns the cached value after that.
	 */
	private int GameCentreAvailable = -1;
	private int mCount=0;


	/* Local constructor */
	public PDNativeMethods(PDMainActivity activity) {
		// mFacebook is not created here. Facebook calls other than JAVA_FacebookisActive need
		// setFacebook to have been called first.
		mActivity = activity;
		// The keyboard and message box get this object as their callback, so their results arrive
		// in keyboardReadout and messageResult.
		mKeyboard = new PDSoftKeyboard(activity, this);
		mMessageBox = new PDMessageBox(activity, this);
		mSound = new PDSound(activity);
		mFileSystem = new PDFileSystem();
	}

	public void onPause()
	{
		// Only sound is paused and resumed here; the other helpers keep running through the
		// lifecycle.
		if (mSound != null)
		{
			mSound.onPause();
		}
	}

	public void onResume()
	{
		if (mSound != null)
		{
			mSound.onResume();
		}
	}

	/* Load the native library */
	static {
		// Runs when the class is initialised, before any native method can be called; if the
		// library cannot be loaded, an UnsatisfiedLinkError is thrown and no instance is created.
		System.loadLibrary("pdandroid");
	}

	/* Initialization method */
	public native void nativeInit();

	public native void nativeReInit();

	/* Instance method for game loop */
	public native void nativeRender();

	public native void nativeWait();

	public native void nativeResize(int width, int height);

	public native void nativeDone();


	/* Other native methods */
	public native void JNISetPointer(int aID, int aMODE, float x, float y);

	public native void JNIkeyboardHeight(int h);

	public native void JNIInputEvent( int mKeyCode, float mDownX, float mDownY );

	public native void keyboardReturn();

	/**
	 * Private: reached only through keyboardReadout, which PDSoftKeyboard calls with the finished
	 * text.
	 */
	private native void keyboardResult(String s);

	public native void JNISaveFileName( String name );

	public native void JNIStoreImageData( byte data[], int w, int h );

	public native void JNISaveDirs( int VersionCode, String externalStorageDir, String filesDir, String packageName );

	public native void JNIFileOpenAssetCallback( FileDescriptor fd, int loffset, int lsize );





	public native String getPARAMString(String s);

	public native int getPARAMInt(String s);

	public native int USEOGL2();


	public native String getIabTestPurchased();

	public native int getKeyboardExitOnReturn();

	public native int getPARAMLONGPAUSE();

	public native String getIabPublicKey();

	public native void nativeOnStart();

	public native void nativeOnStop();

	public native void nativeOnRestart();

	public native void nativeOnCreate();

	public native void nativeOnDestroy(int mINIT_PRESSED);

	public native void nativeOnResume();

	public native void nativeOnPause();

	public native int GetAndroidPlatform();

	public native void JNIConfigurationChanged(int mcc, int mnc, int orientation);

	public native void SetPushID(String pId);

	public native void SavePlayStoreId(String pId);

	public native void JNIPressBackButton();

	public native int JNIGetBackButtonGameCount();

	public native void WebViewZoomTrigger(int mode, int scale);

	public native void ANDSetMTouched();

	public native void ChatLoggedIn();

	public native void ChatNotLoggedIn();

	public native void ChatReceivedMessage(String room, String msg, String uid, int time);

	public native void ChatJoinedRoom(String room);

	public native void ChatReceivedAllowedUserList(String room, int count, String list);




	/************************************** Console ********************************************************/

	public void JAVA_Log(String message) {
		Log.d("#GShell", message);
	}

	public String JAVA_GetDeviceId() {
		// Taken from the activity's identity object; JAVA_GetDeviceIdFv returns the same pId
		// value.
		return mActivity.getIdentity().pId();
	}

	public String JAVA_GetDeviceIdFa() {
		String sId = mActivity.getIdentity().aIdfa();
		Log.d(TAG, "JAVA_GetDeviceIdFa=" + sId);
		return sId;
	}

	public String JAVA_GetDeviceIdFv(){
		return mActivity.getIdentity().pId();
	}

	public String JAVA_GetDeviceAndroidId(){
		return mActivity.getIdentity().deviceId();
	}

	public void JAVA_SetDeviceId(String id) {
		// Saved in the app's shared preferences under "DEVICE_ID"; the getters above read the
		// identity object, not this key.
		JAVA_StoreValue("DEVICE_ID", id);
	}

	public int JAVA_GetAndroidPlatform() {
		int platform = 0; //Default to google user first
		// The flavor comes from the string resource "app_build_flavor" and is looked up again on
		// every call, so getIsGoogle has no cached result. "google" maps to 0, "amazon" to 1, and
		// any other value stays at the default 0.
		String flavor = mActivity.getString(mActivity.getResources().getIdentifier("app_build_flavor", "string", mActivity.getPackageName()));
		if(flavor != null)
		{
			if(flavor.equals("google"))
				platform = 0;
			if(flavor.equals("amazon"))
				platform = 1;
		}
		return platform;
	}

	public String JAVA_GetSysString(int n) {
		// 0 gives the model, 1 the brand, 2 the OS release and 3 "language-country" such as
		// "en-US"; any other n returns null.
		String s = null;
		if (n == 0)
			s = android.os.Build.MODEL;
		if (n == 1)
			s = android.os.Build.BRAND;
		if (n == 2)
			s = android.os.Build.VERSION.RELEASE;
		if (n == 3) {
			String lang = mActivity.getResources().getConfiguration().locale.getLanguage();
			String country = mActivity.getResources().getConfiguration().locale.getCountry();
			s = String.format("%s-%s", lang, country);
		}

		return s;
	}

	public int JAVA_GetNetworkReachable() {
		ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Any active network counts as reachable, whatever its type; no active network gives 0.
		if (cm.getActiveNetworkInfo() == null) {
			return 0;
		}
		else
			return 1;
	}

	public int JAVA_NetworkIsWifi() {
		ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isConnectedToWifi = false;
		NetworkInfo[] netinfo = cm.getAllNetworkInfo();
		NetworkInfo ni = null;
		// Walks every network the system reports and stops at the first connected one whose type
		// name is "WIFI", ignoring case; none found gives 0.
		for (int i = 0; i < netinfo.length; i++) {
			ni = netinfo[i];
			String typeName = ni.getTypeName();
			boolean connected = ni.isConnected();
			if (typeName.equalsIgnoreCase("WIFI")) {
				if (connected) { //Should not need this, but doing for sanity:
					isConnectedToWifi = true;
					break;
				}
			}
		}

		return isConnectedToWifi ? 1 : 0;
	}

	public void JAVA_ExitRequested() {
		mActivity.finish();
	}

	public void JAVA_ANDROID_Quit() {
		mActivity.finish();
	}

	public void JAVA_GetDirs() {
		String externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		String filesDir = mActivity.getFilesDir().getAbsolutePath();
		String packageName = mActivity.getPackageName();
		// Stays 0 if the package lookup fails, and native code still receives the three paths.
		int versionCode = 0;
		try {
			PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (Exception e) {
		}

		JNISaveDirs(versionCode, externalStorageDir, filesDir, packageName);
	}

	public String JAVA_GetValue(String key) {
		Context mContext = mActivity.getApplicationContext();
		// Preferences file named after the package in private mode; JAVA_StoreValue writes to the
		// same file. A missing key returns "".
		SharedPreferences sharedPref = mActivity.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
		return sharedPref.getString(key, "");
	}

	public void JAVA_StoreValue(String key, String value) {
		Log.d(TAG, "DtoreValue " + key + " = " + value);
		Context mContext = mActivity.getApplicationContext();
		SharedPreferences sharedPref = mActivity.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(key, value);
		// commit writes at once and blocks until the write finishes, so a JAVA_GetValue right
		// after sees the new value.
		editor.commit();
	}

	public String JAVA_GetLaunchUri() {
		return mActivity.getLaunchUri();
	}

	public int JAVA_GetMSTimer() {
		long nTime = System.nanoTime();
		// The first call sets the baseline and returns 0.
		if (nTimeFirst == 0)
			nTimeFirst = nTime;
		// Milliseconds since the first call, so 2.5 s after it returns 2500.
		return (int) ( (nTime - nTimeFirst) / 1000000);
	}

	/**
	 * Seconds since the Unix epoch, with milliseconds dropped by integer division and the result
	 * cut to an int.
	 */
	public int JAVA_GetUnixTime() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	public void JAVA_OpenURL(String url) {

		if (url.contains("market://") == true || url.contains("amzn://")) {
			JAVA_MarketLaunchAppStore(url);
		} else {
			mActivity.getWebViewHandler().open(url);
		}

	}

	public void JAVA_MarketLaunchAppStore(String url) {

		Log.d("#MarketLaunchAppStore+", "id=" + url);
		mActivity.getWebViewHandler().launchAppStore(url);
		Log.d("#MarketLaunchAppStore+", "id=" + url);

	}

	/* Keyboard Input */
	public void JAVA_OpenKeyboard(String inittext, int maxlen) {
		mKeyboard.open(inittext, maxlen);
	}

	public void JAVA_CloseKeyboard() {
		mKeyboard.close();
	}

	public int JAVA_ReadKeyboard() {
		return mKeyboard.read();
	}

	public void JAVA_ReadKeyboardHeight() {
		// Keyboard height is the root view's height minus the bottom of the visible frame. For
		// example a 1920-pixel view with a visible frame ending at 1200 sends 720 to
		// JNIkeyboardHeight.
		Rect r = new Rect();
		View rootview = mActivity.getWindow().getDecorView();
		View view = rootview.getRootView();
		view.getWindowVisibleDisplayFrame(r);
		int viewBottom = r.bottom;
		int screenHeight = rootview.getHeight();
		mActivity.getNativeMethods().JNIkeyboardHeight(screenHeight - viewBottom);
	}

	public void JAVA_SetKeyboardText(String text) {
		mKeyboard.setText(text);
	}

	@Override
	public void keyboardReadout(String outp) {
		// Forwards text from PDSoftKeyboard to native code through the private keyboardResult.
		keyboardResult(outp);
	}

	/* Message Box */
	public void JAVA_MessageBox(String title, String body, String btn1, String btn2) {
		mMessageBox.show(title, body, btn1, btn2);
	}

	private native void messageBoxResult(int s);

	@Override
	public void messageResult(int result) {
		// Forwards the index of the pressed message-box button to native code through
		// messageBoxResult.
		messageBoxResult(result);
	}

	/* Social Web */
	public void JAVA_SendEmail(String text, String subject, String to) {
		PDEmail.send(mActivity, text, subject, to);
	}

	/* Facebook */
	public void JAVA_Facebooklogin() {
		mFacebook.login();
	}

	public void JAVA_Facebooklogout() {
		mFacebook.logout();
	}

	public int JAVA_FacebookisActive() {
		// Only this Facebook method checks for a missing mFacebook; it reports 0 in that case.
		if (mFacebook == null)
			return 0;
		return mFacebook.isActive();
	}

	public String JAVA_FacebookGetPlayerToken() {
		return mFacebook.getToken();
	}

	public void JAVA_FacebookloadDetails() {
		mFacebook.loadDetails();
	}

	public String JAVA_FacebookGetPlayerName() {
		return mFacebook.getUserName();
	}

	public String JAVA_FacebookGetPlayerID() {
		return mFacebook.getUserId();
	}

	public void JAVA_FacebookMakeRequest(String msg, String friendslist, String data) {
		mFacebook.makeRequest(msg, friendslist, data);
	}

	public String JAVA_FacebookGetRequestId() {
		return mFacebook.getCurrentRequestId();
	}

	public String JAVA_FacebookCheckForNotifications() {
		return mFacebook.checkForNotifications();
	}

	public void JAVA_GetFriendPic(String id) {
		// Passes this object as the callback that receives the loaded picture.
		mFacebook.requestProfilePic(id, this);
	}

	public void JAVA_FacebookAskForInvitableFriends() {
		mFacebook.requestInvitableFriends();
	}

	public int JAVA_FacebookGetNumFriends() {
		return mFacebook.getNumFriends();
	}

	public String JAVA_FacebookGetFriendData(int idx, int prm) {
		return mFacebook.getFriendData(idx, prm);
	}

	public void JAVA_FacebookGetPermission(String name) {
		mFacebook.requestPermission(name);
	}

	public int JAVA_FacebookCheckPermission(String name) {
		// Converts the granted flag to 1 or 0 for native code.
		return mFacebook.isPermissionGranted(name) ? 1 : 0;
	}

	public void JAVA_FacebookRefreshPermissions() {
		mFacebook.refreshPermissions();
	}

	public String JAVA_FacebookGetRefURL() {
		return mFacebook.getRefUrl();
	}

	public void JAVA_FacebookShowMFS() {
	} //TODO: inapp or webbased?!

	/* File System  */
	public int JAVA_GetPhysMem() {
		return PDFileSystem.getPhysMem();
	}


	public void JAVA_FileOpenAsset(String fname) {
		// Static call; this object is the AssetCallback that gets the opened asset.
		PDFileSystem.fileOpenAsset(mActivity, fname, this);
	}

	public int JAVA_FileGetFiles() {
		return mFileSystem.getNumFiles(mActivity, this);
	}

	public List<File> JAVA_FileGetFilesFromDirectory(File aStartingDir) {
		return mFileSystem.getFiles(aStartingDir);
	}

	public void JAVA_CreateDirectory(String name) {
		mFileSystem.mkdir(mActivity,name);
	}

	public void JAVA_DeleteFile(String fileName) {
		mFileSystem.delete(fileName);
	}

	/* Sound */
	public int JAVA_SamplePlay(int JSampleID, int Loop, float Volume, float Pitch, float Pan) {
		return mSound.playSample(JSampleID, Loop, Volume, Pitch, Pan);
	}

	public void JAVA_SampleVolume(int JStreamID, float Volume) {
		// The same volume goes to both the left and the right channel.
		mSound.getPool().setVolume(JStreamID, Volume, Volume);
	}

	public void JAVA_SampleStop(int JStreamID) {
		mSound.getPool().stop(JStreamID);
	}

	public void JAVA_SamplePause(int JStreamID) {
		mSound.getPool().pause(JStreamID);
	}

	public void JAVA_SampleUnPause(int JStreamID) {
		mSound.getPool().resume(JStreamID);
	}

	public int JAVA_SampleLoad(String sampleName) {
		return mSound.load(sampleName);
	}

	public void JAVA_SampleDelete(int JSampleID) {
		mSound.delete(JSampleID);
	}

	public void JAVA_MusicVolume(float Volume) {
		mSound.setVolume(Volume);
	}

	public void JAVA_MusicPrepare(String MusicName, int Looping) {
		// 0 means play once; any other value, negative ones included, turns looping on.
		mSound.prepareMusic(MusicName, Looping==0 ? false : true);
	}

	public void JAVA_MusicStop() {
		mSound.stopMusic();
	}

	public void JAVA_MusicPause() {
		mSound.pauseMusic();
	}

	public void JAVA_MusicStart() {
		mSound.startMusic();
	}

	/* Chat */
	public void JAVA_ChatReset() {
		mActivity.getChat().reset();
	}

	public void JAVA_ChatUpdate() {
		mActivity.getChat().sendPresence();
	}

	public void JAVA_ChatLogin(String userName, String userPass) {
		mActivity.getChat().logIn(userName, userPass);
	}

	public void JAVA_ChatLogout() {
		mActivity.getChat().LogOut();
	}

	public void JAVA_ChatSendMessage(String roomName, String message, int saveToHistory) {
		mActivity.getChat().sendMessage(roomName, message);
	}

	public void JAVA_ChatJoinRoom(String roomName, int numHistory) {
		mActivity.getChat().joinRoom(roomName, numHistory);
	}

	public void JAVA_ChatLeaveRoom(String roomName) {
		mActivity.getChat().leaveRoom(roomName);
	}

	public void JAVA_ChatRequestUsers(String roomName) {
		mActivity.getChat().requestUsers(roomName);
	}

	public void JAVA_ChatSetIds(int appId, String servicekey, String servicesecret, String accountkey) {
		// The numeric app id is passed as decimal text, for example 1234 becomes "1234".
		mActivity.setQuickblox(Integer.toString(appId), servicekey, servicesecret);
	}

	//In-App Purchases
	public void JAVA_PlayStoreInit() {
		mActivity.getBilling().initialise();
	}


	public int JAVA_MarketBillingSupported() {
		// Returns 0 when the billing object is missing or not yet initialised, and 1 only when it
		// reports itself initialised.
		boolean isInitialised =
				(mActivity.getBilling() == null) ? false:
				(mActivity.getBilling().isInitialised());
		return (isInitialised ? 1 : 0);
	}

	public void JAVA_MarketRestoreTransactions() {
		Log.d("PDNativeMethods", "Implement : JAVA_MarketBillingRestoreTransactions (no Android implementation)" );
	}

	public void JAVA_RegisterProductID(String Pid) {
		Log.d("PDNativeMethods", "JAVA_RegisterProductID : " + Pid);
		mActivity.getBilling().registerProductId(Pid);
	}

	public void JAVA_RequestProductData(int howmany) {
		Log.d("PDNativeMethods", "JAVA_RequestProductData " + howmany);
		mActivity.getBilling().sendProductsQuery();
	}

	public int JAVA_RequestProductDataResponce(int textObject) {
		Log.d("PDNativeMethods", "JAVA_RequestProductDataResponce");
		boolean inventoryReady = mActivity.getBilling().isInventoryReady();
		// Returns 1 once the billing object reports its inventory ready, otherwise 0.
		return (inventoryReady ? 1 : 0);
	}

	public String JAVA_GetPriceForID(String Pid) {
		Log.d("PDNativeMethods", "JAVA_GetPriceForID");
		return mActivity.getBilling().getProductPrice(Pid);
	}

	public String JAVA_GetTitleForID(String Pid) {
		Log.d("PDNativeMethods", "JAVA_GetTitleForID");
		return mActivity.getBilling().getProductTitle(Pid);
	}

	public String JAVA_GetDescriptionForID(String Pid) {
		return mActivity.getBilling().getProductDescription(Pid);
	}

	public String JAVA_GetCountryCode() {
		// The locale's country code, for example "CA" for fr-CA.
		return mActivity.getResources().getConfiguration().locale.getCountry();
	}

	public String JAVA_GetCurrencyCode() {
		String code = null;
		try {
			// Currency.getInstance throws when the locale's country has no currency, for example a
			// locale with only a language, and the default locale is then used. fr-CA gives "CAD".
			code = Currency.getInstance(mActivity.getResources().getConfiguration().locale).getCurrencyCode();
		} catch (Exception e) {
			code = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
		}
		return code;
	}

	public void JAVA_MakePaymentForID(String Pid) {
		mActivity.getBilling().makePurchase(Pid);
	}

	public String JAVA_TransactionReceipt() {
		String receipt = mActivity.getBilling().getReceipt();
		return receipt;
	}

	public String JAVA_TransactionSignature() {
		return mActivity.getBilling().getSignature();
	}

	public void JAVA_MarketRequestPurchase(int purchaseItem) {
		Log.d("PDNativMEthods","JAVA_MarketRequestPurchase (an iOS call) " + purchaseItem);
	}

	public int JAVA_TransactionComplete() {
		return mActivity.getBilling().isTransactionComplete() ? 1 : 0;
	}

	public int JAVA_TransactionCancelled() {
		return mActivity.getBilling().isTransactionCancelled() ? 1 : 0;
	}

	public void JAVA_TransactionIsValidated( String id ) {

		mActivity.getBilling().transactionIsValidated( id );

	}


	// Nanigans
	public void JAVA_NanigansTrackEvent(String uid, String type, String name){
		if(PDMainActivity.DEBUG){
			// In DEBUG builds a fixed id replaces the caller's uid; type and name pass through
			// unchanged.
			mActivity.getNanigans().track("222", type, name);
		}else{
			mActivity.getNanigans().track(uid, type, name);
		}
	}

	// Adverts
	public int JAVA_OfferwallSupported() {
		// Offerwall and video ads are reported as supported only on the google flavor.
		return getIsGoogle() ? 1 : 0;
	}
	public int JAVA_VideoAdvertsSupported() {
		return getIsGoogle() ? 1 : 0;
	}

	public void JAVA_Flurry_Init(String pid){
		// Both ids are read from native parameters through getPARAMString; pid is passed through
		// as given.
		mActivity.setFlurry( mActivity.getNativeMethods().getPARAMString("AND_FLURRY_ID"), mActivity.getNativeMethods().getPARAMString("AND_FLURRY_AD_SPACE"), pid );
	}


	public int JAVA_Flurry_IsAdReady(){
		// Returns 0 when no ad object exists, otherwise whatever adReady reports.
		return (mActivity.getFlurry() == null) ? 0 : mActivity.getFlurry().adReady() ;
	}

	public void JAVA_Flurry_ShowAd(int x){
		if( mActivity.getFlurry() !=null ){
			mActivity.getFlurry().showPendingAd();
		}
	}

	public int JAVA_Flurry_IsAdFinished(){
		int i = 0;
		// Reports finished (1) only when an ad object exists and nothing is playing; a missing
		// object gives 0.
		if( mActivity.getFlurry() !=null ){
			boolean isPlaying = mActivity.getFlurry().adIsPlaying();
			if( !isPlaying ){
				i=1;
			}
		}
		return i;
	}

	public void JAVA_Flurry_StopAd(int x){
		if( mActivity.getFlurry() !=null){
			mActivity.getFlurry().stopCurrentAd();
		}
	}

	public void JAVA_Flurry_PrepareAd(){
		if( mActivity.getFlurry() !=null ){
			if( mActivity.getFlurry() != null ){
				mActivity.getFlurry().fetchAd();
			} else {
				Log.e("PDNativeMethods", "Flurry not found");
			}
		}
	}

	public void JAVA_Flurry_TrackEvent(String uid, String type, String name){
		if( mActivity.getFlurry() != null ){
			Log.e("PDNativeMethods", "Implement : JAVA_Flurry_TrackEvent" );
		}
	}

	public int JAVA_Flurry_DidFinishVideo(){
		int i =0;
		if( mActivity.getFlurry() !=null ){
			// 1 only when the ad object exists and reports the video as completed.
			boolean completed = mActivity.getFlurry().adCompleted();
			if( completed ){
				i=1;
			}
		}
		return i;
	}

	public void JAVA_ConvertToLocalCurrency( String p, float q){
		Log.e("PDNativeMethods", "Implement : JAVA_ConvertToLocalCurrency" );
	}


	public void JAVA_showFAQ(String p, String keys, String tags){
		Log.e("PDNativeMethods", "Implement : JAVA_showFAQ" );

		Helpshift.setUserIdentifier(p);

		// A tag string like "a;b" becomes {"a","b"}, stored under "hs-tags" inside
		// "hs-custom-metadata". Because String.split drops trailing empty strings, "a;b;" gives
		// the same two tags. Null or empty tags show the plain FAQ screen.
		if( tags!=null && !tags.isEmpty() ){

			String[] tags_array = tags.split(";");
			HashMap<String, String[]> inner = new HashMap<>();
			inner.put("hs-tags", tags_array);
			HashMap<String, HashMap<String, String[]>> meta = new HashMap<>();
			meta.put("hs-custom-metadata", inner);
			Helpshift.showFAQs(mActivity, meta);

		} else {
			Helpshift.showFAQs(mActivity);
		}
	}

	public void JAVA_showConv(){
		Log.e("PDNativeMethods", "Implement : JAVA_showConv" );
		Helpshift.showConversation( mActivity );
	}

	/* Tapjoy video ads */
	public void JAVA_Tapjoy_Init(String uid) {
		Log.e("PDNativeMethods", "Implement : JAVA_Tapjoy_Init");
	}

	public int JAVA_Tapjoy_IsAdReady() {
		Log.e("PDNativeMethods", "Implement : JAVA_Tapjoy_IsAdReady");
		return -1;
	}

	public void JAVA_Tapjoy_ShowAd(int x) {
		Log.e("PDNativeMethods", "Implement : JAVA_Tapjoy_ShowAd");
	}

	public int JAVA_Tapjoy_IsAdFinished() {
		// Defaults to finished (1); it reports 0 only when the getSuperSonic() object exists, is
		// initialised and still has offers.
		int i = 1;
		if (mActivity.getSuperSonic() != null && mActivity.getSuperSonic().isInitialised() )
		{
			Boolean noMoreOffers = mActivity.getSuperSonic().isNoMoreOffers();
			if (noMoreOffers == false)
				i = 0;
		}
		return i;
	}

	public void JAVA_Tapjoy_StopAd(int x) {
		Log.e("PDNativeMethods", "Implement : JAVA_Tapjoy_StopAd");
	}

	public void JAVA_Tapjoy_PrepareAd() {
		Log.e("PDNativeMethods", "Implement : JAVA_Tapjoy_PrepareAd");
	}

	public void JAVA_Tapjoy_ShowOfferWall() {
		Log.e("PDNativeMethods", "Implement : JAVA_Tapjoy_ShowOfferWall");
	}

	/* Supersonic */
	public void JAVA_SUPERSONIC_Init(String uid) {
		mActivity.getSuperSonic().init(uid);
	}

	public int JAVA_SUPERSONIC_IsAdReady() {
		return mActivity.getSuperSonic().isAdReady();
	}

	public void JAVA_SUPERSONIC_ShowAd(int x) {
		mActivity.getSuperSonic().showVideo();
	}

	public int JAVA_SUPERSONIC_IsAdFinished() {
		boolean finished = mActivity.getSuperSonic().adIsFinished();
		// Converts the finished flag to 1 or 0.
		return (finished == false) ? 0 : 1;
	}

	public void JAVA_SUPERSONIC_StopAd(int x) {
		Log.d("PDNativeMethods", "Called (not implemented) : JAVA_SUPERSONIC_StopAd");
	}

	public void JAVA_SUPERSONIC_PrepareAd() {
		mActivity.getSuperSonic().prepareAd();
	}

	public void JAVA_SUPERSONIC_ShowOfferWall() {
		mActivity.getSuperSonic().showOfferwall();
	}

	/* TrialPay */
	public int JAVA_TRIALPAY_IsAdFinished() {
		// Same rule as JAVA_Tapjoy_IsAdFinished, 1 when there are no more offers, but without its
		// null and initialisation checks.
		boolean noMoreOffers = mActivity.getSuperSonic().isNoMoreOffers();
		return (noMoreOffers == false) ? 0 : 1;
	}

	public void JAVA_TRIALPAY_ShowOfferWall()
	{
	}

	public void JAVA_TRIALPAY_Init(String pid)
	{
		Log.e("PDNativeMethods", "Implement : JAVA_TRIALPAY_Init");
	}

	/* HasOffers */
	private String mPid = null;
	public void JAVA_HASOFFER_Init(String pid, String fbid) {
		// Stored id reused as the user id by JAVA_HASOFFER_LogOn and by every AdjustCriteo call
		// below; it is null until this runs.
		mPid = pid;
	}

	public void JAVA_HASOFFER_LogOn() {
		// No event is sent until JAVA_HASOFFER_Init has stored an id. The event token is the
		// native parameter "PARAM_AND_ADJUSTLOGIN".
		if (mPid != null) {
			AdjustEvent event = new AdjustEvent(getPARAMString("PARAM_AND_ADJUSTLOGIN"));
			event.addCallbackParameter("user_id", mPid);
			Adjust.trackEvent(event);
		}
	}

	public void JAVA_Criteo_ViewListing(String eventId, String productId1, String productId2, String productId3) {
		AdjustEvent event = new AdjustEvent(eventId);
		// Always builds a list of exactly three ids, in the order given.
		List<String> productIds = Arrays.asList(productId1, productId2, productId3);
		AdjustCriteo.injectViewListingIntoEvent(event, productIds, mPid);
		Adjust.trackEvent(event);
	}

	public void JAVA_Criteo_ViewProduct(String eventId, String productId1) {
		AdjustEvent event = new AdjustEvent(eventId);
		AdjustCriteo.injectViewProductIntoEvent(event, productId1, mPid);
		Adjust.trackEvent(event);
	}

	public void JAVA_Criteo_UserLevel(String eventId, int lvl) {
		AdjustEvent event = new AdjustEvent(eventId);
		AdjustCriteo.injectUserLevelIntoEvent(event, lvl, mPid);
		Adjust.trackEvent(event);
	}


	/**
	 * Adjust - public
	 */
	public void JAVA_Criteo_GemCount(String eventId, int gems) {
		AdjustEvent event = new AdjustEvent(eventId);
		// The gem count is sent as decimal text, for example 25 becomes "25".
		String gemString = ""+gems;
		AdjustCriteo.injectCustomEvent2IntoEvent(event, gemString, 0, mPid);
		Adjust.trackEvent(event);
	}

	public void JAVA_Adjust_TrackEvent(String eventId) {
		AdjustEvent event = new AdjustEvent(eventId);
		Adjust.trackEvent(event);
	}

	public void JAVA_NotifySessionIsActive() {
		PDTinyLoot tl = mActivity.getTinyLoot();
		// Pings only when the activity has a PDTinyLoot object; otherwise the call does nothing.
		if (tl != null) {
			tl.ping();
		}
	}


	/**
	* WebView Controller
	*/
	public void JAVA_WebViewController_OpenURL_Sized(String url, int index, int x1, int y1, int x2, int y2)
	{
		mActivity.getWebViewController().OpenURL_Sized(url, index, x1, y1, x2, y2);
	}

	public void JAVA_WebViewController_MoveURL_Sized(int index, int x1, int y1, int x2, int y2)
	{
		mActivity.getWebViewController().MoveURL_Sized(index, x1, y1, x2, y2);
	}

	public void JAVA_WebViewController_CloseURL(int index)
	{
		mActivity.getWebViewController().CloseURL(index);
	}

	public void JAVA_WebViewController_SetURL_Flags(int index, int flags)
	{
		mActivity.getWebViewController().SetURL_Flags(index, flags);
	}

	public void JAVA_WebViewController_SetCancelSize(int x, int y, int w, int h)
	{
		mActivity.getWebViewController().setCancelSize(x, y, w, h);
	}

	public void JAVA_SetHelpShiftPushID(String pushID)
	{
	}


	/************************************** GameClient ******************************************/

	public boolean getIsGoogle() {
		// True only when JAVA_GetAndroidPlatform returns 0. Each game-service method below uses
		// this to pick between the Google and Amazon client managers.
		return JAVA_GetAndroidPlatform() ==0;

	}

	public int JAVA_GameCenterIsAvailable() {
		// A cached 0 or 1 is returned without checking again.
		if (GameCentreAvailable!=-1)
		{
			return GameCentreAvailable;
		}

		//Check existence of appropriate files:
		if (getIsGoogle()==false)
		{
			String apiFile = "api_key.txt";
			//Does this file exist in Assets?
			AssetManager assets = mActivity.getResources().getAssets();
			String[] assetsList;
			try
			{
				// Lists only the top level of the assets folder, so the key file counts only
				// there; an IOException caches 0.
				assetsList = assets.list("");
			}
			catch (IOException e)
			{
				Log.d(TAG, "amazon game circle not supported");
				GameCentreAvailable = 0;
				return GameCentreAvailable;
			}

			//Check for existence:
			GameCentreAvailable = 0;
			for (int f = 0; f < assetsList.length; f++)
			{
				// The name match ignores case, so "API_KEY.TXT" also counts.
				if ( assetsList[f].equalsIgnoreCase( apiFile ))
				{
					GameCentreAvailable = 1;
					break;
				}
			}
		}
		else
		{
			// getIdentifier returns 0 when no "playstore_app_id" string resource exists, and
			// availability is then cached as 0.
			int id = mActivity.getResources().getIdentifier("playstore_app_id", "string", mActivity.getPackageName());
			if (id!=0)
			{
				GameCentreAvailable = 1;
			}
			else
			{
				GameCentreAvailable = 0;
			}
		}

		return GameCentreAvailable;
	}


	public int JAVA_GameCenterIsLoggedIn() {

		// Starts at 1 and drops to 0 when the Google client is not connected, or when the Amazon
		// client is missing or not signed in.
		int loggedIn = 1;
		if (getIsGoogle() == true) {
			if (mActivity.GetGameClientManagerGoogle().GetGoogleApiClient().isConnected() == false )
				loggedIn = 0;
		} else {
			if (mActivity.GetGameClientManagerAmazon().GetAmazonGamesClient() != null) {
				if (mActivity.GetGameClientManagerAmazon().GetIsSignedIn() == false)
					loggedIn = 0;
			} else {
				loggedIn = 0;
			}
		}
		return loggedIn;
	}

	public void JAVA_GameCenterLogin() {

		if (getIsGoogle() == true)
		{
			// Both flags are set before connect() so they are already in place when this
			// user-started connection begins.
			mActivity.GetGameClientManagerGoogle().mAllowAccountChooserPopup = true;
			mActivity.GetGameClientManagerGoogle().mPlayerClickedToConnect = true;
			mActivity.GetGameClientManagerGoogle().GetGoogleApiClient().connect();
		}
		else
			mActivity.GetGameClientManagerAmazon().ShowSignInPage();
	}

	public void JAVA_GameCenterStartupLogin()
	{
		if (getIsGoogle() == true)
		{
			// Skips onStartGameClient while a connection is already under way, so a second attempt
			// is not started.
			if( ! mActivity.GetGameClientManagerGoogle().GetGoogleApiClient().isConnecting() )
			{
				mActivity.GetGameClientManagerGoogle().onStartGameClient();
			}

		}
		else
			mActivity.GetGameClientManagerAmazon().ShowSignInPage();
	}

	public void JAVA_GameCenterSubmitAchievement(String achievementId, float percentage) {
		if (getIsGoogle() == true)
		{
			if (mActivity.GetGameClientManagerGoogle().GetAchievements().get(achievementId) != null)
			{
				// Unlock is sent only for 100 percent or more on an achievement not yet unlocked.
				// Lower percentages and ids missing from the map are ignored on Google.
				boolean isUnlocked = mActivity.GetGameClientManagerGoogle().GetAchievements().get(achievementId).getState() == Achievement.STATE_UNLOCKED;
				if (percentage >= 100f && isUnlocked == false)
					Games.Achievements.unlock(mActivity.GetGameClientManagerGoogle().GetGoogleApiClient(), achievementId);
			}
		}
		else
			mActivity.GetGameClientManagerAmazon().SubmitAchievement(achievementId, percentage);
	}

	public void JAVA_GameCenterShowAchievements() {
		if (getIsGoogle() == true)
			mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mActivity.GetGameClientManagerGoogle().GetGoogleApiClient()),0);
		else
			mActivity.GetGameClientManagerAmazon().ShowAchievements();
	}

	public String JAVA_GameCenterGetId() {
		// Returns the account of whichever platform getIsGoogle picks.
		return (getIsGoogle() == true) ? mActivity.GetGameClientManagerGoogle().GetGooglePlayAccount() : mActivity.GetGameClientManagerAmazon().GetAmazonAccount();
	}


	/******************************* PDPush ***************************************/

	public int JAVA_GetRemoteNotifJobId()
	{
		return PDPushMessageReceivingService.GetRemoteNotifJobId();
	}

	public int JAVA_GetRemoteNotifAction()
	{
		return PDPushMessageReceivingService.GetRemoteNotifAction();
	}

	public String JAVA_GetRemoteNotifSource()
	{
		return PDPushMessageReceivingService.GetRemoteNotifSource();
	}

	public void JAVA_SendLocalNotification(String message, float delay, int remove)
	{
		PDPush.sendLocalNotification(message, delay, remove);
	}


	public void setFacebook(PDFacebook facebook) {
		// Until this is called, every Facebook method except JAVA_FacebookisActive works on a null
		// mFacebook.
		this.mFacebook = facebook;
	}

	public void JAVA_FBADS_Init(String s) {
		// The FBADS calls go to the activity's getFacebook() object, not to the mFacebook field
		// set by setFacebook.
		mActivity.getFacebook().FBADS_Init(s);
	}

	public int JAVA_FBADS_IsAdReady() {
		return mActivity.getFacebook().FBADS_IsAdReady();
	}

	public void JAVA_FBADS_ShowAd(int i) {
		mActivity.getFacebook().FBADS_ShowAd(i);
	}

	public int JAVA_FBADS_IsAdFinished() {
		return mActivity.getFacebook().FBADS_IsAdFinished();
	}

	public void JAVA_FBADS_StopAd(int i) {
		mActivity.getFacebook().FBADS_StopAd(i);
	}

	public void JAVA_FBADS_PrepareAd() {
		mActivity.getFacebook().FBADS_PrepareAd();
	}

	public void JAVA_FBADS_ShowOfferWall() {
		mActivity.getFacebook().FBADS_ShowOfferWall();
	}

	public static native void JNISTKAvailable(int supported);
	public static native void JNISTKSubscribed(int subscribed);

	/**
	 * Static, so the flag outlives any single instance.
	 */
	public static boolean RebootFlag = false;

	public void JAVA_Reboot() {
		// Only sets the flag; no restart happens until Reboot is called.
		RebootFlag = true;
	}

	/**
	 * Each null check logs and returns without restarting, so a failed lookup leaves the app
	 * running.
	 */
	public static void Reboot(Context c)
	{
		try
		{
			if(c == null)
			{
				Log.e(TAG, "Was not able to restart application, Context null"); return;
			}

			PackageManager pm = c.getPackageManager();
			if(pm == null)
			{
				Log.e(TAG, "Was not able to restart application, PM null"); return;
			}

			Intent mStartActivity = pm.getLaunchIntentForPackage(c.getPackageName());
			if(mStartActivity == null)
			{
				Log.e(TAG, "Was not able to restart application, mStartActivity null"); return;
			}

			// CLEAR_TOP so the launch activity starts on a cleared task instead of being stacked
			// on top.
			mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			int mPendingIntentId = 223344;
			// FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code,
			// so repeated reboots schedule just one launch.
			PendingIntent mPendingIntent = PendingIntent.getActivity(c, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager mgr = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);

			// The launch is scheduled 100 ms ahead on the wall clock.
			long lTime = System.currentTimeMillis() + 100;
			mgr.set(AlarmManager.RTC, lTime, mPendingIntent);
			// Ends the process right away; the alarm survives the exit and starts the launch
			// activity again.
			System.exit(0);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Was not able to restart application" );
		}
	}


	/************************** Local Members *****************************/
	private PDMainActivity mActivity;
	/**
	 * The four helpers below are created once in the constructor and are never replaced.
	 */
	private PDSoftKeyboard mKeyboard;
	private PDMessageBox mMessageBox;
	private PDFacebook mFacebook;
	private PDSound mSound;
	private PDFileSystem mFileSystem;
}
