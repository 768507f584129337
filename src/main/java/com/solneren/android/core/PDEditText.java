/*
 * Text field that puts the activity back into immersive mode when Back is pressed while the
 * keyboard is up, then passes the key on as usual.
 */
package com.solneren.android.core;

import android.view.KeyEvent;
import android.widget.EditText;

public class PDEditText extends EditText 
{
	  private PDMainActivity mActivity = null;

     
	    public PDEditText(PDMainActivity activity) 
	    {
	      super(activity);
	      mActivity = activity;
	    }

	    @Override
	    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
	        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
	            mActivity.goImmersive();
	        }
	        return super.onKeyPreIme(keyCode, event);
	    }
    
}
