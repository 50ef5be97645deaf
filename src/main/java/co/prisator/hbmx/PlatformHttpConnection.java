package co.prisator.hbmx;

import co.prisator.hbmx.http.PlatformHttpSession;
import co.prisator.hbmx.http.ProgressRequestBody;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Blocking and asynchronous HTTP for one URI over a session's shared client; network failures
 * become Status values, not exceptions.
 */
public class PlatformHttpConnection {
    private static final Logger Log = LoggerFactory.getLogger(PlatformHttpConnection.class);

    /**
     * Copy chunk for downloads, 128 KiB; each chunk is synced to disk before progress is reported.
     */
    private static final int BUFFER_SIZE = 1024 * 128;

    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String PUT = "PUT";
    public static final String DELETE = "DELETE";
    public static final String HEAD = "HEAD";
    public static final String OPTIONS = "OPTIONS";
    public static final String TRACE = "TRACE";

    private PlatformHttpSession _session;
    private String _uri;

    public PlatformHttpConnection(String uri) {
        this(uri, PlatformHttpSession.sharedSession());
    }

    public PlatformHttpConnection(String uri, PlatformHttpSession httpSesion) {
        _uri = uri;
        _session = httpSesion;
    }

    /**
     * Attempts to download the resource at the given `uri` to the file specified by `downloadPath`.
     * @param downloadPath The path to save the file to.
     * @param fileOffset   The offset into the file located at `downloadPath` to resume writing the
     *                     downloaded data.
     * @param headers      The headers to use in the GET request for this resource.
     * @param timeoutSeconds The read timeout for the download, in seconds.
     * @param progress     The implementation of `HttpProgressIntf` which progress is reported to.
     * @return The response from server, If successful, contains an empty byte array, and the
     * size of the downloaded content has been updated with the number of bytes written to the
     * file specified by `downloadPath`.
     */
    public HttpResponse downloadFile(String downloadPath,
                                     int fileOffset,
                                     HashMap<String, String> headers,
                                     int timeoutSeconds,
                                     HttpProgressIntf progress) {
        int status = 0;
        HashMap<String, String> responseHeaders = new HashMap<String, String>();

        // Only logged, not refused: requests still run on the main thread.
        if (PlatformImpl.getInstance().isRunningOnMain()) {
            Log.error("HTTP on main thread");
        }

        ErrorCode error = ErrorCode.NO_ERROR;
        int size = 0;
        try {
            // Mutates the caller's map; an offset of 0 sends "bytes=0-", i.e. the whole resource.
            headers.put("Range", "bytes=" + fileOffset + "-");

            OkHttpClient client = _session.getClientWithReadTimeout(timeoutSeconds, TimeUnit.SECONDS);
            Response response = client.newCall(createRequest(_uri, GET, headers, null)).execute();

            status = response.code();
            addHeaders(response.headers(), responseHeaders);

            // Only 1xx to 3xx responses are written to the file; error bodies are dropped and size
            // stays 0.
            if (status < 400) {
                // Opened without truncation so bytes before fileOffset are kept and a partial (206)
                // download resumes in place; any other status carries the whole resource from 0.
                RandomAccessFile file = new RandomAccessFile(downloadPath, "rw");
                file.seek(status == 206 ? fileOffset : 0);
                size = downloadToFile(response.body().source().inputStream(), file, progress);
            } else {
                response.close();
            }
        } catch (Exception e) {
            // Any failure, including file errors, still yields a response carrying the status and
            // headers seen so far.
            error = errorCodeForException(e);
        }
        Status s = toError(error);
        HttpResponse resp = new HttpResponse(status, responseHeaders, new byte[0], size, s);
        // progress gets the same response that is returned, once, on success or failure.
        if (progress != null) {
            progress.complete(resp);
        }
        return resp;
    }

    public HttpResponse downloadFile(String downloadPath) {
        HashMap<String, String> headers = new HashMap<String, String>();
        return downloadFile(downloadPath, 0, headers, 0, null);
    }

