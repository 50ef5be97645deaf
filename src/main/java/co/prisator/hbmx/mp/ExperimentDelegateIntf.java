/*
 * Callback with a single argument-free notification, passed to ExperimentIntf.setDelegate.
 */
package co.prisator.hbmx.mp;

public interface ExperimentDelegateIntf {
    void onAssignmentChange();
}
