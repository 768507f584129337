/*
 * Wraps Android audio for native code: a SoundPool of up to 16 streams plays short samples by the
 * IDs load returns, and one MediaPlayer plays a raw-resource music track. onPause and onResume
 * pause and resume both, and setVolume's level is applied to each player prepareMusic creates.
 */
package com.solneren.android.core;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import java.io.File;

public class PDSound {

	private MediaPlayer mMusicPlayer;
	private Context mContext;
	private final String TAG = "#PDSOUND";	

	public PDSound(Context context)
	{
		Log.d(TAG, "Constructor");
		mContext = context;
		
		// Before API 21 the older constructor on the music stream is used; later versions use the
		// builder with game usage.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			pool = new SoundPool( NumSources , AudioManager.STREAM_MUSIC, 0 );
		}
		else
		{
		AudioAttributes attr = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME)
				.build();
		pool = new SoundPool.Builder()
				.setMaxStreams(NumSources)
				.setAudioAttributes(attr)
				.build();
		}
		
		mMusicPlayer = new MediaPlayer();
	}

	public void onPause() {
		Log.d(TAG, ".onPause");
		if(mMusicPlayer!=null) mMusicPlayer.pause();
		
		pool.autoPause();
	}

	public void onResume() {
		Log.d(TAG, ".onResume");
		if(mMusicPlayer!=null) mMusicPlayer.start();
		pool.autoResume();		
	}

	
	private SoundPool pool;
   
	public int playSample( int sampleId,int loop,float vol, float pitch, float pan  )
	{
		Log.d(TAG, ".playsample #"  + sampleId );
		
        // Pan in -1..1 splits the volume between the sides: with vol 1, pan 0 gives 0.5 on each
        // side and pan -1 gives 1 left and 0 right. Any nonzero loop repeats forever (-1), and
        // zero plays once.
        return pool.play(sampleId, vol * (1.0f-pan) / 2.0f, vol * (1.0f + pan) / 2.0f , 1, loop==0 ? 0 : -1, 1.0f);

	}

	public SoundPool getPool()
	{
		return pool;
	}

	public int load( String path )
	{
		File ifilesdir = mContext.getFilesDir();
	    String sample = ifilesdir+"/" + path;

	    // Stays 0 if the pool throws, so callers get 0 instead of a sample ID.
	    int ret=0;
		try
		{
		    ret = pool.load(sample,1);
        }
		catch(Exception ex)
		{
			Log.e(TAG,"Soundpool Exception" + sample);

		}

        System.out.println("Java SampleLoad "+sample+" #"+ret);
		
		return ret;
	}

	public void delete(int sampleId)
	{
		pool.unload(sampleId);
		
	}
	
	/**
	 * Starts at 0, so music is silent until setVolume is called with a nonzero level.
	 */
	float mVolume;
	
	public void setVolume(float vol)
	{

		if(vol!=mVolume)
		{
				mVolume = vol;
				if(mMusicPlayer!=null) mMusicPlayer.setVolume(mVolume, mVolume);
		}
		
	}
	
	public void prepareMusic(String filename,Boolean looping)
	{
		
        // Only the last path segment is used, as a raw resource name: "music/theme" looks up the
        // raw resource "theme".
        String tmp[] = filename.split("/");
		String fn = tmp[tmp.length-1];
		
		Log.d(TAG, ".prepareMusic " + filename + " " + ( looping ? "[looped]" : ""));
 
		int soundId = mContext.getResources().getIdentifier(fn, "raw", mContext.getPackageName());
		
		if(mMusicPlayer!=null) mMusicPlayer.release();
		mMusicPlayer = MediaPlayer.create(mContext, soundId);
		
		mMusicPlayer.setLooping(looping);
		mMusicPlayer.setVolume(mVolume, mVolume);
	}
		
	public void stopMusic()
	{
		Log.d(TAG, ".stopMusic");
		mMusicPlayer.stop();
	}
	
	public void pauseMusic()
	{
		Log.i(TAG,".pauseMusic");
		mMusicPlayer.pause();		
		mMusicPlayer.release();
		mMusicPlayer = null;
	}
	
	public void startMusic()
	{
		Log.d(TAG,".startMusic");
		mMusicPlayer.start();
	}
	
    final static int NumSources = 16;
	
}
