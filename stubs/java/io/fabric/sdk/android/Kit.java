/*
 * Stand-in for Fabric's Kit (io.fabric.sdk.android.Kit): the base class of the crash-reporting kits that
 * ModelLibrary hands to Fabric.with. The Fabric service can't run here, so a kit carries nothing.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
