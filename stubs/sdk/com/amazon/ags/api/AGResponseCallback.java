// Stand-in for the vendor's game services SDK (achievements, player): receives the result of a request.
package com.amazon.ags.api;

public interface AGResponseCallback<T> {
	void onComplete(T result);
}
