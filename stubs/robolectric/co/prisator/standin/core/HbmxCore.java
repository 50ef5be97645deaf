/*
 * Stand-in for the native core library hbmx_android (C++), which can't be had: the state the core keeps for
 * one running app (the environment, the platform and app callbacks, the tables the app hands it, and one
 * instance of each manager the ApplicationIntf getters return), plus the HTTP it does through the app's own
 * platform layer (PlatformHttpSession / PlatformHttpConnection) to the service, here the server stand-in at the
 * app's config_api_host (or the system property hbmx.api.host when it is set, as tests do for a free port).
 * The shadows in this package hand these objects to the app. The manager objects last as long as the app's
 * classes (the app keeps them in static singletons, which Robolectric keeps from one test to the next); what
 * the core knows of one running Application is dropped when another one starts, so each test starts afresh.
 * A finished recording gets its thumbnails here, as the core makes them for the app (AppCallbackIntf).
 */
package co.prisator.standin.core;

import android.app.Application;
import android.os.Looper;

import co.prisator.hbmx.BaseCallbackIntf;
import co.prisator.hbmx.ColorFormat;
import co.prisator.hbmx.CropType;
import co.prisator.hbmx.Environment;
import co.prisator.hbmx.ErrorCode;
import co.prisator.hbmx.HttpResponse;
import co.prisator.hbmx.LogLevel;
import co.prisator.hbmx.PlatformCallbackIntf;
import co.prisator.hbmx.PlatformHttpConnection;
import co.prisator.hbmx.Rotation;
import co.prisator.hbmx.Status;
import co.prisator.hbmx.VideoConverterIntf;
import co.prisator.hbmx.VideoSettings;
import co.prisator.hbmx.http.PlatformHttpSession;
import co.prisator.hbmx.mp.AppCallbackIntf;
import co.prisator.hbmx.mp.MessageTableIntf;
import co.prisator.hbmx.mp.UserTableIntf;
import co.prisator.standin.media.ShadowVideoConverterIntf;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.DataFormatException;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

public final class HbmxCore {
    static final int TIMEOUT_SECONDS = 30;

    private static HbmxCore _instance;

    private Application _app;
    volatile Environment environment;
    volatile BaseCallbackIntf base;
    volatile PlatformCallbackIntf platform;
    volatile AppCallbackIntf appCallback;
    volatile MessageTableIntf messages;
    volatile UserTableIntf users;
    volatile boolean greenLight;
    private PlatformHttpSession _session;

