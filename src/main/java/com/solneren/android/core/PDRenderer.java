package com.solneren.android.core;

import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PDRenderer implements GLSurfaceView.Renderer {
    
    private final String TAG = "PDRenderer";
    private PDNativeMethods mNative;
    private int mOrientation;
    private int mRotation;
    private int mScreenSize;
    private PDMainActivity mActivity;

    /**
     * Static, so it outlives the activity for as long as the process lives. A surface recreated
     * later in the same process takes the lighter nativeReInit path.
     */
    public static boolean SurfaceCreatedFlag = false;
    
    public PDRenderer(PDMainActivity context){
        mNative = context.getNativeMethods();
        Configuration config = context.getResources().getConfiguration();
        mScreenSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        mOrientation = config.orientation;
        // Rotation is always reported as 0.
        mRotation = 0;
        mActivity = context;
    }

    
    public void onDrawFrame(GL10 gl){
        // The configuration is pushed to native code every frame before rendering.
        mNative.JNIConfigurationChanged(mScreenSize, mOrientation, mRotation);
        mNative.nativeRender();
        mActivity.getWindow().getDecorView();
        	// The reboot flag is checked after each frame, on the GL thread.
        	if (PDNativeMethods.RebootFlag) {
                PDNativeMethods.Reboot(mActivity);        	
        	}
        
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        
    	
    	// If this is the first time the surface has been created since launching the application
    	//  run nativeInit().
    	//
    	// If this is not the first time since launching, we probably left the application
    	//  and it's been put into a resuming mode.. rather than running nativeInit() call nativeReInit()
        // (more light weight)
    	if (!SurfaceCreatedFlag) {
    		mNative.nativeInit();
    		SurfaceCreatedFlag = true;
    	}
    	else 
    	{
    		mNative.nativeReInit();
    	}
    }
    

    public void onSurfaceChanged(GL10 gl, int w, int h) {
        mNative.nativeResize(w, h);
        mNative.JNIConfigurationChanged(mScreenSize, mOrientation, mRotation);
    }
    
    public void ReloadRenderSurface()
    {
    	
    }
    
    public void CheckConfigurationData()
    {
    	Log.d(TAG,"CheckConfigurationData" );
        mNative.JNIConfigurationChanged(mScreenSize, mOrientation, mRotation);    	
    }
}
