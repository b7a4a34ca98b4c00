/*
 * Copies the request URI and header map once, when the request arrives, and keeps the underlying
 * session for anything else a handler needs.
 */
package http;

import fi.iki.elonen.NanoHTTPD;

import java.util.Map;

/**
 * NanoHTTPD.IHTTPSession as the tree reads it: uri = getUri(), headers = getHeaders() (lower-case
 * keys), getParameters() = getParms() (one value per name).
 */
public final class Session {
    public final NanoHTTPD.IHTTPSession session;
    public final String uri;
    public final Map<String, String> headers;

    public Session(NanoHTTPD.IHTTPSession session) {
        this.session = session;
        this.uri = session.getUri();
        this.headers = session.getHeaders();
    }

    /**
     * The suppression only silences the deprecation warning; callers that need every value of a
     * repeated name must read session directly.
     */
    @SuppressWarnings("deprecation")
    public Map<String, String> getParameters() {
        return session.getParms();
    }
}
