package co.prisator.stubs;

import android.app.Application;

import co.prisator.common.CommonApplication;
import co.prisator.standin.server.DevicePhone;
import co.prisator.standin.server.ServerStandIn;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Starts the server stand-in on a free port for one test, points the core at it, and starts the app. */
public class StandInRule extends ExternalResource {
    public ServerStandIn server;
    private final ExecutorService _background = Executors.newSingleThreadExecutor();

    @Override
    protected void before() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        server = ServerStandIn.start(0, new DevicePhone(app));
        System.setProperty("hbmx.api.host", server.hostAndPort());
        background(() -> {
            CommonApplication.getInstance().initialize();
            return null;
        });
    }

    @Override
    protected void after() {
        System.clearProperty("hbmx.api.host");
        server.stop();
        _background.shutdownNow();
    }

    /** Runs work off the main thread (the app's blocking calls assert that) while the main looper keeps idling. */
    public <T> T background(Callable<T> job) throws Exception {
        java.util.concurrent.Future<T> f = _background.submit(job);
        long end = System.currentTimeMillis() + 20000;
        while (!f.isDone() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return f.get(1, TimeUnit.SECONDS);
    }

    /** Idles the main looper until the condition holds (or 20 s pass). */
    public boolean await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (background(condition)) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
