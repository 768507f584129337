// Stand-in for the vendor's game services SDK: a player's id and alias.
package com.amazon.ags.api.player;

public class Player {
	private final String playerId;
	private final String alias;

	Player(String playerId, String alias) {
		this.playerId = playerId;
		this.alias = alias;
	}

	public String getPlayerId() {
		return playerId;
	}

	public String getAlias() {
		return alias;
	}
}
