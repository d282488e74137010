/*
 * Performs HTTP GET and POST requests over HttpURLConnection and returns status, headers, body,
 * cookie and redirect location in an HttpResponse. The direct get and post methods run on the
 * caller's thread: openConnection sets headers and timeouts, then the body is decoded with the
 * charset named in the response Content-Type. getAsync and postAsync wrap the same calls in
 * GetTask or PostTask jobs and pass them to the Scheduler with this client's request, retry and
 * cache settings. Each task keeps either the response or the failure plus a text log, which the
 * caller turns back into an exception. The settings fields are shared by every caller of the
 * singleton instance, and redirects are never followed.
 */
package com.app.net.task.http;

import android.text.TextUtils;

import com.app.net.response.HttpResponse;
import com.app.net.task.Scheduler;
import com.app.net.task.SchedulerProvider;
import com.app.net.task.StreamUtils;
import com.quaderen.portal.ExpectedHostVerifier;
import com.quaderen.util.LogUtil;
import com.quaderen.util.WifiAppUtils;
import com.google.inject.Singleton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.util.CharArrayBuffer;

@Singleton
public class HttpClient implements HttpErrors {

    private static final String logTag = LogUtil.getTag(HttpClient.class);

    /**
     * The constructor overwrites these four defaults, so an instance starts with 25000, 2000, 4000
     * and 40000 instead; they are only ever handed to the Scheduler by getAsync and postAsync.
     */
    private long requestTimeout = 60000;
    private long retryDelay = 1000;
    private long cacheTimeout = 600000;
    private long maxCacheAge = 600000;
    /**
     * Used as both the connect and the read timeout in openConnection, in milliseconds as
     * HttpURLConnection takes them; there is no setter, so it always stays 20000.
     */
    private int socketTimeout = 20000;

    private String userAgent = "Mozilla/5.0 (Linux; Android 4.1.1; Nexus 7 Build/JRO03D) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Safari/535.19";

    public HttpClient() {
        setRequestTimeout(25000);
        setRetryDelay(2000);
        setCacheTimeout(4000);
        setMaxCacheAge(40000);
    }

