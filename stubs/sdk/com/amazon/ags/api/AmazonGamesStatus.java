// Stand-in for the vendor's game services SDK: why the service is not ready (no assets/api_key.txt).
package com.amazon.ags.api;

public enum AmazonGamesStatus {
	CANNOT_AUTHORIZE
}
