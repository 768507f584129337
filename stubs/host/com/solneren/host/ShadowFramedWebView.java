// Stand-in for the device WebView's layout under Robolectric: on a device the WebView's provider hands
// setFrame back to View, so the view takes the frame it is laid out at; Robolectric's provider drops it.
package com.solneren.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(WebView.class)
public class ShadowFramedWebView extends ShadowWebView {
	@RealObject private WebView webView;

	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		return reflector(ViewReflector.class, webView).setFrame(left, top, right, bottom);
	}

	@ForType(View.class)
	interface ViewReflector {
		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}
}
