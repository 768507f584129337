// Stand-in for the vendor's game services SDK: the local player, the one test player of this device.
package com.amazon.ags.api.player;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesClient;

public class PlayerClient {
	public static final Player LOCAL_PLAYER = new Player("test-player-0001", "TestPlayer");

	public boolean isSignedIn() {
		return AmazonGamesClient.signedIn;
	}

	public AGResponseHandle<RequestPlayerResponse> getLocalPlayer() {
		return new AGResponseHandle<RequestPlayerResponse>(new RequestPlayerResponse(LOCAL_PLAYER));
	}
}
