/*
 * Keeps the registry of feature flags, keyed and sorted by name. register must run before lookups
 * or refreshes can see anything. It names each static FeatureFlag field after itself by
 * reflection, reports those names and dispositions to the experiment manager, then adds the flags
 * the manager already knew. isFeatureEnabled and refreshAllFeatureValues both go through that map,
 * and Experiment triggers the refresh when assignments change.
 */
package co.prisator.common.features;

import co.prisator.hbmx.mp.ApplicationIntf;
import co.prisator.hbmx.mp.FeatureDisposition;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeatureManager {

    // FeatureFlag declarations:

    public static final FeatureFlag homeScreenInvites = new FeatureFlag(FeatureDisposition.READY_FOR_PRODUCTION);
    public static final FeatureFlag collectPriorityInfoEmails = new FeatureFlag(FeatureDisposition.READY_FOR_PRODUCTION);
    public static final FeatureFlag dayZeroHSInvites = new FeatureFlag(FeatureDisposition.READY_FOR_PRODUCTION);
    public static final FeatureFlag unregisteredInGroups = new FeatureFlag(FeatureDisposition.READY_FOR_PRODUCTION);
    public static final FeatureFlag muteGroupConversations = new FeatureFlag(FeatureDisposition.READY_FOR_PRODUCTION);
    public static final FeatureFlag mechanics101Onboarding = new FeatureFlag(FeatureDisposition.READY_FOR_PRODUCTION);
    public static final FeatureFlag mechanics101Video = new FeatureFlag(FeatureDisposition.READY_FOR_PRODUCTION);
    public static final FeatureFlag userProfile = new FeatureFlag(FeatureDisposition.UNDER_DEVELOPMENT);
    public static final FeatureFlag liveReactions = new FeatureFlag(FeatureDisposition.UNDER_DEVELOPMENT);

    public static final FeatureFlag forceSoftwareEncoder = new FeatureFlag(FeatureDisposition.INTERNAL_TOOL);
    public static final FeatureFlag forceHoldToRetry = new FeatureFlag(FeatureDisposition.INTERNAL_TOOL);
    public static final FeatureFlag thumbAnimationDisable = new FeatureFlag(FeatureDisposition.INTERNAL_TOOL);

    public static final FeatureFlag popArtFilterOverride = new FeatureFlag(FeatureDisposition.INTERNAL_TOOL);
    public static final FeatureFlag showContactScores = new FeatureFlag(FeatureDisposition.INTERNAL_TOOL);

    private static final Logger Log = LoggerFactory.getLogger(FeatureManager.class);
    private static final SortedMap<String, FeatureFlag> _allFeatures = new TreeMap<String, FeatureFlag>();

    /**
     * Renaming a field renames its flag; for example, the field homeScreenInvites is registered
     * under the key homeScreenInvites.
     */
    public static void register() {
        // Fetched before the local flags are added to the manager, so it holds only what the
        // manager reported before this call's additions.
        Map<String, FeatureFlag> remoteFlags = getFlagsFromHbmx();

        HashMap<String, FeatureDisposition> localFlags = new HashMap<String, FeatureDisposition>();

        final Class klass = FeatureManager.class;
        for (final Field field : klass.getDeclaredFields()) {
            try {
                // Matches fields whose declared type can hold a FeatureFlag; get(null) works
                // because these fields are static.
                if (field.getType().isAssignableFrom(FeatureFlag.class)) {
                    final FeatureFlag flag = (FeatureFlag) field.get(null);
                    // derive the name from the field name
                    flag.setName(field.getName());

                    localFlags.put(flag.getName(), flag.getDisposition());

                    _allFeatures.put(flag.getName(), flag);
                }
            } catch (final IllegalAccessException e) {
                // An inaccessible field is only logged and stays unnamed and unregistered.
                Log.debug("could not get field value");
            }
        }

        ApplicationIntf.experimentManager().addFeatureFlags(localFlags);

        // Added last, so a manager flag that shares a name with a local field replaces the static
        // instance in the map; both still read the same live value by name.
        _allFeatures.putAll(remoteFlags);
    }

    /**
     * Fetch the flags from HBMX.
     *
     * @return A map from the flag name to the flag.
     */
    private static Map<String, FeatureFlag> getFlagsFromHbmx() {
        // Each manager entry becomes a new FeatureFlag whose stored default follows its
        // disposition.
        Map<String, FeatureFlag> flags = new HashMap<String, FeatureFlag>();

        for (Map.Entry<String, FeatureDisposition> entry : ApplicationIntf.experimentManager().getFeatureFlags().entrySet()) {
            FeatureFlag flag = new FeatureFlag(entry.getValue());
            flag.setName(entry.getKey());

            flags.put(flag.getName(), flag);
        }

        return flags;
    }

    /**
     * Copies each flag's live value into its stored value; before register the map is empty and
     * this does nothing.
     */
    public static void refreshAllFeatureValues() {
        for (FeatureFlag flag : _allFeatures.values()) {
            flag.refresh();
        }
    }

    /**
     * A read-only view in name order, backed by the map, so it reflects any later register calls.
     */
    public static Collection<FeatureFlag> getAllFeatures() {
        return Collections.unmodifiableCollection(_allFeatures.values());
    }

    /**
     * Unknown or unregistered names give false rather than throwing.
     */
    public static boolean isFeatureEnabled(String featureName) {
        FeatureFlag flag = _allFeatures.get(featureName);
        return flag != null && flag.get();
    }

}
