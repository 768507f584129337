/*
 * Manages up to ten embedded web views drawn over the activity's content, each held in a static
 * slot array under a caller-chosen index. Public calls wrap their work in Runnables posted with
 * runOnUiThread, so open, move, flag and close steps run on the UI thread in the order they were
 * posted. Open lazily creates one shared HubViewGroup container, builds a HubWebView with a
 * close-button image and, for URLs without ".jpg", a spinner image, and stores the rectangle on
 * the view. Move and onLayout apply that stored rectangle again to the view and its overlays,
 * while Close detaches everything and empties the slot. The cancel-button offset and size are
 * shared by all slots.
 */
package com.solneren.android.core;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.ImageView;

public class PDWebViewController
{
    /**
     * Used to post work to the UI thread, to construct the child views and to read the package
     * name for drawable URIs.
     */
    private PDMainActivity  mActivity;
	/**
	 * Stays null until the first Open builds it; every web view, spinner and cancel button is
	 * added to this one container.
	 */
	private HubViewGroup hubView;

	public PDWebViewController(PDMainActivity activity)
	{
		super();
		mActivity = activity;
	}

	/**
	 * Valid slot indexes are 0 to 9; the Runnables index webView directly, so any other index
	 * throws ArrayIndexOutOfBoundsException on the UI thread.
	 */
	public static final int MAXWEBVIEWS = 10;
	/**
	 * Static, so the slots are shared by every controller instance rather than owned by one.
	 */
	public static HubWebView[] webView = new HubWebView[MAXWEBVIEWS];

	/**
	 * Bit values combined with OR into the Flags argument of SetURL_Flags; for example
	 * CANCELBUTTON|NOZOOM is 8|32 = 40.
	 */
	public static final int eWEBVIEWFLAG_SCALEFIT   = (1<<0);
	public static final int eWEBVIEWFLAG_NOSCROLLING = (1<<1);
	public static final int eWEBVIEWFLAG_NOUSERINPUT = (1<<2);
	public static final int eWEBVIEWFLAG_CANCELBUTTON = (1<<3);
	public static final int eWEBVIEWFLAG_SILENCE      = (1<<4);
	public static final int eWEBVIEWFLAG_NOZOOM       = (1<<5);

    /**
     * Cancel-button offset from the web view's top-left corner, plus its size; the defaults place
     * it at (x1+5, y1+5) to (x1+55, y1+55).
     */
    private int webviewCancelX=5, webviewCancelY=5, webviewCancelWidth=50, webviewCancelHeight=50;
	/**
	 * Only stores the values; buttons already shown keep their old bounds until the next Move or
	 * onLayout lays them out again.
	 */
	public void setCancelSize(int x, int y, int w, int h)
	{
		webviewCancelX=x;
		webviewCancelY=y;
		webviewCancelWidth=w;
		webviewCancelHeight=h;
	}

    /**
     * Centres a 64x64 square on the midpoint of the view's stored rectangle; for 0,100,800,700 the
     * centre is 400,400, giving bounds 368,368,432,432. Odd sums are truncated by integer
     * division.
     */
    public static void setSpinner( ImageView view , HubWebView wView )
    {
        int sx = (wView.mx1 + wView.mx2)/2;
        int sy = (wView.my1 + wView.my2)/2;
        int r  = 32;

        view.layout( sx-r, sy-r, sx+r , sy+r );
    }

	/**
	 * Returns at once; the view exists only after the posted Runnable runs. Coordinates are left,
	 * top, right, bottom in the container's pixel space.
	 */
	public void OpenURL_Sized(String url, int index, int x1, int y1, int x2, int y2)
	{
		mActivity.runOnUiThread( new WebViewRunnableOpen(mActivity, url, index, x1, y1, x2, y2) );
	}

	public void MoveURL_Sized(int index, int x1, int y1, int x2, int y2)
	{
		mActivity.runOnUiThread( new WebViewRunnableMove(mActivity, index, x1, y1, x2, y2) );
	}

	public void CloseURL(int index)
	{
		mActivity.runOnUiThread( new WebViewRunnableClose(mActivity, index) );
	}

