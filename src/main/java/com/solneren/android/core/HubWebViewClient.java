/*
 * Web view client that screens each URL for the hub web views: one host is refused, zoom-trigger
 * links become zoom requests on the surface view, help links are swallowed, and the rest load
 * normally. When a page finishes, the matching controller slot's spinner is hidden and the view is
 * shown.
 */
package com.solneren.android.core;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HubWebViewClient extends WebViewClient
{
		  private boolean allowURL(HubWebView view, String url) {
              // blocks one host and intercepts zoom-trigger and FAQ links
              if(url.contains("www.blockedsite.example")){
					return false;
				}
				else{
				
					Log.d("#allowURL", "_|"+url+"|_");
					
					// Each numbered trigger name contains the plain one, so the numbered checks
					// come first and a bare trigger falls through to mode 1; for example a URL
					// ending in 'SocialHubZoomTrigger3' requests mode 3 for this view's Id.
					if (url.contains("SocialHubZoomTrigger")) {
						if (url.contains("SocialHubZoomTrigger2"))
							((PDMainActivity)view.getContext()).getSurfaceView().WebViewZoomTrigger(view.Id,2);
						else
							if (url.contains("SocialHubZoomTrigger3"))
								((PDMainActivity)view.getContext()).getSurfaceView().WebViewZoomTrigger(view.Id,3);
							else
								if (url.contains("SocialHubZoomTrigger4"))
									((PDMainActivity)view.getContext()).getSurfaceView().WebViewZoomTrigger(view.Id,4);
								else
									if (url.contains("SocialHubZoomTrigger5"))
										((PDMainActivity)view.getContext()).getSurfaceView().WebViewZoomTrigger(view.Id,5);
									else {
								
										((PDMainActivity)view.getContext()).getSurfaceView().WebViewZoomTrigger(view.Id,1);
									}
								
						return false;
					
					}
					if (url.contains("HelpShift"))
					{
						System.out.println("SHOW_FAQ");
						return false;
					}
					
					return true;
				}
     }
      
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon ) {
              if (allowURL((HubWebView) view, url)) {
                     super.onPageStarted(view, url, favicon);
              }
      }
      


			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{ 
					 // Inverted because returning true here tells the WebView not to load the URL
					 // itself.
					 return !allowURL((HubWebView) view, url);
			}
    
      @Override
      public void onPageFinished(WebView view, String url) {
    	  for(int i = 0; i < PDWebViewController.MAXWEBVIEWS; i++)
  		  {
	  		  // The finished view is found by identity in the controller's fixed array, and its
	  		  // spinner is hidden only if it has one.
	  		  if(view.equals(PDWebViewController.webView[i]))
	  		  {
	  			  if(PDWebViewController.webView[i].networkSpinner != null)
	  			  {
	  			  	PDWebViewController.webView[i].networkSpinner.setVisibility(View.INVISIBLE);
	  			  }
	  		  }
  		  }
    	  
			    	super.onPageFinished(view, url); 
                 
    	  view.setVisibility(View.VISIBLE);
      }
}
