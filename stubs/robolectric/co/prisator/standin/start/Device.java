/*
 * Stand-in for the phone the app runs on: Robolectric creates MPKApplication from the manifest, this class starts
 * the server stand-in at the app's config_api_host setting, launches MPKSplashActivity and then plays the part of
 * the system's activity manager (starting the activities the app asks for, handing results back, Back) while it
 * reads the commands of the README's start from standard input. Started by Start.main, not by the tests.
 */
package co.prisator.standin.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;

import co.prisator.anyvideo.kik.R;
import co.prisator.common.CommonApplication;
import co.prisator.common.utils.PhoneUtils;
import co.prisator.common.ui.screens.recorder.RecorderFragment;
import co.prisator.common.ui.widgets.GLTextureView;
import co.prisator.common.video.camera.CameraManager;
import co.prisator.common.video.camera.CameraPreviewRenderer;
import co.prisator.common.video.recorder.VideoRecorder;
import co.prisator.hbmx.PlatformKeyValueStore;
import co.prisator.hbmx.mp.ApplicationIntf;
import co.prisator.marcopolo.kik.ui.screens.splash.MPKSplashActivity;
import co.prisator.standin.server.DevicePhone;
import co.prisator.standin.server.ServerStandIn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The app's classes that read the time (System.currentTimeMillis, nanoTime) read the phone's clock, which wait moves
// (clock()); not those that look for their own members by reflection (feature flags, event-bus subscribers), where
// Robolectric's instrumentation adds some.
@Config(instrumentedPackages = {"co.prisator.common.models.", "co.prisator.common.utils.", "co.prisator.common.marcopolo.ui.",
        "co.prisator.common.marcopolo.services.", "co.prisator.common.marcopolo.notifications.",
        "co.prisator.common.marcopolo.invites.", "co.prisator.common.marcopolo.utils."})
public class Device {
    /** One started activity, with the request code its caller is waiting on (-1 when none). */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        /** True while another activity covers this one (paused and stopped). */
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    /** The people around the phone (OtherPhones), read from the start's working directory, the project's root. */
    static final String PEOPLE = "stubs/robolectric/co/prisator/standin/start/people.csv";
    /** How late the server answers on a slow network: past the core's slow mark, short of its requests' timeout. */
    static final long LATE_MS = 20000;

    private final List<Screen> _stack = new ArrayList<>();
    /** True after the Home key, until the app is brought back (its screen stays stopped under the launcher). */
    private boolean _background;
    private OtherPhones _others;
    private ServerStandIn _server;
    private final PrintStream _out = Start.OUT;
    private String _lastToast;
    private DevicePhone _phone;
    /** The renderers told of their surfaces (display). */
    private final Set<Object> _surfaces = Collections.newSetFromMap(new IdentityHashMap<>());
    private int _frames;
    /** The time a `wait` in seconds lets pass before the app may settle (ms). */
    private long _passing;
    /** How far `wait` has moved the phone's and the server's clocks ahead of this machine's (ms). */
    private long _waited;

    @Test
    public void run() throws Exception {
        clock();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        // The phone's own number; the app read the line number when it was created, before this ran.
        String ownNumber = System.getProperty("phone", "+14155550123");
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(ownNumber);
        CommonApplication.getEnvironment()._smsSupported = PhoneUtils.supportsTelephony(app);
        String host = app.getString(R.string.config_api_host);
        _phone = new DevicePhone(app);
        cameraAndMicrophone();
        storageAndApps(app);
        // The system's alarms go off when the clock reaches them.
        ShadowAlarmManager.setAutoSchedule(true);
        // The display's frames come as the clock reaches them, rather than moving the clock on for each, so an
        // animation takes its time (the in-app banner stays 3 s).
        ShadowChoreographer.setPaused(true);
        _others = new OtherPhones(_phone, ownNumber, new File(PEOPLE));
        _others.fillAddressBook();
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        ServerStandIn server = ServerStandIn.start(Integer.parseInt(host.substring(host.lastIndexOf(':') + 1)), _others);
        _server = server;
        _out.println("server stand-in at " + server.hostAndPort());
        httpProxy(server);
        try {
            if (System.getProperty("install", "").equals("old-app")) {
                OldInstall.leave(app, _others, server);
            }
            _others.seed(server, app.getCacheDir());
            start(launcherIntent(), -1);
            settle();
            // This phone has the profile screen switched on (a feature still under development, whose home menu
            // entry shows only with the flag on), as a developer's override in the core's experiment manager,
            // which keeps it in the app's key-value store once the app has initialised the core.
            ApplicationIntf.experimentManager().setFeatureManualOverride("userProfile", true);
            screen();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            _out.print("> ");
            _out.flush();
            while ((line = in.readLine()) != null) {
                // The command, its first argument (in quotes when it has spaces) and the rest of the line.
                Matcher m = Pattern.compile("\\s*(\\S*)\\s*(?:\"([^\"]*)\"|(\\S*))\\s*(.*)").matcher(line);
                m.matches();
                String first = m.group(2) != null ? m.group(2) : m.group(3);
                String[] words = m.group(4).isEmpty() ? first.isEmpty() ? new String[] {m.group(1)}
                        : new String[] {m.group(1), first} : new String[] {m.group(1), first, m.group(4)};
                if (words[0].equals("quit")) {
                    break;
                }
                try {
                    clock();
                    if (command(words)) {
                        settle();
                    }
                } catch (Exception | AssertionError e) {
                    _out.println("error: " + e);
                }
                _out.print("> ");
                _out.flush();
            }
        } finally {
            server.stop();
        }
    }

