package com.solneren.android.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows the engine's message box: a dialog with a title, a body and one button, or two when a
 * second label is given (null or empty means none). The pressed button goes back through the
 * callback: 0 for the first button, 1 for the second.
 */
public class PDMessageBox {

	public interface Callback {
		public void messageResult(int result);
	}

	private Activity mActivity;
	private Callback mCallback;

	public PDMessageBox(Activity activity, Callback callback) {
		mActivity = activity;
		mCallback = callback;
	}

	public void show(final String title, final String body, final String btn1, final String btn2) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
						.setTitle(title)
						.setMessage(body)
						.setCancelable(false)
						.setPositiveButton(btn1, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								mCallback.messageResult(0);
							}
						});
				if (btn2 != null && btn2.length() > 0) {
					builder.setNegativeButton(btn2, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mCallback.messageResult(1);
						}
					});
				}
				builder.show();
			}
		});
	}
}
