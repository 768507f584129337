/*
 * Gets text input for native code by adding an invisible EditText to the activity and forcing the
 * soft keyboard onto it. Each UI change is posted to the UI thread, while native code polls
 * read(), which hands the current text to the callback and returns the open flag. The field is
 * removed either by close() or by a Done, Next or other nonzero editor action. lastTxtResult keeps
 * the trimmed text afterwards, and goImmersive restores the full-screen mode.
 */
package com.solneren.android.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.IBinder;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicIntegerArray;

public class PDSoftKeyboard {

    private static final String TAG = "#PDSoftKeyboard";
    /**
     * volatile because it is assigned on the UI thread and read by getTextValue on whichever
     * thread calls read.
     */
    private volatile EditText maintxt;
    
    private PDMainActivity mActivity;
    
    /**
     * A single slot: 1 while the keyboard is open, 0 once it closes; the open runnable shares the
     * same array.
     */
    private AtomicIntegerArray KeyboardOpen = new AtomicIntegerArray(1);
    /**
     * Trimmed text captured when the field is removed, so it can still be read afterwards.
     */
    private String lastTxtResult = "";

    public interface Callback {
        public void keyboardReadout(String readout);
    }
    private Callback mCallback;

    public PDSoftKeyboard(PDMainActivity activity, Callback callback) {
    	mActivity = activity;
        mCallback = callback;
        
        activity.getWindow().getDecorView();
    }

    public void onPause() {
    }

    public void onResume() {       
    }

    public void open(String inittext,int maxlen) {
        // Set before the runnable is posted, so read() reports open even before the UI thread has
        // shown the field.
        KeyboardOpen.set(0,1);
        mActivity.runOnUiThread(new SoftKeyboardRunnable(mActivity,inittext,maxlen,KeyboardOpen));
    }

    /*
        Returns 0 if not open - and 1 if open
    */
    public int read() {
        // The callback receives the text before the flag is returned, so the last text is
        // delivered on the same poll that reports 0.
        mCallback.keyboardReadout(getTextValue());
        return this.KeyboardOpen.get(0);
    }

    public void close() {
        mActivity.runOnUiThread( new Runnable(){
            public void run() {
                if(maintxt!=null){                    
                    // Captured before the field is removed so getTextValue still returns it.
                    lastTxtResult = maintxt.getText().toString().trim();
                    IBinder binder=maintxt.getWindowToken();
                    InputMethodManager mgr=(InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    
                    mgr.hideSoftInputFromWindow(binder,0);

                    ViewGroup parent=((ViewGroup)maintxt.getParent());
                    if(parent!=null){
                        parent.removeView(maintxt);                    
                    }
                }
                // Cleared unconditionally so the next open builds a new field.
                maintxt=null;
                
                KeyboardOpen.set(0,0);

                goImmersive();

            }
        });
    }

    public void setText(final String text) {
        mActivity.runOnUiThread( new Runnable() {
            public void run() {
                // Has no effect once the keyboard has closed.
                if(maintxt!=null) {
                    maintxt.setText(text);
                }
            }
        });
    }

    private class SoftKeyboardRunnable implements Runnable {
        private String mInittext;
        private int mMaxlen;
        private InputMethodManager mMgr;
        private AtomicIntegerArray mOpenFlag;


        public SoftKeyboardRunnable(Activity activity,String inittext,int maxlen, AtomicIntegerArray openFlag) {
            mInittext=inittext;
            mMaxlen = maxlen;
            mMgr=(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            mOpenFlag = openFlag;


        }

        public void run() {

        	mOpenFlag.set(0,1);
            // Cleared so that text from an earlier session is not returned.
            lastTxtResult = "";
                        
            
            // If a field already exists because open ran twice, it is reused and the new initial
            // text and maxlen are ignored.
            if(maintxt==null){
                maintxt=new PDEditText(mActivity);

                // The transparent background and text colour plus the hidden cursor make the field
                // invisible, and the IME flags stop the full-screen extract editor from covering
                // the game.
                maintxt.setBackgroundColor(Color.TRANSPARENT);
                maintxt.setCursorVisible(false);
                maintxt.setTextColor(Color.TRANSPARENT);
                maintxt.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
                                
                
                InputFilter[] filterArray = new InputFilter[1];
                // Caps the input at maxlen characters.
                filterArray[0] = new InputFilter.LengthFilter(mMaxlen);
                maintxt.setFilters(filterArray);
                maintxt.setInputType(InputType.TYPE_CLASS_TEXT);
                maintxt.setText(mInittext);                
                maintxt.setOnEditorActionListener(
                        new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            	
                                // report the return key to native code
                                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                                	                    	
                                	mActivity.getNativeMethods().keyboardReturn();

                                	// When native code reports 0, returning true consumes the
                                	// action and leaves the keyboard open.
                                	if( mActivity.getNativeMethods().getKeyboardExitOnReturn() == 0 )
                                	{
                                		return true;
                                	}
                                }
                                
                                // Action 0 leaves the keyboard open, while any other action,
                                // including Done or Next when exit on return is enabled, closes
                                // it.
                                if( actionId != 0 )
                                {                                
	                                if(maintxt!=null){                                	                                    
	                                    lastTxtResult = maintxt.getText().toString().trim();
	                                    IBinder binder=maintxt.getWindowToken();
	                                    mMgr.hideSoftInputFromWindow(binder,0);
	                                    
	                                    ViewGroup parent=((ViewGroup)maintxt.getParent());
	                                        parent.removeView(maintxt);
                                        mOpenFlag.set(0,0);

                                        goImmersive();
                                        
	                                }
	                                if( maintxt != null ){
	                                	maintxt.clearFocus();
	                                	maintxt = null;	                                	
	                                }
	                                
                                }

                                // false lets the default editor handling run as well.
                                return false;
                            }

                        }
                );

                mActivity.addContentView(maintxt, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            maintxt.requestFocus();
            // SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
            mMgr.showSoftInput(maintxt, InputMethodManager.SHOW_FORCED);

        }


    }

    private void goImmersive() {
        mActivity.goImmersive();
    }

    // current text of the edit field, or the last result once it has closed
    public String getTextValue() {
        EditText txt = maintxt;
        if (txt!=null) {
            return txt.getText().toString().trim();
        }
        // After close this is the final trimmed text, and before any input it is "".
        return lastTxtResult;
    }

    private native void keyboardResult(String result);
    
}
