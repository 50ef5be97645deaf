/*
 * Boolean feature flag whose live value comes from the experiment manager by name, with Property
 * storage holding a copy. FeatureManager assigns the name. get queries the manager on each call,
 * refresh copies that answer into storage, and set turns later changes into manual overrides,
 * which are allowed only in debuggable builds. Flags also serve as FlowManager features that
 * toggle when invoked. They are equal and hash by disposition and name, and sort by name.
 */
package co.prisator.common.features;

import android.app.Activity;

import co.prisator.common.CommonApplication;
import co.prisator.common.Property;
import co.prisator.common.ui.screens.base.FlowManager;
import co.prisator.hbmx.mp.ApplicationIntf;
import co.prisator.hbmx.mp.FeatureDisposition;

public class FeatureFlag extends Property<Boolean> implements FlowManager.Feature, Comparable<FeatureFlag> {

    private String _name; // this is filled in by FeatureManager
    private final FeatureDisposition _disposition;

    /**
     * The initial stored value is true only for READY_FOR_PRODUCTION and false for any other
     * disposition.
     */
    public FeatureFlag(FeatureDisposition disposition) {
        super(disposition == FeatureDisposition.READY_FOR_PRODUCTION);
        _disposition = disposition;
    }

    public void setName(String name) {
        this._name = name;
    }

    public FeatureDisposition getDisposition() {
        return _disposition;
    }

    @Override
    public Boolean get() {
        return ApplicationIntf.experimentManager().isFeatureEnabled(_name);
    }

    /**
     * When a value is already stored, a change becomes a manual override in debuggable builds and
     * throws IllegalStateException otherwise; with none stored, the value is only stored.
     */
    @Override
    public void set(Boolean value) {
        if (_value != null) {
            if (CommonApplication.getEnvironment().isDebuggable()) {
                ApplicationIntf.experimentManager().setFeatureManualOverride(_name, value);
            } else {
                throw new IllegalStateException();
            }
        }
        super.set(value);
    }

    // Feature interface
    public String getName() {
        return _name;
    }

    public void invoke(final Activity activity) {
        set(!get());
    }

    // Object interface

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final FeatureFlag that = (FeatureFlag) o;

        if (_disposition != that._disposition) {
            return false;
        }
        if (_name != null ? !_name.equals(that._name) : that._name != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = _disposition != null ? _disposition.hashCode() : 0;
        result = 31 * result + (_name != null ? _name.hashCode() : 0);
        return result;
    }

    // Comparable interface

    public int compareTo(final FeatureFlag another) {
        if (another == this) {
            return 0;
        } else {
            // A flag without a name sorts after any other.
            if (_name == null) {
                return 1;
            } else {
                return _name.compareTo(another._name);
            }
        }
    }


    /**
     * Uses super.set so syncing with the manager bypasses the override and debug-build check in
     * set.
     */
    public void refresh() {
        super.set(get());
    }
}
