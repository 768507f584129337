// Stand-in for the social SDK's SessionDefaultAudience (only the constant the program uses).
package com.facebook;

public enum SessionDefaultAudience {
    FRIENDS
}
