// Stand-in for the social SDK's Request: graph reads answered in memory from the stand-in data
// file standins/facebook_invitable_friends.json, which holds the graph's answers by path ("me",
// "me/invitable_friends"). A session that is not open gets an error, as does an unknown path.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Request {
    private final Session session;
    private final String graphPath;
    private final Callback callback;

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    /** The parameters and the method change nothing here: every answer is a read of the data file. */
    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    /** Asks for the signed-in player; the user is null when the request fails. */
    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, new Callback() {
            public void onCompleted(Response response) {
                callback.onCompleted(response.getGraphObjectAs(GraphUser.class), response);
            }
        });
    }

    /** Answers at once, on the calling thread. */
    public Response executeAndWait() {
        Response response = answer();
        if (callback != null) {
            callback.onCompleted(response);
        }
        return response;
    }

    /** Answers on the main looper. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                executeAndWait();
            }
        });
    }

    private Response answer() {
        if (session == null || !session.isOpened()) {
            return new Response(null, new FacebookRequestError(190, "OAuthException",
                    "An active access token must be used to query information about the current user."));
        }
        String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        JSONObject answer = readGraph().optJSONObject(path);
        if (answer == null) {
            return new Response(null, new FacebookRequestError(2500, "OAuthException", "Unknown path components: /" + path));
        }
        return new Response(answer, null);
    }

    private static JSONObject readGraph() {
        try (InputStream in = Request.class.getClassLoader().getResourceAsStream("standins/facebook_invitable_friends.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("standins/facebook_invitable_friends.json", e);
        }
    }
}
