/*
 * Extends ORMLite's reference-based object cache so that every object is hydrated before it is
 * stored, and lookups therefore return hydrated models.
 */
package co.prisator.common.ormlite;

import co.prisator.common.models.CommonDaoModel;

import com.j256.ormlite.dao.ReferenceObjectCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HydratedReferenceObjectCache extends ReferenceObjectCache {
    private static final Logger Log = LoggerFactory.getLogger(HydratedReferenceObjectCache.class);

    public HydratedReferenceObjectCache(boolean useWeak) {
        super(useWeak);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T, ID> void put(Class<T> clazz, ID id, T data) {
        // The cast requires every cached class to be a CommonDaoModel; any other type fails here
        // with ClassCastException.
        CommonDaoModel model = (CommonDaoModel) data;
        if (!model.isHydrated()) {
            model.hydrate();
        }
        super.put(clazz, id, data);
    }

    public static HydratedReferenceObjectCache makeWeakCache() {
        // true selects weak references.
        return new HydratedReferenceObjectCache(true);
    }
}
