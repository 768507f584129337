// Stand-in for the vendor's game services SDK: the answer to AchievementsClient.updateProgress.
package com.amazon.ags.api.achievements;

public class UpdateProgressResponse {
	public boolean isError() {
		return false;
	}
}
