// Stand-in for the social SDK's Response: the answer of a graph request, or its error.
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

public class Response {
    private final JSONObject graphObject;
    private final FacebookRequestError error;

    Response(JSONObject graphObject, FacebookRequestError error) {
        this.graphObject = graphObject;
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    /** Null when the request failed. */
    public <T extends GraphObject> T getGraphObjectAs(Class<T> graphObjectClass) {
        return graphObject == null ? null : GraphObject.Factory.create(graphObject, graphObjectClass);
    }
}
