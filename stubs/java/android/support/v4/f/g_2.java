/*
 * android.support.v4.f.g_2: the app's name for the support library's LruCache. Hands on to the
 * real android.support.v4.util.LruCache: a(key) = get, a(key, value) = put.
 */
package android.support.v4.f;

import android.support.v4.util.LruCache;

public class g_2<K, V> extends LruCache<K, V> {
    public g_2(int maxSize) {
        super(maxSize);
    }

    public final V a(K key) {
        return get(key);
    }

    public final V a(K key, V value) {
        return put(key, value);
    }
}
