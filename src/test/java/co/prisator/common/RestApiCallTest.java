package co.prisator.common;

import static org.junit.Assert.assertEquals;

import co.prisator.common.errors.ConnectionErrorCode;
import co.prisator.stubs.StandInRule;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Requests built by RestApiCall, sent through the core to the API host (here an echo server), and their responses. */
@RunWith(RobolectricTestRunner.class)
public class RestApiCallTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    private HttpServer _server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which the next line reads back; backlog 0 takes
        // the system default.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        System.setProperty("hbmx.api.host", "127.0.0.1:" + _server.getAddress().getPort());
        _server.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String reply = "{}";
            // A GET has an empty body, which JSONObject rejects, so the catch turns that case into
            // an error object that is still sent with status 200.
            try {
                reply = new JSONObject().put("method", exchange.getRequestMethod())
                        .put("query", exchange.getRequestURI().getRawQuery())
                        .put("body", new JSONObject(body)).toString();
            } catch (Exception e) {
                reply = "{\"error\":\"" + e + "\"}";
            }
            send(exchange, 200, reply);
        });
        _server.createContext("/missing", exchange -> send(exchange, 404, "{\"code\":\"NOT_FOUND\"}"));
        _server.createContext("/broken", exchange -> send(exchange, 503, "not json"));
        _server.start();
    }

    /**
     * The length passed is the UTF-8 byte count, not the character count, so the fixed-length
     * response matches what is written; close ends the exchange.
     */
    private static void send(com.sun.net.httpserver.HttpExchange exchange, int status, String text) throws java.io.IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    @After
    public void tearDown() {
        _server.stop(0);
    }

    private RestApiCall.Response run(RestApiCall call) throws Exception {
        return standIn.background(call::executeSynchronous);
    }

    @Test
    public void queryAndBodyAreEncodedAndStatusesClassified() throws Exception {
        RestApiCall call = new RestApiCall(RestApiCall.Method.POST, "echo", RestApiCall.AuthMode.NOT_AUTHENTICATED);
        call.addUrlParam("t", "a b&c");
        call.addUrlParam("n", 2);
        call.addBodyParam("muted", true);
        call.addBodyParam("title", "first");
        call.addBodyParam("title", "Team");
        RestApiCall.Response ok = run(call);

        assertEquals(ConnectionErrorCode.SUCCESS, ok.getConnectionErrorCode());
        JSONObject echo = ok.bodyAsJSONObject();
        assertEquals("POST", echo.getString("method"));
        // The order of parameters in the query is not fixed, so both sides are compared as sets;
        // "a b&c" is form-encoded to a+b%26c.
        assertEquals(new HashSet<>(Arrays.asList("t=a+b%26c", "n=2")),
                new HashSet<>(Arrays.asList(echo.getString("query").split("&"))));
        assertEquals(true, echo.getJSONObject("body").getBoolean("muted"));
        // The second title added replaces the first, so the echo holds "Team".
        assertEquals("Team", echo.getJSONObject("body").getString("title"));
        // An object body read as an array falls back to an empty array.
        assertEquals(0, ok.bodyAsJSONArray().length());

        // A 404 falls in the client-error class, and the body's code field becomes the API error
        // code.
        RestApiCall.Response missing = run(new RestApiCall(RestApiCall.Method.GET, "missing", RestApiCall.AuthMode.NOT_AUTHENTICATED));
        assertEquals(404, missing.getHttpStatus());
        assertEquals(ConnectionErrorCode.CLIENT_ERROR, missing.getConnectionErrorCode());
        assertEquals("NOT_FOUND", missing.getApiErrorCode());

        // A 503 is a server error; its body is not JSON, so reading it as an object gives an empty
        // one.
        RestApiCall.Response broken = run(new RestApiCall(RestApiCall.Method.GET, "broken", RestApiCall.AuthMode.NOT_AUTHENTICATED));
        assertEquals(ConnectionErrorCode.SERVER_ERROR, broken.getConnectionErrorCode());
        assertEquals(0, broken.bodyAsJSONObject().length());

        // With the server stopped the connection is refused, which counts as a connectivity error
        // rather than an HTTP status.
        _server.stop(0);
        RestApiCall.Response offline = run(new RestApiCall(RestApiCall.Method.GET, "echo", RestApiCall.AuthMode.NOT_AUTHENTICATED));
        assertEquals(ConnectionErrorCode.CONNECTIVITY_ERROR, offline.getConnectionErrorCode());
    }
}
