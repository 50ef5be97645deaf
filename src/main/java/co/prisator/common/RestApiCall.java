/*
 * Collects a REST request (method, path, auth mode, query parameters and JSON body fields) and
 * sends it through ApplicationIntf.getRestApi(). executeSynchronous returns a Response that
 * classifies failures by HTTP status and parses the body as JSON; executeRetryable hands the
 * request off and returns nothing. Parameters must be added before executing, since both paths
 * build the query string and body from the current maps.
 */
package co.prisator.common;

import co.prisator.common.errors.ConnectionErrorCode;
import co.prisator.hbmx.ErrorCode;
import co.prisator.hbmx.mp.ApplicationIntf;
import co.prisator.hbmx.mp.GenericApiResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestApiCall {
    static private final Logger Log = LoggerFactory.getLogger(RestApiCall.class);

    private final String _path;
    private final Method _method;
    private final AuthMode _authMode;
    private final HashMap<String, String> _headers;
    /**
     * HashMap order decides the order of query parameters, not insertion order.
     */
    private final HashMap<String, Object> _urlParams;
    private final HashMap<String, Object> _bodyParams;

    public enum Method {
        GET,
        POST,
        PUT,
        DELETE
    }

    public enum AuthMode {
        AUTHENTICATED,
        NOT_AUTHENTICATED
    }

    /**
     * Immutable result of executeSynchronous; the HTTP status is kept even when the call failed.
     */
    public static class Response {
        private final byte[] _responseBody;
        private final String _apiErrorCode;
        private final int _httpStatus;
        private final boolean _succeeded;

        private Response(byte[] responseBody, String apiErrorCode, int httpStatus, boolean succeeded) {
            _responseBody = responseBody;
            _apiErrorCode = apiErrorCode;
            _httpStatus = httpStatus;
            _succeeded = succeeded;
        }

        public String getApiErrorCode() {
            return _apiErrorCode;
        }

        public int getHttpStatus() {
            return _httpStatus;
        }

        /**
         * Failure is classified by status: 0 or 302 give CONNECTIVITY_ERROR, 404 gives
         * CLIENT_ERROR, and 503 gives SERVER_ERROR; a successful call is SUCCESS whatever the
         * status.
         */
        public ConnectionErrorCode getConnectionErrorCode() {
            return (_succeeded ? ConnectionErrorCode.SUCCESS : (_httpStatus < 400 ? ConnectionErrorCode.CONNECTIVITY_ERROR :
                    (_httpStatus < 500 ? ConnectionErrorCode.CLIENT_ERROR : ConnectionErrorCode.SERVER_ERROR)));
        }

        /**
         * Never throws JSONException: a body that does not parse logs an error and yields an empty
         * object. The bytes are decoded with the default charset.
         */
        public JSONObject bodyAsJSONObject() {
            JSONObject json;
            try {
                json = new JSONObject(new String(_responseBody));
            } catch (JSONException e) {
                Log.error("JSON parsing error");
                json = new JSONObject();
            }
            return json;
        }

        /**
         * Same fallback as bodyAsJSONObject: an unparsable body gives an empty array.
         */
        public JSONArray bodyAsJSONArray() {
            JSONArray array;
            try {
                array = new JSONArray(new String(_responseBody));
            } catch (JSONException e) {
                Log.error("JSON parsing error");
                array = new JSONArray();
            }
            return array;
        }
    }

    public RestApiCall(Method method, String path, AuthMode authMode) {
        _path = path;
        _method = method;
        _authMode = authMode;
        _headers = new HashMap<String, String>();
        _urlParams = new HashMap<String, Object>();
        _bodyParams = new HashMap<String, Object>();
    }

    /**
     * Calls made without an auth mode are authenticated.
     */
    public RestApiCall(Method method, String path) {
        this(method, path, AuthMode.AUTHENTICATED);
    }

    /**
     * Adding the same key twice keeps only the later value.
     */
    public void addUrlParam(String key, Object value) {
        _urlParams.put(key, value);
    }
    public void addBodyParam(String key, Object value) {
        _bodyParams.put(key, value);
    }

    /**
     * Success comes from the response status equalling ErrorCode.NO_ERROR, not from the HTTP code.
     */
    public Response executeSynchronous() {
        byte[] body = createBody();
        boolean authenticated = (_authMode == AuthMode.AUTHENTICATED);

        GenericApiResponse resp = ApplicationIntf.getRestApi().execGenericRequest(_method.toString(), addURLParams(_path),
                _headers, body, authenticated);

        return new Response(resp.getBody(), resp.getApiErrorCode(), resp.getHttpStatus(), resp.getStatus() == ErrorCode.NO_ERROR);
    }

    /**
     * Fire-and-forget: any result or error from the retryable request is not seen here.
     */
    public void executeRetryable() {
        byte[] body = createBody();
        boolean authenticated = (_authMode == AuthMode.AUTHENTICATED);

        ApplicationIntf.getRestApi().execRetryableRequest(_method.toString(), addURLParams(_path), _headers,
                body, authenticated);
    }

    /**
     * With path /a and params k1=v1 and k2=v2, the first entry appends ?k1=v1 and later ones
     * append &k2=v2, giving /a?k1=v1&k2=v2; an empty map returns the path unchanged.
     */
    private String addURLParams(String url) {
        String extendedUrl = url;

        try {
            if (!_urlParams.isEmpty()) {
                String urlParams = "?";
                Iterator<Map.Entry<String, Object>> urlParamsIterator = _urlParams.entrySet().iterator();

                while (urlParamsIterator.hasNext()) {
                    Map.Entry<String, Object> urlParamEntry = urlParamsIterator.next();

                    String urlParam = urlParamEntry.getKey() + "=" +
                            URLEncoder.encode(urlParamEntry.getValue().toString(), "UTF-8");
                    urlParams = urlParams + urlParam;

                    extendedUrl = extendedUrl + urlParams;
                    urlParams = "&";
                }
            }
        } catch (UnsupportedEncodingException exception) {
            Log.debug("UnsupportedEncodingException", exception);
        }

        return extendedUrl;
    }

    /**
     * With no body params the result is a zero-length array; if the JSON or encoding step fails,
     * the error is logged and the body stays empty because it is only assigned as the last step.
     */
    private byte[] createBody() {
        byte[] body = new byte[0];

        if (!_bodyParams.isEmpty()) {
            try {
                JSONObject jsonBody = new JSONObject();
                for (Map.Entry<String, Object> bodyParamEntry : _bodyParams.entrySet()) {
                    jsonBody.put(bodyParamEntry.getKey(), bodyParamEntry.getValue());
                }

                body = jsonBody.toString().getBytes("UTF-8");
            } catch (JSONException exception) {
                Log.error("JSON parsing error");
            } catch (UnsupportedEncodingException exception) {
                Log.error("Unsupported encoding exception");
            }
        }

        return body;
    }
}
