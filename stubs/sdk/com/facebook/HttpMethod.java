// Stand-in for the social SDK's HttpMethod (only the method the program uses).
package com.facebook;

public enum HttpMethod {
    GET
}
