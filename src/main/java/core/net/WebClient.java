/*
 * Fetches a URI through URLConnection and returns the body as a String. It supports optional gzip,
 * extra request headers, form-encoded POST parameters, redirects taken from Location headers,
 * retries on an empty result, and listener callbacks. Callers configure the client through chained
 * setters, then call downloadString. That method builds a ConnectionSetup, which opens the
 * connection, applies timeouts, encoding and request headers, writes the POST body and captures
 * the response headers, in that order. The client's fields are mutable state that persists from
 * one call to the next, for example the rewritten URI and the redirect count.
 */
package core.net;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import core.CoreConfig;
import core.CoreException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class WebClient {

    public enum HttpMethod {
        GET, POST
    }

    public enum ResponseType {
        STRING, FILE, BYTES, HEADER
    }

    /**
     * Callbacks run on the thread that calls downloadString. onStart fires once for each attempt
     * that gets past redirect handling, and onProgress fires after each line that grows the text.
     * onComplete fires only from the final call, because redirect and retry calls return before
     * reaching it.
     */
    public interface Listener {
        void onStart(WebClient webClient, StartEvent event);

        void onProgress(WebClient webClient, ProgressEvent event);

        void onComplete(WebClient webClient, CompleteEvent event);
    }

    public enum TransferMode {
        DOWNLOAD, UPLOAD
    }

    /**
     * Rewritten by followRedirect, so after a redirect it holds the final location rather than the
     * URI the caller set.
     */
    private String uri;
    private boolean acceptGzip;
    private ArrayList<PostParam> postParams;
    /**
     * Filled from the header-map entry whose key is null, which URLConnection uses for the HTTP
     * status line.
     */
    private String statusLine;
    /**
     * Replaced by a larger copy on each addHeader, never edited in place.
     */
    private RequestHeader[] headers;
    private ResponseHeader[] responseHeaders;
    private boolean silentErrors;
    private TransferMode mode;
    private Listener listener;
    private HttpMethod method;
    private ResponseType responseType;
    /**
     * Set only while a listener is present, and counts characters of text rather than raw bytes.
     */
    private long downloadedBytes;
    /**
     * Encoding of the POST body and its URL-encoded parameters; null means UTF-8.
     */
    private String charset;
    /**
     * When non-null, decodes the response regardless of the Content-Type charset.
     */
    private String charsetOverride;
    /**
     * Milliseconds used for both the connect and read timeouts; 0 or less keeps the URLConnection
     * defaults.
     */
    private int timeout;
    /**
     * Null disables retries entirely.
     */
    private RetryPolicy retryPolicy;
    private long totalBytes;
    private boolean debugLogging;
    private static final int MAX_REDIRECTS = 20;
    /**
     * Consecutive redirect count, reset to 0 when a response without Location arrives or when the
     * limit is hit.
     */
    private int redirects;

    /**
     * Throws before any state is set when the app lacks the INTERNET permission. Defaults are GET,
     * gzip accepted, errors swallowed, and no parameters or headers.
     */
    public WebClient() {
        if (!hasPermission(Manifest.permission.INTERNET))
            throw new CoreException("Necessária permissão android.permission.INTERNET");
        setMode(TransferMode.DOWNLOAD);
        setAcceptGzip(true);
        setSilentErrors(true);
        setMethod(HttpMethod.GET);
        setPostParams(new ArrayList<PostParam>());
        setHeaders(new RequestHeader[]{});
    }

    private Listener getListener() {
        return listener;
    }

    private void setMode(TransferMode value) {
        mode = value;
    }

    private void setResponseType(ResponseType value) {
        responseType = value;
    }

    public ResponseType getResponseType() {
        return responseType;
    }

    /**
     * Case-insensitive substring test, so "GZIP" or "x-gzip" match, and a null Content-Encoding
     * gives false.
     */
    private boolean containsGzip(String value) {
        String data = value == null ? "" : value.toString();
        return data.toLowerCase(Locale.getDefault()).indexOf("gzip") > -1;
    }

    /**
     * A set charset override always wins over the Content-Type header. Example: "text/html;
     * charset="ISO-8859-1"; x=1" yields ISO-8859-1 after trimming and dropping the quotes.
     */
    private String parseCharset(String contentType) {
        String encoding = null;
        if (getCharsetOverride() != null) {
            encoding = getCharsetOverride();
        } else {
            if (contentType != null) {
                String workingContentType = contentType.toString();
                int index = workingContentType.toLowerCase(Locale.getDefault()).indexOf("charset=");
                if (index != -1) {
                    int from = index + "charset=".length();
                    int colonIndex = workingContentType.indexOf(";", from);
                    if (colonIndex == -1)
                        encoding = workingContentType.substring(from);
                    else
                        encoding = workingContentType.substring(from, colonIndex);
                    encoding = encoding.trim().replace("\"", "");
                }
            }
        }
        return encoding;
    }

    private boolean hasPermission(String permission) {
        // checkCallingOrSelfPermission also grants when only this app's own process holds the
        // permission.
        if (CoreConfig.context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Takes the first header named Location in any case and points this client at it, resolved
     * against the current URI; returns false when none is present.
     */
    private boolean followRedirect() {
        boolean redirect = false;
        String locationUri = null;
        for (ResponseHeader header : getResponseHeaders()) {
            if (header.getName().equalsIgnoreCase("location")) {
                locationUri = header.getValue();
                break;
            }
        }
        if (locationUri != null) {
            setUri(URI.create(getUri()).resolve(locationUri).toString());
            redirect = true;
        }
        return redirect;
    }

    /**
     * Realiza o download da resposta em formato String
     */
    public String downloadString() {

        // Set first so a ResponseBody built from this call can be turned back into a String.
        setResponseType(ResponseType.STRING);

        log("Method downloadString");

        InputStream is = null;
        BufferedReader buffered = null;
        // Shadows the field of the same name; it stays 0 if the request fails before the length is
        // read, and that 0 is what onComplete reports.
        long totalBytes = 0;
        long lastProgressValue = 0;
        boolean dispatchEvents = getListener() != null;
        String content = "";

        try {

            // The order matters: request properties must be added before sendPostBody, whose
            // getOutputStream connects, and storeResponseHeaders reads headers only after the
            // request is sent.
            URLConnection con = new ConnectionSetup().applyTimeouts().addAcceptEncoding().sendHeaders().sendPostBody().storeResponseHeaders().getConnection();

            // A Location header in any response restarts the whole download against the new URI,
            // after this response is closed. More than MAX_REDIRECTS hops in a row fail the download.
            if (followRedirect()) {
                try {
                    // Closing the redirect response's stream releases it; any failure is ignored
                    // since the body is discarded.
                    con.getInputStream().close();
                } catch (Exception e) {
                }
                // Post-increment compares the old count, so hops 1 through 20 pass and the 21st
                // throws. That exception is caught below like any other, so with silent errors it
                // ends as an empty result.
                if (redirects++ == MAX_REDIRECTS) {
                    redirects = 0;
                    throw new CoreException("Redirecionamentos demais");
                }
                // The recursive result is returned directly, so this frame dispatches no
                // onComplete of its own.
                return downloadString();
            }
            redirects = 0;

            // getContentLength is -1 when the length is unknown, and for a gzip body it is the
            // compressed size.
            totalBytes = con.getContentLength();
            setTotalBytes(totalBytes);
            log(String.format("Total de bytes a receber: %d", totalBytes));

            boolean gzipEncoded = containsGzip(con.getContentEncoding());

            if (dispatchEvents)
                getListener().onStart(this, new StartEvent(getTotalBytes(), null));

            // Decompression happens only when the server declared gzip and the client accepts it.
            // Otherwise the stream is read as is, and the same "rejected" message is logged.
            if (gzipEncoded && isAcceptGzip()) {
                is = new GZIPInputStream(con.getInputStream());
                log("Servidor aceitou Gzip");
            } else {
                is = con.getInputStream();
                log("Servidor rejeitou Gzip");
            }

            String charset = parseCharset(con.getContentType());

            // A null charset makes InputStreamReader use the platform default charset.
            if (charset == null)
                buffered = new BufferedReader(new InputStreamReader(is), 8192);
            else
                buffered = new BufferedReader(new InputStreamReader(is, charset), 8192);

            StringBuilder sbuffer = new StringBuilder();
            String line;
            boolean firstLine = true;

            // readLine strips line terminators and lines are rejoined with "\n", so "a\r\nb\r\n"
            // becomes "a\nb", with no trailing newline.
            while ((line = buffered.readLine()) != null) {
                if (firstLine) {
                    sbuffer.append(line);
                    firstLine = false;
                } else {
                    sbuffer.append("\n");
                    sbuffer.append(line);
                }

                // Progress is measured in characters, including the added newlines, while the
                // total comes from Content-Length in bytes, so the two units can differ for
                // multi-byte text or gzip.
                long currentProgressValue = sbuffer.length();

                // Only an empty first line leaves the length unchanged, because every later line
                // adds at least the newline.
                if (dispatchEvents && (currentProgressValue != lastProgressValue)) {
                    setDownloadedBytes(currentProgressValue);
                    getListener().onProgress(this, new ProgressEvent(getTotalBytes(), currentProgressValue, null));
                    lastProgressValue = currentProgressValue;
                }

            }

            content = sbuffer.toString();

        } catch (Exception e) {
            // With silent errors, which is the default, the failure becomes an empty result and
            // may trigger a retry. Otherwise it is rethrown as a CoreException with the original
            // stack trace.
            if (!isSilentErrors())
                throw new CoreException(e.getMessage(), e.getStackTrace());
            else
                e.printStackTrace();
            content = "";
        } finally {
            // Each close is guarded separately so that a failure in one still lets the other run.
            try {
                if (buffered != null)
                    buffered.close();
            } catch (Exception e) {

            }
            try {
                if (is != null)
                    is.close();
            } catch (Exception e) {

            }

        }

        // Any empty result triggers this, including a successful response whose body is empty. The
        // retry is a full recursive download that returns before this frame's onComplete.
        if ((getRetryPolicy() != null) && (content.length() == 0) && getRetryPolicy().shouldRetry()) {
            log("Será realizada uma nova tentativa em " + getRetryPolicy().getDelayMillis() + " milissegundos");
            getRetryPolicy().waitBeforeRetry();
            log("Realizando tentativa #" + getRetryPolicy().getAttempts() + " de " + getRetryPolicy().getMaxRetries());
            return downloadString();
        }

        if (dispatchEvents) {
            // Success means non-empty content, so an empty body and a failure look alike to the
            // listener.
            getListener().onComplete(this, new CompleteEvent(totalBytes, new ResponseBody(content), content.length() > 0, null));
        }

        return content;
    }

    /**
     * Obtém ou configura a URI
     */
    public String getUri() {
        return uri;
    }

    /**
     * Returns this for chaining; followRedirect also goes through here, so each redirect target is
     * logged.
     */
    public WebClient setUri(String value) {
        uri = value;
        log(String.format("Uri: %s", value));
        return this;
    }

    /**
     * Obtém ou configura se o gzip será aceito.
     */
    private boolean isAcceptGzip() {
        return acceptGzip;
    }

    public WebClient setAcceptGzip(boolean value) {
        acceptGzip = value;
        return this;
    }

    private String getCharsetOverride() {
        return charsetOverride;
    }

    private void setDownloadedBytes(long value) {
        downloadedBytes = value;
    }

    private long getTotalBytes() {
        return totalBytes;
    }

    private void setTotalBytes(long value) {
        totalBytes = value;
    }

    private boolean isSilentErrors() {
        return silentErrors;
    }

    public WebClient setSilentErrors(boolean value) {
        silentErrors = value;
        return this;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public WebClient setMethod(HttpMethod value) {
        method = value;
        return this;
    }

    private ArrayList<PostParam> getPostParams() {
        return postParams;
    }

    private WebClient setPostParams(ArrayList<PostParam> value) {
        postParams = value;
        return this;
    }

    /**
     * Adiciona um parâmetro post
     */
    public WebClient addPostParam(String name, Object value) {
        // The parameter is URL-encoded only when its name is non-empty. value.toString() is
        // called, so a null value throws NullPointerException.
        return addPostParamWithEncoding(name, value, name != null && name.length() != 0);
    }

    private WebClient addPostParamWithEncoding(String name, Object value, boolean encoded) {
        getPostParams().add(new PostParam(name, value.toString(), encoded));
        return this;
    }

    protected RequestHeader[] getHeaders() {
        return headers;
    }

    private void setHeaders(RequestHeader[] value) {
        headers = value;
    }

    /**
     * Adiciona um cabeçalho à conexão
     */
    public WebClient addHeader(String name, String value) {
        // The existing headers are copied into a list and the array is rebuilt. Duplicate names
        // are kept, and sendHeaders adds each one as a separate request property.
        ArrayList<WebClient.RequestHeader> headers = new ArrayList<WebClient.RequestHeader>();
        for (RequestHeader header : WebClient.this.getHeaders()) {
            headers.add(header);
        }
        headers.add(new WebClient.RequestHeader(name, value));
        setHeaders(headers.toArray(new WebClient.RequestHeader[0]));
        return this;
    }

    private String getCharset() {
        return charset;
    }

    private int getTimeout() {
        return timeout;
    }

    private boolean isDebugLogging() {
        return debugLogging;
    }

    private void log(String message) {
        // Messages are dropped unless debug logging is on, which no shown setter enables.
        if (isDebugLogging())
            Log.d(WebClient.class.getName(), message);
    }

    private RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    /**
     * Opens a fresh connection for one request; its methods return this and must be chained in the
     * order downloadString uses.
     */
    private class ConnectionSetup {
        private URLConnection connection;

        public ConnectionSetup() {
            // buildUrl throws CoreException when the URI is null or malformed.
            if (isHttps())
                openSecureConnection();
            else
                openConnection();
            log(String.format("Connecting: %s", getConnection().getURL().toString()));
        }

        private void openSecureConnection() {
            // Uses the platform's default certificate and hostname validation
            try {
                setConnection(buildUrl().openConnection());
            } catch (Exception e) {
                throw new CoreException(e.getMessage());
            }
        }

        private void openConnection() {
            try {
                setConnection(buildUrl().openConnection());
            } catch (IOException e) {
                throw new CoreException(e.getMessage());
            }
        }

        private boolean isHttps() {
            return getUri().indexOf("https") == 0;
        }

        private ResponseHeader[] collectResponseHeaders() {
            ResponseHeader[] foundHeaders;
            URLConnection con = getConnection();
            // getHeaderFields sends the request and reads the response if that hasn't happened
            // yet.
            Map<String, List<String>> headerFields = con.getHeaderFields();
            ArrayList<ResponseHeader> collectedHeaders = new ArrayList<>();
            if (headerFields == null) {
                foundHeaders = collectedHeaders.toArray(new ResponseHeader[]{});
            } else {
                Iterator<Map.Entry<String, List<String>>> headersIterator = headerFields.entrySet().iterator();
                while (headersIterator.hasNext()) {
                    Map.Entry<String, List<String>> mapEntry = headersIterator.next();
                    if (mapEntry.getKey() == null) {
                        setStatusLine(TextUtils.join(";", mapEntry.getValue()));
                    } else {
                        // Repeated values are joined with ";", e.g. two Set-Cookie values "a=1"
                        // and "b=2" become "a=1;b=2".
                        collectedHeaders.add(new ResponseHeader(mapEntry.getKey(), TextUtils.join(";", mapEntry.getValue())));
                    }
                }
                foundHeaders = collectedHeaders.toArray(new ResponseHeader[]{});
            }
            return foundHeaders;
        }

        public ConnectionSetup addAcceptEncoding() {
            if (isAcceptGzip()) {
                // addRequestProperty adds rather than replaces, and it must run before the
                // connection is made.
                getConnection().addRequestProperty("Accept-Encoding", "gzip");
            }
            return this;
        }

        public ConnectionSetup storeResponseHeaders() {
            setResponseHeaders(collectResponseHeaders());
            return this;
        }

        public ConnectionSetup sendHeaders() {
            log("Sending Headers");
            for (RequestHeader header : getHeaders()) {
                getConnection().addRequestProperty(header.getName(), header.getValue());
                if (isDebugLogging()) {
                    log(String.format("%s:%s", header.getName(), header.getValue()));
                }
            }
            return this;
        }

        public ConnectionSetup applyTimeouts() {
            if (getTimeout() > 0) {
                getConnection().setConnectTimeout(getTimeout());
                getConnection().setReadTimeout(getTimeout());
            }
            return this;
        }

        public ConnectionSetup sendPostBody() {
            // A non-POST request with parameters is rejected instead of silently dropping them.
            if (getMethod() != HttpMethod.POST) {
                if (getPostParams().size() > 0) {
                    throw new CoreException("Método não é post, mas passou parâmetros post");
                }
                return this;
            }

            if ((getPostParams().size() > 0) && isDebugLogging()) {
                log("Post params");
                for (PostParam param : getPostParams()) {
                    log(String.format("%s:%s", param.getName(), param.getValue()));
                }
            }

            try {
                // Must precede getOutputStream, which otherwise throws. With no parameters the
                // POST body is still written, as an empty string.
                connection.setDoOutput(true);

                OutputStream outputStream = getConnection().getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(outputStream, getCharset() == null ? "UTF-8" : getCharset()));

                writer.write(encodeParams());
                writer.flush();
                // Closing the writer flushes the body. The connection is then open, so no further
                // request properties can be added.
                writer.close();
                outputStream.close();

            } catch (Exception e) {
                throw new CoreException(e.getMessage());
            }
            return this;
        }

        /**
         * Builds an x-www-form-urlencoded body. For example, ("q", "a b") and ("n", "1") in UTF-8
         * give "q=a+b&n=1".
         */
        private String encodeParams() {
            ArrayList<String> parts = new ArrayList<String>();
            String encoding = getCharset() == null ? "UTF-8" : getCharset();
            try {
                for (PostParam param : getPostParams()) {
                    StringBuilder sbuilder = new StringBuilder();
                    // A null or empty name omits "name=" and appends the value unencoded, which
                    // allows a raw body such as JSON.
                    if ((param.getName() != null) && (param.getName().length() > 0)) {
                        sbuilder.append(param.isEncoded() ? URLEncoder.encode(param.getName(), encoding) : param.getName());
                        sbuilder.append("=");
                    }
                    sbuilder.append(param.isEncoded() ? URLEncoder.encode(param.getValue().toString(), encoding) : param.getValue());
                    parts.add(sbuilder.toString());
                }
            } catch (UnsupportedEncodingException e) {
                throw new CoreException(e.getMessage(), e.getStackTrace());
            }
            return TextUtils.join("&", parts);
        }

        private URL buildUrl() {
            URL url = null;
            if (getUri() == null) {
                throw new CoreException("Campo uri não definido");
            }
            try {
                url = new URL(getUri());
            } catch (MalformedURLException e) {
                throw new CoreException(e.getMessage(), e.getStackTrace());
            }
            return url;
        }

        public URLConnection getConnection() {
            return connection;
        }

        private void setConnection(URLConnection value) {
            connection = value;
        }
    }

    public class ResponseHeader {

        public ResponseHeader(String name, String value) {
            setName(name);
            setValue(value);
        }

        private String name;

        public String getName() {
            return name;
        }

        private void setName(String value) {
            name = value;
        }

        private String value;

        public String getValue() {
            return value;
        }

        private void setValue(String value) {
            this.value = value;
        }
    }

    private class PostParam {
        public PostParam(String name, Object value, boolean encoded) {
            setName(name);
            setValue(value);
            setEncoded(encoded);
        }

        private String name;

        public String getName() {
            return name;
        }

        private void setName(String value) {
            name = value;
        }

        private Object value;

        public Object getValue() {
            return value;
        }

        private void setValue(Object value) {
            this.value = value;
        }

        private boolean encoded;

        public boolean isEncoded() {
            return encoded;
        }

        private void setEncoded(boolean value) {
            encoded = value;
        }
    }

    /**
     * percent stays 0 when the total is unknown (-1) or nothing has been read yet.
     */
    public class ProgressEvent {
        public ProgressEvent(long totalBytes, long bytes, Object tag) {
            setTotalBytes(totalBytes);
            setBytes(bytes);
            setTag(tag);
            if ((totalBytes > 0) && (bytes > 0)) {
                // Integer division truncates: 500 of 2000 bytes gives 25, and 1999 of 2000 gives
                // 99.
                setPercent((int) ((bytes * 100) / totalBytes));
            }
        }

        private long total;

        private void setTotalBytes(long value) {
            total = value;
        }

        private Object tag;

        private void setTag(Object value) {
            tag = value;
        }

        private long bytes;

        private void setBytes(long value) {
            bytes = value;
        }

        private int percent;

        private void setPercent(int value) {
            percent = value;
        }
    }

    public class CompleteEvent {

        public CompleteEvent(long bytes, ResponseBody body, boolean success, Object tag) {
            setBytes(bytes);
            setBody(body);
            setSuccess(success);
            setTag(tag);
        }

        private long bytes;

        private void setBytes(long value) {
            bytes = value;
        }

        private ResponseBody body;

        private void setBody(ResponseBody value) {
            body = value;
        }

        private boolean success;

        private void setSuccess(boolean value) {
            success = value;
        }

        private Object tag;

        private void setTag(Object value) {
            tag = value;
        }
    }

    public class StartEvent {

        private long total;

        private void setTotal(long value) {
            total = value;
        }

        private Object tag;

        private void setTag(Object value) {
            tag = value;
        }

        public StartEvent(long total, Object tag) {
            setTotal(total);
            setTag(tag);
        }
    }

    private class RequestHeader {
        public RequestHeader(String name, String value) {
            setName(name);
            setValue(value);
        }

        private String name;

        public String getName() {
            return name;
        }

        private void setName(String value) {
            name = value;
        }

        private String value;

        public String getValue() {
            return value;
        }

        private void setValue(String value) {
            this.value = value;
        }
    }

    private class RetryPolicy {
        private int maxRetries;
        private int attempts;

        public int getMaxRetries() {
            return maxRetries;
        }

        public int getAttempts() {
            return attempts;
        }

        private RetryPolicy setAttempts(int value) {
            attempts = value;
            return this;
        }

        private int delayMillis;

        public int getDelayMillis() {
            return delayMillis;
        }

        /**
         * attempts grows on every call, even when the answer is no. With maxRetries 2 the answers
         * are true, true, false, so there are at most three downloads in total.
         */
        public boolean shouldRetry() {
            boolean needRetry = getAttempts() < getMaxRetries();
            setAttempts(getAttempts() + 1);
            return needRetry;
        }

        public void waitBeforeRetry() {
            // SystemClock.sleep blocks the calling thread and ignores interrupts.
            if (getDelayMillis() > 0)
                SystemClock.sleep(getDelayMillis());
        }

    }

    public class ResponseBody {
        public ResponseBody(Object value) {
            setValue(value);
        }

        private Object value;

        private Object getValue() {
            return value;
        }

        private void setValue(Object value) {
            this.value = value;
        }

        @Override
        public String toString() {
            // Reads the outer client's current response type at call time, not the type in effect
            // when this body was created.
            if (getResponseType() == ResponseType.STRING) {
                return getValue().toString();
            } else {
                throw new CoreException("You need call the method downloadString()");
            }
        }

    }

    public ResponseHeader[] getResponseHeaders() {
        return responseHeaders;
    }

    private void setResponseHeaders(ResponseHeader[] value) {
        this.responseHeaders = value;
    }

    private void setStatusLine(String value) {
        this.statusLine = value;
    }

}
