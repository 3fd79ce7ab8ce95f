/*
 * Wraps a signed HTTP session in typed calls to a REST service for files, contacts, SMS backups
 * and shares, and turns the JSON replies into plain result objects. Almost every public method
 * first checks that the session is linked. It then resolves the host through getAPIServer, which
 * may consult a cluster cache, builds an array of alternating parameter names and values, hands it
 * to RESTUtility, and feeds the returned map to a nested type such as Entry, Contact, Result or
 * Shares. Downloads return wrapping streams whose close aborts the underlying request. Uploads are
 * packaged as UploadRequest objects that run only when upload is called. The static getFromMapAs
 * helpers decide how every nested type reads missing or string-typed fields, so changing them
 * changes all parsing.
 */
package com.melridex.client;

import com.melridex.client.bean.Services;
import com.melridex.client.bean.sms.SmsHistory;
import com.melridex.client.bean.sms.SmsHistoryInfo;
import com.melridex.client.common.Utils;
import com.melridex.client.exception.MelridexException;
import com.melridex.client.exception.MelridexIOException;
import com.melridex.client.exception.MelridexLocalStorageFullException;
import com.melridex.client.exception.MelridexParseException;
import com.melridex.client.exception.MelridexPartialFileException;
import com.melridex.client.exception.MelridexServerException;
import com.melridex.client.exception.MelridexUnlinkedException;
import com.melridex.client.exception.MelridexUnsupportedEncoding;
import com.melridex.client.model.Count;
import com.melridex.client.session.Session;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.io.SyncFailedException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Client for the melridex REST API.
 *
 * @param <SESS_T>
 *            Specifies what type of Session this API will use.
 */
public class MelridexAPI<SESS_T extends Session> {
    /**
     * The current version of the Melridex Java SDK.
     */
    public static final String SDK_VERSION = "1.0";

    /**
     * Version number passed to RESTUtility on nearly every call. createFolder and the contact list
     * and count calls pass the literal 1 instead, which has the same value.
     */
    public static final int VERSION = 1;
    /**
     * Used by search, fullSearch, filter and album whenever the caller passes a limit of zero or
     * less.
     */
    private static final int SEARCH_DEFAULT_LIMIT = 10000;
    /**
     * When true, getAPIServer takes the host from ServiceCache instead of the session. The field
     * is public and can also be changed through setClusters.
     */
    public boolean isClusters = false;

    /**
     * The default file_limit metadata uses when none is specified.
     */
    protected static final int METADATA_DEFAULT_LIMIT = 10000;

    /**
     * The default entry limit revisions uses when none is specified.
     */
    private static final int REVISION_DEFAULT_LIMIT = 1000;

    /**
     * The amount of time an upload request will wait, in milliseconds, before giving up.
     */
    private static final int UPLOAD_SO_TIMEOUT_MS = 180 * 1000;

    private static final String ALGORITHM_DES = "DES/CBC/PKCS5Padding"; // DES加密算法

    /**
     * The session used for all requests.
     */
    protected final SESS_T session;

    /**
     * @param session
     *            the session this API uses; must not be null
     */
    public MelridexAPI(SESS_T session) {
        // Every method below dereferences session without checking it, so a null is rejected here
        // once rather than failing later at the first request.
        if (session == null) {
            throw new IllegalArgumentException("Session must not be null.");
        }

        this.session = session;
    }

    public boolean isClusters() {
        return isClusters;
    }

    public void setClusters(boolean isClusters) {
        this.isClusters = isClusters;
    }

    /**
     * @return API_SERVER for this API
     */
    public String getAPIServer() {
        // Without clusters the session host is used directly. With clusters a cached service host
        // wins, and a fresh cluster list is fetched only while the cache is empty and cluster
        // lookups are still enabled.
        String serviceUrl;
        if (isClusters == false) {
            serviceUrl = session.getAPIServer();
        } else {
            serviceUrl = ServiceCache.getInstance().getApiService();
            boolean hasSuccessCulster = ServiceCache.getInstance()
                    .isHasSuccessCluster();

            // A fetch is attempted only when no host is cached and an earlier run has not switched
            // lookups off. Errors from serviceCluster are swallowed, so the caller falls back to
            // the session host instead of failing.
            if (serviceUrl == null && hasSuccessCulster == true) {
                try {
                    Services servicesObj = serviceCluster();
                    if (servicesObj != null) {
                        List<Services> serList = servicesObj.services;
                        if (serList != null && serList.size() > 0) {
                            ServiceCache.getInstance().setServiceList(serList);
                            serviceUrl = ServiceCache.getInstance()
                                    .getApiService();
                        }
                    }
                } catch (MelridexException e) {

                } finally {
                    // Each call that ends without a host increments the shared error counter, and
                    // once the value read here exceeds 3, cluster lookups are disabled. Starting
                    // from a count of 0, failing calls see 0, 1, 2, 3 and 4, so the fifth
                    // consecutive failure sets hasSuccessCluster to false and stores 5.
                    if (serviceUrl == null) {
                        Integer errorCount = ServiceCache.getInstance()
                                .getErrorRequestCount();
                        if (errorCount > 3) {
                            ServiceCache.getInstance().setHasSuccessCluster(
                                    false);
                        }
                        ServiceCache.getInstance().setErrorRequestCount(
                                errorCount + 1);
                    }
                }
            }

            // Final fallback, so this method returns null only if the session host itself is null.
            if (serviceUrl == null) {
                serviceUrl = session.getAPIServer();
            }
        }

        return serviceUrl;
    }

    /**
     * Returns this API's {@link Session}.
     *
     * @return the session this API is configured to use
     */
    public SESS_T getSession() {
        return session;
    }

    /**
     * Retrieves the account info (uid, display name, etc) for the user that's
     * authenticated.
     *
     * @return account info for the account granted access to the application
     */
    public Account accountInfo() throws MelridexException {
        // Throws MelridexUnlinkedException before any network call on an unlinked session. The
        // same guard opens most methods below, so they never send unauthenticated requests.
        assertAuthenticated();

        @SuppressWarnings("unchecked")
        Map<String, Object> accountInfo = (Map<String, Object>) RESTUtility
                .request(RESTUtility.RequestMethod.GET, this.getAPIServer(),
                        "/account/info", VERSION, new String[] { "locale",
                                session.getLocale().toString() }, session);
        // Account reads every field through the getFromMapAs helpers, so absent strings become
        // null and absent numbers become 0.
        return new Account(accountInfo);
    }

    /**
     * Downloads a file from Melridex.
     *
     * @param path
     *            the path of the file that you want to download
     * @param rev
     *            the revision of the file
     * @param os
     *            the output stream (to output the data to)
     * @param listener
     *            a ProgressListener (can be null)
     * @return a MelridexFileInfo object that contains some metadata and the file
     *         size
     * @throws MelridexIOException
     *             on some IO error
     * @throws MelridexPartialFileException
     *             if MelridexFileInfo.getContentLength() returns more bytes than
     *             were copied into "os"
     *
     */
    public MelridexFileInfo getFile(String path, String rev, OutputStream os,
            ProgressListener listener) throws MelridexException,
            InterruptedException {
        // Opens the download, copies all of it into os, and returns the info parsed from the
        // response headers. copyStreamToOutput closes both os and the download stream on every
        // path, so os cannot be written to afterwards.
        MelridexInputStream dis = getFileStream(path, rev);
        dis.copyStreamToOutput(os, listener);
        return dis.getFileInfo();
    }

    public MelridexFileInfo getFile(String path, String rev, long startPos,
            long endPos, File file, ProgressListener listener)
            throws MelridexException, InterruptedException {
        // Requests only bytes startPos to endPos, inclusive, and writes them into file at the same
        // offsets through a memory map. This lets separate ranges of one remote file be fetched
        // into a single local file.
        MelridexInputStreamRange dis = getFileStreamRange(path, rev, startPos,
                endPos);
        dis.copyStreamToOutput(file, startPos, endPos, listener);
        return dis.getFileInfo();
    }

    public MelridexInputStream getFileStream(String path, String rev)
            throws MelridexException {

        assertAuthenticated();
        // Paths are given a leading slash so that the access type and the path join as
        // /files/type/path. A null path throws NullPointerException here.
        String modifiedPath = path;
        if (!modifiedPath.startsWith("/")) {
            modifiedPath = "/" + modifiedPath;
        }

        String url = "/files/" + session.getAccessType() + modifiedPath;

        String target = RESTUtility.buildURL(this.getAPIServer(), VERSION, url,
                new String[] { "rev", rev, "locale", session.getLocale().toString() }, session);
        // The request is signed as a finished object before it is executed. The response body is
        // left open for the returned stream to consume.
        HttpGet req = new HttpGet(target);

        session.sign(req);

        HttpResponse response = RESTUtility.execute(session, req);

        // The returned stream owns the request: closing it aborts the request and frees the
        // connection.
        return new MelridexInputStream(req, response);
    }

    public Long getFileLength(String path, String rev) throws MelridexException {

        assertAuthenticated();
        String modifiedPath = path;
        if (!modifiedPath.startsWith("/")) {
            modifiedPath = "/" + modifiedPath;
        }

        String url = "/files/" + session.getAccessType() + modifiedPath;

        String target = RESTUtility.buildURL(this.getAPIServer(), VERSION, url,
                new String[] { "rev", rev, "locale", session.getLocale().toString() }, session);
        HttpGet req = new HttpGet(target);

        session.sign(req);

        HttpResponse response = RESTUtility.execute(session, req);

        // Issues the same full GET as getFileStream but reads only the entity's declared length.
        // HttpEntity reports -1 when the server sent no length.
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            throw new MelridexException("Didn't get entity from HttpResponse");
        }