    /**
     * Joins URL-encoded key=value pairs with '&' in the map's iteration order, with no leading
     * '?'; an empty map gives an empty string. Example: {"a b": "x&y"} becomes "a+b=x%26y".
     */
    public String buildQuery(Map<String, String> paramMap) {
        StringBuilder urlBuilder = new StringBuilder("");
        boolean first = true;
        for (Map.Entry<String, String> pairs : paramMap.entrySet()) {
            String key = pairs.getKey();
            String value = pairs.getValue();
            if (!first) {
                urlBuilder.append("&");
            }
            else {
                first = false;
            }
            try {
                urlBuilder.append(URLEncoder.encode(key, "UTF-8"));
                urlBuilder.append("=");
                urlBuilder.append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return urlBuilder.toString();
    }

    /**
     * HTTP GET.
     * Applies the default character set: UTF-8
     */
    public HttpResponse get(String mUrl) throws IOException, OversizedResponseException, KeyManagementException, NoSuchAlgorithmException {
        // The overloads fill in a null cookie, a null content type and UTF-8 in turn; with no
        // content type no Content-Type header is sent, so the charset then has no effect.
        return get(mUrl, null);
    }

    /**
     * HTTP GET.
     * Applies the default character set: UTF-8
     */
    public HttpResponse get(String mUrl, String mCookie) throws IOException, OversizedResponseException, KeyManagementException, NoSuchAlgorithmException {
        return get(mUrl, mCookie, null);
    }

    /**
     * HTTP GET.
     * Applies the default character set: UTF-8
     */
    public HttpResponse get(String mUrl, String mCookie, String mContentType) throws IOException, OversizedResponseException, KeyManagementException, NoSuchAlgorithmException {
        return get(mUrl, mCookie, mContentType, "UTF-8");
    }

    /**
     * HTTP GET
     */
    public HttpResponse get(String mUrl, String cookie, String mContentType, String mCharset) throws IOException, OversizedResponseException, KeyManagementException, NoSuchAlgorithmException {
        LogUtil.debug(logTag, String.format("Performing GET request for %s", mUrl));
        InputStream remote = null;
        BufferedReader reader = null;
        HttpResponse mResponse = new HttpResponse();
        try {
            HttpURLConnection conn = openConnection(new URL(mUrl), "GET", cookie, mContentType, mCharset);
            // Request headers must be captured before connecting, because URLConnection rejects
            // getRequestProperties with IllegalStateException once connected, and
            // getResponseStream below connects.
            mResponse.setRequestHeaders(conn.getRequestProperties());
            // This call sends the request; for status codes of 400 and above HttpURLConnection
            // throws here, so such replies leave get as an IOException rather than as an
            // HttpResponse.
            remote = getResponseStream(conn);
            // if we cannot detect the charset for some reason, use the ISO-8859-1 default as per the standard
            String charset = extractCharset(conn.getContentType());
            if (charset == null) {
                charset = "ISO-8859-1";
            }

            // The content length is -1 when the server sends none, and 4096 is then used; either
            // way this is only the buffer's starting size, since CharArrayBuffer grows as the loop
            // appends.
            int capacity = conn.getContentLength();
            if (capacity < 0) {
                capacity = 4 * 1024; // assume default content length
            }

            Reader r = new InputStreamReader(remote, charset);
            CharArrayBuffer buffer = new CharArrayBuffer(capacity);
            char[] tmp = new char[1024];
            int l;
            // Reads 1024 chars at a time until end of stream, so the whole body is held in memory
            // before anything is returned.
            while ((l = r.read(tmp)) != -1) {
                buffer.append(tmp, 0, l);
            }

            // Status and headers are read after the body, once the exchange is complete, so these
            // calls return values already received.
            mResponse.setStatusCode(conn.getResponseCode());
            mResponse.setStatusMessage(conn.getResponseMessage());
            mResponse.setResponseHeaders(conn.getHeaderFields());
            mResponse.setBody(buffer.toString());
            // getHeaderField returns only the last value of a repeated header, so when several
            // Set-Cookie headers arrive only the last one is kept.
            mResponse.setCookie(conn.getHeaderField("Set-Cookie"));
            // Because openConnection turns off redirect following, a 3xx reply arrives here with
            // its Location for the caller to act on.
            mResponse.setLocation(conn.getHeaderField("Location"));
        } finally {
            StreamUtils.closeQuietly(reader);
            StreamUtils.closeQuietly(remote);
        }
        return mResponse;
    }

    /**
     * The greedy leading ".*" makes the last "charset=" win. Examples: "text/html; charset=UTF-8"
     * gives "UTF-8", "text/html" gives null, and null stays null. The match is case-sensitive, and
     * the value is taken verbatim up to the next ';', so any spaces or quotes stay in it.
     */
    private String extractCharset(String content) {
        if (content != null) {
            String regex = ".*charset=([^;]*).*";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(content);
            if (matcher.find()) {
                content = matcher.group(1);
            } else {
                content = null; // no charset given
            }
        }

        return content;
    }

    /**
     * HTTP POST - Content-Type defaults to application/x-www-form-urlencoded
     */
    public HttpResponse post(String mUrl, String mPostData, String mCookie) throws IOException, OversizedResponseException, KeyManagementException, NoSuchAlgorithmException {
        // With this default the header becomes "application/x-www-form-urlencoded; charset=UTF-8"
        // once the next overload adds UTF-8.
        return post(mUrl, mPostData, mCookie, "application/x-www-form-urlencoded");
    }


    /**
     * HTTP POST - The charset defaults to UTF-8
     */
    public HttpResponse post(String mUrl, String mPostData, String mCookie, String mContentType) throws IOException, OversizedResponseException, KeyManagementException, NoSuchAlgorithmException {
        return post(mUrl, mPostData, mCookie, mContentType, "UTF-8");
    }

    /**
     * HTTP POST
     */
    public HttpResponse post(String mUrl, String mPostData, String mCookie, String mContentType, String mCharset) throws IOException, OversizedResponseException, KeyManagementException, NoSuchAlgorithmException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        Reader r = null;
        HttpResponse response = new HttpResponse();
        try {
            // Passing "POST" makes openConnection enable output, which getRequestStream needs
            // before a body can be written.
            HttpURLConnection conn = openConnection(new URL(mUrl), "POST", mCookie, mContentType, mCharset);
            response.setRequestHeaders(conn.getRequestProperties());
            // A null or empty body skips writing entirely, and the request then goes out without a
            // body when getResponseStream connects.
            if (!TextUtils.isEmpty(mPostData)) {
                outputStream = getRequestStream(conn);
                // mCharset both encodes these bytes and is named in the Content-Type header, so
                // the header and the bytes agree.
                outputStreamWriter = new OutputStreamWriter(outputStream, mCharset);
                // send a post body if one is supplied
                outputStreamWriter.write(mPostData);
                // flush pushes the encoded chars into the connection's stream before the response
                // is requested; the writer itself stays open until the finally block.
                outputStreamWriter.flush();
            }
            inputStream = getResponseStream(conn);
            String charset = extractCharset(conn.getContentType());

            if (charset == null) {
                charset = "ISO-8859-1";
            }

            int capacity = conn.getContentLength();
            if (capacity < 0) {
                capacity = 4 * 1024; // assume default content length
            }

            r = new InputStreamReader(inputStream, charset);
            CharArrayBuffer buffer = new CharArrayBuffer(capacity);
            char[] tmp = new char[1024];
            int l;
            while ((l = r.read(tmp)) != -1) {
                buffer.append(tmp, 0, l);
            }

            response.setStatusCode(conn.getResponseCode());
            response.setStatusMessage(conn.getResponseMessage());
            response.setResponseHeaders(conn.getHeaderFields());
            // Unlike get, the POST body is trimmed of leading and trailing whitespace.
            response.setBody(buffer.toString().trim());
            response.setCookie(conn.getHeaderField("Set-Cookie"));
            response.setLocation(conn.getHeaderField("Location"));
        } finally {
            StreamUtils.closeQuietly(r);
            StreamUtils.closeQuietly(outputStream);
            StreamUtils.closeQuietly(inputStream);
            StreamUtils.closeQuietly(outputStreamWriter);
        }
        return response;
    }

    /**
     * HTTP prefetch does a HTTP GET and will not use the data
     */
    public void prefetch(String url) throws IOException {
        LogUtil.debug(logTag, String.format("Performing GET request for %s. Ignoring result.", url));
        InputStream remote = null;
        try {
            // This goes through URL.openStream instead of openConnection, so the User-Agent,
            // cookie, timeout and redirect settings made there do not apply; the stream is closed
            // without reading any of the body.
            remote = openStream(new URL(url));
        } finally {
            StreamUtils.closeQuietly(remote);
        }
    }

    public HttpURLConnection openConnection(final URL url, String method, final String cookie, String contentType, String charset) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        // openConnection does not contact the server yet, so every property below must be set
        // before the first stream or response call connects it. The cast fails with
        // ClassCastException for URLs that are not http or https.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (connection instanceof HttpsURLConnection) {
            // the platform's trust store checks the certificate; only this connection gets the verifier
            ((HttpsURLConnection) connection).setHostnameVerifier(new ExpectedHostVerifier(url.getHost()));
        }
        if (!TextUtils.isEmpty(contentType)) {
            // Example: contentType "application/json" with charset "UTF-8" gives
            // "application/json; charset=UTF-8".
            connection.setRequestProperty("Content-Type", contentType + "; charset=" + charset);
        }
        if (!TextUtils.isEmpty(cookie)) {
            connection.setRequestProperty("Cookie", cookie);
        }
        // Only the exact string "POST" enables output; any other value, including lowercase
        // "post", leaves it off.
        if (!"POST".equals(method)) {
            connection.setDoOutput(false);
        }
        else {
            connection.setDoOutput(true);
        }
        connection.setDoInput(true);
        connection.setReadTimeout(socketTimeout);
        connection.setConnectTimeout(socketTimeout);