    /**
     * Executes a synchronous HTTP Request for this PlatformHttpConnection's URI using the given method, headers, and body.
     * @param method The request method.
     * @param headers The headers for the request.
     * @param body A byte array containing the HTTP body. Ignored if null.
     * @param timeoutSeconds The read timeout for the request, in seconds.
     * @return If the request returned status code >= 400, 'HttpResponse' will contain headers, body, etc. associated
     * with the error, else 'HttpResponse' will contain the headers and body of the response. If the execution failed for
     * any reason, such as failing to connect, etc. an error will be set with that failure.
     */
    public HttpResponse executeRequest(String method, HashMap<String, String> headers, byte[] body, int timeoutSeconds) {
        byte[] responseBody = null;
        int status = 0;
        HashMap<String, String> responseHeaders = new HashMap<String, String>();

        if (PlatformImpl.getInstance().isRunningOnMain()) {
            Log.error("HTTP on main thread");
        }

        ErrorCode error = ErrorCode.NO_ERROR;
        try {
            OkHttpClient client = _session.getClientWithReadTimeout(timeoutSeconds, TimeUnit.SECONDS);
            // A null body is sent as no body; a non-null empty array sends an empty body.
            RequestBody requestBody = body != null ? RequestBody.create(null, body) : null;
            Response response = client.newCall(createRequest(_uri, method, headers, requestBody)).execute();

            status = response.code();
            responseBody = response.body().bytes();

            addHeaders(response.headers(), responseHeaders);
        } catch (Exception e) {
            error = errorCodeForException(e);
        }
        // Callers always get a non-null body, empty on error, and the reported size equals its
        // length.
        if (responseBody == null) {
            responseBody = new byte[0];
        }
        Status s = toError(error);
        return new HttpResponse(status, responseHeaders, responseBody, responseBody.length, s);
    }

    public HttpResponse executeRequest(String method, HashMap<String, String> headers, byte[] body) {
        return executeRequest(method, headers, body, 0);
    }

    public HttpResponse executeRequest(String method, HashMap<String, String> headers) {
        return executeRequest(method, headers, null, 0);
    }

    public HttpResponse executeRequest(String method) {
        return executeRequest(method, null);
    }

