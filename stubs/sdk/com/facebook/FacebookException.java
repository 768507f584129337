// Stand-in for the social SDK's FacebookException: the error handed to the program's listeners.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
