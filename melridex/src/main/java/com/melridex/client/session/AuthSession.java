/*
 * Extends Session with header signing and the password login. getAccessToken stores the granted
 * pair on the session, and every later call to sign reads that pair, so requests signed before
 * login go out without oauth_token.
 */
package com.melridex.client.session;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpRequest;

import com.melridex.client.MelridexAPI;
import com.melridex.client.RESTUtility;
import com.melridex.client.exception.MelridexException;

/**
 * Session that signs requests OAuth 1.0 PLAINTEXT style.
 *
 * Protocol:
 * - Token: POST {api server}/api.php/1/oauth2/token, form body (application/x-www-form-urlencoded,
 *   UTF-8) with the caller's pairs (grant_type=password, username, password, client_id,
 *   client_secret, device_name, device_type, device_info). A 2xx answer is
 *   {"oauth_token": "...", "oauth_token_secret": "..."}; an error status becomes
 *   MelridexServerException(status).
 * - Every signed request carries
 *   Authorization: OAuth oauth_version="1.0", oauth_signature_method="PLAINTEXT",
 *   oauth_consumer_key="<app key>", oauth_token="<token>", oauth_signature="<sig>"
 *   (values percent-encoded; sig = enc(app secret) + "&" + enc(token secret); oauth_token is
 *   left out and the token secret is empty while unlinked).
 * - URLs built by RESTUtility.buildURL also carry oauth_token=<token> in the query when linked;
 *   that is how unsigned fetches (ranged downloads, thumbnail links) authenticate.
 */
public class AuthSession extends Session {

    public AuthSession(AppKeyPair appKeyPair, AccessType type) {
        super(appKeyPair, type, null);
    }

    public AuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
        super(appKeyPair, type, accessTokenPair);
    }

    @Override
    public void sign(HttpRequest request) {
        // The pair is read once, so the token in the header and the secret in the signature always
        // come from the same pair.
        AccessTokenPair token = getAccessTokenPair();
        StringBuilder auth = new StringBuilder(
                "OAuth oauth_version=\"1.0\", oauth_signature_method=\"PLAINTEXT\"");
        auth.append(", oauth_consumer_key=\"").append(encode(appKeyPair.key)).append('"');
        if (token != null) {
            auth.append(", oauth_token=\"").append(encode(token.key)).append('"');
        }
        String signature = encode(appKeyPair.secret) + "&"
                + (token == null ? "" : encode(token.secret));
        // The signature is encoded a second time as a header value: app secret "a b" and token
        // secret "c" give a%20b&c, which is sent as a%2520b%26c.
        auth.append(", oauth_signature=\"").append(encode(signature)).append('"');
        // setHeader replaces any earlier Authorization header, so signing a request twice leaves
        // only one.
        request.setHeader("Authorization", auth.toString());
    }

    @Override
    public void getAccessToken(String[] params) throws MelridexException {
        Object resp = RESTUtility.request(RESTUtility.RequestMethod.POST, getAPIServer(),
                "/oauth2/token", MelridexAPI.VERSION, params, this);
        if (resp instanceof Map) {
            Object key = ((Map<?, ?>) resp).get("oauth_token");
            Object secret = ((Map<?, ?>) resp).get("oauth_token_secret");
            // If the answer is not a map or lacks either field, the session keeps whatever pair it
            // had and no error is raised.
            if (key != null && secret != null) {
                setAccessTokenPair(new AccessTokenPair(key.toString(), secret.toString()));
            }
        }
    }

    private static String encode(String s) {
        try {
            // URLEncoder does form encoding; the replacements turn it into RFC 3986
            // percent-encoding, so a space becomes %20 rather than +, * becomes %2A and ~ stays as
            // it is. A null input is treated as empty.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20")
                    .replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
