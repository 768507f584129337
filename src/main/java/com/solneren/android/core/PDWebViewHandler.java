package com.solneren.android.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens addresses the engine asks for outside the game: web pages in the browser, and store
 * addresses (market://, amzn://) in the device's app store.
 */
public class PDWebViewHandler {

	private Activity mActivity;

	public PDWebViewHandler(Activity activity) {
		mActivity = activity;
	}

	public void open(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		mActivity.startActivity(intent);
	}

	/** The store app registers for its own scheme, so the address opens like any other. */
	public void launchAppStore(String uri) {
		open(uri);
	}
}
