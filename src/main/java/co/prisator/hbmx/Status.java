/*
 * Holds one error report: an error code, a message, a source file and line, and a map of extra
 * string details, all set once in the constructor and read through getters; toString prints every
 * field.
 */
package co.prisator.hbmx;

import java.util.HashMap;

public final class Status {
    final ErrorCode mCode;
    final String mMessage;
    final String mFile;
    final int mLine;
    /**
     * Kept as the caller's own map, not copied, and getInfo hands back that same map, so changes
     * made through either reference show up in this Status.
     */
    final HashMap<String,String> mInfo;

    public Status(ErrorCode mCode, String mMessage, String mFile, int mLine, HashMap<String,String> mInfo) {
        this.mCode = mCode;
        this.mMessage = mMessage;
        this.mFile = mFile;
        this.mLine = mLine;
        this.mInfo = mInfo;
    }

    public final ErrorCode getCode() {
        return mCode;
    }

    public final String getMessage() {
        return mMessage;
    }

    public final String getFile() {
        return mFile;
    }

    public final int getLine() {
        return mLine;
    }

    public final HashMap<String,String> getInfo() {
        return mInfo;
    }

    @Override
    public final String toString() {
        // The details map is printed by HashMap's own toString, so its entries appear in hash
        // order, not in insertion order.
        return  "Status{" +
                "mCode=" + mCode + "," +
                "mMessage=" + mMessage + "," +
                "mFile=" + mFile + "," +
                "mLine=" + mLine + "," +
                "mInfo=" + mInfo +
                "}";
    }
}
