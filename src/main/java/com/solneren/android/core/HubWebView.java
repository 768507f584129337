/*
 * WebView that reports every touch release to the activity's surface view and, while ImageFlag is
 * set, asks it to zoom this view by its Id. It also carries per-view state, such as the network
 * spinner, that the page client reads.
 */
package com.solneren.android.core;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

public class HubWebView extends WebView
{
		 public ImageView cancelButton;
		 public ImageView networkSpinner;
		 public float networkSpinnerTheta;
		 public int Id;
		 public boolean ImageFlag;
		 
		 public HubWebView(Context context)
		 {
			 super(context);
			
			 mActivity = (PDMainActivity) context;

		     setLayerType(View.LAYER_TYPE_HARDWARE, null);
			
		 }
		 
		 private void webImageTapped(HubWebView view, String url) {
            ((PDMainActivity)view.getContext()).getSurfaceView().onTouchWebView();
             
             if(ImageFlag == true)
             {
				((PDMainActivity)view.getContext()).getSurfaceView().WebViewZoomTrigger(view.Id,1);
			 }
        }
		
		final PDMainActivity mActivity;
		public int mx1,mx2,my1,my2;
		 
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Every ACTION_UP counts as a tap; the event still goes to the WebView, and true is
            // returned so the view keeps getting the gesture's events.
            switch (event.getAction()) { 
	            case MotionEvent.ACTION_UP: 
	            	webImageTapped(this,"");
	            	break;	
            } 
            
            super.onTouchEvent(event); 
            return true; 

        } 
}
