/*
 * The three dispositions a flag can map to in ExperimentIntf's feature-flag map.
 */
package co.prisator.hbmx.mp;

public enum FeatureDisposition {
    READY_FOR_PRODUCTION,
    UNDER_DEVELOPMENT,
    INTERNAL_TOOL;
}
