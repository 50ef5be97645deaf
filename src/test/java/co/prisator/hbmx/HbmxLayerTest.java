/*
 * Drives the platform layer through its public calls, on Robolectric's Android and against a local
 * JDK HttpServer. Before each test, setUp initializes PlatformImpl and starts the server on a free
 * port with three fixed handlers; tearDown stops it. The tests cover task ordering and the threads
 * that results arrive on, the typed key-value store, conversion between media settings and
 * MediaFormat both ways, and HTTP requests, errors, resumed downloads and progress callbacks. The
 * HTTP tests depend on the exact replies these handlers build.
 */
package co.prisator.hbmx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import co.prisator.hbmx.http.PlatformHttpSession;
import co.prisator.hbmx.tasks.PriorityQueueTask;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskObservable;
import co.prisator.hbmx.tasks.TaskResult;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The platform layer the native core runs on: tasks, key-value store, media settings and HTTP. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HbmxLayerTest {
    private HttpServer _server;
    private String _base;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, ahead of the server, because each test calls into the platform
        // layer.
        PlatformImpl.initialize(RuntimeEnvironment.getApplication(), new Environment(BuildType.DEV, false, false,
                "127.0.0.1", "test", "1", "1", "android", "35", "release", "m", "m", "/tmp", "s", true, false));
        // Port 0 lets the OS choose a free port; _base is then built from the port actually bound.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Replies with the method, the first X-Test header and the body, joined by single spaces;
        // with no X-Test header the middle word is "null". The 201 status and the X-Reply header
        // let the test check that status and headers are read.
        _server.createContext("/echo", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String reply = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Test") + " "
                    + new String(body, StandardCharsets.UTF_8);
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Reply", "yes");
            exchange.sendResponseHeaders(201, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        // A 404 with a body, so the test can check that an error status still yields the body.
        _server.createContext("/missing", exchange -> {
            byte[] out = "gone".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        _server.createContext("/file", exchange -> {
            // Expects an open-ended range such as "bytes=4-": the prefix and the trailing dash are
            // cut off, so from is 4 and the reply is "456789", 6 bytes, with status 206. A request
            // without a Range header makes parseInt's input null and the handler throws.
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
            byte[] out = "0123456789".substring(from).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(206, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        _server.start();
        _base = "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        _server.stop(0);
    }

    @Test
    public void priorityQueueRunsHigherPrioritiesFirstAndEqualOnesInOrder() throws Exception {
        // The gate task blocks until countDown, so the other four are all queued before any of
        // them can run; the order they then run in comes from the queue, not from timing.
        final CountDownLatch gate = new CountDownLatch(1);
        // Synchronized because access() appends from pool threads.
        final List<String> order = Collections.synchronizedList(new ArrayList<String>());
        List<TaskObservable<String>> all = new ArrayList<>();
        all.add(task("gate", PriorityQueueTask.HIGH_PRIORITY, order, gate).submit());
        all.add(task("low", PriorityQueueTask.LOW_PRIORITY, order, null).submit());
        all.add(task("default1", PriorityQueueTask.DEFAULT_PRIORITY, order, null).submit());
        all.add(task("high", PriorityQueueTask.HIGH_PRIORITY, order, null).submit());
        all.add(task("default2", PriorityQueueTask.DEFAULT_PRIORITY, order, null).submit());
        gate.countDown();
        for (TaskObservable<String> observable : all) {
            // uncheckedGet waits for each result and may be called on this thread, which
            // Robolectric runs as the main thread; get may not (see the end of the next test).
            observable.uncheckedGet();
        }
        // The blocking task is first; then high, then the two defaults in the order they were
        // submitted, then low.
        assertEquals(List.of("gate", "high", "default1", "default2", "low"), order);
    }

    @Test
    public void tasksCompleteInBackgroundAndOnMain() throws Exception {
        final AtomicReference<String> background = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        // The inner task returns its own thread's name; because it runs inline, that is the outer
        // task's thread, whose name must start with "Task pool".
        new Task<String>("pool") {
            @Override
            public String access() {
                // Work submitted from a pool thread runs inline, so its value is there at once.
                return new Task<String>() {
                    @Override
                    public String access() {
                        return Thread.currentThread().getName();
                    }
                }.submit().uncheckedGet();
            }
        }.submit().completeInBackground(new TaskResult<String>() {
            @Override
            public void onResult(String result) {
                background.set(result);
                done.countDown();
            }
        });
        // completeInBackground delivers off this thread, so the test waits on the latch for up to
        // 5 s.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(background.get(), background.get().startsWith("Task pool"));

        final AtomicReference<Thread> mainResult = new AtomicReference<>();
        // completeOnMain queues the callback for the main looper, so it runs only when the looper
        // is idled.
        TaskObservable<Integer> observable = new Task<Integer>() {
            @Override
            public Integer access() {
                return 7;
            }
        }.submit().completeOnMain(new TaskResult<Integer>() {
            @Override
            public void onResult(Integer result) {
                mainResult.set(Thread.currentThread());
            }
        });
        // The value is available from uncheckedGet before the main-thread callback has run.
        assertEquals(Integer.valueOf(7), observable.uncheckedGet());
        // Polls at most 50 times, 20 ms apart, about 1 s in all, idling the main looper each time
        // so the queued callback can run.
        for (int i = 0; i < 50 && mainResult.get() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Thread.currentThread(), mainResult.get());
        // get on the main thread must throw AssertionError; if it returned, the uncaught
        // IllegalStateException fails the test.
        try {
            observable.get();
            throw new IllegalStateException("get() on main must fail");
        } catch (AssertionError expected) {
        }
    }

    @Test
    public void keyValueStoreRoundTripsEachType() {
        PlatformKeyValueStore store = PlatformKeyValueStore.getInstance();
        // Cleared first, so keys left by an earlier run cannot change what contains or increment
        // see.
        store.clear();
        store.setBoolean("b", true);
        store.setFloat("f", 1.5f);
        // 1L << 40 is 1099511627776, beyond int range, so a long stored as an int would fail the
        // check.
        store.setLong("l", 1L << 40);
        store.setInteger("i", 42);
        store.setString("s", "text");
        store.setObject("o", new ArrayList<>(List.of("a", "b")));
        // The existing 42 becomes 43, and the missing "counter" becomes 1, so an absent key counts
        // from 0.
        store.increment("i");
        store.increment("counter");
        assertTrue(store.getBoolean("b"));
        assertEquals(1.5f, store.getFloat("f"), 0f);
        assertEquals(1L << 40, store.getLong("l"));
        assertEquals(43, store.getInteger("i"));
        assertEquals(1, store.getInteger("counter"));
        assertEquals("text", store.getString("s"));
        assertEquals(List.of("a", "b"), store.getObject("o"));
        assertEquals("default", store.getString("none", "default"));
        // A string that is not serialized object data; with false as the second argument,
        // getObject returns null for it.
        store.setString("bad", "not base64 serialization");
        assertNull(store.getObject("bad", false));
        store.remove("s");
        assertFalse(store.contains("s"));
        store.clear();
        assertFalse(store.contains("b"));
    }

    @Test
    public void mediaFormatsAndSettingsConvertBothWays() {
        AudioSettings audio = Hbmx.audioSettingsForFormat(
                Hbmx.formatForAudioSettings(new AudioSettings(44100, 64000, 2, true)));
        assertEquals(44100, audio.getSampleRate());
        assertEquals(64000, audio.getBitRate());
        assertEquals(2, audio.getChannelCount());
        assertTrue(audio.getAdts());
        // A bit rate of 0 and ADTS false leave both keys out of the format rather than writing
        // zero or false.
        MediaFormat noAdts = Hbmx.formatForAudioSettings(new AudioSettings(8000, 0, 1, false));
        assertFalse(noAdts.containsKey(MediaFormat.KEY_BIT_RATE));
        assertFalse(noAdts.containsKey(MediaFormat.KEY_IS_ADTS));

        MediaFormat video = Hbmx.formatForVideoSettings(
                new VideoSettings(640, 480, 1000000, 30, ColorFormat.NONE, Rotation.ROTATE0));
        // The settings have no key-frame interval; formatForVideoSettings sets 20 on its own.
        assertEquals(20, video.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
        // The color format is added by hand before converting back; semi-planar YUV420 comes back
        // as NV12.
        video.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // The second argument gives the rotation in degrees: 270 and 90 map to their rotations,
        // while -90 gives ROTATE0, not ROTATE270.
        VideoSettings settings = Hbmx.videoSettingsForFormat(video, 270);
        assertEquals(640, settings.getWidth());
        assertEquals(480, settings.getHeight());
        assertEquals(1000000, settings.getBitRate());
        assertEquals(30, settings.getFrameRate());
        assertEquals(ColorFormat.NV12, settings.getColorFormat());
        assertEquals(Rotation.ROTATE270, settings.getRotation());
        assertEquals(Rotation.ROTATE90, Hbmx.videoSettingsForFormat(video, 90).getRotation());
        assertEquals(Rotation.ROTATE0, Hbmx.videoSettingsForFormat(video, -90).getRotation());
        // A format with no bit-rate key reads back as bit rate 0.
        assertEquals(0, Hbmx.videoSettingsForFormat(MediaFormat.createVideoFormat("video/avc", 2, 2), 0).getBitRate());
    }

    @Test
    public void httpSessionSendsRequestsAndReadsStatusBodyAndHeaders() throws Exception {
        PlatformHttpSession session = new PlatformHttpSession();
        HashMap<String, String> headers = new HashMap<>();
        // The echoed reply at the next check reads "value", without the spaces around it.
        headers.put("X-Test", " value ");
        HttpResponse response = session.executeRequest("POST", _base + "/echo", headers,
                "body".getBytes(StandardCharsets.UTF_8), 5);
        assertEquals(201, response.getHttpCode());
        assertEquals("POST value body", new String(response.getBody(), StandardCharsets.UTF_8));
        assertEquals("yes", response.getHeaders().get("X-reply"));
        // A successful request, 201 included, carries no error.
        assertNull(response.getError());

        // A 404 is returned as a response whose body is still read.
        HttpResponse missing = new PlatformHttpConnection(_base + "/missing", session).executeRequest("GET");
        assertEquals(404, missing.getHttpCode());
        assertEquals("gone", new String(missing.getBody(), StandardCharsets.UTF_8));

        // The port is saved before the server stops; a request to it then finds nothing listening,
        // giving FAILED_TO_CONNECT and an empty, non-null body.
        int closedPort = _server.getAddress().getPort();
        _server.stop(0);
        HttpResponse refused = new PlatformHttpConnection("http://127.0.0.1:" + closedPort + "/echo", session)
                .executeRequest("GET");
        assertEquals(ErrorCode.FAILED_TO_CONNECT, refused.getError().getCode());
        assertEquals(0, refused.getBody().length);
    }

    @Test
    public void downloadsResumeAtOffsetAndAsyncRequestsReportProgress() throws Exception {
        // The file already holds the first 4 bytes, matching the offset 4 passed to downloadFile.
        File file = File.createTempFile("download", ".bin");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write("0123".getBytes(StandardCharsets.UTF_8));
        }
        final List<Integer> chunks = new ArrayList<>();
        final AtomicReference<HttpResponse> completed = new AtomicReference<>();
        // Count 2: complete is called once by the download (checked against its return value) and
        // once by the async PUT.
        final CountDownLatch done = new CountDownLatch(2);
        HttpProgressIntf progress = new HttpProgressIntf() {
            @Override
            public void dataAvailable(int bytes) {
                chunks.add(bytes);
            }

            @Override
            public void complete(HttpResponse response) {
                completed.set(response);
                done.countDown();
            }
        };
        // Offset 4 sends "bytes=4-", the server returns 6 bytes with status 206, and the file ends
        // up as "0123456789", so the bytes are written after the existing 4.
        HttpResponse response = new PlatformHttpSession().downloadFile(_base + "/file", file.getPath(), 4,
                new HashMap<String, String>(), 5, progress);
        assertEquals(206, response.getHttpCode());
        assertEquals(6, response.getBodySize());
        assertEquals(completed.get(), response);
        // However the body is split into chunks, their sizes add up to the 6 bytes received.
        assertEquals(6, chunks.stream().mapToInt(Integer::intValue).sum());
        assertArrayEquals("0123456789".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
        file.delete();

        PlatformHttpSession.sharedSession().executeAsyncRequest("PUT", _base + "/echo", new HashMap<String, String>(),
                "up".getBytes(StandardCharsets.UTF_8), 5, progress);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // No X-Test header was sent, so the echo's middle word is "null".
        assertEquals("PUT null up", new String(completed.get().getBody(), StandardCharsets.UTF_8));
    }

    private static PriorityQueueTask<String> task(final String name, int priority, final List<String> order,
                                                  final CountDownLatch gate) {
        return new PriorityQueueTask<String>(name, priority) {
            @Override
            public String access() {
                try {
                    // Only the first task waits, and for at most 5 s, so a missed countDown cannot
                    // hang the test.
                    if (gate != null) {
                        gate.await(5, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                order.add(name);
                return name;
            }
        };
    }
}
