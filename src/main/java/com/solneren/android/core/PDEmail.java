package com.solneren.android.core;

import android.app.Activity;
import android.content.Intent;

/**
 * Hands an e-mail with its text, subject and recipient to the device's mail app.
 */
public class PDEmail {

	public static void send(Activity activity, String text, String subject, String to) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(intent);
	}
}
