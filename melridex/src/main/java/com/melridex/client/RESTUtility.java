/*
 * Turns a path and a flat key/value array into a signed Apache HttpClient call to the API,
 * returning the parsed JSON or the raw response. request goes through streamRequest, which builds
 * the URL with buildURL (GET keeps params in the query, POST moves them to a form body), lets the
 * Session sign it, runs it through execute with the session's client and request config, and
 * rejects non-2xx answers; parseAsJSON then reads the body. The Session supplies client, config,
 * signing and, when linked, the token added to every URL.
 */
package com.melridex.client;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import com.melridex.client.exception.MelridexException;
import com.melridex.client.exception.MelridexIOException;
import com.melridex.client.exception.MelridexParseException;
import com.melridex.client.exception.MelridexServerException;
import com.melridex.client.exception.MelridexUnsupportedEncoding;
import com.melridex.client.session.Session;

/**
 * Builds, signs and runs the client's HTTP requests. URLs have the form
 * {host}/api.php/{version}{target}?{params}; POST params go in a form body.
 */
public class RESTUtility {

    public enum RequestMethod {
        GET, POST
    }

    /**
     * Day and month names are English; parseDate pins Locale.US so the device locale does not
     * change them.
     */
    private static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

    /** Runs a signed request and returns the parsed JSON answer (Map, JSONArray, or null). */
    public static Object request(RequestMethod method, String host, String path, int apiVersion,
            String[] params, Session session) throws MelridexException {
        // streamRequest has already rejected any non-2xx status, so parseAsJSON here only reads
        // the body.
        HttpResponse resp = streamRequest(method, host, path, apiVersion, params, session).response;
        return parseAsJSON(resp);
    }

    /** Runs a signed request and hands back the open response; an error status throws. */
    public static MelridexAPI.RequestAndResponse streamRequest(RequestMethod method, String host,
            String path, int apiVersion, String[] params, Session session)
            throws MelridexException {
        HttpUriRequest req;
        if (method == RequestMethod.GET) {
            req = new HttpGet(buildURL(host, apiVersion, path, params, session));
        } else {
            // For POST the URL carries only the access token; the params go in a UTF-8 form body.
            HttpPost post = new HttpPost(buildURL(host, apiVersion, path, null, session));
            try {
                post.setEntity(new UrlEncodedFormEntity(pairs(params), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new MelridexUnsupportedEncoding(e);
            }
            req = post;
        }
        // Signed after the URL and body are final, just before sending.
        session.sign(req);
        HttpResponse resp = execute(session, req);
        int code = resp.getStatusLine().getStatusCode();
        // Only 2xx passes: 204 returns, while 304 or 404 throws with the response attached.
        if (code < 200 || code >= 300) {
            throw new MelridexServerException(resp);
        }
        // The body is left unread for the caller to consume.
        return new MelridexAPI.RequestAndResponse(req, resp);
    }

    public static String buildURL(String host, int apiVersion, String target, String[] params,
            Session session) throws MelridexException {
        StringBuilder url = new StringBuilder(host).append("/api.php/").append(apiVersion);
        try {
            // Limit -1 keeps empty segments, so every slash survives: "/files/a b" gives "",
            // "files", "a b" and the URL ends in "/1/files/a%20b".
            String[] segments = target.split("/", -1);
            for (int i = 0; i < segments.length; i++) {
                if (i > 0) {
                    url.append('/');
                }
                // URLEncoder writes spaces as "+", which a path does not read as a space; a
                // literal "+" has already become %2B, so the swap cannot mix the two up.
                url.append(URLEncoder.encode(segments[i], "UTF-8").replace("+", "%20"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new MelridexUnsupportedEncoding(e);
        }
        List<NameValuePair> query = pairs(params);
        // A linked session adds its access token key to every query.
        if (session != null && session.isLinked()) {
            query.add(new BasicNameValuePair("oauth_token", session.getAccessTokenPair().key));
        }
        // No "?" is written when there are neither params nor a token.
        if (!query.isEmpty()) {
            url.append('?').append(URLEncodedUtils.format(query, "UTF-8"));
        }
        return url.toString();
    }

    public static HttpResponse execute(Session session, HttpUriRequest req)
            throws MelridexException {
        return execute(session, req, -1);
    }

    /**
     * Runs the request with the session's client, timeout and proxy; a negative socketTimeoutMs
     * keeps the session's timeout. Any status is returned; only transport failures throw.
     */
    public static HttpResponse execute(Session session, HttpUriRequest req, int socketTimeoutMs)
            throws MelridexException {
        // Only HttpRequestBase takes a per-request config; other request types run with the
        // client's defaults.
        if (req instanceof HttpRequestBase) {
            // Copying leaves the session's shared config unchanged when the timeout is overridden.
            RequestConfig.Builder config = RequestConfig.copy(session.getRequestConfig());
            if (socketTimeoutMs >= 0) {
                config.setSocketTimeout(socketTimeoutMs);
            }
            ((HttpRequestBase) req).setConfig(config.build());
        }
        try {
            return session.getHttpClient().execute(req);
        } catch (IOException e) {
            throw new MelridexIOException(e);
        }
    }

    /** Reads the whole body as JSON; an error status throws MelridexServerException. */
    public static Object parseAsJSON(HttpResponse response) throws MelridexException {
        // Only 4xx and 5xx throw here; a 3xx response is parsed like a success.
        if (response.getStatusLine().getStatusCode() >= 400) {
            throw new MelridexServerException(response);
        }
        HttpEntity entity = response.getEntity();
        // A response without an entity yields null.
        if (entity == null) {
            return null;
        }
        try {
            // The whole body is read into one UTF-8 string before parsing.
            return new JSONParser().parse(EntityUtils.toString(entity, "UTF-8"));
        } catch (IOException e) {
            throw new MelridexIOException(e);
        } catch (ParseException e) {
            throw new MelridexParseException("bad JSON from server: " + e);
        }
    }

    /** Dates as the server writes them, e.g. "Sat, 21 Aug 2010 22:31:20 +0000"; null if not. */
    public static Date parseDate(String date) {
        if (date == null) {
            return null;
        }
        try {
            // A new formatter per call, since SimpleDateFormat keeps parse state and cannot be
            // shared across threads.
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    /** Adds the pairs as query parameters to an outside storage URL. */
    public static String buildS3Url(String url, String[] params) throws URISyntaxException {
        // Throws URISyntaxException if url is not a valid URI; query params already in it stay.
        return new URIBuilder(url).addParameters(pairs(params)).build().toString();
    }

    // Flat {k1, v1, k2, v2, ...} to pairs; keys may repeat, pairs with a null are left out.
    private static List<NameValuePair> pairs(String[] params) {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        if (params != null) {
            // An odd-length array drops its last key: {"a","1","b"} gives only a=1.
            for (int i = 0; i + 1 < params.length; i += 2) {
                if (params[i] != null && params[i + 1] != null) {
                    list.add(new BasicNameValuePair(params[i], params[i + 1]));
                }
            }
        }
        return list;
    }
}
