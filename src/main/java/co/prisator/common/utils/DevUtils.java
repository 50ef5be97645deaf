/*
 * Assertions that throw only in debuggable builds, including checks for running on or off the main
 * thread, plus a factory for boolean thread-locals that start as false.
 */
package co.prisator.common.utils;

import co.prisator.common.CommonApplication;

public class DevUtils {
	public static void Assert(boolean value, String description)
			throws AssertionError {
		// In a non-debuggable environment this is a no-op, so these checks never throw there.
		if (CommonApplication.getEnvironment().isDebuggable()) {
			if (!value) {
				if (description == null) {
					description = "Failed Assert";
				}
				throw new AssertionError(description);
			}
		}
	}

	public static void AssertMainThread() throws AssertionError {
		Assert(ActivityUtils.isMainThread(), "Not on main thread");
	}

	public static void AssertNotMainThread() throws AssertionError {
		Assert(!ActivityUtils.isMainThread(), "On main thread");
	}

    /**
     * Each thread sees false until it sets its own value.
     */
    public static ThreadLocal<Boolean> createBooleanThreadLocal() {
        return new ThreadLocal<Boolean>() {
            @Override protected final Boolean initialValue() {
                return false;
            }
        };
    }
}