    /**
     * Executes an asynchronous HTTP request.
     * @param method The request method.
     * @param headers The headers for the request.
     * @param body A byte array containing the HTTP body.
     * @param timeoutSeconds The read timeout for the request, in seconds.
     * @param progress Notified when the request is completed.
     */
    public void executeAsyncRequest(String method, HashMap<String, String> headers, byte[] body, int timeoutSeconds, final HttpProgressIntf progress) {
        OkHttpClient client = _session.getClientWithReadTimeout(timeoutSeconds, TimeUnit.SECONDS);
        // Unlike executeRequest, body is always wrapped, so it is expected to be non-null here.
        RequestBody requestBody = RequestBody.create(null, body);
        // Wrapping lets upload progress be reported to progress while the body is written.
        ProgressRequestBody progressBody = new ProgressRequestBody(requestBody, progress);
        Request request = createRequest(_uri, method, headers, progressBody);

        // Runs off the calling thread; exactly one of the two callbacks calls progress.complete,
        // which is skipped when progress is null.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (progress != null) {
                    ErrorCode error = errorCodeForException(e);
                    Status s = toError(error);
                    progress.complete(new HttpResponse(0, new HashMap<String, String>(), new byte[0], 0, s));
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (progress != null) {
                    int status;
                    byte[] responseBody = null;
                    HashMap<String, String> responseHeaders = new HashMap<String, String>();

                    ErrorCode error = ErrorCode.NO_ERROR;
                    status = 0;
                    try {
                        // Status and headers are captured before the body read so they survive a
                        // failure while reading it.
                        status = response.code();
                        addHeaders(response.headers(), responseHeaders);
                        responseBody = response.body().bytes();
                    } catch (Exception e) {
                        error = errorCodeForException(e);
                    }

                    if (responseBody == null) {
                        responseBody = new byte[0];
                    }

                    Status s = toError(error);
                    progress.complete(new HttpResponse(status, responseHeaders, responseBody, responseBody.length, s));
                } else {
                    response.close();
                }
            }
        });
    }

    /**
     * Maps common network exceptions to error codes; anything else is NETWORK_ERROR, logged at
     * info level.
     */
    static ErrorCode errorCodeForException(Exception e) {
        ErrorCode error;
        if (e instanceof SocketTimeoutException) {
            Log.debug("Request timeout", e);
            error = ErrorCode.TIMEOUT;
        } else if (e instanceof ConnectException) {
            Log.debug("Connect error", e);
            error = ErrorCode.FAILED_TO_CONNECT;
        } else if (e instanceof UnknownHostException) {
            Log.debug("Unknown host error", e);
            error = ErrorCode.UNKNOWN_HOST;
        } else {
            Log.info("REQUEST-ERROR", e);
            error = ErrorCode.NETWORK_ERROR;
        }
        return error;
    }

    private static Request createRequest(String uri,
                                    String method,
                                    HashMap<String, String> headerMap,
                                    RequestBody body) {
        Request.Builder builder = new Request.Builder().url(uri);
        // GET is always sent without a body, even if one was passed.
        if (method.equals(GET)) {
            builder = builder.method(method, (RequestBody) null);
        } else {
            builder = builder.method(method, body);
        }
        if (headerMap != null) {
            if (headerMap == null) {
                throw new IllegalArgumentException("Expected map with header names and values");
            }
            // Flatten into alternating names and values, rejecting null, empty or NUL-containing entries
            String[] namesAndValues = new String[headerMap.size() * 2];
            int i = 0;
            for (Map.Entry<String, String> header : headerMap.entrySet()) {
                if (header.getKey() == null || header.getValue() == null) {
                    throw new IllegalArgumentException("Headers cannot be null");
                }
                String name = header.getKey().trim();
                String value = header.getValue().trim();
                if (name.length() == 0 || name.indexOf(0) != -1 || value.indexOf(0) != -1) {
                    throw new IllegalArgumentException("Unexpected header: " + name + ": " + value);
                }
                namesAndValues[i] = name;
                namesAndValues[i + 1] = value;
                i += 2;
            }
            builder.headers(Headers.of(namesAndValues));
        }
        return builder.build();
    }

    private static int downloadToFile(InputStream ins,
                                      RandomAccessFile file,
                                      HttpProgressIntf progress)
        throws Exception {
        int size = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            int nRead;
            // Returns the total bytes written; both stream and file are closed even when reading
            // or writing throws.
            while ((nRead = ins.read(buffer)) != -1) {
                file.write(buffer, 0, nRead);
                // Syncing each chunk keeps data on disk up to the reported progress, so a resumed
                // download can use the file length, at the cost of throughput.
                file.getFD().sync();
                if (progress != null) {
                    progress.dataAvailable(nRead);
                }
                size += nRead;
            }
        } finally {
            ins.close();
            file.close();
        }
        return size;
    }

    /**
     * Null means success; callers pass the result straight into HttpResponse.
     */
    static Status toError(ErrorCode error) {
        return error != ErrorCode.NO_ERROR ?
               new Status(error, "", "", 0, new HashMap<>()) :
               null;
    }

    static void addHeaders(Headers headers, HashMap<String, String> responseHeaders) {
        // Case-insensitive set so "Content-Type" and "content-type" collapse into one key.
        TreeSet<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0, size = headers.size(); i < size; i++) {
            names.add(headers.name(i));
        }

        for (String name : Collections.unmodifiableSet(names)) {
            List<String> values = headers.values(name);
            // Only the first value of a repeated header is kept, e.g. two Set-Cookie lines yield
            // one entry.
            responseHeaders.put(name, values.get(0));
        }
    }
}
