// Stand-in for the vendor's game services SDK: the answer to PlayerClient.getLocalPlayer().
package com.amazon.ags.api.player;

public class RequestPlayerResponse {
	private final Player player;

	RequestPlayerResponse(Player player) {
		this.player = player;
	}

	public Player getPlayer() {
		return player;
	}
}
