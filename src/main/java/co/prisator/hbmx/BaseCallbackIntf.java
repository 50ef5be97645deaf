/*
 * Declares the callback through which log messages are delivered.
 */
package co.prisator.hbmx;

public interface BaseCallbackIntf {

    public void logPrint(LogLevel level, String fileName, int lineNumber, String functionName, String message);

}
