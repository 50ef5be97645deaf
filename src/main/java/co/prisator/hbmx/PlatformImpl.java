/*
 * Gives the engine its Android platform services: threads, timers, main-thread and worker
 * dispatch, files, battery, device details, sockets and a prefixed key-value store. One
 * process-wide instance is built by initialize, which must run before getInstance, Assert or any
 * key-value call. Thread work is handed to plain threads, the shared main-looper Handler or the
 * task pool. Timers go through PlatformTimer's shared queue. Key-value calls add the "HBMX_"
 * prefix and then pass to PlatformKeyValueStore. Most services are handed out as a fresh object
 * per call, while the audio output and the carrier name are created once in the constructor.
 */
package co.prisator.hbmx;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import co.prisator.hbmx.http.PlatformHttpSession;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskManager;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlatformImpl implements PlatformCallbackIntf {
    private final Context _context;
    private final PlatformAudioOutput _audioOut;
    private final Environment _environment;
    private volatile String _carrier;

    /**
     * Replaced on every initialize call; getInstance returns null until the first one.
     */
    private static PlatformImpl _instance;
    /**
     * Bound to the main looper, so every runnable posted through it runs on the UI thread.
     */
    private static final Handler _uiHandler = new Handler(Looper.getMainLooper());

    private static final Logger Log = LoggerFactory.getLogger(PlatformImpl.class);

    /**
     * Kept in its own method so that the API 18 call is reached only behind the SDK check in
     * getFreeSpaceBytes.
     */
    @TargetApi(18)
    private long getAvailableBytesAPI18(StatFs statFs) throws Throwable {
        return statFs.getAvailableBytes();
    }

    private PlatformImpl(Context context, Environment environment) {
        _context = context;
        _environment = environment;

        _audioOut = new PlatformAudioOutput();

        // The carrier name is read once and cached.
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        _carrier = tm.getNetworkOperatorName();
    }

    /**
     * The store's init only builds an instance when none exists, so a second initialize replaces
     * this object but keeps the store tied to the first context.
     */
    public static synchronized void initialize(Context context, Environment environment) {
        _instance = new PlatformImpl(context, environment);
        PlatformKeyValueStore.init(context);
    }

    public static synchronized PlatformImpl getInstance() {
        return _instance;
    }

    /**
     * Has effect only in DEV builds and returns silently in any other build. It reads _instance,
     * so initialize must come first. A null message becomes "Failed Assert".
     */
    public static void Assert( boolean test, final String msg )
        throws AssertionError
    {
        if( _instance.getEnvironment().getBuildType() == BuildType.DEV ) {
            if( !test ) {
                throw new AssertionError(msg != null ? msg : "Failed Assert");
            }
        }
    }

    public Environment getEnvironment() {
        return _environment;
    }

    @Override
    public void startThread(RunnableIntf runnable) {
        // Each call starts a new unpooled thread, named after the runnable so that it can be
        // spotted in thread dumps.
        Thread thread = new Thread(() -> {
            runnable.run();
        });
        thread.setName(runnable.getName());
        thread.start();
    }

    @Override
    public void startHighPriorityThread(RunnableIntf runnable) {
        Thread thread = new Thread(() -> {
            runnable.run();
        });
        thread.setName(runnable.getName());
        // Thread priorities run from 1 to 10 with 5 as normal, so 9 is one step below the maximum.
        thread.setPriority(9);
        thread.start();
    }

    @Override
    public TimerIntf createTimer(int delayMillis, boolean startImmediately, boolean repeat, RunnableIntf runnable) {
        // startImmediately becomes the timer's fire-initial flag and repeat its recurring flag.
        // For example, 500, true, true fires at once and then every 500 ms.
        PlatformTimer timer = new PlatformTimer();
        timer.schedule(() -> {
            runnable.run();
        }, delayMillis, startImmediately, repeat);
        return timer;
    }

    @Override
    public String createTempFile() {
        String result = null;

        try {
            // A null suffix makes Java use ".tmp" in the default temp directory. Any failure is
            // swallowed and the method returns null.
            File file = File.createTempFile("hbcore", null);
            result = file.getAbsolutePath();
        } catch( Exception ignore ) {
        }

        return result;
    }

    @Override
    public HttpSessionIntf createHttpSession() {
        return new PlatformHttpSession();
    }

    @Override
    public WebSocketIntf createSocketConnection() {
        return new PlatformWebSocket();
    }

    /**
     * Always posts, even when the caller is already on the main thread, so the runnable runs later
     * and never inline.
     */
    public void runOnMain( Runnable runnable ) {
        _uiHandler.post(runnable);
    }

    @Override
    public void runOnMain(RunnableIntf runnable) {
        // Wraps the RunnableIntf so that it can go through the Handler overload above.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                runnable.run();
            }
        });
    }

    public void runOnMain( Runnable runnable, long millis ) {
        _uiHandler.postDelayed( runnable, millis );
    }

    @Override
    public boolean isRunningOnWorker() {
        return TaskManager.getInstance().isRunningOnTaskPool();
    }

    @Override
    public boolean isRunningOnMain() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    @Override
    public void runOnWorker(RunnableIntf runnable) {
        new Task<Void>() {
            @Override
            public Void access() {

                // The pooled thread takes the runnable's name while it runs and gets its own name
                // back afterwards.
                Thread runningThread = Thread.currentThread();
                String originalThreadName = runningThread.getName();
                runningThread.setName(runnable.getName());

                runnable.run();

                runningThread.setName(originalThreadName);

                return null;
            }
        }.submitOnNewThread();
    }

    @Override
    public SerialQueueIntf createSerialTaskQueue(String queueName) {
        return new SerialTaskQueue(queueName);
    }

    @Override
    public String pathForResource(String name) {
        return "";
    }

    @Override
    public String getDataDirectory() {
        return _context.getFilesDir().getAbsolutePath();
    }

    @Override
    public ArrayList<String> listFiles(String path, String regex) {
        File folder = new File(path);
        final ArrayList<String> list = new ArrayList<>();

        // A path that is missing or is not a directory yields an empty list.
        if (folder.isDirectory()) {
            final Pattern pattern = Pattern.compile(regex);

            // The filter is used only for its side effect of collecting full paths, and the array
            // that list returns is dropped. matches() needs the whole name to fit, so the regex
            // ".*\\.log" keeps "a.log" as "/data/a.log" when path is "/data", but not "a.log.bak".
            folder.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (pattern.matcher(name).matches()) {
                        list.add(dir + "/" + name);
                        return true;
                    }
                    return false;
                }
            });
        }

        return list;
    }

    @Override
    public boolean moveFile(String src, String dest) {
        File file = new File(src);
        File newFile = new File(dest);

        if (file.exists()) {
            // Make sure the directory exists.
            if (newFile.getParentFile().exists() || newFile.getParentFile().mkdirs()) {
                return file.renameTo(newFile);
            }
        }

        return false;
    }

    @Override
    public boolean createDirectory(String path) {
        File newDir = new File(path);

        // An existing path returns true; otherwise the result of mkdirs is returned, which also
        // creates missing parents.
        if (!newDir.exists()) {
            return newDir.mkdirs();
        }
        return true;
    }

    @Override
    public String getNetworkCarrierName() {
        return _carrier;
    }

    @Override
    public AudioOutputIntf getAudioOutput() {
        return _audioOut;
    }

    @Override
    public GLViewIntf getTestView() {
        return new PlatformTestView();
    }

    @Override
    public byte[] makeUuid() {
        // Random UUID packed as 16 big-endian bytes, most significant half first, because
        // ByteBuffer defaults to big-endian.
        UUID u = UUID.randomUUID();

        byte[] bytes = new byte[16];
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        bb.putLong(u.getMostSignificantBits());
        bb.putLong(u.getLeastSignificantBits());

        return bb.array();
    }

    @Override
    public int getMajorOSVersion() {
        // Returns the SDK API level, not the marketing version number.
        return Build.VERSION.SDK_INT;
    }

    @Override
    public int getMinorOSVersion() {
        return 0;
    }

    @Override
    public long getFreeSpaceBytes() {
        // Stays -1 if anything throws, including StatFs on an unreadable path.
        long result = -1;

        try {
            File rootEntry = _context.getFilesDir();
            StatFs stat = new StatFs(rootEntry.getPath());

            if (Build.VERSION.SDK_INT >= 18) {
                result = getAvailableBytesAPI18(stat);
            } else {
                @SuppressWarnings("deprecation")
                long freeBlocks = stat.getAvailableBlocks();

                @SuppressWarnings("deprecation")
                long blockSize = stat.getBlockSize();

                // Before API 18 the free space is blocks times block size, done in long
                // arithmetic; for example, 1000 blocks of 4096 bytes give 4,096,000.
                result = freeBlocks * blockSize;
            }
        } catch( Throwable t ) {
            Log.warn("Error getting free space", t );
        }

        return result;
    }

    @Override
    public int getBatteryLevel() {
        int result = 0;

        // With a null receiver nothing is registered; the last sticky battery broadcast comes
        // back.
        Intent intent = _context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Missing extras leave level or scale at -1, and the result stays 0. Integer division
        // truncates: level 45 of scale 50 gives 90, and 1 of 3 gives 33.
        if (level >= 0 && scale > 0) {
            result = (level * 100) / scale;
        }

        return result;
    }

    @Override
    public boolean isCharging() {
        // A null receiver just returns the sticky battery broadcast
        @SuppressWarnings("ConstantConditions")
        int batteryStatus = _context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                .getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        // A full battery also counts as charging.
        return batteryStatus == android.os.BatteryManager.BATTERY_STATUS_CHARGING ||
                batteryStatus == android.os.BatteryManager.BATTERY_STATUS_FULL;
    }

    @Override
    public boolean getKeyValueBoolean(String key) {
        // Every key gets the "HBMX_" prefix, so "volume" is stored as "HBMX_volume". Missing
        // values read as false, "" or 0.
        return PlatformKeyValueStore.getInstance().getBoolean("HBMX_" + key);
    }

    @Override
    public String getKeyValueString(String key) {
        return PlatformKeyValueStore.getInstance().getString("HBMX_" + key, "");
    }

    @Override
    public int getKeyValueInteger(String key) {
        return PlatformKeyValueStore.getInstance().getInteger("HBMX_" + key, 0);
    }

    @Override
    public void setKeyValueBoolean(String key, boolean value) {
        PlatformKeyValueStore.getInstance().setBoolean("HBMX_" + key, value);
    }

    @Override
    public void setKeyValueString(String key, String value) {
        PlatformKeyValueStore.getInstance().setString("HBMX_" + key, value);
    }

    @Override
    public void setKeyValueInteger(String key, int value) {
        PlatformKeyValueStore.getInstance().setInteger("HBMX_" + key, value);
    }

    @Override
    public ValueType getValueType(String key) {
        ValueType retVal = ValueType.NONE;

        PlatformKeyValueStore prefs = PlatformKeyValueStore.getInstance();

        // Probes the stored value as boolean, then integer, then string. SharedPreferences getters
        // throw ClassCastException when the stored type differs, so the first getter that doesn't
        // throw decides. A stored float, long or string set fails all three probes and ends as
        // NONE.
        try {
            @SuppressWarnings("UnusedAssignment")
            boolean isBool = prefs.getBoolean( "HBMX_" + key );
            retVal = ValueType.BOOLEAN;
        } catch( ClassCastException dontCare ) {
            try {
                @SuppressWarnings("UnusedAssignment")
                int isInt = prefs.getInteger( "HBMX_" + key );
                retVal = ValueType.INTEGER;
            } catch( ClassCastException ssdCare ) {
                try {
                    @SuppressWarnings("UnusedAssignment")
                    String isStr = prefs.getString( "HBMX_" + key );
                    retVal = ValueType.STRING;
                } catch( ClassCastException noCare ) {
                    retVal = ValueType.NONE;
                }
            }
        }

        return retVal;
    }
}