    public void SetURL_Flags(int index, int Flags)
    {
        mActivity.runOnUiThread( new WebViewRunnableSetFlags(mActivity, index, Flags) );
    }

	/**
	 * Applies the stored bounds again to every occupied slot and its overlays. Unlike the other
	 * public methods it calls view methods directly instead of posting, so it must be called on
	 * the UI thread.
	 */
	public void onLayout()
	{
		for (int w=0;w<MAXWEBVIEWS;++w) {
			if (webView[w] != null) {
				webView[w].layout(webView[w].mx1,webView[w].my1,webView[w].mx2,webView[w].my2);
				if (webView[w].cancelButton != null) {
					webView[w].cancelButton.layout(webView[w].mx1+webviewCancelX, webView[w].my1+webviewCancelY,
							webView[w].mx1+webviewCancelX+webviewCancelWidth, webView[w].my1+webviewCancelY+webviewCancelHeight);
				}
                if (webView[w].networkSpinner != null) {
                    setSpinner( webView[w].networkSpinner, webView[w]);
                } 
			}
		}
	}
	
/////////////////////////////////////////////////////////////

	private void WebViewRunnableInit()
	{
        hubView = new HubViewGroup( mActivity );
        // With clipping off, children placed partly outside the container's bounds are still
        // drawn.
        hubView.setClipChildren(false);
		// The container is added full-size on top of the activity's existing content view.
		mActivity.addContentView( hubView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) );
	}

/////////////////////////////////////////////////////////////

	private class WebViewRunnableClose implements Runnable
	{
		private int              mIndex;

		public WebViewRunnableClose(Activity activity, int index)
		{
			super();
			mIndex = index;
		}

		@Override
		public void run()
		{
			// Overlays are detached first, then the page is replaced with about:blank before the
			// view is removed and destroyed; an empty slot is simply left null.
			if (webView[mIndex] != null) {
				if (webView[mIndex].cancelButton != null) {
					ViewGroup old = (ViewGroup) webView[mIndex].cancelButton.getParent();
					old.removeView(webView[mIndex].cancelButton);
				}
				webView[mIndex].cancelButton = null;

                if (webView[mIndex].networkSpinner != null) {
                    ViewGroup old = (ViewGroup) webView[mIndex].networkSpinner.getParent();
                    old.removeView(webView[mIndex].networkSpinner);
                }
                webView[mIndex].networkSpinner = null;

				webView[mIndex].loadUrl("about:blank");

				ViewGroup old = (ViewGroup) webView[mIndex].getParent();
				old.removeView(webView[mIndex]);
				webView[mIndex].destroy();
			}
			webView[mIndex] = null;
		}
	}



/////////////////////////////////////////////////////////////

	private class WebViewRunnableMove implements Runnable
	{
		private int              mIndex;
		private int              mx1,my1,mx2,my2;

		public WebViewRunnableMove(Activity activity, int index, int x1, int y1, int x2, int y2)
		{
			super();

			mIndex   = index;
			mx1 = x1;
			my1 = y1;
			mx2 = x2;
			my2 = y2;
		}

		@Override
		public void run()
		{
			// The rectangle is written back onto the view before layout, so a later onLayout keeps
			// using the moved position.
			if (webView[mIndex] != null) {
				webView[mIndex].mx1 = mx1;
				webView[mIndex].my1 = my1;
				webView[mIndex].mx2 = mx2;
				webView[mIndex].my2 = my2;
				webView[mIndex].layout( mx1, my1, mx2, my2 );
				if (webView[mIndex].cancelButton != null) {
					webView[mIndex].cancelButton.layout(mx1+webviewCancelX, my1+webviewCancelY,
							mx1+webviewCancelX+webviewCancelWidth, my1+webviewCancelY+webviewCancelHeight);
				}
                if (webView[mIndex].networkSpinner != null) {
                    setSpinner( webView[mIndex].networkSpinner, webView[mIndex] );
                }
			}
		}
	}

