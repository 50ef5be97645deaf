/*
 * Exposes experiment and feature-flag state held in native code. This covers typed override
 * lookups keyed by string with a caller-supplied default, joining at a RecruitingLocation, a map
 * from flag names to FeatureDisposition, the active experiment and cohort, experiment overrides
 * and per-feature manual overrides. CppProxy implements every method by asserting it is not
 * destroyed, then forwarding to a matching native method with its long handle. The proxy itself
 * keeps no experiment state. The handle is released once, by destroy or by finalize.
 */
package co.prisator.hbmx.mp;

import co.prisator.hbmx.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ExperimentIntf {
    public abstract void setDelegate(ExperimentDelegateIntf delegate);
    /**
     * Each typed lookup takes the caller's default alongside the key, and the integer and boolean
     * forms have the same shape.
     */
    public abstract String getStringOverride(String key, String defaultValue);
    public abstract int getIntegerOverride(String key, int defaultValue);
    public abstract boolean getBooleanOverride(String key, boolean defaultValue);
    /**
     * Reports its outcome as a Status value rather than a boolean.
     */
    public abstract Status join(RecruitingLocation location);
    /**
     * Takes a map from flag name to FeatureDisposition, the same map type that getFeatureFlags
     * returns.
     */
    public abstract void addFeatureFlags(HashMap<String, FeatureDisposition> flags);
    public abstract HashMap<String, FeatureDisposition> getFeatureFlags();
    public abstract boolean isFeatureEnabled(String flag);
    public abstract String getActiveExperiment();
    public abstract String getActiveCohort();
    /**
     * The available list, the setter and the getter below all use the same ExperimentOverride
     * type.
     */
    public abstract ArrayList<ExperimentOverride> getAvailableExperimentOverrides();
    public abstract void setExperimentOverride(ExperimentOverride override);
    public abstract ExperimentOverride getExperimentOverride();
    public abstract void setFeatureManualOverride(String key, boolean enabled);
    public abstract void resetFeatureManualOverrides();
    private static final class CppProxy extends ExperimentIntf
    {
        /**
         * Shared by every method: destroy sets it, and each forwarding method asserts it is still
         * false.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        private final long nativeRef;
        private CppProxy(long nativeRef)
        {
            // Rejects a zero handle, so nativeRef is never zero in any forwarding call.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }
        public void destroy()
        {
            // On a second destroy, getAndSet returns true, so nativeDestroy is skipped and the
            // native object is freed only once.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            // Frees the native object when destroy was never called. This runs only once the
            // collector reaches the proxy.
            destroy();
            super.finalize();
        }
        /**
         * The delegate object goes to native code directly, and the proxy keeps no Java field
         * pointing to it.
         */
        @Override
        public void setDelegate(ExperimentDelegateIntf delegate)
        {
            // Like every assert in this class, this is checked only when the JVM runs with
            // assertions enabled.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setDelegate(this.nativeRef, delegate);
        }
        private native void native_setDelegate(long _nativeRef, ExperimentDelegateIntf delegate);
        @Override
        public String getStringOverride(String key, String defaultValue)
        {
            // Both key and defaultValue go to native code. The Java side adds no fallback of its
            // own, so the returned String comes entirely from the native call.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getStringOverride(this.nativeRef, key, defaultValue);
        }
        private native String native_getStringOverride(long _nativeRef, String key, String defaultValue);
        @Override
        public int getIntegerOverride(String key, int defaultValue)
        {
            // The int default is passed by value with the key, just as in the String and boolean
            // lookups.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getIntegerOverride(this.nativeRef, key, defaultValue);
        }
        private native int native_getIntegerOverride(long _nativeRef, String key, int defaultValue);
        @Override
        public boolean getBooleanOverride(String key, boolean defaultValue)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getBooleanOverride(this.nativeRef, key, defaultValue);
        }
        private native boolean native_getBooleanOverride(long _nativeRef, String key, boolean defaultValue);
        @Override
        public Status join(RecruitingLocation location)
        {
            // The location is forwarded unchanged, and the Status from the native call is returned
            // as it is.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_join(this.nativeRef, location);
        }
        private native Status native_join(long _nativeRef, RecruitingLocation location);
        @Override
        public void addFeatureFlags(HashMap<String, FeatureDisposition> flags)
        {
            // The whole map is handed to native code in one call, and the proxy does not inspect
            // its entries.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_addFeatureFlags(this.nativeRef, flags);
        }
        private native void native_addFeatureFlags(long _nativeRef, HashMap<String, FeatureDisposition> flags);
        @Override
        public HashMap<String, FeatureDisposition> getFeatureFlags()
        {
            // Returns the map produced by the native call, with no filtering on the Java side.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getFeatureFlags(this.nativeRef);
        }
        private native HashMap<String, FeatureDisposition> native_getFeatureFlags(long _nativeRef);
        @Override
        public boolean isFeatureEnabled(String flag)
        {
            // Answers for one flag name through its own native call, without reading
            // getFeatureFlags on the Java side.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_isFeatureEnabled(this.nativeRef, flag);
        }
        private native boolean native_isFeatureEnabled(long _nativeRef, String flag);
        @Override
        public String getActiveExperiment()
        {
            // The experiment and the cohort are read by two separate native calls, one in each
            // getter.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getActiveExperiment(this.nativeRef);
        }
        private native String native_getActiveExperiment(long _nativeRef);
        @Override
        public String getActiveCohort()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getActiveCohort(this.nativeRef);
        }
        private native String native_getActiveCohort(long _nativeRef);
        @Override
        public ArrayList<ExperimentOverride> getAvailableExperimentOverrides()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getAvailableExperimentOverrides(this.nativeRef);
        }
        private native ArrayList<ExperimentOverride> native_getAvailableExperimentOverrides(long _nativeRef);
        @Override
        public void setExperimentOverride(ExperimentOverride override)
        {
            // The override goes to native code as given. getExperimentOverride reads it back
            // through a separate native call.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setExperimentOverride(this.nativeRef, override);
        }
        private native void native_setExperimentOverride(long _nativeRef, ExperimentOverride override);
        @Override
        public ExperimentOverride getExperimentOverride()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getExperimentOverride(this.nativeRef);
        }
        private native ExperimentOverride native_getExperimentOverride(long _nativeRef);
        @Override
        public void setFeatureManualOverride(String key, boolean enabled)
        {
            // Sets one flag's manual override by key, passing the key and the boolean together.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setFeatureManualOverride(this.nativeRef, key, enabled);
        }
        private native void native_setFeatureManualOverride(long _nativeRef, String key, boolean enabled);
        @Override
        public void resetFeatureManualOverrides()
        {
            // Only the handle is passed, so the native call receives no key.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_resetFeatureManualOverrides(this.nativeRef);
        }
        private native void native_resetFeatureManualOverrides(long _nativeRef);
        private native void nativeDestroy(long _nativeRef);
    }
}
