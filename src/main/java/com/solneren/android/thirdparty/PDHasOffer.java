/*
 * Sets up the MobileAppTracker attribution SDK with the advertiser and conversion keys and the
 * calling activity's referral sources. It then resolves the device's advertising identity on a
 * background thread. When the Google advertising ID is available, it goes to the tracker together
 * with the limit-ad-tracking flag. When the lookup throws, the tracker gets the Android ID instead
 * and the exception message is kept. getAdvertisingId reads the result without waiting for the
 * thread, so it can return null early on.
 */
package com.solneren.android.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.helpshift.Log;
import com.mobileapptracker.MobileAppTracker;

import java.io.IOException;

public class PDHasOffer {

    private MobileAppTracker mAppTracker;
    /**
     * Both fields are volatile because the lookup thread writes them and getAdvertisingId reads
     * them from another thread.
     */
    private volatile String mFallBackToAndroidIdReason = null;
    private volatile String mAdvertisingId;


    public PDHasOffer(String key, String advKey, String convKey, String pid, final Context context) {
        MobileAppTracker.init(context, advKey, convKey);

        mAppTracker = MobileAppTracker.getInstance();
        // The context must be an Activity; the cast is repeated on the lookup thread for the
        // Android ID fallback.
        Activity act = (Activity)context;
        mAppTracker.setReferralSources(act);

        mAppTracker.setDebugMode(false);
        id(context);
    }

    /**
     * Returns whatever the lookup thread has stored so far. It only logs when the ID is still null
     * or when the Android ID fallback was taken.
     */
    public String getAdvertisingId() {
        if (mAdvertisingId == null) {
            Log.e("Identification", "Advertising ID not yet available");
        }

        if (mFallBackToAndroidIdReason != null) {
            Log.e("Identification", "this session fell back to the Andorid ID, reason : " + mFallBackToAndroidIdReason);
        }

        return mAdvertisingId;
    }

    /**
     * The advertising ID call is not made on the main thread here; it runs on a new thread and
     * returns nothing to the caller.
     */
    private void id(final Context CONTEXT) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Activity act = (Activity)CONTEXT;
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(CONTEXT);
                    // The tracker receives the limit-ad-tracking flag alongside the ID.
                    mAppTracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
                    mAdvertisingId = adInfo.getId();
                } catch (IOException e) {
                    // In the IOException branch the Android ID also becomes mAdvertisingId. The
                    // other catch branches only hand it to the tracker, so mAdvertisingId stays
                    // null on those paths.
                    mAppTracker.setGoogleUserId( Settings.Secure.getString( act.getContentResolver(), Settings.Secure.ANDROID_ID ) );
                    mAdvertisingId = Settings.Secure.getString( act.getContentResolver(), Settings.Secure.ANDROID_ID );
                    mFallBackToAndroidIdReason = e.getMessage();
                } catch (GooglePlayServicesNotAvailableException e) {
                    mAppTracker.setGoogleUserId( Settings.Secure.getString( act.getContentResolver(), Settings.Secure.ANDROID_ID ) );
                    mFallBackToAndroidIdReason = e.getMessage();
                } catch (GooglePlayServicesRepairableException e) {
                    mAppTracker.setGoogleUserId( Settings.Secure.getString( act.getContentResolver(), Settings.Secure.ANDROID_ID ) );
                    mFallBackToAndroidIdReason = e.getMessage();
                } catch (NullPointerException e) {
                    mAppTracker.setGoogleUserId( Settings.Secure.getString( act.getContentResolver(), Settings.Secure.ANDROID_ID ) );
                    mFallBackToAndroidIdReason = e.getMessage();
                }
            }
        }).start();
    }


    public MobileAppTracker tracker() {
        return mAppTracker;
    }


}
