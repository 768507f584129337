// Stand-in for the vendor's game services SDK: the features a game asks for at initialisation.
package com.amazon.ags.api;

public enum AmazonGamesFeature {
	Achievements
}
