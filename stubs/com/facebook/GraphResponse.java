// Stand-in for the Facebook SDK's com.facebook.GraphResponse: the answer of one Graph request.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final int responseCode;
    private final String rawResponse;
    private final JSONObject graphObject;
    private final FacebookRequestError error;

    GraphResponse(int responseCode, String rawResponse, JSONObject graphObject, FacebookRequestError error) {
        this.responseCode = responseCode;
        this.rawResponse = rawResponse;
        this.graphObject = graphObject;
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    /** The answer's JSON object; an empty object when the answer held none. */
    public JSONObject getJSONObject() {
        return graphObject;
    }

    @Override
    public String toString() {
        return "{Response:  responseCode: " + responseCode + ", graphObject: " + rawResponse + ", error: " + error + "}";
    }
}
