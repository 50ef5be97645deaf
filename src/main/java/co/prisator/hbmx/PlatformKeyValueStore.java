/*
 * Wraps one private SharedPreferences file, named after the app package, as a process-wide store
 * with typed getters and setters. Objects are kept as Java-serialized bytes in Base64 inside a
 * string entry. init must run before getInstance. Writes go through apply, except clear, which
 * uses commit.
 */
package co.prisator.hbmx;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlatformKeyValueStore {

    private static final Logger Log = LoggerFactory.getLogger(PlatformKeyValueStore.class);

    private static PlatformKeyValueStore _instance;
    private SharedPreferences _sharedPreferences;

    /**
     * The first call wins, and later calls with another context are ignored.
     */
    public static synchronized void init(Context context) {
        if(_instance == null)
          _instance = new PlatformKeyValueStore(context);
    }

    public static synchronized PlatformKeyValueStore getInstance() {
        if (_instance == null) {
            // Fails fast instead of handing out null when init has not run.
            throw new RuntimeException("Getting the Preferences instance before it's been initialized");
        }

        return _instance;
    }

    private PlatformKeyValueStore(Context context) {
        _sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key) {
        return _sharedPreferences.getBoolean(key, false);
    }

    @SuppressLint("CommitPrefEdits")
    public void setBoolean(String key, boolean value) {
        // apply updates the in-memory values at once and writes them to disk in the background.
        _sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public float getFloat(String key) {
        return _sharedPreferences.getFloat(key, 0.0f);
    }

    @SuppressLint("CommitPrefEdits")
    public void setFloat(String key, float value) {
        _sharedPreferences.edit().putFloat(key, value).apply();
    }

    public long getLong(String key) {
        return _sharedPreferences.getLong(key, 0);
    }

    @SuppressLint("CommitPrefEdits")
    public void setLong(String key, long value) {
        _sharedPreferences.edit().putLong(key, value).apply();
    }

    public int getInteger(String key) {
        return getInteger(key, 0);
    }

    public int getInteger(String key, int defaultValue) {
        return _sharedPreferences.getInt(key, defaultValue);
    }

    @SuppressLint("CommitPrefEdits")
    public void setInteger(String key, int value) {
        _sharedPreferences.edit().putInt(key, value).apply();
    }

    public String getString(String key) {
        return _sharedPreferences.getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return _sharedPreferences.getString(key, defaultValue);
    }

    @SuppressLint("CommitPrefEdits")
    public void setString(String key, String value) {
        _sharedPreferences.edit().putString(key, value).apply();
    }

    public Object getObject(String key) {
        return getObject(key, true);
    }

    /**
     * Returns null when the key is absent, when the Base64 is bad or when deserialization fails.
     * Passing false for logErrors lets callers that expect such failures skip the error log.
     */
    public Object getObject(String key, boolean logErrors) {
        Object obj = null;

        String objString = getString(key);

        if (objString != null) {
            try {
                byte[] objBuffer = Base64.decode(objString, Base64.DEFAULT);
                ByteArrayInputStream bis = new ByteArrayInputStream(objBuffer);
                ObjectInputStream ois = new ObjectInputStream(bis);
                obj = ois.readObject();

            } catch (Exception e) {
                if (logErrors) {
                    Log.error("Error getting object", e);
                }
            }
        }

        return obj;
    }

    /**
     * Serializes, Base64-encodes and stores the result as a string under key, so getString on the
     * same key returns the encoded text. On failure the error is logged and nothing is written.
     */
    public void setObject(String key, Object obj) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(obj);
            oos.flush();
            String objString = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
            setString(key, objString);
        } catch (Exception e) {
            Log.error("Error setting object", e);
        }
    }

    public void increment(String key) {
        // A missing key starts at 0, so the first increment stores 1.
        int counter = getInteger(key, 0);
        ++counter;
        setInteger(key, counter);
    }

    public boolean contains(String key) {
        return _sharedPreferences.contains(key);
    }

    @SuppressLint("CommitPrefEdits")
    public void remove(String key) {
        _sharedPreferences.edit().remove(key).apply();
    }

    @SuppressLint("CommitPrefEdits")
    public void clear() {
        // commit writes to disk synchronously before returning.
        _sharedPreferences.edit().clear().commit();
    }
}
