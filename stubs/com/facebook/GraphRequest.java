// Stand-in for the Facebook SDK's com.facebook.GraphRequest (sign-in service's Graph API): sends the request to the HTTP server whose
// base address the system property "facebook.graph.baseUrl" gives (none by default: every request then ends in an error).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GraphRequest {
    public static final String BASE_URL_PROPERTY = "facebook.graph.baseUrl";

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    /** Runs the requests one after another on this thread; each callback has run when this returns. */
    public static List<GraphResponse> executeBatchAndWait(Collection<GraphRequest> requests) {
        List<GraphResponse> responses = new ArrayList<GraphResponse>();
        for (GraphRequest request : requests) {
            GraphResponse response = request.send();
            if (request.callback != null) {
                request.callback.onCompleted(response);
            }
            responses.add(response);
        }
        return responses;
    }

    /** Sends the request on a background thread; the callback runs on the main thread. */
    public void executeAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GraphResponse response = send();
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCompleted(response);
                        }
                    });
                }
            }
        }, "GraphRequest").start();
    }

    private String encodeParameters() throws IOException {
        StringBuilder query = new StringBuilder();
        for (String key : parameters.keySet()) {
            Object value = parameters.get(key);
            if (value == null) {
                continue;
            }
            appendParameter(query, key, value.toString());
        }
        if (accessToken != null && accessToken.getToken() != null) {
            appendParameter(query, "access_token", accessToken.getToken());
        }
        return query.toString();
    }

    private static void appendParameter(StringBuilder query, String key, String value) throws IOException {
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    GraphResponse send() {
        String baseUrl = System.getProperty(BASE_URL_PROPERTY);
        if (baseUrl == null || baseUrl.isEmpty()) {
            return new GraphResponse(0, null, new JSONObject(), new FacebookRequestError(0, -1, "NoServer",
                    "No Graph server is set: system property " + BASE_URL_PROPERTY));
        }
        HttpURLConnection connection = null;
        try {
            String path = graphPath == null ? "" : graphPath.replaceFirst("^/+", "");
            String query = encodeParameters();
            String address = baseUrl.replaceFirst("/+$", "") + "/" + path;
            boolean hasBody = httpMethod == HttpMethod.POST;
            if (!hasBody && !query.isEmpty()) {
                address += (address.contains("?") ? "&" : "?") + query;
            }
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestMethod(httpMethod.name());
            if (hasBody) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(query.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = in == null ? "" : readAll(in);
            JSONObject json;
            try {
                json = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            } catch (JSONException e) {
                json = new JSONObject();
            }
            FacebookRequestError error = null;
            JSONObject errorJson = json.optJSONObject("error");
            if (errorJson != null) {
                error = new FacebookRequestError(status, errorJson.optInt("code", -1), errorJson.optString("type", null),
                        errorJson.optString("message", null));
            } else if (status >= 400) {
                error = new FacebookRequestError(status, -1, null, "HTTP " + status);
            }
            return new GraphResponse(status, body, json, error);
        } catch (IOException e) {
            return new GraphResponse(0, null, new JSONObject(), new FacebookRequestError(0, -1, e.getClass().getSimpleName(), e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
