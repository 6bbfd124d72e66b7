package com.brivono.fs.trframework;

import java.util.Map;

/**
 * A server reply: HTTP status, headers and the body as received.
 */
class BrokerResponse {

    final int statusCode;
    private final Map<String, String> headers;
    private final Object body;

    BrokerResponse(int statusCode, Map<String, String> headers, Object body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }

    /**
     * The header's value, matching its name without regard to case, or null.
     */
    String getHeader(String name) {
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (name.equalsIgnoreCase(header.getKey())) {
                    return header.getValue();
                }
            }
        }
        return null;
    }

    /**
     * The body: the bytes of the Base64 text the server sent.
     */
    Object getBody() {
        return body;
    }
}
