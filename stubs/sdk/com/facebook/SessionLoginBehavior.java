// Stand-in for the social SDK's SessionLoginBehavior (only the constant the program uses).
package com.facebook;

public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK
}
