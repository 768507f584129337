// Stand-in for the vendor's game services SDK: achievements. Progress and overlays are recorded on AmazonGamesClient.
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesClient;

public class AchievementsClient {
	public AGResponseHandle<UpdateProgressResponse> updateProgress(String achievementId, float percentComplete) {
		AmazonGamesClient.achievementProgress.put(achievementId, percentComplete);
		return new AGResponseHandle<UpdateProgressResponse>(new UpdateProgressResponse());
	}

	public void showAchievementsOverlay() {
		AmazonGamesClient.achievementsOverlaysShown++;
	}
}