/////////////////////////////////////////////////////////////

	private class WebViewRunnableSetFlags implements Runnable
	{
		private int              mIndex;
		private int              mFlags;

		public WebViewRunnableSetFlags(Activity activity, int index, int Flags)
		{
			super();

			mIndex   = index;
            mFlags   = Flags;
		}

		@Override
		public void run()
		{
			// Every option handled below is set from the mask on each call, so leaving a flag out
			// turns that option off instead of keeping its earlier state.
			if (webView[mIndex] != null) {
                if (webView[mIndex].networkSpinner != null) {
                    // The spinner turns one degree per 3 ms, a full turn every 1080 ms, but only
                    // advances when SetURL_Flags is called; at 3600 ms it reads 1200 % 360 = 120
                    // degrees.
                    webView[mIndex].networkSpinnerTheta = (System.currentTimeMillis() / 3) % 360;
                    webView[mIndex].networkSpinner.setRotation( webView[mIndex].networkSpinnerTheta );
                } 
				// Open always creates the cancel button, and Close clears it only together with
				// the slot, so a filled slot has one here.
				if ((mFlags & eWEBVIEWFLAG_CANCELBUTTON) == eWEBVIEWFLAG_CANCELBUTTON) {
					webView[mIndex].cancelButton.setVisibility( View.VISIBLE );
				} else {
					webView[mIndex].cancelButton.setVisibility( View.INVISIBLE );
				}
				if ((mFlags & eWEBVIEWFLAG_NOUSERINPUT) == eWEBVIEWFLAG_NOUSERINPUT) {
					// A listener returning true consumes every touch, so the page never receives
					// input; the false branch lets touches through.
					webView[mIndex].setOnTouchListener(
							new View.OnTouchListener(){
								@Override
								public boolean onTouch(View v, MotionEvent event)
								{
									return true;
								}
							}
					);
				} else {
					webView[mIndex].setOnTouchListener(
							new View.OnTouchListener(){
								@Override
								public boolean onTouch(View v, MotionEvent event)
								{
									return false;
								}
							}
					);
				}
				if ((mFlags & eWEBVIEWFLAG_NOZOOM) == eWEBVIEWFLAG_NOZOOM) {
					webView[mIndex].getSettings().setBuiltInZoomControls(false);
				} else {
					webView[mIndex].getSettings().setBuiltInZoomControls(true);
				}
			}
		}
	}

