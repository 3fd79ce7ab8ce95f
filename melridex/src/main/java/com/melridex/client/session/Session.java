/*
 * Base session that keeps credentials and connection settings in one object and hands out a lazily
 * built, pooled HttpClient, with timeouts and proxy supplied per request; subclasses decide how
 * requests are signed and how the token is obtained. Being linked means only that a token pair is
 * set, so unlink and setAccessTokenPair(null) both make isLinked false. Settings changed after
 * getHttpClient still apply, because they are read into each RequestConfig and not into the
 * client.
 */
package com.melridex.client.session;

import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

import com.melridex.client.exception.MelridexException;

/**
 * What the client needs to talk to a Melridex server: the app key pair, the user's token, the
 * server address, locale, timeout, proxy and the shared HTTP client.
 */
public abstract class Session {

    /** The area of the server the app works in; its text is the root segment of file paths. */
    public enum AccessType {
        /**
         * toString returns the root rather than the constant name, so string use gives "melridex",
         * not APP_FOLDER.
         */
        APP_FOLDER("melridex");

        private final String root;

        private AccessType(String root) {
            this.root = root;
        }

        @Override
        public String toString() {
            return root;
        }
    }

    public static class ProxyInfo {
        public final String host;
        public final int port;

        public ProxyInfo(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }

    protected final AppKeyPair appKeyPair;
    private final AccessType accessType;
    /**
     * Null while unlinked; AuthSession.sign reads it for each request, so a new pair applies from
     * the next signed request.
     */
    private AccessTokenPair accessTokenPair;
    private String apiServer;
    /**
     * Thirty seconds in milliseconds, used alike for connecting, for reads and for waiting on a
     * pooled connection.
     */
    private int timeOut = 30 * 1000;
    private ProxyInfo proxyInfo;
    private HttpClient client;

    protected Session(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
        this.appKeyPair = appKeyPair;
        this.accessType = type;
        this.accessTokenPair = accessTokenPair;
    }

    /** Adds this session's credentials to a request. */
    public abstract void sign(HttpRequest request);

    /** Logs in with the given name/value pairs and keeps the token the server grants. */
    public abstract void getAccessToken(String[] params) throws MelridexException;

    public AccessTokenPair getAccessTokenPair() {
        return accessTokenPair;
    }

    public void setAccessTokenPair(AccessTokenPair accessTokenPair) {
        this.accessTokenPair = accessTokenPair;
    }

    public boolean isLinked() {
        return accessTokenPair != null;
    }

    public void unlink() {
        accessTokenPair = null;
    }

    public AccessType getAccessType() {
        return accessType;
    }

    /**
     * Always the JVM default, read on each call, so a change of the default locale shows up at
     * once.
     */
    public Locale getLocale() {
        return Locale.getDefault();
    }

    public String getAPIServer() {
        return apiServer;
    }

    public void setAPISERVER(String url) {
        apiServer = url;
    }

    /** The server that lists the cluster's API servers; the configured server itself. */
    public String getAPIEntryServer() {
        // Returns the same field as getAPIServer, so setAPISERVER changes both.
        return apiServer;
    }

    public void setTimeOut(int ms) {
        timeOut = ms;
    }

    public void setProxyInfo(ProxyInfo proxyInfo) {
        this.proxyInfo = proxyInfo;
    }

    /** Copies the headers a storage service asked for onto a direct upload. */
    public void signSource(HttpPut request, Map<String, Object> headers) {
        if (headers != null) {
            for (Map.Entry<String, Object> e : headers.entrySet()) {
                // String.valueOf turns a null value into "null"; setHeader replaces any header of
                // the same name already on the request.
                request.setHeader(e.getKey(), String.valueOf(e.getValue()));
            }
        }
    }

    /** Timeouts and proxy for the next request. */
    public RequestConfig getRequestConfig() {
        // Built fresh on each call, so setTimeOut and setProxyInfo apply to requests configured
        // afterwards; for example, setTimeOut(5000) gives 5 s for connecting, reading and the pool
        // lease, and a null ProxyInfo means a direct connection.
        return RequestConfig.custom().setConnectTimeout(timeOut).setSocketTimeout(timeOut)
                .setConnectionRequestTimeout(timeOut)
                .setProxy(proxyInfo == null ? null : new HttpHost(proxyInfo.host, proxyInfo.port))
                .build();
    }

    public synchronized HttpClient getHttpClient() {
        // Synchronized on the session, so concurrent first callers share one client instead of
        // building two pools.
        if (client == null) {
            RegistryBuilder<ConnectionSocketFactory> sockets = RegistryBuilder
                    .<ConnectionSocketFactory> create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory());
            try {
                sockets.register("https", SSLConnectionSocketFactory.getSocketFactory());
            } catch (LinkageError e) {
                // Android's own legacy org.apache.http.conn.ssl classes can shadow httpclient's;
                // plain http still works then.
            }
            PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager(
                    sockets.build());
            // Up to 40 open connections overall and 20 per host:port route, so two busy routes can
            // fill the whole pool.
            pool.setMaxTotal(40);
            pool.setDefaultMaxPerRoute(20);
            client = HttpClients.custom().setConnectionManager(pool).build();
        }
        return client;
    }
}
