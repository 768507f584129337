// Stand-in for the vendor's game services SDK: told whether AmazonGamesClient.initialize got the service ready.
package com.amazon.ags.api;

public interface AmazonGamesCallback {
	void onServiceReady(AmazonGamesClient client);

	void onServiceNotReady(AmazonGamesStatus status);
}