        return entity.getContentLength();
    }

    public MelridexInputStreamRange getFileStreamRange(String path, String rev,
            long startPos, long endPos) throws MelridexException {

        assertAuthenticated();
        String modifiedPath = path;
        if (!modifiedPath.startsWith("/")) {
            modifiedPath = "/" + modifiedPath;
        }

        String url = "/files/" + session.getAccessType() + modifiedPath;

        String target = RESTUtility.buildURL(this.getAPIServer(), VERSION, url,
                new String[] { "rev", rev, "locale", session.getLocale().toString() }, session);
        HttpGet req = new HttpGet(target);
        // HTTP byte ranges are inclusive at both ends, so startPos 0 and endPos 1023 ask for 1024
        // bytes.
        req.addHeader("Range", "bytes=" + startPos + "-" + endPos);

        session.sign(req);

        HttpResponse response = RESTUtility.execute(session, req);

        return new MelridexInputStreamRange(req, response);
    }

    public Entry postThumbnail(InputStream is, long length, String hash,
            String latitude, String longitude) throws MelridexException,
            UnsupportedEncodingException {
        // Builds a multipart POST to /thumbnailup and runs it at once. The hash is mandatory
        // because it also names the file part.
        UploadRequest request = postThumbnailRequest(is, length, hash,
                latitude, longitude);
        return request.upload();
    }

    public Entry smsBackup(InputStream is, long length) throws MelridexException {
        // Uploads an SMS backup as a single multipart file part and parses the reply into an Entry
        // through UploadRequest.
        UploadRequest request = postSmsRequest(is, length);
        return request.upload();
    }

    private UploadRequest postSmsRequest(InputStream is, long length)
            throws MelridexException {

        assertAuthenticated();
        String url = RESTUtility.buildURL(this.getAPIServer(), VERSION,
                "/sms_backup", null, session /* no params */
                );

        HttpPost req = new HttpPost(url);
        session.sign(req);

        // InputStreamBody cannot know how long a stream is, so getContentLength is overridden to
        // report the caller's length. This lets the multipart body advertise a total size instead
        // of an unknown one.
        InputStreamBody isb = new InputStreamBody(is, "sms_backup.xml") {
            @Override
            public long getContentLength() {
                return length;
            }

        };

        MultipartEntity reqEntity = new MultipartEntity();
        reqEntity.addPart("file", isb);

        HttpEntity entity = reqEntity;

        req.setEntity(entity);

        return new UploadRequest(req, session);
    }

    public Entry postFile(String path, InputStream is, String hash,
            long length, long offset, boolean overwrite, String parentRev,
            ProgressListener listener) throws MelridexException,
            UnsupportedEncodingException {
        // Builds a raw-body POST to /files_put, with hash, size and offset in the query, and runs
        // it. When offset is above zero, only the bytes after offset are sent.
        UploadRequest request = postFileRequest(path, is, hash, length, offset,
                overwrite, parentRev, listener);
        return request.upload();
    }

    public Entry postMultipartFile(String path, InputStream is, long size,
            String hash, long length, long offset, boolean overwrite,
            String parentRev, ProgressListener listener)
            throws MelridexException {
        // Same target as postFile, but the data goes as a multipart form carrying hash, size and
        // offset fields.
        UploadRequest request = postMultipartRequest(path, is, size, hash,
                length, offset, overwrite, parentRev, listener);
        return request.upload();
    }

    public Entry putFileSec(String path, String hash, String parentRev) throws MelridexException {
        // Sends only the path, the hash and the parent revision to /files_sec, with overwrite
        // forced to true and no request body. The reply is then parsed like any other upload.
        UploadRequest request = putFileSecRequest(path, hash, true, parentRev);
        return request.upload();
    }

    public Contact putContactPhoto(int id, InputStream is, long length,
            ProgressListener listener) throws MelridexException {

        // Runs the request directly rather than through UploadRequest, so that the reply can be
        // parsed as a Contact. A connection failure after abort() is reported as a partial file
        // with -1 bytes; any other I/O failure is rethrown unchanged.
        HttpPost request = putContactP(id, is, length, listener);

        HttpResponse hresp;
        try {
            hresp = RESTUtility.execute(session, request,
                    UPLOAD_SO_TIMEOUT_MS);
        } catch (MelridexIOException e) {
            if (request.isAborted()) {
                throw new MelridexPartialFileException(-1);
            } else {
                throw e;
            }
        }

        // The JSON body is cast to a map, so a reply whose top level is an array ends in
        // ClassCastException.
        Object resp = RESTUtility.parseAsJSON(hresp);
        @SuppressWarnings("unchecked")
        Map<String, Object> ret = (Map<String, Object>) resp;

        return new Contact(ret);
    }

    /**
     * @param path
     *            path
     * @param os
     *            the output stream (to output the data to)
     * @param size
     *            the thumbnail size desired
     * @param format
     *            the thumbnail image format desired
     * @param listener
     *            a ProgressListener (can be null)
     * @return a MelridexFileInfo object that contains some metadata and the file
     *         size
     * @throws MelridexIOException
     *             on some IO error
     * @throws MelridexPartialFileException
     *             if MelridexFileInfo.getContentLength() returns more bytes than
     *             were copied into "os"
     */
    public MelridexFileInfo getThumbnail(String path, OutputStream os,
            ThumbSize size, ThumbFormat format, ProgressListener listener)
            throws MelridexException, InterruptedException {
        MelridexInputStream thumb = getThumbnailStream(path, size, format);

        // The cap is tested against the Content-Length header before any body is read. An unknown
        // length of -1 passes the check.
        if (thumb.info.length > 1048576) // 1 MB
        {
            // This is just an artificial cap on the size of thumbs we'll
            // download.
            throw new MelridexIOException("thumbnail too big to save");
        }
        thumb.copyStreamToOutput(os, listener);

        return thumb.getFileInfo();
    }

    /**
     * Gets public thumbnail url.
     *
     * @param path
     *            path
     * @param rev
     *            null if not an historical file
     * @param size
     *            the thumbnail size desired
     * @param format
     *            the thumbnail image format desired
     * @return url of the thumbnail
     * @throws MelridexException
     *             if the session is not linked
     */
    public String thumbLink(String path, String rev, ThumbSize size,
            ThumbFormat format) throws MelridexException {
        assertAuthenticated();
        // Only builds a URL and sends nothing. It calls session.getAPIServer() directly, so the
        // cluster host selection in getAPIServer does not apply. The path is appended as given,
        // without adding a leading slash.
        String target = "/thumbnails/" + session.getAccessType() + path;

        String[] params = new String[] { "v", rev, "size", size.toAPISize(),
                "format", format.toString(), "locale",
                session.getLocale().toString() };
        return RESTUtility.buildURL(session.getAPIServer(), VERSION, target, params,
                session);
    }

    /**
     * @param os
     *            the output stream (to output the data to)
     * @param listener
     *            a ProgressListener (can be null)
     * @return a MelridexFileInfo object that contains some metadata and the file
     *         size
     * @throws MelridexIOException
     *             on some IO error
     * @throws MelridexPartialFileException
     *             if MelridexFileInfo.getContentLength() returns more bytes than
     *             were copied into "os"
     */
    public MelridexFileInfo getSms(OutputStream os, ProgressListener listener)
            throws MelridexException, InterruptedException {
        // Streams the whole SMS download into os through the same copy loop used for file
        // downloads, including the WAIT and STOP handling.
        MelridexInputStream sms = getSmsStream();

        sms.copyStreamToOutput(os, listener);

        return sms.getFileInfo();
    }

    public MelridexInputStream getSmsStream() throws MelridexException {
        assertAuthenticated();
        String target = "/sms_download";

        String[] params = new String[] { "locale", session.getLocale()
                .toString() };
        // streamRequest returns both the request and the response, so the stream built from them
        // can abort the request when it is closed.
        RequestAndResponse rr = RESTUtility.streamRequest(RESTUtility.RequestMethod.GET,
                this.getAPIServer(), target, VERSION, params, session);
        return new MelridexInputStream(rr.request, rr.response);

    }

    public MelridexInputStream getThumbnailStream(String path, ThumbSize size,
            ThumbFormat format) throws MelridexException {
        assertAuthenticated();
        // Size and format travel as query values: size through toAPISize, and format as the enum
        // constant's name, such as PNG.
        String target = "/thumbnails/" + session.getAccessType() + path;

        String[] params = new String[] { "size", size.toAPISize(), "format",
                format.toString(), "locale", session.getLocale().toString() };
        RequestAndResponse rr = RESTUtility.streamRequest(RESTUtility.RequestMethod.GET,
                this.getAPIServer(), target, VERSION, params, session);
        return new MelridexInputStream(rr.request, rr.response);
    }

    /**
     * Retrieve metadata about a single file or folder.
     *
     * @param path
     *            the path to metadata
     * @param fileLimit
     *            the maximum number of file entires to return within a folder.
     *            Values of zero or less use the default limit.
     * @param hash
     *            the hash of the folder
     * @param list
     *            if true, the contents of the folder will be returned in the
     *            metadata.
     * @param rev
     *            the rev field for the {@link Entry} that you want the
     *            metadata for.
     * @return a {@link Entry} object containing the information about this
     *         path.
     */
    public Entry metadata(String path, int fileLimit, String hash,
            boolean list, String rev) throws MelridexException {
        assertAuthenticated();
        // A fileLimit of zero or less becomes 10000. hash and rev may be null and are handed to
        // RESTUtility as they are.
        String[] params = new String[] {
                "file_limit",
                String.valueOf((fileLimit <= 0) ? METADATA_DEFAULT_LIMIT
                        : fileLimit), "hash", hash, "list",
                String.valueOf(list), "rev", rev, "locale",
                session.getLocale().toString() };
        String url_path = "/metadata/" + session.getAccessType() + path;
        @SuppressWarnings("unchecked")
        Map<String, Object> dirinfo = (Map<String, Object>) RESTUtility
                .request(RESTUtility.RequestMethod.GET, this.getAPIServer(), url_path, VERSION,
                        params, session);

        return new Entry(dirinfo);
    }

    public List<Entry> revisions(String path, int revLimit)
            throws MelridexException {
        assertAuthenticated();
        // A revLimit of zero or less becomes 1000.
        String[] params = new String[] {
                "rev_limit",
                String.valueOf((revLimit <= 0) ? REVISION_DEFAULT_LIMIT
                        : revLimit), "locale", session.getLocale().toString() };
        String url_path = "/revisions/" + session.getAccessType() + path;

        // The reply is cast straight to JSONArray, so any other top-level reply ends in
        // ClassCastException. Every element is assumed to be a map.
        JSONArray revs = (JSONArray) RESTUtility.request(RESTUtility.RequestMethod.GET,
                this.getAPIServer(), url_path, VERSION, params, session);

        List<Entry> entries = new LinkedList<Entry>();
        for (Object metadata : revs) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) metadata;
            entries.add(new Entry(map));
        }

        return entries;

    }

    /**
     * Searches for files matching the given criteria.  <code>query</code> is used to
     * search for files whose name contain <code>query</code> as a substring.
     *
     * @param path
     *            the directory path to search.
     * @param query
     *            the query to match against file/folder names
     * @param fileLimit
     *            the maximum number of file entires to return within a folder.
     *            The default amount is 10,000.
     * @return a {@link List} of {@link Entry} results that matched the
     *         <code>query</code>.
     */
    public List<Entry> search(String path, String query, int fileLimit,
            boolean includeDeleted) throws MelridexException {
        assertAuthenticated();

        // Only a JSON array reply yields entries; any other reply, and any element that is not a
        // map, is skipped. The result is therefore never null, but it may be empty.
        int limit = (fileLimit <= 0) ? SEARCH_DEFAULT_LIMIT : fileLimit;
        String target = "/search/" + session.getAccessType() + path;
        String[] params = new String[] { "query", query, "file_limit",
                String.valueOf(limit), "include_deleted",
                String.valueOf(includeDeleted), "locale",
                session.getLocale().toString() };
        Object response = RESTUtility.request(RESTUtility.RequestMethod.GET,
                this.getAPIServer(), target, VERSION, params, session);
        ArrayList<Entry> ret = new ArrayList<Entry>();
        if (response instanceof JSONArray) {
            JSONArray jresp = (JSONArray) response;
            Entry ent;
            for (Object next : jresp) {
                if (next instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) next;
                    ent = new Entry(map);
                    ret.add(ent);
                }
            }
        }
        return ret;
    }

    public List<Entry> fullSearch(String path, String query, int fileLimit,
            int summaryLength, boolean includeDeleted) throws MelridexException {
        assertAuthenticated();

        int limit = (fileLimit <= 0) ? SEARCH_DEFAULT_LIMIT : fileLimit;
        // A negative summary length is sent as 0. Apart from that, this matches search plus the
        // summary_length parameter, sent to a different endpoint.
        int summaryLimit = (summaryLength <= 0) ? 0 : summaryLength;
        String target = "/full_search/" + session.getAccessType() + path;
        String[] params = new String[] { "query", query, "file_limit",
                String.valueOf(limit), "include_deleted",
                String.valueOf(includeDeleted), "summary_length",
                String.valueOf(summaryLimit), "locale",
                session.getLocale().toString() };
        Object response = RESTUtility.request(RESTUtility.RequestMethod.GET,
                this.getAPIServer(), target, VERSION, params, session);
        ArrayList<Entry> ret = new ArrayList<Entry>();
        if (response instanceof JSONArray) {
            JSONArray jresp = (JSONArray) response;
            Entry ent;
            for (Object next : jresp) {
                if (next instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) next;
                    ent = new Entry(map);
                    ret.add(ent);
                }
            }
        }
        return ret;
    }

    public List<Entry> filter(int type, int offset, int fileLimit, int order,
            int mode, boolean includeDeleted) throws MelridexException {
        assertAuthenticated();

        // All criteria travel as decimal strings. Only limit is defaulted; offset, order and mode
        // are sent exactly as given.
        int limit = (fileLimit <= 0) ? SEARCH_DEFAULT_LIMIT : fileLimit;
        String target = "/filter";
        String[] params = new String[] { "type", String.valueOf(type),
                "offset", String.valueOf(offset), "limit",
                String.valueOf(limit), "order", String.valueOf(order), "mode",
                String.valueOf(mode), "include_deleted",
                String.valueOf(includeDeleted), "locale",
                session.getLocale().toString() };
        Object response = RESTUtility.request(RESTUtility.RequestMethod.GET,
                this.getAPIServer(), target, VERSION, params, session);
        ArrayList<Entry> ret = new ArrayList<Entry>();
        if (response instanceof JSONArray) {
            JSONArray jresp = (JSONArray) response;
            Entry ent;
            for (Object next : jresp) {
                if (next instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) next;
                    ent = new Entry(map);
                    ret.add(ent);
                }
            }
        }
        return ret;
    }

    /**
     * Moves a file or directory (and its contents) to a new location.
     *
     * @param fromPath
     *            from path (same root)
     * @param toPath
     *            to path (same root)
     */
    public Entry move(String fromPath, String toPath) throws MelridexException {
        assertAuthenticated();
        // The root is sent as a parameter taken from the session access type, so both paths are
        // read relative to the same root.
        String[] params = new String[] { "root",
                session.getAccessType().toString(), "from_path", fromPath,
                "to_path", toPath, "locale", session.getLocale().toString() };
        @SuppressWarnings("unchecked")
        Map<String, Object> resp = (Map<String, Object>) RESTUtility.request(
                RESTUtility.RequestMethod.POST, this.getAPIServer(), "/fileops/move", VERSION,
                params, session);
        return new Entry(resp);
    }

    /**
     * Copy a file or folder to a new location.
     *
     * @param fromPath
     *            from path
     * @param toPath
     *            to path
     */
    public Entry copy(String fromPath, String toPath) throws MelridexException {
        assertAuthenticated();
        // Same parameters as move; only the endpoint differs.
        String[] params = new String[] { "root",
                session.getAccessType().toString(), "from_path", fromPath,
                "to_path", toPath, "locale", session.getLocale().toString() };
        @SuppressWarnings("unchecked")
        Map<String, Object> resp = (Map<String, Object>) RESTUtility.request(
                RESTUtility.RequestMethod.POST, this.getAPIServer(), "/fileops/copy", VERSION,
                params, session);
        return new Entry(resp);
    }

    /**
     * Creates a new folder relative to the given root.
     */
    public Entry createFolder(String path) throws MelridexException {
        assertAuthenticated();

        // Passes the literal version 1 rather than VERSION; the two are equal.
        String[] params = new String[] { "root",
                session.getAccessType().toString(), "path", path, "locale",
                session.getLocale().toString() };
        @SuppressWarnings("unchecked")
        Map<String, Object> resp = (Map<String, Object>) RESTUtility.request(
                RESTUtility.RequestMethod.POST, this.getAPIServer(), "/fileops/create_folder",
                1, params, session);
        return new Entry(resp);
    }

    /**
     * Deletes a file or folder (and all its contents).
     */
    public void delete(String path) throws MelridexException {
        assertAuthenticated();
        // The reply is discarded, so failure shows up only as an exception thrown by
        // RESTUtility.request.
        String[] params = new String[] { "root",
                session.getAccessType().toString(), "path", path, "locale",
                session.getLocale().toString() };
        RESTUtility.request(RESTUtility.RequestMethod.POST, this.getAPIServer(),
                "/fileops/delete", VERSION, params, session);
    }

    /**
     * Restores a file to a previous revision.
     *
     * @param rev
     *            the rev field of the {@link Entry} that you want to restore to
     */
    public Entry restore(String path, String rev) throws MelridexException {
        assertAuthenticated();
        // Sent as a GET with the target revision in the query. The reply is parsed as the metadata
        // of the restored file.
        String[] params = new String[] { "rev", rev, "locale",
                session.getLocale().toString() };
        String target = "/restore/" + session.getAccessType() + path;
        @SuppressWarnings("unchecked")
        Map<String, Object> metadata = (Map<String, Object>) RESTUtility
                .request(RESTUtility.RequestMethod.GET, this.getAPIServer(), target, VERSION,
                        params, session);
        return new Entry(metadata);
    }

    public MelridexLink media(String path, boolean ssl) throws MelridexException {
        assertAuthenticated();
        // The ssl flag does not change the request. It only decides, inside MelridexLink, whether
        // an https URL in the reply is rewritten to http.
        String target = "/medias/" + session.getAccessType() + path;
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) RESTUtility.request(
                RESTUtility.RequestMethod.GET, this.getAPIServer(), target, VERSION,
                new String[] { "locale", session.getLocale().toString() },
                session);
        return new MelridexLink(map, ssl);
    }

    /**
     * Creates and returns a Melridex link to a file.
     *
     * @param path
     *            the path to the file for which you want to create a link.
     * @param names
     *            the names sent as "name[]" parameters
     * @return structured data with the link URL and expiration time
     */
    public MelridexLink link(String path, String[] names) throws MelridexException {
        assertAuthenticated();
        // At least one name is required; a null or empty array is rejected before any request is
        // built.
        if(names == null || names.length == 0) {
            throw new IllegalArgumentException("Params must have an "
                    + "number of elements.");
        }
        String target = "/links/" + session.getAccessType() + path;
        // The array holds one name[] pair per name, then a final locale pair. For names a and b it
        // is name[], a, name[], b, locale, and the locale value, six slots in all.
        String[] params = new String[2*(names.length + 1)];
        for (int i = 0; i < names.length; ++i) {
            params[(2)*i] = "name[]";
            params[(2)*i+1] = names[i];
        }
        params[params.length - 2] = "locale";
        params[params.length - 1] = session.getLocale().toString();
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) RESTUtility.request(
                RESTUtility.RequestMethod.GET, this.getAPIServer(), target, VERSION, params, session);
        // Both url and an expires value that parses must be present; otherwise the reply is
        // rejected as unparseable before MelridexLink is built.
        String url = (String) map.get("url");
        Date expires = RESTUtility.parseDate((String) map.get("expires"));
        if (url == null || expires == null) {
            throw new MelridexParseException("Could not parse share response.");
        }
        return new MelridexLink(map);
    }

    public Entry paramsData(String path, InputStream is, String hash, long length,
            long offset, ProgressListener listener) throws MelridexException, URISyntaxException, IllegalStateException, IOException {
        assertAuthenticated();
        // offset, overwrite and parent_rev are sent as the fixed values 0, true and 0, whatever
        // the caller passed. The same array is reused later for create_file.
        String[] params = new String[] {
                "path", path,
                "hash", hash,
                "size", String.valueOf(length),
                "offset", String.valueOf(0),
                "overwrite", String.valueOf(true),
                "parent_rev", String.valueOf(0),
                "locale", session.getLocale().toString() };
        String target = "/paramsdata/" + session.getAccessType() + path;
        @SuppressWarnings("unchecked")
        Map<String, Object> resp = (Map<String, Object>) RESTUtility.request(
                RESTUtility.RequestMethod.POST, this.getAPIServer(), target, VERSION, params, session);
        Entry ret = new Entry(resp);
        // A reply without a path is read as a Source that describes where to send the bytes. After
        // a successful PUT there, create_file registers the file with the same parameters. A reply
        // that already has a path is returned unchanged, and nothing is uploaded.
        if (ret.path == null) {
            boolean upload = putFileS3(resp, is, offset, length, listener);
            if (upload) {
                ret = createFile(path, params);
            } else {
                throw new MelridexException("upload s3 error");
            }
        }
        return ret;
    }

    /**
     * Second step of paramsData: POSTs the original parameters to /create_file after the content
     * has been stored at the Source target.
     */
    private Entry createFile(String path, String[] params) throws MelridexException {
        String target = "/create_file/" + session.getAccessType() + path;
        @SuppressWarnings("unchecked")
        Map<String, Object> resp = (Map<String, Object>) RESTUtility.request(
                RESTUtility.RequestMethod.POST, this.getAPIServer(), target, VERSION, params, session);
        return new Entry(resp);
    }

    private boolean putFileS3(Map<String, Object> resp, InputStream is,
            long offset, long length, ProgressListener listener) throws URISyntaxException,
            MelridexException, IllegalStateException, IOException {
        // setData reads the upload target out of the paramsdata reply: the URI, extra query
        // values, headers to sign with, and how to judge success.
        Source sorc = new Source();
        sorc.setData(resp);
        String url = sorc.uri;
        if (url == null || url.equals("")) {
            throw new MelridexException("Not Found Source URI");
        }
        // The request map is flattened into alternating names and values for buildS3Url. Its
        // values are cast to String, so a value of any other type throws ClassCastException.
        if (sorc.request != null) {
            String[] array = new String[sorc.request.size()*2];
            int index = 0;
            for (String key : sorc.request.keySet()) {
                array[index++] = key;
                array[index++] = (String)sorc.request.get(key);
            }
            url = RESTUtility.buildS3Url(url, array);
        }
        HttpPut req = new HttpPut(url);
        // The Source headers are applied through signSource instead of the usual sign call used
        // for API requests.
        session.signSource(req, sorc.header);
        HttpEntity entity;
        InputStreamEntity isEntity ;
        // Resuming happens only when the target allows it (isBreakpoint equal to 1) and the caller
        // gave an offset. In that case the stream is advanced by offset and the remainder is
        // buffered in memory, so the entity has an exact length. Otherwise the whole stream is
        // sent and offset is reset, so progress counting starts from 0.
        if (sorc.isBreakpoint == 1 && offset > 0) {
            byte[] bytes = new byte[8192];
            ByteArrayOutputStream dos = new ByteArrayOutputStream((int) length);
            try {
                is.skip(offset);
                int read;
                while ((read = is.read(bytes, 0, 8192)) != -1) {
                    dos.write(bytes, 0, read);
                    dos.flush();
                }
                isEntity = new InputStreamEntity(new ByteArrayInputStream(dos
                        .toByteArray()), dos.size());
            } catch (IOException e) {
                throw new MelridexIOException(e);
            } finally {
                try {
                    dos.close();
                } catch (IOException e) {
                    throw new MelridexIOException(e);
                }
            }

        } else {
            offset = 0;
            isEntity = new InputStreamEntity(is, length);
        }
        if (isEntity == null) {
            throw new MelridexException("get stream error");
        }

        entity = isEntity;
        if (listener != null) {
            entity = new MelridexHttpEntity(entity, offset, listener);
        }
        req.setEntity(entity);

        UploadRequest request = new UploadRequest(req, session);

        // Success is judged by the Source's style and successCode rather than by the Entry parsing
        // used for ordinary uploads.
        return request.upload(sorc.style, sorc.successCode);
    }

    /**
     * Verify that the session is authenticated, and throw an exception if it's
     * not.
     */
    protected void assertAuthenticated() throws MelridexUnlinkedException {
        if (!session.isLinked()) {
            throw new MelridexUnlinkedException();
        }
    }

    /**
     * Any non-null value is turned into text with toString, so a number comes back as its decimal
     * text. A missing key and a JSON null both give null.
     */
    protected static String getFromMapAsString(Map<String, Object> map,
            String name) {
        Object val = map.get(name);
        String ret = null;
        if (val != null) {
            ret = val.toString();
        }
        return ret;
    }

    /**
     * Numbers are narrowed with longValue. Strings are parsed as hexadecimal, so "1a" yields 26
     * and "10" yields 16, and a non-hex string throws NumberFormatException. A missing key or any
     * other type gives 0.
     */
    protected static long getFromMapAsLong(Map<String, Object> map, String name) {
        Object val = map.get(name);
        long ret = 0L;
        if (val != null) {
            if (val instanceof Number) {
                ret = ((Number) val).longValue();
            } else if (val instanceof String) {
                ret = Long.parseLong((String) val, 16);
            }
        }
        return ret;
    }

    /**
     * Defaults to true when the key is missing or holds another type. Strings and numbers count as
     * true only when they equal 1, so "0" and "2" both give false. A non-numeric string throws
     * NumberFormatException.
     */
    protected static boolean getFromMapAsBoolean(Map<String, Object> map,
            String name) {
        Object val = map.get(name);
        boolean ret = true;
        if (val != null) {
            if (val instanceof String) {
                int num = Integer.valueOf((String) val);
                ret = (num == 1) ? true : false;
            } else if (val instanceof Boolean) {
                ret = (Boolean) val;
            } else if (val instanceof Number) {
                int num = ((Number) val).intValue();
                ret = (num == 1) ? true : false;
            }
        }
        return ret;
    }

    /**
     * Same rules as getFromMapAsBoolean, except that a missing key gives false; Entry relies on
     * this for its thumbnail flags.
     */
    protected static boolean getFromMapAsBooleanF(Map<String, Object> map,
            String name) {
        Object val = map.get(name);
        boolean ret = false;
        if (val != null) {
            if (val instanceof String) {
                int num = Integer.valueOf((String) val);
                ret = (num == 1) ? true : false;
            } else if (val instanceof Boolean) {
                ret = (Boolean) val;
            } else if (val instanceof Number) {
                int num = ((Number) val).intValue();
                ret = (num == 1) ? true : false;
            }
        }
        return ret;
    }

    private UploadRequest postThumbnailRequest(InputStream is, long length,
            String hash, String latitude, String longitude)
            throws MelridexException {

        // The hash is checked before authentication because it also serves as the file name of the
        // multipart part.
        if (hash == null || hash.equals("")) {
            throw new IllegalArgumentException("hash is null or empty.");
        }
        assertAuthenticated();
        String url = RESTUtility.buildURL(this.getAPIServer(), VERSION,
                "/thumbnailup", null, session /* no params */
                );

        HttpPost req = new HttpPost(url);
        session.sign(req);

        // The hash doubles as the part's file name, and getContentLength is overridden to report
        // the caller's length.
        InputStreamBody isb = new InputStreamBody(is, hash) {
            @Override
            public long getContentLength() {
                return length;
            }

        };

        MultipartEntity reqEntity = new MultipartEntity();
        reqEntity.addPart("file", isb);
        // StringBody declares UnsupportedEncodingException, which is rewrapped as the SDK's own
        // exception type. The latitude and longitude parts are added only when they are given.
        try {
            reqEntity.addPart("hash", new StringBody(hash));
            if (latitude != null)
                reqEntity.addPart("latitude", new StringBody(latitude));
            if (longitude != null)
                reqEntity.addPart("longitude", new StringBody(longitude));
        } catch (UnsupportedEncodingException e) {
            throw new MelridexUnsupportedEncoding(e);
        }
        HttpEntity entity = reqEntity;

        req.setEntity(entity);

        return new UploadRequest(req, session);
    }

    private UploadRequest postFileRequest(String path, InputStream is,
            String hash, long length, long offset, boolean overwrite,
            String parentRev, ProgressListener listener)
            throws MelridexException {

        // Only the path is validated. A null or empty path is rejected before authentication is
        // checked.
        if (path == null || path.equals("")) {
            throw new IllegalArgumentException("path is null or empty.");
        }
        assertAuthenticated();
        String modifiedPath = path;
        if (!modifiedPath.startsWith("/")) {
            modifiedPath = "/" + modifiedPath;
        }
        String target = "/files_put/" + session.getAccessType() + modifiedPath;

        // A null parent revision becomes an empty string, so the parent_rev parameter is always
        // present in the query.
        if (parentRev == null) {
            parentRev = "";
        }

        String[] params = new String[] { "hash", hash, "size",
                String.valueOf(length), "offset", String.valueOf(offset),
                "overwrite", String.valueOf(overwrite), "parent_rev",
                parentRev, "locale", session.getLocale().toString() };

        String url = RESTUtility.buildURL(this.getAPIServer(), VERSION, target, params,
                session);

        HttpPost req = new HttpPost(url);
        session.sign(req);

        HttpEntity entity;
        InputStreamEntity isEntity;
        // With a positive offset, the first offset bytes of the stream are skipped and the rest is
        // copied into memory in 8192-byte chunks, so the entity carries the exact remaining
        // length. The buffer's starting capacity is length cast to int.
        if (offset > 0) {
            byte[] bytes = new byte[8192];
            ByteArrayOutputStream dos = new ByteArrayOutputStream((int) length);
            try {
                is.skip(offset);
                int read;
                while ((read = is.read(bytes, 0, 8192)) != -1) {
                    dos.write(bytes, 0, read);
                    dos.flush();
                }
                isEntity = new InputStreamEntity(new ByteArrayInputStream(dos
                        .toByteArray()), dos.size());
            } catch (IOException e) {
                throw new MelridexIOException(e);
            } finally {
                try {
                    dos.close();
                } catch (IOException e) {
                    throw new MelridexIOException(e);
                }
            }

        } else {
            isEntity = new InputStreamEntity(is, length);
        }
        if (isEntity == null) {
            throw new MelridexException("get stream error");
        }
        // Chunking is turned off so the body is sent with a fixed Content-Length taken from the
        // entity.
        isEntity.setContentEncoding("application/octet-stream");
        isEntity.setChunked(false);

        entity = isEntity;
        // The progress wrapper starts counting at offset, so a resumed upload reports progress
        // from the point where it resumed.
        if (listener != null) {
            entity = new MelridexHttpEntity(entity, offset, listener);
        }
        req.setEntity(entity);

        return new UploadRequest(req, session);
    }

    private UploadRequest postMultipartRequest(String path, InputStream is,
            long size, String hash, long length, long offset,
            boolean overwrite, String parentRev, ProgressListener listener)
            throws MelridexException {

        if (path == null || path.equals("")) {
            throw new IllegalArgumentException("path is null or empty.");
        }
        assertAuthenticated();
        String modifiedPath = path;
        if (!modifiedPath.startsWith("/")) {
            modifiedPath = "/" + modifiedPath;
        }
        String target = "/files_put/" + session.getAccessType() + modifiedPath;

        if (parentRev == null) {
            parentRev = "";
        }

        // Here hash, size and offset travel as form fields in the body, while only overwrite,
        // parent_rev and locale go in the query.
        String[] params = new String[] { "overwrite",
                String.valueOf(overwrite), "parent_rev", parentRev, "locale",
                session.getLocale().toString() };

        String url = RESTUtility.buildURL(this.getAPIServer(), VERSION, target, params,
                session);

        HttpPost req = new HttpPost(url);
        session.sign(req);
        // The file part reports size as its length, while the size form field below carries
        // length; they come from two separate arguments.
        InputStreamBody isb = new InputStreamBody(is, hash) {
            @Override
            public long getContentLength() {
                return size;
            }
        };
        MultipartEntity reqEntity = new MultipartEntity();
        reqEntity.addPart("file", isb);
        try {
            reqEntity.addPart("hash", new StringBody(hash));
            reqEntity.addPart("size", new StringBody(String.valueOf(length)));
            reqEntity.addPart("offset", new StringBody(String.valueOf(offset)));
        } catch (UnsupportedEncodingException e) {
            throw new MelridexUnsupportedEncoding(e);
        }
        HttpEntity entity = reqEntity;
        if (listener != null) {
            entity = new MelridexHttpEntity(entity, offset, listener);
        }

        req.setEntity(entity);
        return new UploadRequest(req, session);
    }

    private UploadRequest putFileSecRequest(String path, String hash,
            boolean overwrite, String parentRev) throws MelridexException {
        if (path == null || path.equals("")) {
            throw new IllegalArgumentException("path is null or empty.");
        }
        assertAuthenticated();
        String modifiedPath = path;
        if (!modifiedPath.startsWith("/")) {
            modifiedPath = "/" + modifiedPath;
        }
        // The target is /files_sec/, then the access type, then the path. No entity is set, so the
        // POST has an empty body.
        String target = "/files_sec/" + session.getAccessType() + modifiedPath;

        if (parentRev == null) {
            parentRev = "";
        }

        String[] params = new String[] { "hash", hash, "overwrite",
                String.valueOf(overwrite), "parent_rev", parentRev, "locale",
                session.getLocale().toString() };

        String url = RESTUtility.buildURL(this.getAPIServer(), VERSION, target, params,
                session);

        HttpPost req = new HttpPost(url);
        session.sign(req);

        return new UploadRequest(req, session);
    }

    private Entry putFileResume(String path, InputStream is, long length,
            long startPos, long endPos, boolean overwrite, boolean isFirst, long block,
            String parentRev, String hash, ProgressListener listener) throws MelridexException {
        if (path == null || path.equals("")) {
            throw new IllegalArgumentException("path is null or empty.");
        }
        assertAuthenticated();
        String modifiedPath = path;
        if (!modifiedPath.startsWith("/")) {
            modifiedPath = "/" + modifiedPath;
        }
        String target = "/files_put/" + session.getAccessType() + modifiedPath;

        if (parentRev == null) {
            parentRev = "";
        }

        String Content_Range = null;
        if (isFirst) {
            Content_Range = "bytes */" + String.valueOf(length);
        } else {
            Content_Range = "bytes " + String.valueOf(startPos) + "-"
                    + String.valueOf(endPos) + "/" + String.valueOf(length);
        }
        String[] getParams = new String[] { "overwrite",
                String.valueOf(overwrite), "parent_rev", parentRev, "locale",
                session.getLocale().toString(), "X-Content-Length",
                String.valueOf(length), "X-Block-Length",
                String.valueOf(block), "Content-Range", Content_Range,
                 "If-Match", hash, "Connection", "close"};

        String url = RESTUtility.buildURL(this.getAPIServer(), VERSION, target,
                 getParams, session);
        HttpPost request = putFileResumeRequest(url, is, startPos, endPos,
                overwrite, isFirst, parentRev, hash, listener);

        request.addHeader("X-Content-Length", String.valueOf(length));
        request.addHeader("X-Block-Length", String.valueOf(block));
        request.addHeader("Content-Range", Content_Range);
        request.addHeader("If-Match", hash);
        request.addHeader("Connection", "close");

        HttpResponse hresp;

        try {
            hresp = RESTUtility.execute(session, request, -1);
        } catch (MelridexIOException e) {
            if (request.isAborted()) {
                throw new MelridexPartialFileException(-1);
            } else {
                throw e;
            }
        }

        Entry entry = new Entry();
        if (hresp.getStatusLine().getStatusCode() == 200) {
            Object resp = RESTUtility.parseAsJSON(hresp);
            @SuppressWarnings("unchecked")
            Map<String, Object> ret = (Map<String, Object>) resp;

            entry = new Entry(ret);
        } else if (hresp.getStatusLine().getStatusCode() == 308) {
            Header[] headers = hresp.getAllHeaders();
            for (int i = 0; i < headers.length; i++) {
                Header header = headers[i];
                if (header.getName().equalsIgnoreCase("X-Block-Length")) {
                    entry.blockLength = Long.valueOf(header.getValue());
                } else if (header.getName().equalsIgnoreCase("ETag")) {
                    entry.hash = header.getValue();
                } else if (header.getName().equalsIgnoreCase("X-Description")) {
                    entry.description = header.getValue();
                }
            }
            entry.success = false;
            if (!request.isAborted()) {
                request.abort();
            }
        } else {
            if (!request.isAborted()) {
                request.abort();
            }
            throw new MelridexServerException(hresp);
        }

        return entry;
    }

    private HttpPost putFileResumeRequest(String url, InputStream is,
            long startPos, long endPos, boolean overwrite, boolean isFirst,
            String parentRev, String hash, ProgressListener listener) throws MelridexException {

        HttpPost req = new HttpPost(url);
        session.sign(req);

        HttpEntity entity;
        if (!isFirst) {
            long length = endPos - startPos + 1;
            InputStreamEntity isEntity = new InputStreamEntity(is, length);
            isEntity.setContentEncoding("application/octet-stream");
            isEntity.setChunked(false);

            entity = isEntity;
            if (listener != null) {
                entity = new MelridexHttpEntity(entity, startPos, listener);
            }
            req.setEntity(entity);
        }

        return req;
    }

    public String toDESPassWord(String inPass, String key) throws Exception {
        String result = null;
        if (inPass != null && key != null) {
            key = key.substring(0, 8);
            String sValue = encryptDES(inPass, key, key.getBytes());
            if (sValue != null) {
                result = this.bytesToHexString(sValue.getBytes());
            }
        }
        return result;
    }

    private String encryptDES(String encryptString, String encryptKey,
            byte[] lv) throws Exception {
        IvParameterSpec zeroIv = new IvParameterSpec(lv);
        SecretKeySpec key = new SecretKeySpec(encryptKey.getBytes(), "DES");
        Cipher cipher = Cipher.getInstance(ALGORITHM_DES);
        cipher.init(Cipher.ENCRYPT_MODE, key, zeroIv);
        byte[] encryptedData = cipher.doFinal(encryptString.getBytes());
        return Base64.encode(encryptedData);
    }

    private String bytesToHexString(byte[] bArray) {
        StringBuffer sb = new StringBuffer(bArray.length);
        String sTemp;
        for (int i = 0; i < bArray.length; i++) {
            // Each byte becomes two upper-case hex digits, with a leading 0 below 16, so the bytes
            // 0x0A and 0xFF give "0AFF".
            sTemp = Integer.toHexString(0xFF & bArray[i]);
            if (sTemp.length() < 2) {
                sb.append(0);
            }
            sb.append(sTemp.toUpperCase());
        }
        return sb.toString();
    }

    public UpGrade checkUpGrade(String type, String version)
            throws MelridexException {

        // Sent without assertAuthenticated, so it also works on an unlinked session. The reply is
        // read by UpGrade.
        String[] params = new String[] { "app_type", type, "version", version };

        @SuppressWarnings("unchecked")
        Map<String, Object> resp = (Map<String, Object>) RESTUtility.request(
                RESTUtility.RequestMethod.GET, this.getAPIServer(), "/CheckVersion", VERSION,
                params, session);

        return new UpGrade(resp);
    }

    private HttpPost putContactP(int id, InputStream is, long length,
            ProgressListener listener) throws MelridexException {
        assertAuthenticated();
        // Builds, but does not run, a raw POST carrying the photo bytes. The contact id travels in
        // the query string next to the locale.
        String modifiedPath = "/contacts/api/upload_photo/";
        String[] params = new String[] { "locale",
                session.getLocale().toString(), "id", String.valueOf(id) };

        String url = RESTUtility.buildURL(this.getAPIServer(), VERSION, modifiedPath,
                params, session);
        HttpPost req = new HttpPost(url);
        session.sign(req);
        InputStreamEntity isEntity = new InputStreamEntity(is, length);

        isEntity.setContentEncoding("application/octet-stream");
        isEntity.setChunked(false);

        HttpEntity entity = isEntity;
        if (listener != null) {
            // Progress counting starts at 0 because photos are always sent whole.
            entity = new MelridexHttpEntity(entity, 0, listener);
        }
        req.setEntity(entity);
        return req;
    }

    public Contact contactsList(int limit, int offset, long time, int show)
            throws MelridexException {
        assertAuthenticated();
        // All four arguments are sent as decimal strings, with the literal version 1.
        String[] params = new String[] { "limit", String.valueOf(limit),
                "offset", String.valueOf(offset), "time",
                String.valueOf(time), "show", String.valueOf(show) };

        @SuppressWarnings("unchecked")
        Map<String, Object> resp = (Map<String, Object>) RESTUtility.request(
                RESTUtility.RequestMethod.POST, this.getAPIServer(), "/contacts/api/list",
                1, params, session);

        return new Contact(resp);
    }

    public long[] contactsCount(long time) throws MelridexException {
        assertAuthenticated();
        String[] params = new String[] { "time", String.valueOf(time), "show",
                "0" };

        @SuppressWarnings("unchecked")
        Map<String, Object> resp = (Map<String, Object>) RESTUtility.request(
                RESTUtility.RequestMethod.POST, this.getAPIServer(), "/contacts/api/count",
                1, params, session);

        // Returns count, modify and photo_count in slots 0, 1 and 2. A missing field gives 0, and
        // a field sent as a string is read as hexadecimal.
        long[] retval = new long[3];
        retval[0] = getFromMapAsLong(resp, "count");
        retval[1] = getFromMapAsLong(resp, "modify");
        retval[2] = getFromMapAsLong(resp, "photo_count");
        return retval;
    }

    public Contact contactsUpload(Contact contacts) throws MelridexException {
        assertAuthenticated();
        // contacts.contacts must be non-null, because ContactTOJSON returns null otherwise and
        // toString is then called on that result.
        String[] params = new String[] { "contacts", ContactTOJSON(contacts).toString() };

        @SuppressWarnings("unchecked")
        Map<String, Object> resp = (Map<String, Object>) RESTUtility.request(
                RESTUtility.RequestMethod.POST, this.getAPIServer(),
                "/contacts/api/update", VERSION, params, session);

        return new Contact(resp);
    }

    public Contact contactsDelete(String ids) throws MelridexException {
        assertAuthenticated();
        // ids is sent as one string exactly as given; its format is up to the caller.
        String[] params = new String[] { "ids", ids };

        @SuppressWarnings("unchecked")
        Map<String, Object> resp = (Map<String, Object>) RESTUtility.request(
                RESTUtility.RequestMethod.POST, this.getAPIServer(),
                "/contacts/api/delete", VERSION, params, session);

        return new Contact(resp);
    }

    public MelridexInputStream getContactPhotoStream(String path)
            throws MelridexException, IllegalStateException, IOException {
        assertAuthenticated();
        // The photo path travels as a query parameter, not in the URL path, after being given a
        // leading slash.
        String modifiedPath = path;
        if (!modifiedPath.startsWith("/")) {
            modifiedPath = "/" + modifiedPath;
        }
        String target = "/contacts/api/photo";
        String[] params = new String[] { "locale",
                session.getLocale().toString(), "path", modifiedPath };
        RequestAndResponse rr = RESTUtility.streamRequest(RESTUtility.RequestMethod.GET,
                this.getAPIServer(), target, VERSION, params, session);
        return new MelridexInputStream(rr.request, rr.response);
    }

    @SuppressWarnings("unchecked")
    private JSONArray ContactTOJSON(Contact contacts) {
        // Returns null when the wrapper holds no contact list. Otherwise it returns one JSON
        // object per contact, in list order.
        JSONArray params = null;
        if (contacts.contacts != null) {
            params = new JSONArray();
            for (Contact c : contacts.contacts) {
                JSONObject data = new JSONObject();
                data.put("id", c.id);
                data.put("first_name", c.firstName);
                data.put("last_name", c.lastName);
                data.put("company", c.company);
                data.put("notes", c.notes);
                data.put("is_delete", c.isDeleted);

                // Only the first ClientUID in the list is sent, as a one-key object that maps its
                // key to its value. An empty list throws IndexOutOfBoundsException.
                if (c.clientUid != null) {
                    Contact.ClientUID cliTmp = c.clientUid.get(0);
                    JSONObject clientUid = new JSONObject();
                    clientUid.put(cliTmp.key, cliTmp.value);
                    data.put("client_uid", clientUid);
                }

                // Only non-null named numbers are written, under the keys home, work, mobile,
                // home_fax and work_fax.
                if (c.phones != null) {
                    JSONObject phones = new JSONObject();
                    if (c.phones.home != null)
                        phones.put("home", c.phones.home);
                    if (c.phones.work != null)
                        phones.put("work", c.phones.work);
                    if (c.phones.mobile != null)
                        phones.put("mobile", c.phones.mobile);
                    if (c.phones.home_fax != null)
                        phones.put("home_fax", c.phones.home_fax);
                    if (c.phones.work_fax != null)
                        phones.put("work_fax", c.phones.work_fax);
                    // Each extra value gets the first free key in the sequence other, other0,
                    // other1 and so on. Three extras with none already present become other,
                    // other0 and other1. The counter restarts for every value, so each scan grows
                    // with the number of values already stored.
                    if (c.phones.other != null) {
                        for (String index : c.phones.other) {
                            int num = 0;
                            String key = "other";
                            while (phones.containsKey(key)) {
                                key = "other" + String.valueOf(num++);
                            }
                            phones.put(key, index);
                        }
                    }

                    data.put("phones", phones);
                }
                // Emails, URLs and weibo accounts follow the same pattern: the fixed named slots
                // first, then the extras under other, other0, other1.
                if (c.emails != null) {
                    JSONObject emails = new JSONObject();
                    if (c.emails.home != null)
                        emails.put("home", c.emails.home);
                    if (c.emails.work != null)
                        emails.put("work", c.emails.work);
                    if (c.emails.other != null) {
                        for (String index : c.emails.other) {
                            int num = 0;
                            String key = "other";
                            while (emails.containsKey(key)) {
                                key = "other" + String.valueOf(num++);
                            }
                            emails.put(key, index);
                        }
                    }

                    data.put("emails", emails);
                }
                if (c.urls != null) {
                    JSONObject urls = new JSONObject();
                    if (c.urls.home != null)
                        urls.put("home", c.urls.home);
                    if (c.urls.work != null)
                        urls.put("work", c.urls.work);
                    if (c.urls.other != null) {
                        for (String index : c.urls.other) {
                            int num = 0;
                            String key = "other";
                            while (urls.containsKey(key)) {
                                key = "other" + String.valueOf(num++);
                            }
                            urls.put(key, index);
                        }

                    }
                    data.put("urls", urls);
                }
                if (c.weibo != null) {
                    JSONObject weibo = new JSONObject();
                    if (c.weibo.qq != null)
                        weibo.put("qq", c.weibo.qq);
                    if (c.weibo.sina != null)
                        weibo.put("sina", c.weibo.sina);
                    if (c.weibo.renren != null)
                        weibo.put("renren", c.weibo.renren);
                    if (c.weibo.other != null) {
                        for (String index : c.weibo.other) {
                            int num = 0;
                            String key = "other";
                            while (weibo.containsKey(key)) {
                                key = "other" + String.valueOf(num++);
                            }
                            weibo.put(key, index);
                        }

                    }
                    data.put("weibo", weibo);
                }

                // The address object is always written, even when empty. Addresses are keyed by
                // their type, so a second address of the same type replaces the first.
                JSONObject address = new JSONObject();
                if (c.address != null) {
                    for (Contact.Address adr : c.address) {
                        JSONObject add = new JSONObject();
                        if (adr.city != null)
                            add.put("city", adr.city);
                        if (adr.country != null)
                            add.put("country", adr.country);
                        if (adr.street != null)
                            add.put("street", adr.street);
                        if (adr.state != null)
                            add.put("state", adr.state);
                        if (adr.ZIP != null)
                            add.put("ZIP", adr.ZIP);

                        address.put(adr.type, add);
                    }
                }
                data.put("address", address);
                params.add(data);
            }
        }

        return params;

    }

    public Result uploadRemarks(String path, String remark)
            throws MelridexException {
        // Sets the remark text on path. The reply is read as a Result, whose success defaults to
        // true when absent.
        assertAuthenticated();
        String[] params = new String[] { "path", path, "remark", remark };

        @SuppressWarnings("unchecked")
        Map<String, Object> resp = (Map<String, Object>) RESTUtility.request(
                RESTUtility.RequestMethod.POST, this.getAPIServer(), "/remark", VERSION, params,
                session);
        return new Result(resp);
    }

    public Entry uploadAppdata(int flag, String filename, long length,
            long offset, ProgressListener listener) throws MelridexException,
            UnsupportedEncodingException, IOException {

        // The numeric flag is mapped to a folder name by Utils.flag2Type, and an empty result is
        // rejected before any file is opened.
        String type = Utils.flag2Type(flag);
        if ("".equalsIgnoreCase(type)) {
            throw new IllegalArgumentException(
                    "Parameters flag must be one of the values \u200b\u200b1,2,3,4");
        } else {
            File file = new File(filename);
            // Files land under a fixed top folder, then the type, then the local file's own name;
            // the local directory part is dropped. The hash comes from Utils.getSignature on the
            // local file, and the upload always overwrites.
            String path = "/应用数据" + "/" + type + "/" + file.getName();
            String hash = Utils.getSignature(filename);
            FileInputStream is = new FileInputStream(file);
            return postFile(path, is, hash, length, offset, true, null,
                    listener);
        }
    }

    public Entry uploadAppdata(String type, String filename, long length,
            long offset, ProgressListener listener) throws MelridexException,
            UnsupportedEncodingException, IOException {

        // Same as the flag overload, but takes the folder name directly. Only an empty name is
        // rejected; a null one passes this check and becomes part of the path.
        if ("".equalsIgnoreCase(type)) {
            throw new IllegalArgumentException(
                    "Parameters flag must be one of the values \u200b\u200b1,2,3,4");
        } else {
            File file = new File(filename);
            String path = "/应用数据" + "/" + type + "/" + file.getName();
            String hash = Utils.getSignature(filename);
            FileInputStream is = new FileInputStream(file);
            return postFile(path, is, hash, length, offset, true, null,
                    listener);
        }
    }

    public Entry uploadAppdata(String type, String filename,
            ProgressListener listener) throws MelridexException,
            UnsupportedEncodingException, IOException {
        if ("".equalsIgnoreCase(type)) {
            throw new IllegalArgumentException(
                    "Parameters flag must be one of the values \u200b\u200b1,2,3,4");
        } else {
            File file = new File(filename);

            // Sends the whole file, using its current size as length and 0 as offset.
            return uploadAppdata(type, filename, file.length(), 0, listener);
        }
    }

    public Entry sendEmail(String[] emails, String content)
            throws MelridexException {
        assertAuthenticated();
        // At least one address and non-empty content are required.
        if (emails == null || emails.length == 0 || content == null
                || "".equals(content)) {
            throw new IllegalArgumentException("Params must have an "
                    + "number of elements.");
        }
        String target = "/sendemail";
        // The layout is one email[] pair per address, then content, then locale. For two addresses
        // that is 2*(2+2) = 8 slots, with the content name at index 4 and the locale name at index
        // 6.
        String[] params = new String[2 * (emails.length + 2)];
        for (int i = 0; i < emails.length; ++i) {
            params[(2) * i] = "email[]";
            params[(2) * i + 1] = emails[i];
        }
        params[params.length - 4] = "content";
        params[params.length - 3] = content;
        params[params.length - 2] = "locale";
        params[params.length - 1] = session.getLocale().toString();
        // The content is sent as a parameter of a GET, so it becomes part of the request URL.
        @SuppressWarnings("unchecked")
        Map<String, Object> resp = (Map<String, Object>) RESTUtility.request(
                RESTUtility.RequestMethod.GET, this.getAPIServer(), target, VERSION, params,
                session);

        return new Entry(resp);
    }

    /**
     * Sent as a POST; the reply map is parsed by SmsHistory.
     */
    public SmsHistory smshistory() throws MelridexException {
        assertAuthenticated();
        String target = "/sms_history";

        String[] params = new String[] { "locale",
                session.getLocale().toString() };
        @SuppressWarnings("unchecked")
        Map<String, Object> resp = (Map<String, Object>) RESTUtility.request(
                RESTUtility.RequestMethod.POST, this.getAPIServer(), target, VERSION, params,
                session);

        return new SmsHistory(resp);

    }

    public void smsdelete(String signature) throws MelridexException {
        assertAuthenticated();
        String target = "/sms_delete";

        // The reply is discarded, so failure is reported only through exceptions from
        // RESTUtility.request.
        String[] params = new String[] { "signature", signature, "locale",
                session.getLocale().toString() };
        RESTUtility.request(RESTUtility.RequestMethod.POST, this.getAPIServer(), target, VERSION,
                params, session);
    }

    public String smshistoryInfo() throws MelridexException {
        assertAuthenticated();
        String target = "/sms_history_info";

        String[] params = new String[] { "locale",
                session.getLocale().toString() };
        @SuppressWarnings("unchecked")
        Map<String, Object> resp = (Map<String, Object>) RESTUtility.request(
                RESTUtility.RequestMethod.POST, this.getAPIServer(), target, VERSION, params,
                session);

        // Returns null when RESTUtility gives back no map. Otherwise it returns only the
        // updatetime field of the parsed SmsHistoryInfo.
        if (resp == null) {
            return null;
        } else {

            SmsHistoryInfo smsh = new SmsHistoryInfo(resp);

            return smsh.updatetime;
        }

    }

    public Shares shares() throws MelridexException {
        assertAuthenticated();
        // Lists shares for the account as a tree of Shares, with the nested shares under contents.
        String target = "/shares/list";
        String[] params = new String[] { "locale",
                session.getLocale().toString() };
        @SuppressWarnings("unchecked")
        Map<String, Object> resp = (Map<String, Object>) RESTUtility.request(
                RESTUtility.RequestMethod.POST, this.getAPIServer(), target, VERSION, params,
                session);

        return new Shares(resp);

    }

    public Shares sharesMetadata(String path) throws MelridexException {
        assertAuthenticated();
        // The path is appended after the access type without a leading slash being added.
        String target = "/shares/metadata/" + session.getAccessType() + path;
        String[] params = new String[] { "locale",
                session.getLocale().toString() };
        @SuppressWarnings("unchecked")
        Map<String, Object> resp = (Map<String, Object>) RESTUtility.request(
                RESTUtility.RequestMethod.POST, this.getAPIServer(), target, VERSION, params,
                session);

        return new Shares(resp);

    }

    public Result sharesCreate(String path, String[] names)
            throws MelridexException {
        assertAuthenticated();
        String target = "/shares/create/" + session.getAccessType() + path;
        // One names[] pair per name, then a locale pair, as in link. Unlike link, nothing is
        // validated: a null array throws NullPointerException, and an empty one sends only the
        // locale.
        String[] params = new String[2 * (names.length + 1)];
        for (int i = 0; i < names.length; ++i) {
            params[(2) * i] = "names[]";
            params[(2) * i + 1] = names[i];
        }
        params[params.length - 2] = "locale";
        params[params.length - 1] = session.getLocale().toString();
        @SuppressWarnings("unchecked")
        Map<String, Object> resp = (Map<String, Object>) RESTUtility.request(
                RESTUtility.RequestMethod.POST, this.getAPIServer(), target, VERSION, params,
                session);

        return new Result(resp);

    }

    public Result sharesDisband(String path) throws MelridexException {
        assertAuthenticated();
        String target = "/shares/disband/" + session.getAccessType() + path;
        String[] params = new String[] { "locale",
                session.getLocale().toString() };
        @SuppressWarnings("unchecked")
        Map<String, Object> resp = (Map<String, Object>) RESTUtility.request(
                RESTUtility.RequestMethod.POST, this.getAPIServer(), target, VERSION, params,
                session);

        return new Result(resp);
    }

    public Result sharesExclude(String path, String[] names)
            throws MelridexException {
        assertAuthenticated();
        String target = "/shares/exclude/" + session.getAccessType() + path;
        // Same parameter layout as sharesCreate, sent to the exclude endpoint.
        String[] params = new String[2 * (names.length + 1)];
        for (int i = 0; i < names.length; ++i) {
            params[(2) * i] = "names[]";
            params[(2) * i + 1] = names[i];
        }
        params[params.length - 2] = "locale";
        params[params.length - 1] = session.getLocale().toString();
        @SuppressWarnings("unchecked")
        Map<String, Object> resp = (Map<String, Object>) RESTUtility.request(
                RESTUtility.RequestMethod.POST, this.getAPIServer(), target, VERSION, params,
                session);

        return new Result(resp);
    }

    public Count count(boolean isAll, String[] keys) throws MelridexException {
        assertAuthenticated();
        String target = "/count";
        // keys[] pairs come first, then is_all, then locale. One key gives 2*(1+2) = 6 slots.
        String[] params = new String[2 * (keys.length + 2)];
        for (int i = 0; i < keys.length; ++i) {
            params[(2) * i] = "keys[]";
            params[(2) * i + 1] = keys[i];
        }
        params[params.length - 4] = "is_all";
        params[params.length - 3] = String.valueOf(isAll);
        params[params.length - 2] = "locale";
        params[params.length - 1] = session.getLocale().toString();

        @SuppressWarnings("unchecked")
        Map<String, Object> resp = (Map<String, Object>) RESTUtility.request(
                RESTUtility.RequestMethod.POST, this.getAPIServer(), target, VERSION, params,
                session);

        return new Count(resp);
    }

    public Services serviceCluster() throws MelridexException {

        // Goes to the session's entry server rather than through getAPIServer, which keeps
        // getAPIServer from calling itself. There is no authentication check and no parameters.
        @SuppressWarnings("unchecked")
        Map<String, Object> resp = (Map<String, Object>) RESTUtility.request(
                RESTUtility.RequestMethod.GET, session.getAPIEntryServer(), "/services_culster", VERSION,
                null, session);

        return new Services(resp);
    }

    public Map<String, Object> feedback(String description) throws MelridexException {

        // Returns the raw reply map without parsing it into a result type.
        assertAuthenticated();

        String target = "/feedback";
        String[] params = new String[] { "description", description,
                "locale", session.getLocale().toString() };
        @SuppressWarnings("unchecked")
        Map<String, Object> resp = (Map<String, Object>) RESTUtility.request(
                RESTUtility.RequestMethod.POST, this.getAPIServer(), target, VERSION, params,
                session);

        return resp;
    }

    public Result modifyPassword(String oldPassword, String newPassword) throws MelridexException {
        assertAuthenticated();
        String target = "/modify_password";
        // Both passwords travel as ordinary request parameters.
        String[] params = new String[] { "old_password", oldPassword,
                "new_password", newPassword, "locale",
                session.getLocale().toString() };
        @SuppressWarnings("unchecked")
        Map<String, Object> resp = (Map<String, Object>) RESTUtility.request(
                RESTUtility.RequestMethod.POST, this.getAPIServer(), target, VERSION, params,
                session);

        return new Result(resp);
    }

    public Entry album(String path, int offset,
            int fileLimit, int order, int mode, boolean includeDeleted) throws MelridexException {

        assertAuthenticated();

        // Applies the same limit defaulting as search. The reply is parsed as a single Entry, so
        // the listed items arrive through its contents list.
        int limit = (fileLimit <= 0) ? SEARCH_DEFAULT_LIMIT : fileLimit;
        String target = "/albumlist/" + session.getAccessType() + path;
        String[] params = new String[] { "offset",
                String.valueOf(offset), "limit", String.valueOf(limit), "order",
                String.valueOf(order), "mode", String.valueOf(mode),
                "include_deleted", String.valueOf(includeDeleted), "locale",
                session.getLocale().toString() };
        @SuppressWarnings("unchecked")
        Map<String, Object> dirinfo = (Map<String, Object>) RESTUtility.request(
                RESTUtility.RequestMethod.GET, this.getAPIServer(), target, VERSION, params,
                session);

        return new Entry(dirinfo);

    }

    /**
     * Information about a downloaded file taken from the HTTP response.
     */
    public static final class MelridexFileInfo {
        /**
         * length stays -1 unless the response entity declares a length. mimeType and charset stay
         * null when the Content-Type header is absent.
         */
        private String mimeType = null;
        private long length = -1L;
        private String charset = null;

        private MelridexFileInfo(HttpResponse response) {
            length = response.getEntity().getContentLength();

            // For "text/plain; charset=UTF-8", mimeType becomes "text/plain" and charset becomes
            // "UTF-8". Without a semicolon, charset stays null, and only the first parameter after
            // the mime type is examined.
            Header contentType = response.getFirstHeader("Content-Type");
            if (contentType != null) {
                String contentVal = contentType.getValue();
                if (contentVal != null) {
                    // format is <mime>[; charset=<charset>]
                    String[] splits = contentVal.split(";");
                    if (splits.length > 0) {
                        mimeType = splits[0].trim();
                    }

                    if (splits.length > 1) {
                        splits = splits[1].split("=");
                        if (splits.length > 1) {
                            charset = splits[1].trim();
                        }
                    }
                }
            }

        }

        /**
         * @return The mime type from the Content-Type header that was sent from the
         *         server.
         */
        public final String getMimeType() {
            return mimeType;
        }

        /**
         * @return The Content-Length that was sent from the server.
         */
        public final long getContentLength() {
            return length;
        }

        /**
         * @return The charset from the Content-Type header, if any
         */
        public final String getCharset() {
            return charset;
        }
    }

    /**
     * Upload session info container.
     */
    public static final class UploadRequest {
        /**
         * The request is built and signed by the caller; this class only runs it, and abort can
         * cancel it while upload is running.
         */
        private final HttpUriRequest request;
        private final Session session;

        public UploadRequest(HttpUriRequest request, Session session) {
            this.request = request;
            this.session = session;
        }

        /**
         * Cancels the upload.
         */
        public void abort() {
            request.abort();
        }

        /**
         * Performs the actual upload.
         *
         * @return The {@link Entry} of the uploaded file, if successful.
         */
        public Entry upload() throws MelridexException {
            Entry entry;
            HttpResponse hresp;

            // The three-minute upload timeout is passed to execute. An I/O failure after abort()
            // is reported as a partial file with -1 bytes, so callers can tell a cancellation from
            // a network error.
            try {
                hresp = RESTUtility.execute(session, request,
                        UPLOAD_SO_TIMEOUT_MS);
            } catch (MelridexIOException e) {
                if (request.isAborted()) {
                    throw new MelridexPartialFileException(-1);
                } else {
                    throw e;
                }
            }

            entry = new Entry();
            // Status 449 is accepted alongside 200 and parsed the same way. Any other status
            // aborts the request to release the connection and is raised as
            // MelridexServerException.
            if (hresp.getStatusLine().getStatusCode() == 200
                    || hresp.getStatusLine().getStatusCode() == 449) {
                Object resp = RESTUtility.parseAsJSON(hresp);
                @SuppressWarnings("unchecked")
                Map<String, Object> ret = (Map<String, Object>) resp;

                entry = new Entry(ret);
            } else {
                if (!request.isAborted()) {
                    request.abort();
                }
                throw new MelridexServerException(hresp);
            }

            return entry;
        }

        /**
         * Variant used for uploads to a Source target; style and code come from the Source's
         * analyzeResult.
         */
        public boolean upload(String style, String code) throws MelridexException,
                IllegalStateException, IOException {
            HttpResponse hresp;

            boolean success = false;

            try {
                hresp = RESTUtility.execute(session, request,
                        UPLOAD_SO_TIMEOUT_MS);
            } catch (MelridexIOException e) {
                if (request.isAborted()) {
                    throw new MelridexPartialFileException(-1);
                } else {
                    throw e;
                }
            }

            // With style "code", only the status matters. A code of "200" accepts status 200
            // alone; any other code accepts 200 or 201.
            if ("code".equals(style)) {
                if ("200".equals(code)) {
                    success = hresp.getStatusLine().getStatusCode() == 200 ? true
                            : false;
                } else {
                    success = hresp.getStatusLine().getStatusCode() == 200
                            || hresp.getStatusLine().getStatusCode() == 201 ? true
                            : false;
                }

            } else {
                if ("xml".equals(style)) {
                    hresp.getEntity().getContent();
                } else {
                    // For JSON replies, success means a top-level status equal to the string "1";
                    // a numeric 1 does not match.
                    JSONObject jobject = (JSONObject) RESTUtility
                            .parseAsJSON(hresp);
                    success = "1".equals(jobject.get("status")) ? true : false;
                }

                // After the reply body has been inspected, the request is aborted to release the
                // connection. The code branch leaves the request as it is.
                if (!request.isAborted()) {
                    request.abort();
                }
            }

            return success;
        }
    }

    public static class MelridexInputStream extends FilterInputStream {
        private final HttpUriRequest request;
        private final MelridexFileInfo info;

        public MelridexInputStream(HttpUriRequest request, HttpResponse response)
                throws MelridexException {
            // FilterInputStream takes its source at construction, but the source is known only
            // after the entity has been checked, so null is passed and the protected field in is
            // set just below.
            super(null);

            HttpEntity entity = response.getEntity();
            if (entity == null) {
                throw new MelridexException("Didn't get entity from HttpResponse");
            }
            try {
                in = entity.getContent();
            } catch (IOException e) {
                throw new MelridexIOException(e);
            }

            this.request = request;
            this.info = new MelridexFileInfo(response);

        }

        /**
         * Aborting, rather than closing the content stream, drops the connection at once, even
         * when unread body remains.
         */
        @Override
        public void close() throws IOException {
            request.abort();
        }

        public MelridexFileInfo getFileInfo() {
            return info;
        }

        public void copyStreamToOutput(OutputStream os, ProgressListener listener)
                throws MelridexIOException, MelridexPartialFileException,
                MelridexLocalStorageFullException,InterruptedException{
            // speed holds the byte total at the previous report, so the first argument passed to
            // onProgress is the number of bytes read since then.
            int totalRead = 0;
            int speed = 0;
            BufferedOutputStream bos = null;
            long lastListened = 0;
            long length = info.getContentLength();
            try {
                bos = new BufferedOutputStream(os);
                byte[] buffer = new byte[4096];
                int read;
                while ((read = read(buffer)) >= 0) {
                    bos.write(buffer, 0, read);
                    totalRead += read;
                    if (listener != null) {
                        long now = System.currentTimeMillis();
                        // Progress is reported at most once per progressInterval milliseconds.
                        // While the listener reports WAIT, the loop sleeps in 100 ms steps and
                        // re-reports, which pauses the download. STOP ends it with
                        // InterruptedException, which still passes through the finally block.
                        if ((now - lastListened) > listener.progressInterval()) {
                            lastListened = now;
                            listener.onProgress(totalRead-speed,totalRead, info.length);
                            speed = totalRead;
                            while (listener.getStatus() == ProgressListener.ProType.WAIT) {
                            	try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
								}
                            	listener.onProgress(speed,totalRead, length);
                            }
                            if (listener.getStatus() == ProgressListener.ProType.STOP) {
                            	throw new InterruptedException("handler stop");
                            }
                        }
                    }
                }
                // A declared length that was not fully delivered is treated as an error even
                // though the stream ended normally. With no declared length (-1), any amount is
                // accepted.
                if (length >= 0 && totalRead < length) {
                    throw new MelridexPartialFileException(totalRead);
                }

                bos.flush();
                os.flush();
                // For files, the written data is forced out to the storage device with sync before
                // returning.
                if (os instanceof FileOutputStream) {
                    try {
                        ((FileOutputStream) os).getFD().sync();
                    } catch (SyncFailedException e) {
                        // if FD cannot be sync'ed, it's usually still good, not a
                        // problem.
                    }
                }
            } catch (IOException e) {
                String message = e.getMessage();
                // An I/O error whose message starts with "No space" is reported as full local
                // storage. Every other I/O error becomes a partial-file error carrying the number
                // of bytes copied so far.
                if (message != null && message.startsWith("No space")) {
                    throw new MelridexLocalStorageFullException();
                } else {
                    throw new MelridexPartialFileException(totalRead);
                }
            } finally {
                // always close the streams
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        // oh well
                    }
                }

                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        // oh well
                    }
                }

                // Closing the stream aborts the request, so the connection is released on every
                // path.
                try {
                    close();
                } catch (IOException e) {
                    // oh well
                }
            }
        }
    }

    public static class MelridexLink {
        public final String url;
        public final Date expires;
        public final String password;

        private MelridexLink(String returl, boolean secure) {
            url = secure || !returl.startsWith("https://") ? returl : returl
                    .replaceFirst("https://", "http://").replaceFirst(":443/", "/");
            expires = null;
            password = null;
        }

        /**
         * Keeps the URL exactly as returned; link uses this constructor.
         */
        private MelridexLink(Map<String, Object> map) {
            this(map, true);
        }

        private MelridexLink(Map<String, Object> map, boolean secure) {
            String returl = (String) map.get("url");
            String exp = (String) map.get("expires");
            String pass = (String) map.get("password");

            if (exp != null) {
                expires = RESTUtility.parseDate(exp);
            } else {
                expires = null;
            }

            if (pass != null) {
                password = pass;
            } else {
                password = null;
            }

            if (!secure && returl.startsWith("https://")) {
                returl = returl.replaceFirst("https://", "http://").replaceFirst(
                        ":443/", "/");
            }

            url = returl;
        }
    }

    /**
     * The media formats that 'thumbnail' can return.
     *
     */
    public enum ThumbFormat {
        PNG, JPEG
    }

    /**
     * All the different thumbnail sizes that the API supports.
     *
     */
    public enum ThumbSize {
        /**
         * Each constant carries the string the API expects in the size parameter, which toAPISize
         * returns.
         */
        ICON_32x32("small"), ICON_64x64("medium"), ICON_128x128("large"), ICON_256x256(
                "large@2x"), ICON_640x480("l"), ICON_960x640("ml"), ICON_1024x768(
                "xl"),

        BESTFIT_320x240("320x240_bestfit"), BESTFIT_480x320("480x320_bestfit"), BESTFIT_640x480(
                "640x480_bestfit"), BESTFIT_960x640("960x640_bestfit"), BESTFIT_1024x768(
                "1024x768_bestfit");

        private String size;

        private ThumbSize(String size) {
            this.size = size;
        }

        public String toAPISize() {
            return size;
        }
    }

    /**
     * Metadata of a file or folder.
     */
    public static class Entry {
        // A human-readable description, taken from the X-Description header
        public String description;
        public String hash;
        public long blockLength;

        /**
         * Server-formatted size text, kept as given; bytes holds the numeric size.
         */
        public String size;
        // The file size (in bytes).
        public long bytes;

        // The last modified time
        public String modified;

        // The path to the file or folder (relative to 'root').
        public String path;

        // The root of the file.
        public String root;

        // The mime-type for the file.
        public String mimeType;

        /**
         * Read from the revision field through getFromMapAsLong, so a revision sent as a string is
         * parsed as hexadecimal.
         */
        public long rev;

        // Whether a thumbnail can be obtained for this file (files only).
        public boolean thumbExists;

        /**
         * Defaults to false when absent, like thumbExists.
         */
        public boolean thumbUpload;

        // An icon name.
        public String icon;

        // True if the Entry is a directory.
        public boolean isDir;

        // Whether this entry has been deleted
        public boolean isDeleted;

        // Comment
        public String remark;

        /**
         * Offset reported in the reply; 0 when absent.
         */
        public long offset;

        // Directory content
        public List<Entry> contents;

        // Summary
        public String summary;

        // Sort
        public long sort;
        /**
         * Taken from the reply when present; otherwise 1 for folders and 0 for files.
         */
        public long type;
        /**
         * True for the no-argument constructor. When built from a map, it defaults to true if the
         * success key is absent.
         */
        public boolean success = true;

        public Entry() {
        }

        @SuppressWarnings("unchecked")
        public Entry(Map<String, Object> map) {
            // Missing keys never throw here: strings become null, numbers become 0, and the flags
            // take the defaults that the getFromMapAs helpers define.
            bytes = getFromMapAsLong(map, "bytes");
            hash = getFromMapAsString(map, "hash");
            icon = getFromMapAsString(map, "icon");
            isDir = getFromMapAsBoolean(map, "is_dir");
            modified = getFromMapAsString(map, "modified");
            path = getFromMapAsString(map, "path");
            root = getFromMapAsString(map, "root");
            size = getFromMapAsString(map, "size");
            mimeType = getFromMapAsString(map, "mime_type");
            rev = getFromMapAsLong(map, "revision");
            thumbExists = getFromMapAsBooleanF(map, "thumb_exists");
            thumbUpload = getFromMapAsBooleanF(map, "thumb_upload");
            isDeleted = getFromMapAsBoolean(map, "is_deleted");
            remark = getFromMapAsString(map, "remark");
            success = getFromMapAsBoolean(map, "success");
            offset = getFromMapAsLong(map, "offset");
            summary = getFromMapAsString(map, "summary");
            sort = getFromMapAsLong(map, "sort");
            if (map.containsKey("type"))
                type = getFromMapAsLong(map, "type");
            else
                type = isDir ? 1 : 0;

            // contents is filled only when the reply carries a JSON array. Each map element
            // becomes a nested Entry, recursively, and non-map elements are skipped. Any other
            // value leaves contents null rather than empty.
            Object json_contents = map.get("contents");
            if (json_contents != null && (json_contents instanceof JSONArray)) {
                contents = new ArrayList<Entry>();
                Iterator<?> it = ((JSONArray) json_contents).iterator();
                while (it.hasNext()) {
                    Object entry = it.next();
                    if (entry instanceof Map) {
                        Map<String, Object> inner_map = (Map<String, Object>) entry;
                        contents.add(new Entry(inner_map));
                    }
                }
            } else {
                contents = null;
            }
        }

        /**
         * Returns the text after the last slash: "/a/b.txt" gives "b.txt", and "/a/" gives an
         * empty string. path must be non-null.
         */
        public String fileName() {
            int ind = path.lastIndexOf('/');
            return path.substring(ind + 1, path.length());
        }

        /**
         * Keeps the trailing slash: "/a/b.txt" gives "/a/", and "/a" gives "/". The root itself
         * yields an empty string.
         */
        public String parentPath() {
            String s;
            if (path.equals("/")) {
                s = "";
            } else {
                int ind = path.lastIndexOf('/');
                s = path.substring(0, ind + 1);
            }
            return s;
        }
    }

    /**
     * Pairs a request with its response, so a stream built from the response can abort the
     * request.
     */
    public static final class RequestAndResponse {
        public final HttpUriRequest request;
        public final HttpResponse response;

        protected RequestAndResponse(HttpUriRequest request, HttpResponse response) {
            this.request = request;
            this.response = response;
        }
    }

    /**
     * Provides information about the current account.
     */
    public static class Account implements Serializable {
        private static final long serialVersionUID = 2097522622341535732L;
        public final String displayName;
        public final String userName;
        public final String uid;
        public final String did;
        public final long space;
        public final long usedSpace;
        public final long blockSize;
        public final String nick;
        public final String phone;
        public final String email;
        public final String objectPath;
        public final long deviceID;
        public final String licenseInfo;
        public final String siteID;

        protected Account(Map<String, Object> map) {
            // The numeric fields pass through getFromMapAsLong, so values sent as strings are
            // parsed as hexadecimal.
            displayName = getFromMapAsString(map, "display_name");
            uid = getFromMapAsString(map, "uid");
            did = getFromMapAsString(map, "did");
            userName = getFromMapAsString(map, "user_name");
            space = getFromMapAsLong(map, "space");
            usedSpace = getFromMapAsLong(map, "used_space");
            blockSize = getFromMapAsLong(map, "block_size");
            // nick is read from display_name as well, so it always equals displayName when built
            // from a map.
            nick = getFromMapAsString(map, "display_name");
            phone = getFromMapAsString(map, "phone");
            email = getFromMapAsString(map, "email");
            objectPath = getFromMapAsString(map, "object_path");
            deviceID = getFromMapAsLong(map, "device_id");
            licenseInfo = getFromMapAsString(map, "license_info");
            siteID = getFromMapAsString(map, "siteid");
        }

        protected Account(String userName, String displayName, String uid,
                String did, long space, long usedSpace, long blockSize,
                String nick, String phone, String email, String objectPath,
                long deviceID, String licenseInfo, String siteID) {
            this.displayName = displayName;
            this.userName = userName;
            this.uid = uid;
            this.did = did;
            this.space = space;
            this.usedSpace = usedSpace;
            this.blockSize = blockSize;
            this.nick = nick;
            this.phone = phone;
            this.email = email;
            this.objectPath = objectPath;
            this.deviceID = deviceID;
            this.licenseInfo = licenseInfo;
            this.siteID = siteID;
        }

    }

    public static class UpGrade {
        public String currentVer;
        public String require;
        public String infoCn;
        public String infoEn;
        public String path;
        public String hash;

        public UpGrade(Map<String, Object> map) {
            // Every level is optional: a missing or non-map offers, upgrade_info, packages or full
            // leaves the related fields null.
            Object obj = map.get("offers");
            if ((obj != null) && (obj instanceof Map)) {
                @SuppressWarnings("unchecked")
                Map<String, Object> map1 = (Map<String, Object>) obj;
                currentVer = getFromMapAsString(map1, "current");
                require = getFromMapAsString(map1, "requirements");

                obj = map1.get("upgrade_info");
                if ((obj != null) && (obj instanceof Map)) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> updateMap = (Map<String, Object>) obj;

                    infoCn = getFromMapAsString(updateMap, "cn");
                    // Both info texts arrive Base64-encoded and are decoded into Strings using the
                    // platform default charset.
                    infoCn = new String(Base64.decode(infoCn));
                    infoEn = getFromMapAsString(updateMap, "en");
                    infoEn = new String(Base64.decode(infoEn));
                }

                obj = map1.get("packages");
                if ((obj != null) && (obj instanceof Map)) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map2 = (Map<String, Object>) obj;

                    obj = map2.get("full");
                    if ((obj != null) && (obj instanceof Map)) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> map3 = (Map<String, Object>) obj;

                        // The download URL and hash come only from packages.full.
                        path = getFromMapAsString(map3, "url");
                        hash = getFromMapAsString(map3, "hash");
                    }

                }

            }
        }
    }

    public static class MelridexHttpEntity extends HttpEntityWrapper {
        private final ProgressListener listener;
        private final long length;
        private final long startPos;
        /**
         * Progress counting starts at rangStartPos so resumed uploads continue from their offset.
         * The reported total is the wrapped entity's content length, captured once here.
         */
        public MelridexHttpEntity(HttpEntity wrapped, long rangStartPos,
                ProgressListener listener) {
            super(wrapped);

            this.listener = listener;
            this.length = wrapped.getContentLength();
            this.startPos = rangStartPos;
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            // Only bytes the wrapped entity writes through writeTo are counted; content read
            // through getContent bypasses the listener.
            wrappedEntity.writeTo(new CountingOutputStream(out));
        }

        private class CountingOutputStream extends FilterOutputStream {
            private long lastListened = 0;
            private long intervalMs = 0;
            private long transferred = 0;
            private long speed = 0;

            public CountingOutputStream(OutputStream out) {
                super(out);
                // The interval is read once, when the body write starts, so later changes to the
                // listener's interval do not apply mid-upload.
                this.intervalMs = listener.progressInterval();
                this.transferred += startPos;
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                transferred += len;
                long now = System.currentTimeMillis();
                if (now - lastListened > intervalMs) {
                    lastListened = now;
                    listener.onProgress(transferred - speed, transferred, length);
                    speed = transferred;
                    // WAIT blocks the writing thread in 100 ms sleeps while re-reporting the same
                    // totals. STOP throws IOException, so writeTo fails part way through the body.
                    while (listener.getStatus() == ProgressListener.ProType.WAIT) {
                    	try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
                    	listener.onProgress(speed, transferred, length);
                    }
                    if (listener.getStatus() == ProgressListener.ProType.STOP) {
                    	throw new IOException("handler stop");
                    }
                }
            }

            @Override
            public void write(int b) throws IOException {
                // The single-byte path reports progress but does not honour WAIT or STOP.
                super.write(b);
                transferred++;
                long now = System.currentTimeMillis();
                if (now - lastListened > intervalMs) {
                    lastListened = now;
                    listener.onProgress(transferred - speed, transferred, length);
                    speed = transferred;
                }
            }

        }
    }

    public static class MelridexInputStreamRange extends FilterInputStream {
        private final HttpUriRequest request;
        private final MelridexFileInfo info;

        public MelridexInputStreamRange(HttpUriRequest request,
                HttpResponse response) throws MelridexException {
            // Built like MelridexInputStream: the entity must exist, and close aborts the request
            // instead of closing the content.
            super(null);

            HttpEntity entity = response.getEntity();
            if (entity == null) {
                throw new MelridexException("Didn't get entity from HttpResponse");
            }
            try {
                in = entity.getContent();
            } catch (IOException e) {
                throw new MelridexIOException(e);
            }

            this.request = request;
            this.info = new MelridexFileInfo(response);
        }

        @Override
        public void close() throws IOException {
            request.abort();
        }

        public MelridexFileInfo getFileInfo() {
            return info;
        }

        // Writes the received range into the file, starting at startPos.
        public void copyStreamToOutput(File file, long startPos, long endPos,
                ProgressListener listener) throws MelridexIOException,
                MelridexPartialFileException, MelridexLocalStorageFullException, InterruptedException {
            int downloadRead = 0;
            int speed = 0;
            long lastListened = 0;
            long length = info.getContentLength();
            FileChannel fc = null;
            try {
                // block is the number of bytes to write: the requested range size, capped by the
                // response length. For startPos 100 and endPos 199 it is 100. The file region from
                // startPos of that size is mapped read-write, which grows the file if needed, and
                // the "rwd" mode writes content updates synchronously.
                long block = endPos - startPos + 1;
                block = Math.min(block, length);
                fc = new RandomAccessFile(file, "rwd").getChannel();
                MappedByteBuffer mbbo = fc.map(FileChannel.MapMode.READ_WRITE,
                        startPos, block);
                byte[] buffer = new byte[4096];
                while (true) {
                    int read = read(buffer, 0, buffer.length);
                    // The loop stops once block bytes are stored. A stream that ends earlier is a
                    // partial file only when the server declared a length.
                    if (downloadRead >= block) {
                        break;
                    }
                    if (read < 0) {
                        if (length >= 0 && downloadRead < block) {
                            throw new MelridexPartialFileException(downloadRead);
                        }
                        break;
                    }
                    // Each chunk is put at the buffer's current position, so the region fills in
                    // arrival order starting at startPos.
                    mbbo.put(buffer, 0, read);
                    downloadRead += read;
                    if (listener != null) {
                        long now = System.currentTimeMillis();
                        if ((now - lastListened) > listener.progressInterval()) {
                            lastListened = now;
                            listener.onProgress(downloadRead-speed,downloadRead, length);
                            speed = downloadRead;
                            while (listener.getStatus() == ProgressListener.ProType.WAIT) {
                            	try {
                            		Thread.sleep(100);
                            	} catch (InterruptedException e) {
                            	}
                            	listener.onProgress(speed,downloadRead,length);
                            }
                            if (listener.getStatus() == ProgressListener.ProType.STOP) {
                            	throw new InterruptedException("handler stop");
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // Errors are mapped as in the whole-file copy: "No space" means full local
                // storage, and anything else is a partial file with the bytes stored so far.
                String message = e.getMessage();

                if (message != null && message.startsWith("No space")) {
                    throw new MelridexLocalStorageFullException();
                } else {
                    throw new MelridexPartialFileException(downloadRead);
                }
            } finally {
                if (fc != null) {
                    try {
                        fc.close();
                    } catch (IOException e) {
                    }
                }
                try {
                    close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static class Result {
        public boolean success;
        public String message;
        public List<Result> data;

        // Share
        public long code;
        public String path;
        public String key;

        public Result(Map<String, Object> map) {
            // code goes through getFromMapAsLong, so a code sent as a string is read as
            // hexadecimal. success defaults to true when absent.
            this.code = getFromMapAsLong(map, "code");
            this.path = getFromMapAsString(map, "path");
            this.key = getFromMapAsString(map, "key");
            this.message = getFromMapAsString(map, "message");
            this.success = getFromMapAsBoolean(map, "success");
            // A list of nested results arrives under the key d and is parsed recursively. Without
            // an array there, data stays null.
            Object json_contents = map.get("d");
            if (json_contents != null
                    && (json_contents instanceof JSONArray)) {
                this.data = new ArrayList<Result>();
                Iterator<?> it = ((JSONArray) json_contents).iterator();
                while (it.hasNext()) {
                    Object entry = it.next();
                    if (entry instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> inner_map = (Map<String, Object>) entry;
                        this.data.add(new Result(inner_map));
                    }
                }
            } else {
                this.data = null;
            }
        }

        public Result() {

        }
    }

    public static class Contact {
        public long id;
        public String firstName;
        public String lastName;
        public String company;
        public String notes;
        public boolean isDeleted;
        public long createdAt;
        public long updatedAt;
        public long lastTime;
        public Photo photo;
        public Phone phones;
        public Email emails;
        public Url urls;
        public Weibo weibo;
        public List<ClientUID> clientUid;
        public List<Address> address;
        public boolean success = true;
        public List<Contact> contacts;

        public Contact() {
        }

        public Contact(Map<String, Object> map) {
            // Every nested part is created even when its key is missing, so photo, phones, emails,
            // urls and weibo are never null after this constructor; they simply hold no values.
            this.id = getFromMapAsLong(map, "id");
            this.firstName = getFromMapAsString(map, "first_name");
            this.lastName = getFromMapAsString(map, "last_name");
            this.company = getFromMapAsString(map, "company");
            this.notes = getFromMapAsString(map, "notes");
            this.isDeleted = getFromMapAsBoolean(map, "is_delete");
            this.createdAt = getFromMapAsLong(map, "created_at");
            this.updatedAt = getFromMapAsLong(map, "updated_at");
            // lastTime is also read from updated_at, so it always equals updatedAt.
            this.lastTime = getFromMapAsLong(map, "updated_at");
            this.success = getFromMapAsBoolean(map, "success");
            this.photo = new Photo(map.get("photo"));
            this.phones = new Phone(map.get("phones"));
            this.emails = new Email(map.get("emails"));
            this.urls = new Url(map.get("url"));
            this.weibo = new Weibo(map.get("weibo"));
            this.clientUid = new ClientUID().getList(map.get("client_uid"));
            this.address = new Address().getList(map.get("address"));
            // Only list replies carry contacts. Each map element becomes a nested Contact,
            // recursively, and anything else leaves contacts null.
            Object json_contents = map.get("contacts");
            if (json_contents != null
                    && (json_contents instanceof JSONArray)) {
                this.contacts = new ArrayList<Contact>();
                Iterator<?> it = ((JSONArray) json_contents).iterator();
                while (it.hasNext()) {
                    Object entry = it.next();
                    if (entry instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> inner_map = (Map<String, Object>) entry;
                        this.contacts.add(new Contact(inner_map));
                    }
                }
            } else {
                this.contacts = null;
            }
        }

        /**
         * A single key-value pair for client_uid. It extends MContact but is built directly rather
         * than through the reflective map loader.
         */
        public static class ClientUID extends MContact implements
                Serializable {

            private static final long serialVersionUID = -1784634750521963026L;

            // client_uid
            private String key;
            private int value;

            public ClientUID() {
            }

            public ClientUID(String key, int value) {
                this.key = key;
                this.value = value;
            }

            /**
             * Each key of the map becomes one ClientUID whose value is the number narrowed to int,
             * or 0 for null. A non-number value throws ClassCastException. Order follows the map's
             * iteration order.
             */
            public List<ClientUID> getList(Object obj) {
                List<ClientUID> clientUID = new ArrayList<ClientUID>();
                if (obj != null && (obj instanceof Map)) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) obj;
                    Iterator<Map.Entry<String, Object>> iter = map.entrySet()
                            .iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, Object> entry = iter.next();
                        Object key = entry.getKey();
                        if (key != null) {
                            this.key = String.valueOf(key);
                            Object tmp = map.get(this.key);

                            this.value = (tmp == null) ? 0 : ((Number) tmp).intValue();
                            ClientUID cli = new ClientUID(this.key,
                                    this.value);
                            clientUID.add(cli);
                        }

                    }
                }
                return clientUID;
            }

            public String getKey() {
                return key;
            }

            public void setKey(String key) {
                this.key = key;
            }

            public int getValue() {
                return value;
            }

            public void setValue(int value) {
                this.value = value;
            }

        }

        public static class Photo implements Serializable {

            private static final long serialVersionUID = 1L;

            protected String path;
            protected String hash;

            public Photo() {

            }

            /**
             * A non-map argument, including null, leaves path and hash null.
             */
            public Photo(Object obj) {
                if (obj != null && (obj instanceof Map)) {
                    @SuppressWarnings("unchecked")
                    Map<String, String> map = (Map<String, String>) obj;
                    this.path = map.get("path");
                    this.hash = map.get("hash");
                }
            }

            public String getHash() {
                return hash;
            }

            public void setHash(String hash) {
                this.hash = hash;
            }

            public void setPhoto(String path) {
                this.path = path;
            }

            public String getPhoto() {
                return this.path;
            }

        }

        /**
         * Adds mobile, main and the two fax slots to MPhone's home, work and other. MContact's
         * loader finds these by name in this class after failing to find them on MPhone.
         */
        public static class Phone extends MPhone implements Serializable {

            private static final long serialVersionUID = 4279729421865865146L;

            // phones
            private String mobile;
            private String main;
            private String home_fax;
            private String work_fax;

            public Phone() {

            }

            public Phone(Object obj) {
                super(obj);
            }

            public String getMobile() {
                return mobile;
            }

            public void setMobile(String mobile) {
                this.mobile = mobile;
            }

            public String getMain() {
                return main;
            }

            public void setMain(String main) {
                this.main = main;
            }

            public String getHomeFax() {
                return home_fax;
            }

            public void setHomeFax(String home_fax) {
                this.home_fax = home_fax;
            }

            public String getWorkFax() {
                return work_fax;
            }

            public void setWorkFax(String work_fax) {
                this.work_fax = work_fax;
            }

        }

        /**
         * Uses only MPhone's home, work and other slots; every other key in its map is silently
         * ignored.
         */
        public static class Email extends MPhone implements Serializable {

            private static final long serialVersionUID = 3174765522631393163L;

            // emails
            public Email() {
                super();
            }

            public Email(Object obj) {
                super(obj);
            }

        }

        public static class Url extends MPhone implements Serializable {

            private static final long serialVersionUID = 269116659324734993L;

            // urls
            public Url() {
                super();
            }

            public Url(Object obj) {
                super(obj);
            }

        }

        /**
         * sina, qq and renren are declared here, so the loader reaches them through this class's
         * own fields after missing them on MPhone.
         */
        public static class Weibo extends MPhone implements Serializable {
            private static final long serialVersionUID = 7132653376591993647L;
            public String sina;
            public String qq;
            public String renren;

            public Weibo() {

            }

            public Weibo(Object obj) {
                super(obj);
            }

            public String getSina() {
                return sina;
            }

            public void setSina(String sina) {
                this.sina = sina;
            }

            public String getQq() {
                return qq;
            }

            public void setQq(String qq) {
                this.qq = qq;
            }

            public String getRenren() {
                return renren;
            }

            public void setRenren(String renren) {
                this.renren = renren;
            }
        }

        /**
         * type is not part of the address map; getList sets it from the key the address was stored
         * under.
         */
        public static class Address extends MAddress implements
                Serializable {

            private static final long serialVersionUID = 2003576065544937611L;
            protected String type;

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public Address() {
            }

            /**
             * super(obj) fills the address fields through their setters before type is assigned
             * here.
             */
            public Address(String type, Object obj) {
                super(obj);
                this.type = type;

            }

            /**
             * Reads only the home, work and other keys, in that order, and skips absent ones.
             */
            public List<Address> getList(Object obj) {
                List<Address> address = new ArrayList<Address>();
                if (obj != null && obj instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) obj;
                    Object tmp = map.get("home");
                    if (tmp != null) {
                        address.add(new Address("home", tmp));
                    }
                    tmp = map.get("work");
                    if (tmp != null) {
                        address.add(new Address("work", tmp));
                    }
                    tmp = map.get("other");
                    if (tmp != null) {
                        address.add(new Address("other", tmp));
                    }

                }

                return address;

            }
        }

        /**
         * Base for contact parts that are filled from a map by matching its keys to setter names
         * through reflection.
         */
        public static abstract class MContact {
            protected Map<String, Object> map;

            public MContact() {

            }

            /**
             * Loading runs inside this superclass constructor, before subclass field initialisers
             * run. The subclasses declare their fields without initialisers, so values set here
             * survive; adding an initialiser to such a field would wipe the loaded value.
             */
            public MContact(Object obj) {
                setMap(obj);
            }

            @SuppressWarnings("unchecked")
            private void setMap(Object obj) {
                if ((obj != null) && (obj instanceof Map)) {
                    map = (Map<String, Object>) obj;
                    mapToObject();
                }

            }

            // Copies the map values into the fields through their setters.
            private void mapToObject() {
                // Each key is first translated by getKey, then looked up as a field on the direct
                // superclass and, failing that, on the class itself; fields further up the chain
                // are not searched. Any failure, including a missing field or setter, is swallowed
                // so that one unknown key does not stop the rest.
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    String key = entry.getKey();
                    key = getKey(key);
                    try {
                        // All other-style keys collapse to other, whose setter appends to a Vector
                        // rather than replacing the previous value.
                        if (key.startsWith("other"))
                            key = "other";
                        Field filed = getClass().getSuperclass()
                                .getDeclaredField(key);
                        invokeMethod(this, filed.getName(),
                                entry.getValue());
                    } catch (Exception e) {
                        try {
                            Field filed = getClass().getDeclaredField(key);
                            invokeMethod(this, filed.getName(),
                                    entry.getValue());
                        } catch (Exception e2) {
                        }

                    }

                }

            }

            // Maps localized labels to field names.
            private String getKey(String key) {
                // The two arrays pair by index: a label exactly equal to keys[i] is replaced by
                // vkeys[i]. Unlisted keys pass through unchanged.
                String[] keys = { "移动", "工作", "住宅", "主要", "住宅传真", "工作传真",
                        "传呼 ", "其他", "首页", "周年", "新浪微博", "腾讯微博" };

                String[] vkeys = { "mobile", "work", "home", "main",
                        "home_fax", "work_fax", "other", "other", "home",
                        "years", "sina", "qq" };

                for (int i = 0; i < keys.length; i++) {
                    if (key.equals(keys[i])) {
                        key = vkeys[i];
                    }
                }
                if (key.startsWith("other"))
                    key = "other";
                return key;
            }

            // Calls the setter for the field, e.g. home_fax -> setHomeFax.
            @SuppressWarnings({ "unchecked", "rawtypes" })
            private void invokeMethod(Object owner, String methodName,
                    Object args) throws Exception {

                Class ownerClass = owner.getClass();
                Method method = null;
                // A name with an underscore is camel-cased at its first underscore, so home_fax
                // becomes HomeFax and setHomeFax is called. A name without one only has its first
                // letter raised, so city gives setCity. Only setters taking a String are looked
                // up.
                int index = methodName.indexOf('_');
                if (index > 0) {
                    methodName = methodName.substring(0, 1).toUpperCase()
                            + methodName.substring(1, index)
                            + (methodName.substring(index + 1, index + 2))
                                    .toUpperCase()
                            + methodName.substring(index + 1 + 1);
                } else {
                    methodName = methodName.substring(0, 1).toUpperCase()
                            + methodName.substring(1);
                }

                try {
                    method = ownerClass.getMethod("set" + methodName,
                            String.class);
                } catch (SecurityException e) {

                } catch (NoSuchMethodException e) {
                }
                // If no setter was found, method is still null and invoke throws; a value that is
                // not a String also makes invoke throw. mapToObject catches both.
                method.invoke(owner, args);
            }

        }

        /**
         * Holds the five address parts that MContact's loader fills through the setters below.
         */
        public static abstract class MAddress extends MContact {

            protected String city;
            protected String country;
            protected String street;
            protected String state;
            protected String ZIP;

            public MAddress() {

            }

            public MAddress(Object obj) {
                super(obj);
            }

            public String getCity() {
                return city;
            }

            public void setCity(String city) {
                this.city = city;
            }

            public String getStreet() {
                return street;
            }

            public void setStreet(String street) {
                this.street = street;
            }

            public String getState() {
                return state;
            }

            public void setState(String state) {
                this.state = state;
            }

            public String getZIP() {
                return ZIP;
            }

            public void setZIP(String ZIP) {
                this.ZIP = ZIP;
            }

            public String getCountry() {
                return country;
            }

            public void setCountry(String country) {
                this.country = country;
            }

        }

        /**
         * Shared shape for phones, emails, URLs and weibo accounts: two named slots plus any
         * number of extras.
         */
        public static abstract class MPhone extends MContact {
            protected String home;
            protected String work;

            protected Vector<String> other;

            public MPhone() {

            }

            public MPhone(Object obj) {
                super(obj);

            }

            public String getHome() {
                return home;
            }

            public void setHome(String home) {
                this.home = home;
            }

            public String getWork() {
                return work;
            }

            public void setWork(String work) {
                this.work = work;
            }

            public Vector<String> getOther() {
                return other;
            }

            /**
             * Despite its name this appends: each call adds one item and creates the Vector on
             * first use, which is how several other keys from one map are all kept.
             */
            public void setOther(String item) {
                if (other == null)
                    other = new Vector<String>();
                other.add(item);
            }

            /**
             * Replaces the whole extras list with the given Vector by assignment, so later changes
             * to that Vector show up here.
             */
            public void cloneOther(Vector<String> other) {
                this.other = other;
            }

        }
    }

    /**
     * Upload target description returned by the server.
     */
    public static class Source {
        public long range;
        /**
         * header feeds session.signSource, and request holds extra query values that are appended
         * to uri before the PUT.
         */
        public Map<String, Object> header;
        public Map<String, Object> request;
        /**
         * An isBreakpoint of 1 lets putFileS3 resume from an offset; any other value sends the
         * whole stream from the start.
         */
        public long isBreakpoint;
        public String uri;

        /**
         * style and successCode decide how UploadRequest.upload(style, code) judges the reply to
         * the PUT.
         */
        public String style;
        public String successCode;
        public String type;

        public Source() {
        }

        /**
         * Parses a JSON text into the fields. A syntax error yields an empty map, so every field
         * stays at its default.
         */
        public Source(String source) {
            if (source != null) {
                Map<String, Object> map = setMap(source);
                try {
                    setData(map);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Only JSONObject values for request, header and analyzeResult are taken; a value of any
         * other type leaves the matching field unset.
         */
        private void setData(Map<String, Object> map)
                throws URISyntaxException {
            this.type = getFromMapAsString(map, "downType");

            this.range = getFromMapAsLong(map, "range");
            this.isBreakpoint = getFromMapAsLong(map, "isBreakpoint");
            this.uri = getFromMapAsString(map, "uri");

            Object obj = map.get("request");
            if (obj instanceof JSONObject) {
                this.request = setMap((JSONObject) obj);
            }

            obj = map.get("header");
            if (obj instanceof JSONObject) {
                this.header = setMap((JSONObject) obj);
            }

            obj = map.get("analyzeResult");
            if (obj instanceof JSONObject) {
                Map<String, Object> analyzeMap = setMap((JSONObject) obj);

                this.style = getFromMapAsString(analyzeMap, "style");

                // status inside analyzeResult is itself a JSON text, which is parsed again to
                // reach successCode.
                Map<String, Object> statusMap = setMap(getFromMapAsString(
                        analyzeMap, "status"));
                this.successCode = getFromMapAsString(statusMap,
                        "successCode");
            }

        }

        /**
         * A JSON text that is not an object makes the cast throw ClassCastException. A syntax
         * error is printed and yields an empty map.
         */
        private Map<String, Object> setMap(String source) {
            Map<String, Object> result = new HashMap<String, Object>();
            JSONObject json = null;
            try {
                json = (JSONObject) new JSONParser().parse(source);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return json == null ? result : setMap(json);
        }

        @SuppressWarnings("unchecked")
        private Map<String, Object> setMap(JSONObject json) {
            Map<String, Object> result = new HashMap<String, Object>();
            Iterator<?> iter = json.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iter
                        .next();
                Object key = entry.getKey();
                if (key != null)
                    result.put((String) key, entry.getValue());
            }
            return result;
        }
    }

    public static class Shares {
        public long count;
        public String time;
        public String uid;
        public String path;
        public int type;

        public List<Shares> contents;

        @SuppressWarnings("unchecked")
        public Shares(Map<String, Object> map) {
            // type is narrowed from long to int. Nested shares under contents are parsed
            // recursively, and contents is null when the reply has no array there.
            this.count = getFromMapAsLong(map, "count");
            this.time = getFromMapAsString(map, "time");
            this.path = getFromMapAsString(map, "path");
            this.type = (int) getFromMapAsLong(map, "type");
            this.uid = getFromMapAsString(map, "uid");
            Object json_contents = map.get("contents");
            if (json_contents != null
                    && (json_contents instanceof JSONArray)) {
                contents = new ArrayList<Shares>();
                Iterator<?> it = ((JSONArray) json_contents).iterator();
                while (it.hasNext()) {
                    Object entry = it.next();
                    if (entry instanceof Map) {
                        Map<String, Object> inner_map = (Map<String, Object>) entry;
                        contents.add(new Shares(inner_map));
                    }
                }
            } else {
                contents = null;
            }
        }

        public Shares() {
        }
    }
}