        connection.setRequestProperty("User-Agent", getUserAgent());
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    /**
     * These overloads apply the same defaults as the get overloads: null cookie, null content
     * type, then UTF-8.
     */
    public HttpResponse getAsync(String url) throws IOException, OversizedResponseException, KeyManagementException, NoSuchAlgorithmException {
        return getAsync(url, null);
    }

    public HttpResponse getAsync(String url, String cookie) throws IOException, OversizedResponseException, KeyManagementException, NoSuchAlgorithmException {
        return getAsync(url, cookie, null);
    }

    public HttpResponse getAsync(String url, String cookie, String contentType) throws IOException, OversizedResponseException, KeyManagementException, NoSuchAlgorithmException {
        return getAsync(url, cookie, contentType, "UTF-8");
    }

    public HttpResponse getAsync(String url, String cookie, String contentType, String charset) throws IOException, OversizedResponseException, KeyManagementException, NoSuchAlgorithmException {
        // With ignoreResult false the task calls get and keeps the response instead of
        // prefetching.
        GetTask runnable = new GetTask(url, cookie, contentType, charset, false);
        // schedule returns the job's success as a boolean, so this method returns only after the
        // job has succeeded or the scheduler has reported failure.
        if (getScheduler().schedule(getRequestTimeout(), getRetryDelay(), getCacheTimeout(), getMaxCacheAge(), runnable)) {
            return runnable.getResponse();
        } else if (runnable.getError() instanceof IOException){
            throw new IOException(runnable.getLog());
        } else if (runnable.getError() instanceof OversizedResponseException){
            throw new OversizedResponseException(runnable.getLog());
        } else if (runnable.getError() instanceof RuntimeException){
            throw new RuntimeException(runnable.getLog());
        } else if (runnable.getError() instanceof KeyManagementException){
            throw new KeyManagementException(runnable.getLog());
        } else if (runnable.getError() instanceof NoSuchAlgorithmException){
            throw new NoSuchAlgorithmException(runnable.getLog());
        }
        // Reached when no error was recorded, for example when the scheduler returns false without
        // execute having caught anything.
        throw new IOException("GET request could not be completed");
    }

