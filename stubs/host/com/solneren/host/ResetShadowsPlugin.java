// Called by Robolectric inside the sandbox before every test (named in stubs/data/META-INF/services).
// Robolectric reuses one sandbox and keeps static fields, so this gives each test what a new process
// has: fresh stand-ins and the program's static fields at their start values.
package com.solneren.host;

import java.lang.reflect.Field;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public class ResetShadowsPlugin implements TestEnvironmentLifecyclePlugin {
	@Override
	public void onSetupApplicationState() {
		ShadowPDNativeMethods.reset();
		PlayBilling.reset();
		com.google.android.gms.common.GooglePlayServicesUtil.reset();
		com.facebook.Session.reset();
		com.quickblox.chat.QBChatService.reset();
		com.amazon.device.iap.PurchasingService.reset();
		com.amazon.ags.api.AmazonGamesClient.reset();
		com.flurry.android.FlurryAgent.reset();
		com.supersonic.mediationsdk.sdk.SupersonicFactory.reset();
		com.tinyloot.sdk.v3.TinyLoot.reset();
		com.nanigans.android.sdk.NanigansEventManager.reset();
		com.adjust.sdk.Adjust.reset();
		com.helpshift.Helpshift.reset();

		String core = "com.solneren.android.core.";
		set(core + "PDMainActivity", "sActivity", null);
		set(core + "PDRenderer", "SurfaceCreatedFlag", false);
		set(core + "PDNativeMethods", "RebootFlag", false);
		set(core + "PDNativeMethods", "nTimeFirst", 0L);
		set(core + "PDPush", "mActivity", null);
		set(core + "PDPush", "inBackground", true);
		set(core + "PDPushMessageReceivingService", "mSelf", null);
		set(core + "PDPushMessageReceivingService", "usePush", true);
		set(core + "PDPushMessageReceivingService", "remoteNotifsNumber", 0);
		set(core + "PDPushMessageReceivingService", "remoteNotifsJobIds", null);
		set(core + "PDPushMessageReceivingService", "Push_token", "");
		set(core + "PDPushMessageReceivingService", "savedValues", null);
		set(core + "PDWebViewController", "webView", new com.solneren.android.core.HubWebView[10]);
		set("com.solneren.android.stores.playstore.GShellIAB", "Call_sendProductsQuery_OnInitialise", false);
	}

	/**
	 * Each name must be a static field declared by that exact class. A missing class or field
	 * stops the whole setup with IllegalStateException instead of being skipped.
	 */
	private static void set(String className, String field, Object value) {
		try {
			Field f = Class.forName(className).getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