/////////////////////////////////////////////////////////////

	private class WebViewRunnableOpen implements Runnable
	{
		private String           mUrl;
		private int              mIndex;
		private int              mx1,my1,mx2,my2;

		public WebViewRunnableOpen(Activity activity, String url, int index, int x1, int y1, int x2, int y2)
		{
			super();
			mUrl     = url;
			mIndex   = index;
			mx1 = x1;
			my1 = y1;
			mx2 = x2;
			my2 = y2;
		}

		@Override
		public void run()
		{
			// Reopening a filled slot tears down the old view and overlays first, like Close but
			// without loading about:blank.
			if (webView[mIndex] != null) {
				if (webView[mIndex].cancelButton != null) {
					ViewGroup old = (ViewGroup) webView[mIndex].cancelButton.getParent();
					old.removeView(webView[mIndex].cancelButton);
					webView[mIndex].cancelButton = null;
				}
                if (webView[mIndex].networkSpinner != null) {
                    ViewGroup old = (ViewGroup) webView[mIndex].networkSpinner.getParent();
                    old.removeView(webView[mIndex].networkSpinner);
                    webView[mIndex].networkSpinner = null;
                } 
				ViewGroup old = (ViewGroup) webView[mIndex].getParent();
				old.removeView(webView[mIndex]);
				webView[mIndex].destroy();
				
				webView[mIndex] = null;
			}
			if (hubView == null) {	
				WebViewRunnableInit();	
			}

			webView[mIndex] = new HubWebView(mActivity);
			hubView.addView(webView[mIndex]);
            
            webView[mIndex].setWebViewClient (new HubWebViewClient() );

            // The rectangle is stored on the view so Move and onLayout can apply it again later, and
            // the spinner is centred in it.
            webView[mIndex].mx1 = mx1;
            webView[mIndex].my1 = my1;
            webView[mIndex].mx2 = mx2;
            webView[mIndex].my2 = my2;

			// A ".png" URL still gets a spinner here, even though it is loaded as inline HTML
			// below.
			if (!mUrl.contains(".jpg")) {
    			webView[mIndex].networkSpinner = new ImageView(mActivity);
    			String name = mActivity.getPackageName();
    			// The drawable is found by name through an android.resource URI in the app's own
    			// package.
    			Uri networkSpinnerUri   = Uri.parse("android.resource://"+name+"/drawable/network_spinner");
    			webView[mIndex].networkSpinner.setImageURI(networkSpinnerUri);
    			hubView.addView(webView[mIndex].networkSpinner);	
                setSpinner( webView[mIndex].networkSpinner, webView[mIndex] );
                webView[mIndex].networkSpinner.setVisibility( View.VISIBLE );
            }

            webView[mIndex].cancelButton = new ImageView(mActivity);
            String name = mActivity.getPackageName();
            Uri cancelButtonUri   = Uri.parse("android.resource://"+name+"/drawable/webviewclose");
            webView[mIndex].cancelButton.setImageURI(cancelButtonUri);
            hubView.addView(webView[mIndex].cancelButton);
            webView[mIndex].cancelButton.layout(mx1+webviewCancelX, my1+webviewCancelY,
                                                mx1+webviewCancelX+webviewCancelWidth, my1+webviewCancelY+webviewCancelHeight);
            // The button starts hidden and is shown only after SetURL_Flags passes CANCELBUTTON.
            webView[mIndex].cancelButton.setVisibility( View.INVISIBLE );
            webView[mIndex].cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // Only the button currently in this slot reacts; the surface view is told
                        // of the close before the slot is torn down. The close runs inline because
                        // click handlers already run on the UI thread.
                        if (view == webView[mIndex].cancelButton) {
                            Log.e("WebView", "cancelbuttonb clicked #"+mIndex );
                            mActivity.getSurfaceView().WebViewZoomTrigger( mIndex, 1);
                            new WebViewRunnableClose(mActivity, mIndex).run();
                        }
                    }
                }
            );

			// Alpha 1 out of 255 gives an almost fully transparent background, so content behind
			// the container shows through empty page areas.
			webView[mIndex].setBackgroundColor(Color.argb(1, 1, 1, 1));
			webView[mIndex].setDrawingCacheBackgroundColor(Color.BLACK);
			webView[mIndex].Id = mIndex;
			webView[mIndex].getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView[mIndex].setLayerType(View.LAYER_TYPE_SOFTWARE, null); 
			webView[mIndex].getSettings().setUseWideViewPort(true);
			webView[mIndex].getSettings().setLoadWithOverviewMode(true);
			webView[mIndex].getSettings().setJavaScriptEnabled(true);
			// Clears any earlier listener, so touches reach the page until SetURL_Flags sets
			// NOUSERINPUT.
			webView[mIndex].setOnTouchListener( null );
			webView[mIndex].getSettings().setAllowFileAccess(true);
			webView[mIndex].getSettings().setAppCacheEnabled(true);
			webView[mIndex].layout( mx1, my1, mx2, my2 );		
			
	        if (mUrl.contains(".jpg") || mUrl.contains(".png")) {
	        	// The image is wrapped in a page that stretches it to full width with no margins,
	        	// and the viewport tag turns off user scaling.
	        	String html="<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"user-scalable=no\"></head><body style=\"width:100%; margin: 0; padding: 0\"><img src=\""+mUrl+"\" style=\"width:100%;margin:0;padding:0\" /></body></html>";
	        	webView[mIndex].loadData(html, "text/html; charset=UTF-8", null);
				// ImageFlag records which of the two loading paths was taken for this view.
				webView[mIndex].ImageFlag = true;
	        } else {
	        	// The view's pixel height is passed to the page as a query parameter. For example,
	        	// my1=100 and my2=700 append "?height=600", or "&height=600" to a URL with a query.
	        	int WebViewHeight = my2 - my1;
		 	    String fullUrl = mUrl + (mUrl.contains("?") ? "&" : "?") + "height="+WebViewHeight;
		 	   webView[mIndex].loadUrl (fullUrl);	
		 	   webView[mIndex].ImageFlag = false;
			}
		}
	}
}
