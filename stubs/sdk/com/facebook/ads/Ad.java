// Stand-in for the social network's ad SDK's Ad: what the listeners are told about.
package com.facebook.ads;

public interface Ad {
}
