/*
 * Client error for an error HTTP status, built from a full response or from a bare code; the code
 * is kept in the public error field, and the message names the status.
 */
package com.melridex.client.exception;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.simple.parser.JSONParser;

/**
 * The server answered with an error status; {@link #error} holds the HTTP status code.
 */
public class MelridexServerException extends MelridexException {
    private static final long serialVersionUID = 1L;

    public int error;

    public MelridexServerException(HttpResponse response) {
        super(describe(response));
        error = response.getStatusLine().getStatusCode();
    }

    public MelridexServerException(int code) {
        super("server error " + code);
        error = code;
    }

    // The status line, followed by the "error" text of a JSON body when the server sent one.
    private static String describe(HttpResponse response) {
        // Starting from the status line means any failure below still leaves a usable message.
        String msg = response.getStatusLine().toString();
        try {
            if (response.getEntity() != null) {
                // Reading the entity consumes it, so the body cannot be read again after this
                // exception is built; for example, a 403 with body {"error":"denied"} gives the
                // status line plus ": denied".
                Object body = new JSONParser().parse(EntityUtils.toString(response.getEntity(), "UTF-8"));
                if (body instanceof Map && ((Map<?, ?>) body).get("error") != null) {
                    msg = msg + ": " + ((Map<?, ?>) body).get("error");
                }
            }
        } catch (Exception e) {
            // no readable body
        }
        return msg;
    }
}