    /**
     * The phone's clock, which the app's classes read (see @Config), starts at this machine's time; before each
     * command it moves on to this machine's time and what `wait` added, as the server's clock does (the app orders
     * messages by their times); the work that falls due runs as the start settles.
     */
    private void clock() {
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + _waited);
    }

    /**
     * The phone's back and front cameras, microphone (a tone) and AAC encoder, as Robolectric's shadows. The app
     * looked for cameras when it was created, before this ran: its camera manager and key-value store start afresh.
     */
    public static void cameraAndMicrophone() {
        String aacEncoder = "OMX.google.aac.encoder";
        for (int id = 0; id < 2; id++) {
            boolean back = id == 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = back ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
            // Robolectric's camera keeps its parameters per camera id; a real one also reports its thumbnail size,
            // and its flash: the back one's has a torch, the front one has none
            Camera camera = Camera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            parameters.set("jpeg-thumbnail-width", 160);
            parameters.set("jpeg-thumbnail-height", 120);
            parameters.set("jpeg-thumbnail-size-values", "160x120,0x0");
            if (back) {
                parameters.set("flash-mode-values", "off,auto,on,torch");
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            } else {
                parameters.remove("flash-mode-values");
                parameters.remove("flash-mode");
            }
            camera.setParameters(parameters);
            camera.release();
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadowCharacteristics = Shadow.extract(characteristics);
            shadowCharacteristics.set(CameraCharacteristics.LENS_FACING,
                    back ? CameraMetadata.LENS_FACING_BACK : CameraMetadata.LENS_FACING_FRONT);
            shadowCharacteristics.set(CameraCharacteristics.SENSOR_ORIENTATION, back ? 90 : 270);
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.hardware.camera2.CameraManager.class))
                    .addCamera(String.valueOf(id), characteristics);
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(aacEncoder).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1)).build())
                .build());
        ShadowMediaCodec.addEncoder(aacEncoder, new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            short t;

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i + 1 < sizeInBytes; i += 2) {
                    short sample = (short) (Math.sin(t++ / 10.0) * 8000);
                    buffer.put((byte) sample).put((byte) (sample >> 8));
                }
                // a microphone gives 44100 16-bit mono samples a second, little-endian
                LockSupport.parkNanos(sizeInBytes * 1_000_000_000L / (44100 * 2));
                return sizeInBytes;
            }
        });
        ReflectionHelpers.setStaticField(CameraManager.class, "_instance", null);
        ReflectionHelpers.setStaticField(PlatformKeyValueStore.class, "_instance", null);
    }

    /**
     * What else a phone has: external storage, mounted, with its media store; the disk space of a phone with 8 GB,
     * 4 GB of it free; one other app, a messenger that takes shared text (ACTION_SEND text/plain).
     */
    public static void storageAndApps(Application app) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
        int gigabyte = (1 << 30) / ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats("/", 8 * gigabyte, 4 * gigabyte, 4 * gigabyte);
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.whatsapp";
        messenger.applicationInfo = new ApplicationInfo();
        messenger.applicationInfo.packageName = messenger.packageName;
        messenger.applicationInfo.nonLocalizedLabel = "WhatsApp";
        shadowOf(app.getPackageManager()).installPackage(messenger);
        ComponentName share = new ComponentName(messenger.packageName, messenger.packageName + ".ShareActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(share).nonLocalizedLabel = "WhatsApp";
        IntentFilter text = new IntentFilter(Intent.ACTION_SEND);
        text.addCategory(Intent.CATEGORY_DEFAULT);
        text.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(share, text);
    }

    /**
     * The phone's HTTP proxy setting, as the system hands it to the app's process: the server stand-in, for every
     * host but this machine (the service's static content host is reached so).
     */
    public static void httpProxy(ServerStandIn server) {
        String[] hostAndPort = server.hostAndPort().split(":");
        android.net.Proxy.setHttpProxyConfiguration(android.net.ProxyInfo.buildDirectProxy(hostAndPort[0],
                Integer.parseInt(hostAndPort[1]), List.of("localhost", "127.0.0.1")));
    }

    /** Runs one command; true when the app may have work to do after it. */
    private boolean command(String[] words) throws Exception {
        switch (words[0]) {
            case "":
                return false;
            case "screen":
                screen();
                return false;
            case "tap":
                tap(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 0);
                return true;
            case "hold": {
                // A long press: the view, or the nearest one around it that takes long presses.
                View view = find(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 0);
                View v = view;
                while (v != null && !v.isLongClickable()) {
                    v = v.getParent() instanceof View ? (View) v.getParent() : null;
                }
                (v != null ? v : view).performLongClick();
                return true;
            }
            case "swipe":
                swipe(find(words[1]), words.length > 2 ? words[2] : "");
                return true;
            case "type":
                type((TextView) (words[1].equals("focused") ? focused() : find(words[1])), words.length > 2 ? words[2] : "");
                return true;
            case "back":
                back();
                return true;
            case "home":
                // The Home key: the app's screen is stopped under the launcher, and the system tells the app
                // that its UI is hidden.
                if (!_stack.isEmpty() && !top().stopped) {
                    top().controller.pause().stop();
                    top().stopped = true;
                }
                _background = true;
                RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
                return true;
            case "icon":
                // The launcher's icon: the app's task comes back as it was left, or the app starts anew.
                _background = false;
                if (_stack.isEmpty()) {
                    start(launcherIntent(), -1);
                } else if (top().stopped) {
                    bringBack(top());
                }
                return true;
            case "link": {
                // A link opened outside the app: the system starts the activity whose filter takes it.
                Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(words[1])).addCategory(Intent.CATEGORY_BROWSABLE)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ResolveInfo taker = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
                if (taker != null) {
                    view.setClassName(taker.activityInfo.packageName, taker.activityInfo.name);
                }
                start(view, -1);
                return true;
            }
            case "wait":
                if (words[1].endsWith("s")) {
                    // Seconds pass as the app runs, as after a command (a recording goes on).
                    _passing = Long.parseLong(words[1].substring(0, words[1].length() - 1)) * 1000;
                    return true;
                }
                // Time passes (minutes): the app's delayed work runs and the alarms that fall due go off.
                ShadowLooper.idleMainLooper(Long.parseLong(words[1]), TimeUnit.MINUTES);
                _waited += TimeUnit.MINUTES.toMillis(Long.parseLong(words[1]));
                _server.advance(TimeUnit.MINUTES.toMillis(Long.parseLong(words[1])));
                return true;
            case "network": {
                // Wi-Fi comes or goes, and the system tells the apps that listen for connectivity changes. A slow
                // one: the phone changes to a Wi-Fi on which the server answers late, until the network is on or off.
                boolean slow = words[1].equals("slow");
                _server.answerLate(slow ? LATE_MS : 0);
                if (slow) {
                    wifi(false);
                    ShadowLooper.idleMainLooper();
                }
                wifi(slow || words[1].equals("on"));
                return true;
            }
            case "send":
                _others.send(words[1], words.length > 2 ? words[2] : null, RuntimeEnvironment.getApplication().getCacheDir());
                return true;
            case "open":
            case "watch":
            case "close":
                _others.presence(words[0], words[1]);
                return true;
            case "unsend":
                _others.unsend(words[1]);
                return true;
            case "rename": {
                // rename NAME GROUP NEWTITLE, the group's title in quotes when it has spaces
                Matcher group = Pattern.compile("(?:\"([^\"]*)\"|(\\S+))\\s+(.+)").matcher(words.length > 2 ? words[2] : "");
                if (!group.matches()) {
                    throw new IllegalArgumentException("rename NAME GROUP NEWTITLE");
                }
                _others.rename(words[1], group.group(1) != null ? group.group(1) : group.group(2), group.group(3));
                return true;
            }
            case "join":
                _others.join(words[1]);
                return true;
            case "publish":
                _server.publishMeta(words[1], new JSONObject(words[2]));
                return false;
            case "shot":
                shot(words[1]);
                return false;
            default:
                _out.println("commands: screen, tap ID|\"TEXT\"|notification [N], hold ID|\"TEXT\" [N], swipe ID left|right|up|down,"
                        + " type ID|focused TEXT,"
                        + " back, home, icon, link URL, wait MINUTES|SECONDSs, network on|off|slow, send NAME [GROUP], publish NAME JSON,"
                        + " open|watch|close NAME, unsend NAME, rename NAME GROUP NEWTITLE, join NAME,"
                        + " shot FILE.png, quit");
                return false;
        }
    }

    private static void wifi(boolean on) {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on);
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(on ? wifi : null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
    }

    /** The intent the launcher's icon sends. */
    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setClass(RuntimeEnvironment.getApplication(), MPKSplashActivity.class);
    }

    /** The Back key: the topmost dialog or popup that takes keys gets it, else the top activity. */
    private void back() {
        if (_background) {
            return;
        }
        for (View window : roots()) {
            if (window == top().activity().getWindow().getDecorView()) {
                break;
            }
            if ((((WindowManager.LayoutParams) window.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                long now = android.os.SystemClock.uptimeMillis();
                window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
                window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
                return;
            }
        }
        top().activity().onBackPressed();
    }

    /**
     * Runs the main looper and the app's waiting work until nothing changes for a while (after `wait 5s`, not
     * before those seconds have passed). While the camera's frames go into a recording, the recorder's reports of
     * its progress don't count, and half a second without anything else will do: a command doesn't hold it up.
     */
    private void settle() throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        long passed = quietSince + _passing;
        long end = passed + 15000;
        _passing = 0;
        while (System.currentTimeMillis() < end && (System.currentTimeMillis() < passed
                || System.currentTimeMillis() - quietSince < (recording() ? 500 : 3500))) {
            boolean busy = mainLooperBusy() || workersRunning();
            // The app's clock moves with the real one, so its delayed work and animations run.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            _phone.startServices();
            busy |= followActivities();
            display();
            cameraSensor();
            if (busy) {
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(_lastToast)) {
            _out.println("toast: " + toast);
        }
        _lastToast = toast;
    }

    /**
     * The display's part, where Robolectric has no EGL, so GL texture views never get their surfaces: a shown
     * GLTextureView's renderer is told its surface was created and sized, as its GL thread's first frame does
     * (nothing is drawn). A camera preview renders through GL filters that can't run here: its renderer is given
     * instead what their set-up makes for the camera, the SurfaceTexture of its input, so the preview starts.
     */
    private void display() {
        if (_stack.isEmpty()) {
            return;
        }
        List<View> views = new ArrayList<>();
        textureViews(top().activity().getWindow().getDecorView(), views);
        for (View view : views) {
            Object renderer = ReflectionHelpers.getField(view, "_renderer");
            if (renderer == null || !_surfaces.add(renderer)) {
                continue;
            }
            GLTextureView.Renderer r = (GLTextureView.Renderer) renderer;
            if (renderer instanceof CameraPreviewRenderer) {
                synchronized (renderer) {
                    ReflectionHelpers.setField(renderer, "_inputSurfaceTexture", new SurfaceTexture(0));
                }
                ((CameraPreviewRenderer) renderer).onSurfaceCreated();
            } else {
                r.onSurfaceCreated(null, null);
            }
            r.onSurfaceChanged(null, Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
        }
    }

    private static boolean recorderRecording(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment != null && (fragment instanceof RecorderFragment && fragment.isVisible()
                    && ((RecorderFragment) fragment).isRecording() || recorderRecording(fragment.getChildFragmentManager()))) {
                return true;
            }
        }
        return false;
    }

    private static void textureViews(View view, List<View> found) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof GLTextureView) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                textureViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /**
     * The camera's sensor: an open camera with its preview started and a preview callback fills the first of the
     * buffers the app queued (addCallbackBuffer) with an NV21 frame of its preview size and hands it over, as the
     * real camera does; with no callback or no buffer queued the frame is dropped (a buffer too small is handed
     * over as null).
     */
    private void cameraSensor() {
        CameraManager manager = CameraManager.getInstance();
        Camera camera = ReflectionHelpers.getField(manager, "_camera");
        if (camera == null) {
            return;
        }
        ShadowCamera shadow = shadowOf(camera);
        Camera.Size size = camera.getParameters().getPreviewSize();
        if (size == null || !shadow.isPreviewing() || ReflectionHelpers.getField(shadow, "previewCallback") == null) {
            return;
        }
        byte[] frame;
        // the app queues its buffers from the encoder's thread too, under the camera manager's lock
        synchronized (manager) {
            List<byte[]> buffers = ReflectionHelpers.getField(shadow, "callbackBuffers");
            if (buffers.isEmpty()) {
                return;
            }
            frame = buffers.remove(0);
        }
        if (frame.length < size.width * size.height * 3 / 2) {
            shadow.invokePreviewCallback(null);
            return;
        }
        java.util.Arrays.fill(frame, 0, size.width * size.height, (byte) (16 + (_frames++ % 200)));
        java.util.Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        shadow.invokePreviewCallback(frame);
    }

    /** True while a shown recorder puts the camera's frames into a recording that the app has not yet stopped. */
    private boolean recording() {
        return !_stack.isEmpty() && top().activity() instanceof FragmentActivity && CommonApplication.getInstance().isRecording()
                && recorderRecording(((FragmentActivity) top().activity()).getSupportFragmentManager());
    }

    /**
     * True when the main looper has work due, other than what a recorder posts while it records (its progress,
     * four times a second, for as long as the camera's frames go into the recording).
     */
    private boolean mainLooperBusy() {
        if (shadowOf(Looper.getMainLooper()).isIdle()) {
            return false;
        }
        if (!recording()) {
            return true;
        }
        MessageQueue queue = Looper.getMainLooper().getQueue();
        synchronized (queue) {
            for (Message m = ReflectionHelpers.getField(queue, "mMessages");
                    m != null && m.getWhen() <= SystemClock.uptimeMillis(); m = ReflectionHelpers.getField(m, "next")) {
                if (m.getCallback() == null || !m.getCallback().getClass().getName().startsWith(VideoRecorder.class.getName() + "$")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True while one of the app's worker threads (or the server stand-in's) is running rather than waiting. */
    private static boolean workersRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            if (thread.getState() == Thread.State.RUNNABLE && (name.startsWith("Task pool")
                    || name.startsWith("Priority queue") || name.startsWith("server-stand-in"))) {
                return true;
            }
        }
        return false;
    }

    /** Starts what the app asked for and closes what it finished; true when anything changed. */
    private boolean followActivities() {
        boolean changed = false;
        // Robolectric keeps each start twice: in the application's list and, with its request code, in the
        // instrumentation's list for results, the newest last. Each is taken once, from the second, oldest first.
        Object instrumentation = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
        while (true) {
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            for (ShadowActivity.IntentForResult next; (next = ReflectionHelpers.callInstanceMethod(instrumentation,
                    "getNextStartedActivityForResult")) != null; ) {
                started.add(0, next);
            }
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            if (started.isEmpty()) {
                break;
            }
            for (ShadowActivity.IntentForResult next : started) {
                start(next.intent, next.requestCode);
            }
            changed = true;
        }
        for (int i = _stack.size() - 1; i >= 0; i--) {
            Screen screen = _stack.get(i);
            if (screen.activity().isFinishing()) {
                finish(i);
                changed = true;
            }
        }
        return changed;
    }

    private void start(Intent intent, int requestCode) {
        if (intent.getComponent() == null
                || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            _out.println("outside the app: " + intent + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
            return;
        }
        _background = false;
        String name = intent.getComponent().getClassName();
        Screen top = _stack.isEmpty() ? null : top();
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                || launchMode(intent) == ActivityInfo.LAUNCH_SINGLE_TOP;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = _stack.size() - 1; i >= 0 && !_stack.get(i).activity().getClass().getName().equals(name); i--) {
                _stack.get(i).activity().finish();
            }
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (Screen screen : _stack) {
                screen.activity().finish();
            }
        }
        if (top != null && singleTop && !top.activity().isFinishing()
                && top.activity().getClass().getName().equals(name)) {
            top.controller.newIntent(intent);
            if (top.stopped) {
                bringBack(top);
            }
            return;
        }
        if (top != null && !top.stopped) {
            top.controller.pause().stop();
            top.stopped = true;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            _stack.add(new Screen(controller, requestCode));
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Closes the activity at index i and hands its result to the one below, which comes back to the front. */
    private void finish(int i) {
        Screen screen = _stack.remove(i);
        Activity done = screen.activity();
        if (!screen.stopped) {
            screen.controller.pause().stop();
        }
        screen.controller.destroy();
        if (i == _stack.size() && !_stack.isEmpty()) {
            Screen below = top();
            if (screen.requestCode >= 0) {
                ReflectionHelpers.callInstanceMethod(below.activity(), "onActivityResult",
                        ClassParameter.from(int.class, screen.requestCode),
                        ClassParameter.from(int.class, shadowOf(done).getResultCode()),
                        ClassParameter.from(Intent.class, shadowOf(done).getResultIntent()));
            }
            if (!below.activity().isFinishing() && !_background) {
                bringBack(below);
            }
        }
    }

    /** A stopped activity comes back to the front. */
    private static void bringBack(Screen screen) {
        screen.controller.restart().start().resume();
        screen.stopped = false;
    }

    private int launchMode(Intent intent) {
        try {
            return RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(intent.getComponent(), 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            return ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    private Screen top() {
        return _stack.get(_stack.size() - 1);
    }

    /**
     * The windows a person sees, the topmost first: those the top activity shows over its own (dialogs, popup
     * menus, drop-downs, views the app adds through the window manager), then the top activity's window.
     */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        if (_stack.isEmpty() || _background) {
            return roots;
        }
        Activity activity = top().activity();
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        for (View window : windows.getViews()) {
            if (window.getVisibility() == View.VISIBLE && owner(window.getContext()) == activity) {
                roots.add(0, window);
            }
        }
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    /** The activity a window's context belongs to (an activity's own window has a context of its own). */
    private static Activity owner(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The field that has the focus, in the topmost window that holds one. */
    private View focused() {
        for (View root : roots()) {
            View field = root.findFocus();
            if (field instanceof TextView) {
                return field;
            }
        }
        throw new IllegalArgumentException("no field has the focus");
    }

    private View find(String idName) {
        return find(idName, 0);
    }

    /** The index-th visible view (0-based, in the order screen lists them) with that id name. */
    private View find(String idName, int index) {
        List<View> found = new ArrayList<>();
        for (View root : roots()) {
            collect(root, idName, found);
        }
        if (index >= found.size()) {
            throw new IllegalArgumentException("no visible view with id " + idName + (index > 0 ? " " + index : ""));
        }
        return found.get(index);
    }

    private void collect(View view, String idName, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (idName == null ? idName(view) != null : idName.equals(idName(view)) || idName.equals(label(view))
                || idName.equals(menuItemIdName(view))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), idName, found);
            }
        }
    }

    /**
     * Taps the index-th visible view with that id name (a list row: its list's item click), or else the top
     * activity's visible options-menu item with that id name.
     */
    /**
     * Typing as a person does: the field has the focus, takes the text, and the keyboard's action key (the
     * field's own action, or as the keyboard picks for a one-line field without one: Next where a field follows,
     * else Done) ends it.
     */
    private static void type(TextView field, String text) {
        if (field.isFocusableInTouchMode() && field.isEnabled() && !field.isFocused()) {
            field.requestFocus();
        }
        field.setText(text);
        int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
        if (action == EditorInfo.IME_ACTION_UNSPECIFIED) {
            if ((field.getInputType() & EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE) != 0) {
                return;
            }
            action = field.focusSearch(View.FOCUS_FORWARD) != null ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE;
        }
        if (action != EditorInfo.IME_ACTION_NONE) {
            field.onEditorAction(action);
        }
    }

    private void tap(String idName, int index) throws PendingIntent.CanceledException {
        if (idName.equals("notification")) {
            // As the status bar does: the notification's content intent is sent, and an auto-cancel one goes.
            android.service.notification.StatusBarNotification shown = notifications()[index];
            shown.getNotification().contentIntent.send();
            if ((shown.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).cancel(shown.getTag(), shown.getId());
            }
            return;
        }
        List<View> found = new ArrayList<>();
        for (View root : roots()) {
            collect(root, idName, found);
        }
        if (index < found.size()) {
            // A finger down and up at the view's centre: what is there in its window takes the touch.
            View view = found.get(index);
            touch(view, view.getWidth() / 2f, view.getHeight() / 2f, 0, 0, 0);
            return;
        }
        if (index == 0) {
            for (View root : roots()) {
                if (tapSpan(root, idName)) {
                    return;
                }
            }
            for (Menu menu : menus()) {
                MenuItem item = menu.findItem(idOf(idName));
                if (item != null && item.isVisible()) {
                    if (!item.isEnabled()) {
                        throw new IllegalArgumentException("menu item " + idName + " is disabled");
                    }
                    menu.performIdentifierAction(item.getItemId(), 0);
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no visible view or menu item with id " + idName + (index > 0 ? " " + index : ""));
    }

    /**
     * A finger on the view's window: down at (x, y) in the view, drawn by (dx, dy) in that many moves and lifted
     * there; each event goes to the window's root view, as the system hands it over, and the clock moves 10 ms
     * between them (the main looper runs), so what measures a drag's speed (a fling) sees one.
     */
    private static void touch(View view, float x, float y, float dx, float dy, int moves) {
        View root = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        android.graphics.Rect shown = new android.graphics.Rect();
        if (!view.getGlobalVisibleRect(shown) || !shown.contains((int) (at[0] + x), (int) (at[1] + y))) {
            // out of sight in a scrolling parent: brought into view first, as a person scrolls to it
            view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
            ShadowLooper.idleMainLooper();
            view.getLocationInWindow(at);
        }
        x += at[0];
        y += at[1];
        long down = android.os.SystemClock.uptimeMillis();
        dispatch(root, down, android.view.MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= moves; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            dispatch(root, down, android.view.MotionEvent.ACTION_MOVE, x + dx * i / moves, y + dy * i / moves);
        }
        dispatch(root, down, android.view.MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private static void dispatch(View root, long down, int action, float x, float y) {
        android.view.MotionEvent event = android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                action, x, y, 0);
        event.setSource(android.view.InputDevice.SOURCE_TOUCHSCREEN);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A drag across the view (its middle 90%) in that direction (left, right, up, down), as a finger swipes. */
    private static void swipe(View view, String direction) {
        float w = view.getWidth() * 0.9f;
        float h = view.getHeight() * 0.9f;
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        switch (direction) {
            case "left":
                touch(view, cx + w / 2, cy, -w, 0, 10);
                break;
            case "right":
                touch(view, cx - w / 2, cy, w, 0, 10);
                break;
            case "up":
                touch(view, cx, cy + h / 2, 0, -h, 10);
                break;
            case "down":
                touch(view, cx, cy - h / 2, 0, h, 10);
                break;
            default:
                throw new IllegalArgumentException("swipe ID left|right|up|down");
        }
    }

    /**
     * A tap on the clickable span (a link) with that text inside a longer text under view, at the span's place in
     * the text's layout, which the text's movement method reads; false when no shown text has such a span.
     */
    private static boolean tapSpan(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText() instanceof android.text.Spanned
                && ((TextView) view).getLayout() != null) {
            TextView field = (TextView) view;
            android.text.Spanned spanned = (android.text.Spanned) field.getText();
            for (android.text.style.ClickableSpan span : spanned.getSpans(0, spanned.length(), android.text.style.ClickableSpan.class)) {
                int start = spanned.getSpanStart(span);
                int end = spanned.getSpanEnd(span);
                if (spanned.subSequence(start, end).toString().equals(text)) {
                    android.text.Layout layout = field.getLayout();
                    int middle = (start + end) / 2;
                    int line = layout.getLineForOffset(middle);
                    touch(field, field.getTotalPaddingLeft() - field.getScrollX() + layout.getPrimaryHorizontal(middle),
                            field.getTotalPaddingTop() - field.getScrollY() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f,
                            0, 0, 0);
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapSpan(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int idOf(String idName) {
        Application app = RuntimeEnvironment.getApplication();
        return app.getResources().getIdentifier(idName, "id", app.getPackageName());
    }

    /**
     * The menus a person can open on the top activity: those of its visible toolbars (the action bar's holds
     * the options menu), or, in a window without toolbars, the options menu as Robolectric saw it created.
     */
    private List<Menu> menus() {
        List<Menu> menus = new ArrayList<>();
        if (_stack.isEmpty() || _background) {
            return menus;
        }
        Activity activity = top().activity();
        List<android.support.v7.widget.Toolbar> toolbars = new ArrayList<>();
        toolbars(activity.getWindow().getDecorView(), toolbars);
        for (android.support.v7.widget.Toolbar toolbar : toolbars) {
            if (toolbar.isShown() && !menus.contains(toolbar.getMenu())) {
                menus.add(toolbar.getMenu());
            }
        }
        if (toolbars.isEmpty() && shadowOf(activity).getOptionsMenu() != null) {
            menus.add(shadowOf(activity).getOptionsMenu());
        }
        return menus;
    }

    private static void toolbars(View view, List<android.support.v7.widget.Toolbar> found) {
        if (view instanceof android.support.v7.widget.Toolbar) {
            found.add((android.support.v7.widget.Toolbar) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                toolbars(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** What a person reads on a view: its text, or else its content description. */
    private static String label(View view) {
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        CharSequence label = text != null && text.length() > 0 ? text : view.getContentDescription();
        return label != null ? label.toString() : null;
    }

    /** The id name of the menu item that a popup menu's row shows, or null for any other view. */
    private static String menuItemIdName(View view) {
        if (!(view.getParent() instanceof AdapterView)) {
            return null;
        }
        AdapterView<?> list = (AdapterView<?>) view.getParent();
        int position = list.getPositionForView(view);
        Object item = position == AdapterView.INVALID_POSITION ? null : list.getItemAtPosition(position);
        if (!(item instanceof MenuItem) || ((MenuItem) item).getItemId() <= 0) {
            return null;
        }
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(((MenuItem) item).getItemId());
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID || view.getId() == 0) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException unnamed) {
            return null;
        }
    }

    private static android.service.notification.StatusBarNotification[] notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getActiveNotifications();
    }

    private void screen() {
        _out.println("activity: " + (_stack.isEmpty() ? "none" : top().activity().getClass().getName())
                + (_background ? " (in the background: the launcher shows)" : ""));
        List<View> named = new ArrayList<>();
        for (View root : roots()) {
            collect(root, null, named);
        }
        Map<String, Integer> counts = new HashMap<>();
        for (View view : named) {
            counts.merge(idName(view), 1, Integer::sum);
        }
        Map<String, Integer> seen = new HashMap<>();
        for (View root : roots()) {
            print(root, "  ", counts, seen);
        }
        for (Menu menu : menus()) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible() && item.getItemId() != 0 && item.getItemId() != View.NO_ID) {
                    _out.println("  menu " + RuntimeEnvironment.getApplication().getResources()
                            .getResourceEntryName(item.getItemId()) + " \"" + item.getTitle() + "\""
                            + (item.isEnabled() ? "" : " (disabled)"));
                }
            }
        }
        android.service.notification.StatusBarNotification[] shown = notifications();
        for (int i = 0; i < shown.length; i++) {
            Bundle extras = shown[i].getNotification().extras;
            _out.println("  notification " + i + " \"" + extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
                    + extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
        }
    }

    /** Prints the view and its visible children; an id that repeats on the screen gets its index (tap ID N). */
    private void print(View view, String indent, Map<String, Integer> counts, Map<String, Integer> seen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(view);
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        boolean focusedField = view.isFocused() && view instanceof android.widget.EditText;
        if (id != null || (text != null && text.length() > 0) || focusedField) {
            if (id != null && counts.get(id) > 1) {
                int n = seen.merge(id, 1, Integer::sum) - 1;
                id = id + " " + n;
            }
            StringBuilder line = new StringBuilder(indent).append(id != null ? id : "-").append(' ')
                    .append(view.getClass().getSimpleName());
            if (text != null && text.length() > 0) {
                line.append(" \"").append(text).append('"');
            }
            if (view instanceof Checkable) {
                line.append(((Checkable) view).isChecked() ? " [on]" : " [off]");
            }
            if (!view.isEnabled()) {
                line.append(" (disabled)");
            }
            if (focusedField) {
                line.append(" (focused)");
            }
            _out.println(line);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ", counts, seen);
            }
        }
    }

    private void shot(String file) throws Exception {
        View root = roots().get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        _out.println("wrote " + file);
    }
}
