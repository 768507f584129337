package com.solneren.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

/**
 * Holds the device's ANDROID_ID, an advertising id and a per-app random id.
 */
public class PDIdentity {

	private Context mContext;

	/// Advertising id; ANDROID_ID until the advertising id has been loaded
	private volatile String mAidfa = null;

	private String mAidfv = null;

	/// ANDROID_ID of the device
	private String mDeviceId = null;

	private String mDeviceAndroidId = null;

	/// Random id kept in this app's shared preferences
    private String mPid = null;

	public PDIdentity(Context context)
	{
		mContext = context;

		mDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		mAidfa = mDeviceId;
		
		/// Get pid, unique to this game.
		SharedPreferences settings = context.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
		
		// The random id is created once and stored in preferences named by the package. Every
		// later construction reads the same value back.
		mPid = settings.getString("DEVICE_ID", "");
		if(mPid=="")
		{
			/// no pid found, generate new one 
			mPid = UUID.randomUUID().toString();	
			
			SharedPreferences.Editor editor = settings.edit();
	        editor.putString("DEVICE_ID", mPid);
	        editor.commit();
	 	}
		
		/// Load the advertising id off the calling thread
		Thread thrd = new Thread()
		{
            @Override
            public void run()
            {
    			mAidfa = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

    			AdvertisingIdClient.Info adInfo  = null;
    			try 
    			{
    				adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
    				// On any of the caught failures, mAidfa keeps the ANDROID_ID value.
    				mAidfa = adInfo.getId();
    			} 
    			catch (GooglePlayServicesRepairableException e) 
    			{
    			} 
    			catch (GooglePlayServicesNotAvailableException e) 
    			{
    			} 
    			catch (IOException e) 
    			{
    			}
            }
        };
       
        thrd.start();
	}

	public String pId() {
		return mPid;
	}

	public String deviceId()	{ return mDeviceId; }

	/// Android Advertiser ID
	public String aIdfa() { return mAidfa; }

	public String aIdfv()	{ return mAidfv; }
	
	/** Replace the pid
	* */
	public void setPid(String value) {
		mPid = value;
		
	}
}
