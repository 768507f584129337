/*
 * Hosts the OpenGL surface and forwards Android input to native code through PDNativeMethods. Key
 * presses and releases become eANDInputEvent ordinals sent with a value of 1 or 0. Touches are
 * sent as one call per pointer, followed by a terminating call. The constructor must pick the GL
 * version and config before setRenderer. onResume reloads the render surface after the base class
 * resumes.
 */
package com.solneren.android.core;

import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class PDSurfaceView extends GLSurfaceView{


    /**
     * Ordinals cross JNI as plain ints, so the order here must match the native side. The letter
     * and digit runs must stay contiguous and in order because the key handlers index into them by
     * offset.
     */
    public enum eANDInputEvent {

        eAND_NOTHING,


        eAND_TOUCH_ON,
        eAND_TOUCH_OFF,
        eAND_TOUCH_MOVE,

        eAND_DPAD_UP_ON,
        eAND_DPAD_UP_OFF,

        eAND_DPAD_DOWN_ON,
        eAND_DPAD_DOWN_OFF,

        eAND_DPAD_LEFT_ON,
        eAND_DPAD_LEFT_OFF,

        eAND_DPAD_RIGHT_ON,
        eAND_DPAD_RIGHT_OFF,

        eAND_DPAD_CENTRE_ON,
        eAND_DPAD_CENTRE_OFF,

        eAND_KEY_A,
        eAND_KEY_B,
        eAND_KEY_C,
        eAND_KEY_D,
        eAND_KEY_E,
        eAND_KEY_F,
        eAND_KEY_G,
        eAND_KEY_H,
        eAND_KEY_I,
        eAND_KEY_J,
        eAND_KEY_K,
        eAND_KEY_L,
        eAND_KEY_M,

        eAND_KEY_N,
        eAND_KEY_O,
        eAND_KEY_P,
        eAND_KEY_Q,
        eAND_KEY_R,
        eAND_KEY_S,
        eAND_KEY_T,
        eAND_KEY_U,
        eAND_KEY_V,
        eAND_KEY_W,
        eAND_KEY_X,
        eAND_KEY_Y,
        eAND_KEY_Z,

        eAND_KEY_0,
        eAND_KEY_1,
        eAND_KEY_2,
        eAND_KEY_3,
        eAND_KEY_4,
        eAND_KEY_5,
        eAND_KEY_6,
        eAND_KEY_7,
        eAND_KEY_8,
        eAND_KEY_9,

        eAND_KEY_ENTER,
        eAND_KEY_SPACE,
        eAND_KEY_PERIOD,
        eAND_KEY_COMMA,

        eAND_KEY_DELETE,
        eAND_KEY_BACK,

    };

    public PDRenderer mRenderer;
    public PDMainActivity mActivity;

    private PDNativeMethods mNative;

    public PDSurfaceView( PDMainActivity context) {
        super(context);

        this.mActivity = context;
        mNative = context.getNativeMethods();

        // When native code asks for GLES2, a version-2 context is requested with 8-bit RGB, no
        // alpha, 16-bit depth and 8-bit stencil. These calls must come before setRenderer.
        if(mNative.USEOGL2()==1) {
            setEGLContextClientVersion(2);
            setEGLConfigChooser(8, 8, 8, 0, 16, 8);
        }

        mRenderer = new PDRenderer(context);
        setRenderer(mRenderer);

        setFocusable(true);
        setFocusableInTouchMode(true);

        mRenderer.CheckConfigurationData();
        // Asks GLSurfaceView to keep the EGL context across pauses where the device allows it.
        setPreserveEGLContextOnPause(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after the base resume, so the renderer reloads its surface once the GL thread is
        // running again.
        mRenderer.ReloadRenderSurface();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        System.out.println("onkeydown\n");

        // Only ACTION_DOWN is handled; other actions and unmapped keys return false so the system
        // still gets them.
        switch( event.getAction() ) {
            case KeyEvent.ACTION_DOWN: {

                if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
                    mNative.JNIInputEvent(eANDInputEvent.eAND_DPAD_UP_ON.ordinal(), 1f, 0);
                else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
                    mNative.JNIInputEvent(eANDInputEvent.eAND_DPAD_DOWN_ON.ordinal(), 1f, 0);
                else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
                    mNative.JNIInputEvent(eANDInputEvent.eAND_DPAD_LEFT_ON.ordinal(), 1f, 0);
                else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                    mNative.JNIInputEvent(eANDInputEvent.eAND_DPAD_RIGHT_ON.ordinal(), 1f, 0);
                else if (keyCode == KeyEvent.KEYCODE_DEL)
                    mNative.JNIInputEvent(eANDInputEvent.eAND_KEY_DELETE.ordinal(), 1f, 0);
                else if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
                    // Letters map by offset: KEYCODE_C is two past KEYCODE_A, so it sends
                    // eAND_KEY_A's ordinal plus 2, which is eAND_KEY_C.
                    mNative.JNIInputEvent(eANDInputEvent.eAND_KEY_A.ordinal() + (keyCode - KeyEvent.KEYCODE_A), 1f, 0);
                } else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                    mNative.JNIInputEvent(eANDInputEvent.eAND_KEY_0.ordinal() + (keyCode - KeyEvent.KEYCODE_0), 1f, 0);
                } else return false;
                break;
            }
            default:
                System.out.println("not actiondown? %d\n" +event.getAction() );
                return false;
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {


        System.out.println("onkeyup\n");

        switch( event.getAction() ) {
            case KeyEvent.ACTION_UP: {
                // Releases reuse the same _ON codes as onKeyDown with a value of 0, so native code
                // tells a press from a release by the value.
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
                    mNative.JNIInputEvent(eANDInputEvent.eAND_DPAD_UP_ON.ordinal(), 0f, 0);
                else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
                    mNative.JNIInputEvent(eANDInputEvent.eAND_DPAD_DOWN_ON.ordinal(), 0f, 0);
                else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
                    mNative.JNIInputEvent(eANDInputEvent.eAND_DPAD_LEFT_ON.ordinal(), 0f, 0);
                else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                    mNative.JNIInputEvent(eANDInputEvent.eAND_DPAD_RIGHT_ON.ordinal(), 0f, 0);
                else if( keyCode==KeyEvent.KEYCODE_DEL )
                    mNative.JNIInputEvent(eANDInputEvent.eAND_KEY_DELETE.ordinal(), 0f, 0);
                else if( keyCode>=KeyEvent.KEYCODE_A && keyCode<=KeyEvent.KEYCODE_Z )
                {
                    mNative.JNIInputEvent(eANDInputEvent.eAND_KEY_A.ordinal()+(keyCode-KeyEvent.KEYCODE_A), 0f, 0);
                }
                else if( keyCode>=KeyEvent.KEYCODE_0 && keyCode<=KeyEvent.KEYCODE_9 )
                {
                    mNative.JNIInputEvent(eANDInputEvent.eAND_KEY_0.ordinal()+(keyCode-KeyEvent.KEYCODE_0), 0f, 0);
                }
                else return false;
                break;
            }
            default:
                System.out.println( "not actionup? %d\n" + event.getAction() );
                return false;
        }

        return true;
    }

    public void onTouchWebView() {mNative.ANDSetMTouched();}



    public void WebViewZoomTrigger(int Id,int Ref) {
        mNative.WebViewZoomTrigger(Id,Ref);
    }




    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int pcnt = event.getPointerCount();

        // Masking drops the pointer-index bits that multi-touch actions carry, which leaves only
        // the action type.
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        // On ACTION_UP no pointers remain down
        if(action==MotionEvent.ACTION_UP) pcnt=0;


        // Each pointer is sent with its slot i, its persistent pointer ID and its coordinates
        // relative to the view.
        for(int i=0;i<pcnt;++i)
        {
            int id = event.getPointerId(i);
            float x = event.getX(i)   ;
            float y = event.getY(i)   ;

            mNative.JNISetPointer( i,id,x,y);
        }

		//Tell it were done
        mNative.JNISetPointer( -1,pcnt,0.f,0.f);


        return true;
    }

}
