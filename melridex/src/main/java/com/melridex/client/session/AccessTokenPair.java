/*
 * Immutable holder for the token and its secret; AuthSession builds one from the login answer and
 * signs with both.
 */
package com.melridex.client.session;

/**
 * The user's access token and token secret, granted by the server at login.
 */
public class AccessTokenPair {
    public final String key;
    public final String secret;

    public AccessTokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
