// The host's MediaPlayer: Robolectric's, with MediaPlayer.create(context, resId) made to work when
// HostApplication makes players report invalid-state calls (Robolectric's create sets the source of a
// player that is no longer idle, which such a player refuses): the player is made with the create
// listener held back, then handed to it.
package com.solneren.host;

import android.content.Context;
import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class ShadowHostMediaPlayer extends ShadowMediaPlayer {
	@Implementation
	protected static MediaPlayer create(Context context, int resId) {
		CreateListener listener = createListener;
		createListener = null;
		MediaPlayer player;
		try {
			player = ShadowMediaPlayer.create(context, resId);
		} finally {
			createListener = listener;
		}
		if (player != null && listener != null) {
			listener.onCreate(player, Shadow.extract(player));
		}
		return player;
	}
}