    public HttpResponse postAsync(String url, String postData, String cookie) throws IOException, OversizedResponseException, KeyManagementException, NoSuchAlgorithmException {
        return postAsync(url, postData, cookie, "application/x-www-form-urlencoded");
    }

    public HttpResponse postAsync(String url, String postData, String cookie, String contentType) throws IOException, OversizedResponseException, KeyManagementException, NoSuchAlgorithmException {
        return postAsync(url, postData, cookie, contentType, "UTF-8");
    }

    public HttpResponse postAsync(String url, String postData, String cookie, String contentType, String charset) throws IOException, OversizedResponseException, KeyManagementException, NoSuchAlgorithmException {
        // Same flow and exception mapping as getAsync, using a PostTask instead.
        PostTask runnable = new PostTask(url, postData, cookie, contentType, charset);
        if (getScheduler().schedule(getRequestTimeout(), getRetryDelay(), getCacheTimeout(), getMaxCacheAge(), runnable)) {
            return runnable.getResponse();
        } else if (runnable.getError() instanceof IOException){
            throw new IOException(runnable.getLog());
        } else if (runnable.getError() instanceof OversizedResponseException){
            throw new OversizedResponseException(runnable.getLog());
        } else if (runnable.getError() instanceof RuntimeException){
            throw new RuntimeException(runnable.getLog());
        }else if (runnable.getError() instanceof KeyManagementException){
            throw new KeyManagementException(runnable.getLog());
        } else if (runnable.getError() instanceof NoSuchAlgorithmException){
            throw new NoSuchAlgorithmException(runnable.getLog());
        }
        throw new IOException("POST request could not be completed");
    }

    /**
     * Package-private hooks: get, post and prefetch obtain their streams only through these three
     * methods, so a subclass in this package can substitute them without touching connection
     * setup.
     */
    InputStream openStream(URL url) throws IOException {
        return url.openStream();
    }

    InputStream getResponseStream(HttpURLConnection conn) throws IOException {
       return conn.getInputStream();
    }

    OutputStream getRequestStream(HttpURLConnection conn) throws IOException {
        return conn.getOutputStream();
    }

    public long getRequestTimeout() {
        return requestTimeout;
    }

    /**
     * The setters affect only later getAsync and postAsync calls and apply no range checks, so
     * zero or negative values reach the Scheduler unchanged.
     */
    public void setRequestTimeout(long time) {
        requestTimeout = time;
    }

    public long getRetryDelay() {
        return retryDelay;
    }

    public void setRetryDelay(long time) {
        retryDelay = time;
    }

    public long getCacheTimeout() {
        return cacheTimeout;
    }

    public void setCacheTimeout(long time) {
        cacheTimeout = time;
    }

    public long getMaxCacheAge() {
        return maxCacheAge;
    }

