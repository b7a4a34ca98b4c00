// Stand-in for the licence server (not served here). It answers the app's activation and
// verification requests (POST /api/activate, /api/verify) and always refuses them.
package server;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONObject;

public final class LicenceServer extends NanoHTTPD {

    public LicenceServer(int port) {
        super("localhost", port);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        if (!"/api/activate".equals(uri) && !"/api/verify".equals(uri)) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
        }
        if (session.getMethod() != Method.POST) {
            return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, MIME_PLAINTEXT, "POST only");
        }
        Map<String, String> files = new HashMap<>();
        try {
            session.parseBody(files);
        } catch (IOException | ResponseException e) {
            return json(Response.Status.BAD_REQUEST, "请求无法解析");
        }
        String code = session.getParms().get("code");
        if (code == null || code.trim().isEmpty()) {
            return json(Response.Status.BAD_REQUEST, "缺少授权码");
        }
        return json(Response.Status.OK, "授权码未通过验证");
    }

    private static Response json(Response.Status status, String msg) {
        try {
            String body = new JSONObject().put("activated", false).put("msg", msg).toString();
            return newFixedLengthResponse(status, "application/json; charset=utf-8", body);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
