/*
 * The start of the program on this machine (the README's start command): runs Device, the phone's stand-in, under
 * Robolectric, and reads its commands from standard input.
 */
package co.prisator.standin.start;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Start {
    /** Where the device prints what it shows; the app's own logging goes to standard error. */
    static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true);

    private Start() {
    }

    public static void main(String[] args) {
        System.setOut(System.err);
        Result result = new JUnitCore().run(Device.class);
        for (Failure failure : result.getFailures()) {
            failure.getException().printStackTrace();
        }
        OUT.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
