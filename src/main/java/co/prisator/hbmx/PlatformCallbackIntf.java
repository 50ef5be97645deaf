/*
 * Declares the services a platform layer must supply. These cover thread and task scheduling, file
 * and resource paths, timers, key-value storage, device and OS status, and UUID bytes. It also
 * requires factories for HTTP sessions, web sockets, a test view and audio output. The interface
 * holds no state; each implementation decides how these calls behave and on which threads.
 */
package co.prisator.hbmx;

import java.util.ArrayList;

public interface PlatformCallbackIntf {
    void startThread(RunnableIntf runnable);
    void startHighPriorityThread(RunnableIntf runnable);
    void runOnMain(RunnableIntf task);
    void runOnWorker(RunnableIntf task);
    SerialQueueIntf createSerialTaskQueue(String queueName);
    boolean isRunningOnWorker();
    boolean isRunningOnMain();

    String pathForResource(String resourceName);
    String getDataDirectory();
    String createTempFile();
    boolean createDirectory(String path);
    boolean moveFile(String fromPath, String toPath);

    TimerIntf createTimer(int interval, boolean repeat, boolean callImmediately, RunnableIntf runnable);

    String getKeyValueString(String key);
    boolean getKeyValueBoolean(String key);
    int getKeyValueInteger(String key);
    void setKeyValueString(String key, String value);
    void setKeyValueBoolean(String key, boolean value);
    void setKeyValueInteger(String key, int value);

    String getNetworkCarrierName();
    int getMajorOSVersion();
    int getMinorOSVersion();
    long getFreeSpaceBytes();
    int getBatteryLevel();
    boolean isCharging();

    ArrayList<String> listFiles(String directoryPath, String suffix);

    byte[] makeUuid();

    GLViewIntf getTestView();
    HttpSessionIntf createHttpSession();
    WebSocketIntf createSocketConnection();
    ValueType getValueType(String key);
    AudioOutputIntf getAudioOutput();
}