    final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "hbmx-core");
        t.setDaemon(true);
        return t;
    });

    final UserManagerStandIn userManager = new UserManagerStandIn(this);
    final RestApiStandIn restApi = new RestApiStandIn(this);
    final TransmissionManagerStandIn transmissions = new TransmissionManagerStandIn(this);
    final ConnectionManagerStandIn connection = new ConnectionManagerStandIn(this);
    final PushManagerStandIn push = new PushManagerStandIn();
    final ExperimentStandIn experiments = new ExperimentStandIn(this);
    final AnalyticsStandIn analytics = new AnalyticsStandIn(this);
    final DataLayerStandIn dataLayer = new DataLayerStandIn(this);

    private HbmxCore(Application app) {
        _app = app;
    }

    /** The core of the running Application. */
    public static synchronized HbmxCore get() {
        Application app = RuntimeEnvironment.getApplication();
        if (_instance == null) {
            _instance = new HbmxCore(app);
        } else if (_instance._app != app) {
            _instance.reset(app);
        }
        return _instance;
    }

    /** Forgets the previous Application: its callbacks, tables, login and transfers. The app's delegates stay. */
    private synchronized void reset(Application app) {
        _app = app;
        environment = null;
        base = null;
        platform = null;
        messages = null;
        users = null;
        greenLight = false;
        _session = null;
        userManager.reset();
        transmissions.reset();
        experiments.reset();
        connection.reset();
    }

    public UserManagerStandIn userManager() {
        return userManager;
    }

    public ExperimentStandIn experiments() {
        return experiments;
    }

    public TransmissionManagerStandIn transmissions() {
        return transmissions;
    }

    /**
     * A recording is written: its thumbnails are made from its own frames and handed to the app, the first frame
     * (ARGB bytes) and then a GIF of its first seconds as the converter makes one (a frame every 125 ms, over at
     * most 5 s, at half size).
     */
    public void recordingFinished(String videoXid, String path) {
        AppCallbackIntf cb = appCallback;
        if (cb == null || videoXid == null) {
            return;
        }
        onWorker(() -> {
            BufferedImage frame;
            try {
                frame = ShadowVideoConverterIntf.firstFrame(path);
            } catch (IOException | DataFormatException e) {
                frame = null;
            }
            if (frame == null) {
                log(LogLevel.WARN, "Thumbnail.cpp", "no frame for a thumbnail in " + path);
                return;
            }
            int w = frame.getWidth();
            int h = frame.getHeight();
            ByteBuffer argb = ByteBuffer.allocate(w * h * 4);
            argb.asIntBuffer().put(frame.getRGB(0, 0, w, h, null, 0, w));
            cb.onThumbCreated(videoXid, argb.array(), new VideoSettings(w, h, 0, 0, ColorFormat.NONE, Rotation.ROTATE0));
            String gif = path + ".gif";
            if (VideoConverterIntf.create(path, gif).convertToAnimatedGif(125, CropType.ORIGINAL, 5000, 2) == null) {
                cb.onAnimatedThumbCreated(videoXid, gif);
            }
        });
    }

    void log(LogLevel level, String file, String message) {
        BaseCallbackIntf b = base;
        if (b != null) {
            b.logPrint(level, file, 0, "", message);
        } else {
            System.out.println("[hbmx " + file + "] " + message);
        }
    }

    /** Table lookups and commits block, so they never run on the main thread. */
    <T> T offMain(Callable<T> job) {
        try {
            if (Looper.getMainLooper().isCurrentThread()) {
                return worker.submit(job).get();
            }
            return job.call();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    Future<?> onWorker(Runnable job) {
        return worker.submit(() -> {
            try {
                job.run();
            } catch (RuntimeException e) {
                log(LogLevel.ERROR, "Core.cpp", "worker job failed: " + e);
            }
        });
    }

    String apiHost() {
        String host = System.getProperty("hbmx.api.host");
        if (host == null || host.isEmpty()) {
            Environment env = environment;
            host = env != null ? env.getApiHostName() : "127.0.0.1:8085";
        }
        return host;
    }

    String url(String path) {
        return "http://" + apiHost() + "/" + path;
    }

    synchronized PlatformHttpSession session() {
        if (_session == null) {
            PlatformCallbackIntf p = platform;
            _session = p != null ? (PlatformHttpSession) p.createHttpSession() : PlatformHttpSession.sharedSession();
        }
        return _session;
    }

    /** One request to the service; the device's secret goes along when authenticated is set. */
    HttpResponse request(String method, String path, HashMap<String, String> headers, byte[] body,
                         boolean authenticated) {
        if (!connection.isReachable()) {
            return new HttpResponse(0, new HashMap<>(), new byte[0], 0, status(ErrorCode.NETWORK_NOT_AVAILABLE, "offline"));
        }
        HashMap<String, String> h = headers != null ? new HashMap<>(headers) : new HashMap<>();
        if (body != null && body.length > 0 && !h.containsKey("Content-Type")) {
            h.put("Content-Type", "application/json");
        }
        String secret = userManager.secret();
        if (authenticated && secret != null) {
            h.put("Authorization", "Secret " + secret);
        }
        if (method.equals("GET") || method.equals("DELETE")) {
            body = null;
        } else if (body == null) {
            // PUT and POST carry a body, an empty one when there is nothing to send (OkHttp refuses none).
            body = new byte[0];
        }
        log(LogLevel.DBG, "RestApi.cpp", method + " " + path);
        long request = connection.requestStarted();
        try {
            return new PlatformHttpConnection(url(path), session()).executeRequest(method, h, body, TIMEOUT_SECONDS);
        } finally {
            connection.requestAnswered(request);
        }
    }

    /** The JSON body of a successful answer, or null. */
    JSONObject requestJson(String method, String path, JSONObject body, boolean authenticated) {
        HttpResponse r = request(method, path, null,
                body != null ? body.toString().getBytes(StandardCharsets.UTF_8) : null, authenticated);
        if (!succeeded(r)) {
            return null;
        }
        return parse(r.getBody());
    }

    static boolean succeeded(HttpResponse r) {
        return r.getError() == null && r.getHttpCode() >= 200 && r.getHttpCode() < 300;
    }

    static JSONObject parse(byte[] body) {
        try {
            return body == null || body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** The service's error name ("code") of a failed answer, or null. */
    static String apiError(HttpResponse r) {
        if (r.getError() != null || r.getHttpCode() < 400) {
            return null;
        }
        return parse(r.getBody()).optString("code", null);
    }

    static Status status(ErrorCode code, String message) {
        return new Status(code, message, "Core.cpp", 0, new HashMap<>());
    }

    /** null when the answer succeeded, else the status the core reports for it. */
    static Status statusOf(HttpResponse r) {
        if (r.getError() != null) {
            return r.getError();
        }
        if (r.getHttpCode() == 404) {
            return status(ErrorCode.CONTENT_UNAVAILABLE, "HTTP 404");
        }
        if (r.getHttpCode() >= 400) {
            return status(ErrorCode.INVALID_REQUEST, "HTTP " + r.getHttpCode());
        }
        return null;
    }

    static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }
}
