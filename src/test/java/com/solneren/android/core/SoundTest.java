/*
 * Checks how the native sound calls drive a SoundPool for samples and a MediaPlayer for music
 * inside a started game. The Pool shadow logs the stream calls that ShadowSoundPool otherwise
 * drops. The fields reach the PDSound inside PDNativeMethods, and then its pool, by reflection.
 * Each test builds a fresh game through the field initialisers, so the logs and players start
 * empty.
 */
package com.solneren.android.core;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import android.media.MediaPlayer;
import android.media.SoundPool;
import com.solneren.android.R;
import com.solneren.host.GameLauncher;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSoundPool.Playback;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundTest.Pool.class)
public class SoundTest {
	/** Robolectric's SoundPool, also keeping the stream calls it drops. */
	@Implements(SoundPool.class)
	public static class Pool extends ShadowSoundPool {
		/**
		 * Cleared after setup calls so that assertions see only the calls under test.
		 */
		List<String> log = new ArrayList<>();
		@Implementation protected void setVolume(int s, float l, float r) { log.add("volume " + s + " " + l + " " + r); }
		@Implementation protected void pause(int s) { log.add("pause " + s); }
		@Implementation protected void resume(int s) { log.add("resume " + s); }
		@Implementation protected void stop(int s) { log.add("stop " + s); }
		@Implementation protected boolean unload(int s) { log.add("unload " + s); return true; }
		@Implementation protected void autoPause() { log.add("autoPause"); }
		@Implementation protected void autoResume() { log.add("autoResume"); }
	}

	ActivityController<PDMainActivity> g = GameLauncher.start(800, 480, 1);
	PDNativeMethods nm = g.get().getNativeMethods();
	/**
	 * Read by reflection from the private mSound field; the pool's shadow is then extracted from
	 * it.
	 */
	PDSound s = ReflectionHelpers.getField(nm, "mSound");
	Pool p = Shadow.extract(s.getPool());

	MediaPlayer music() {
		return ReflectionHelpers.getField(s, "mMusicPlayer");
	}

	/**
	 * Samples load from the app's files directory, so playbacks are keyed by that full path.
	 */
	List<Playback> played(String path) {
		return p.getPathPlaybacks(g.get().getFilesDir() + "/" + path);
	}

	@Test
	public void samplesLoadPlayAndActOnTheirStream() {
		int a = nm.JAVA_SampleLoad("sfx/a.wav"), id = nm.JAVA_SampleLoad("sfx/b.wav");
		assertTrue(a > 0 && id > 0 && a != id);
		// The arguments are sample, loop flag, volume, a value left at 1, and pan. Volume 1 with
		// pan .5 gives left (1 - .5) / 2 = .25 and right (1 + .5) / 2 = .75, and a loop flag of 1
		// becomes loop -1.
		int st = nm.JAVA_SamplePlay(id, 1, 1f, 1f, .5f);
		assertEquals(asList(new Playback(id, .25f, .75f, 1, -1, 1f)), played("sfx/b.wav"));
		p.log.clear();
		nm.JAVA_SampleVolume(st, .3f);
		nm.JAVA_SamplePause(st);
		nm.JAVA_SampleUnPause(st);
		nm.JAVA_SampleStop(st);
		nm.JAVA_SampleDelete(id);
		// The volume applies to both channels of the stream, and delete unloads by sample id, not
		// stream id.
		assertEquals(asList("volume " + st + " 0.3 0.3", "pause " + st, "resume " + st, "stop " + st, "unload " + id), p.log);
	}

	@Test
	public void musicPreparesPlaysStopsAndPauses() {
		nm.JAVA_MusicVolume(.4f);
		// Only the last path segment picks the raw resource, and 1 asks for looping; the volume
		// set before the player existed is applied to it.
		nm.JAVA_MusicPrepare("music/placeholder_music", 1);
		MediaPlayer m = music();
		ShadowMediaPlayer sm = shadowOf(m);
		assertEquals(R.raw.placeholder_music, sm.getSourceResId());
		assertTrue(m.isLooping());
		assertEquals(PREPARED, sm.getState());
		assertEquals(.4f, sm.getLeftVolume(), 0);
		nm.JAVA_MusicStart();
		assertEquals(STARTED, sm.getState());
		nm.JAVA_MusicVolume(.7f);
		assertEquals(.7f, sm.getRightVolume(), 0);
		nm.JAVA_MusicStop();
		assertEquals(STOPPED, sm.getState());
		nm.JAVA_MusicPrepare("placeholder_music", 0);
		assertEquals(END, sm.getState()); // the next track's player replaces it
		nm.JAVA_MusicStart();
		sm = shadowOf(music());
		// Pausing releases this player and clears the field, unlike JAVA_MusicStop, which leaves
		// the player stopped.
		nm.JAVA_MusicPause();
		assertEquals(END, sm.getState());
		assertNull(music());
	}

	@Test
	public void pausingTheGamePausesMusicAndSamples() {
		nm.JAVA_MusicPrepare("placeholder_music", 1);
		nm.JAVA_MusicStart();
		ShadowMediaPlayer sm = shadowOf(music());
		p.log.clear();
		// Pausing the activity pauses the music and auto-pauses the pool's streams; resuming
		// reverses both.
		g.pause();
		assertEquals(PAUSED, sm.getState());
		g.resume();
		assertEquals(STARTED, sm.getState());
		assertEquals(asList("autoPause", "autoResume"), p.log);
	}

	@Test
	public void loopPanPathAndVolumeRules() {
		int id = nm.JAVA_SampleLoad("b.wav");
		// Loop flag 0 maps to loop 0, and pan -1 sends everything left. The next call, with volume
		// .5, loop 3 and pan 1, gives left 0 and right .5 * (1 + 1) / 2 = .5, and loop flag 3 also
		// becomes -1.
		nm.JAVA_SamplePlay(id, 0, 1f, 1f, -1f);
		nm.JAVA_SamplePlay(id, 3, .5f, 1f, 1f);
		assertEquals(asList(new Playback(id, 1f, 0f, 1, 0, 1f), new Playback(id, 0f, .5f, 1, -1, 1f)), played("b.wav"));
		nm.JAVA_MusicVolume(.6f);
		nm.JAVA_MusicPrepare("a/b/placeholder_music", 0);
		assertFalse(music().isLooping());
		nm.JAVA_MusicPause();
		nm.JAVA_MusicVolume(.8f); // no player: kept for the next one
		nm.JAVA_MusicPrepare("placeholder_music", 1);
		assertEquals(R.raw.placeholder_music, shadowOf(music()).getSourceResId());
		assertEquals(.8f, shadowOf(music()).getLeftVolume(), 0);
	}
}
