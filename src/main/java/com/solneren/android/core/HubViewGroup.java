/*
 * Container view that positions nothing itself: each layout pass is handed to the activity's web
 * view controller, so the context must be a PDMainActivity.
 */
package com.solneren.android.core;

import android.content.Context;
import android.view.ViewGroup;

public class HubViewGroup extends ViewGroup
{
	private PDMainActivity mActivity;
	
	public HubViewGroup(Context context)
	{
		super(context);
		this.mActivity = (PDMainActivity) context;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		mActivity.getWebViewController().onLayout();
	}
	
}
