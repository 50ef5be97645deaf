package co.prisator.stubs;

import android.app.Application;

import co.prisator.common.CommonApplication;
import co.prisator.common.ModelLibrary;
import co.prisator.common.logging.CrashlyticsAppender;
import co.prisator.common.marcopolo.push.GCMManager;
import co.prisator.common.marcopolo.services.SyncService;
import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.Hbmx;
import co.prisator.hbmx.PlatformKeyValueStore;
import co.prisator.standin.core.HbmxCore;
import co.prisator.standin.server.DevicePhone;
import co.prisator.standin.server.ServerStandIn;
import co.prisator.standin.start.Device;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the server stand-in on a free port for one test, points the core at it, and initializes the app off the
 * main thread. While a test waits (background, await) the main looper runs and the services the app started run.
 * Each test is a new process: the app's process-wide singletons, which Robolectric keeps from one test to the
 * next, don't carry the last test's app (its login, database and key-value store) over. The phone's HTTP proxy is
 * the server too, as the start's phone has it.
 */
public class StandInRule extends ExternalResource {
    private static final List<Object> RETIRED = new ArrayList<>();

    public ServerStandIn server;
    public DevicePhone phone;
    private final ExecutorService _background = Executors.newSingleThreadExecutor();

    @Override
    protected void before() throws Throwable {
        CommonDaoManager lastDatabase = ReflectionHelpers.getStaticField(CommonDaoManager.class, "_instance");
        if (lastDatabase != null) {
            // OrmLite keeps the open helper process-wide too: the last test's is closed, and its manager kept so
            // that the manager's finalizer never releases this test's helper.
            RETIRED.add(lastDatabase);
            OpenHelperManager.releaseHelper();
        }
        for (Class<?> type : new Class<?>[] {PlatformKeyValueStore.class, ModelLibrary.class, CommonDaoManager.class,
                Hbmx.class, GCMManager.class}) {
            ReflectionHelpers.setStaticField(type, "_instance", null);
        }
        // So is the count of syncs asked for: one the last test asked for and never ran is not this app's.
        ReflectionHelpers.setStaticField(SyncService.class, "_pendingRuns", 0);
        ReflectionHelpers.<AtomicBoolean>getStaticField(SyncService.class, "_syncPending").set(false);
        // So is logback's root logger: the last test's app's Crashlytics appender goes (two of them, each logging
        // through the other as it appends an error, could lock each other).
        Logger root = ((LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory()).getLogger(Logger.ROOT_LOGGER_NAME);
        for (Iterator<Appender<ILoggingEvent>> it = root.iteratorForAppenders(); it.hasNext(); ) {
            Appender<ILoggingEvent> appender = it.next();
            if (appender instanceof CrashlyticsAppender) {
                root.detachAppender(appender);
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        phone = new DevicePhone(app);
        server = ServerStandIn.start(0, phone);
        System.setProperty("hbmx.api.host", server.hostAndPort());
        Device.httpProxy(server);
        background(() -> {
            CommonApplication.getInstance().initialize();
            return null;
        });
    }

    @Override
    protected void after() {
        try {
            HbmxCore.get().transmissions().awaitIdle(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        System.clearProperty("hbmx.api.host");
        android.net.Proxy.setHttpProxyConfiguration(null);
        server.stop();
        _background.shutdownNow();
    }

    /** Runs the main looper and the services the app started until nothing is left to do now. */
    public void idle() {
        ShadowLooper.idleMainLooper();
        phone.startServices();
        ShadowLooper.idleMainLooper();
    }

    /** Runs work off the main thread (the app's blocking calls assert that) while the main looper keeps idling. */
    public <T> T background(Callable<T> job) throws Exception {
        Future<T> f = _background.submit(job);
        long end = System.currentTimeMillis() + 20000;
        while (!f.isDone() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        return f.get(1, TimeUnit.SECONDS);
    }

    /** Idles the app until the condition, checked off the main thread, holds (or 20 s pass). */
    public boolean await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (background(condition)) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** A request to the server stand-in as another phone makes it (200 expected); the answer's body. */
    public String http(String method, String path, String body, String secret) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + server.hostAndPort() + "/" + path).openConnection();
        c.setRequestMethod(method);
        if (secret != null) c.setRequestProperty("Authorization", "Secret " + secret);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }
}
