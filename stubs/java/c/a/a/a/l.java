/*
 * Stand-in for Fabric's Kit (io.fabric.sdk.android.Kit): the base class of the crash-reporting kits that
 * ModelLibrary hands to d_2.a. The Fabric service can't run here, so a kit carries nothing.
 */
package c.a.a.a;

public abstract class l {
}
