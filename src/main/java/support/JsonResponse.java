/*
 * A status code and JSON body that Task.serve writes back once the controller has handled a
 * request.
 */
package support;

import org.json.JSONObject;

/**
 * One HTTP answer of the signalling server: a status code and a JSON body.
 */
public final class JsonResponse {
    public final int status;
    public final JSONObject body;

    public JsonResponse(int status, JSONObject body) {
        this.status = status;
        this.body = body;
    }
}
