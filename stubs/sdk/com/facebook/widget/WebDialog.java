// Stand-in for the social SDK's WebDialog: the requests dialog is a plain AlertDialog with the message,
// Send (positive) and Cancel (negative). Send answers "request" (a new request id) when the session
// is open; Cancel, or backing out, answers FacebookOperationCanceledException.
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

import java.util.Random;

public class WebDialog {
    private final Context context;
    private final Session session;
    private final Bundle params;
    private final OnCompleteListener listener;

    private WebDialog(Context context, Session session, Bundle params, OnCompleteListener listener) {
        this.context = context;
        this.session = session;
        this.params = params;
        this.listener = listener;
    }

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class RequestsDialogBuilder {
        private final Context context;
        private final Session session;
        private final Bundle params;
        private OnCompleteListener listener;

        public RequestsDialogBuilder(Context context, Session session, Bundle params) {
            this.context = context;
            this.session = session;
            this.params = params;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, session, params, listener);
        }
    }

    public void show() {
        // Only the "message" parameter is shown and the rest are ignored, while the SDK passes
        // them all to its web dialog.
        new AlertDialog.Builder(context)
                .setMessage(params.getString("message"))
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        send();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        complete(null, new FacebookOperationCanceledException("User canceled request"));
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        complete(null, new FacebookOperationCanceledException("User canceled request"));
                    }
                })
                .show();
    }

    private void send() {
        if (session == null || !session.isOpened()) {
            complete(null, new FacebookException("Attempted to use a session that was not open."));
            return;
        }
        Bundle values = new Bundle();
        // The id is random here, while the SDK returns the one the service created.
        values.putString("request", String.valueOf(new Random().nextLong() & Long.MAX_VALUE));
        complete(values, null);
    }

    private void complete(Bundle values, FacebookException error) {
        if (listener != null) {
            listener.onComplete(values, error);
        }
    }
}