    public void setMaxCacheAge(long time) {
        maxCacheAge = time;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Looked up from SchedulerProvider on every async call instead of stored, and package-private
     * so it can be replaced like the stream hooks.
     */
    Scheduler getScheduler() {
        return SchedulerProvider.get();
    }

    /**
     * State shared by GetTask and PostTask: execute stores either a response through setResponse
     * or an exception through fail, and the async caller reads them once schedule returns. The log
     * buffer collects failure traces across every execute call on the same task.
     */
    private abstract class BaseTask implements Scheduler.Job{
        private HttpResponse response = null;
        private Exception error = null;

        private final String url;
        /**
         * StringBuffer methods are synchronized, so appends and getLog do not interleave
         * mid-operation even if execute and the caller run on different threads.
         */
        protected StringBuffer buffer;

        public BaseTask(String url) {
            this.url = url;
            this.buffer = new StringBuffer();
        }

        public String getUrl() {
            return url;
        }

        public HttpResponse getResponse() {
            return response;
        }

        protected void setResponse(HttpResponse response) {
            this.response = response;
        }

        public Exception getError() {
            return error;
        }

        /**
         * Only the latest exception is kept in error; earlier ones survive only as text in the
         * log.
         */
        protected void fail(Exception e) {
            this.error = e;
            appendError(e);
        }

        /**
         * Nothing to release on completion; the results stay in the fields for the caller.
         */
        @Override
        public void onComplete() {
        }

        /**
         * Appends the stack trace after a blank line, or, when exactly that trace text is already
         * in the log, appends the marker line instead, so repeated identical failures do not grow
         * the log. Example: two identical IOExceptions give one trace followed by "Exceptions
         * exist".
         */
        private void appendError(Exception e) {
            String ex = "\n\n"+WifiAppUtils.stackTraceToString(e);
            if(buffer.toString().contains(ex))
                buffer.append("\n\n Exceptions exist");
            else
                buffer.append(ex);
        }

        public String getLog() {
            return buffer.toString();
        }
    }

    private class GetTask extends BaseTask {
        String cookie;
        String contentType;
        String charset;
        /**
         * When true, execute only prefetches and stores no response.
         */
        boolean ignoreResult;

        public GetTask(String url, String cookie, String contentType, String charset, boolean ignoreResult) {
            super(url);
            this.cookie = cookie;
            this.contentType = contentType;
            this.charset = charset;
            this.ignoreResult = ignoreResult;
        }

        @Override
        public boolean execute() {
            // Every caught failure is logged, recorded with fail and turned into a false return;
            // nothing is thrown from execute, so the Scheduler learns of a failure only through
            // the boolean.
            try {
                if(ignoreResult) {
                    prefetch(getUrl());
                    // Returns true with the response left null; only the prefetch path does this.
                    return true;
                }
                setResponse(get(getUrl(), cookie, contentType, charset));
                // The successful response carries, through setException, the traces of any earlier
                // failed execute calls on this task, or an empty log if none failed.
                getResponse().setException(getLog());
                return true;
            } catch (IOException e) {
                LogUtil.error(logTag, String.format("IOException %s from %s", e.getMessage(), this.getUrl()));
                fail(e);
            } catch (OversizedResponseException e) {
                LogUtil.error(logTag, String.format("Unexpected oversized response from %s", getUrl()));
                fail(e);
            } catch (RuntimeException e) {
                LogUtil.error(logTag, String.format("RuntimeException %s", e.getMessage()));
                fail(e);
            } catch (KeyManagementException e) {
                LogUtil.error(logTag, String.format("KeyManagementException %s", e.getMessage()));
                fail(e);
            } catch (NoSuchAlgorithmException e) {
                LogUtil.error(logTag, String.format("NoSuchAlgorithmException %s", e.getMessage()));
                fail(e);
            }
            // Reached only after one of the catch blocks has recorded an error.
            return false;
        }

    }

    /**
     * Same result handling as GetTask, without the prefetch path; postAsync creates a new one for
     * each call, so its log starts empty.
     */
    private class PostTask extends BaseTask {
        String cookie;
        String contentType;
        String charset;
        String postData;

        public PostTask(String url, String postData, String cookie, String contentType, String charset) {
            super(url);
            this.postData = postData;
            this.cookie = cookie;
            this.contentType = contentType;
            this.charset = charset;
        }

        @Override
        public boolean execute() {
            try {
                setResponse(post(getUrl(), postData, cookie, contentType, charset));
                // As in GetTask, traces from earlier failed attempts on this task are attached to
                // the successful response.
                getResponse().setException(getLog());
                return true;
            } catch (IOException e) {
                LogUtil.error(logTag, String.format("IOException %s from %s", e.getMessage(), this.getUrl()));
                fail(e);
            } catch (OversizedResponseException e) {
                LogUtil.error(logTag, String.format("Unexpected oversized response from %s", getUrl()));
                fail(e);
            } catch (RuntimeException e) {
                LogUtil.error(logTag, String.format("RuntimeException %s", e.getMessage()));
                fail(e);
            } catch (KeyManagementException e) {
                LogUtil.error(logTag, String.format("KeyManagementException %s", e.getMessage()));
                fail(e);
            } catch (NoSuchAlgorithmException e) {
                LogUtil.error(logTag, String.format("NoSuchAlgorithmException %s", e.getMessage()));
                fail(e);
            }
            return false;
        }
    }


}
