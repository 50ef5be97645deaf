/*
 * Shadow of Fresco's NativeMemoryChunk (com.facebook.imagepipeline.memory): its native library (memchunk) can't
 * be loaded here, so loading it does nothing, and its statics work over Java memory: each chunk is a byte array
 * at an address of its own, and an address inside a chunk reads and writes that array from its offset.
 */
package co.prisator.standin.fresco;

import com.facebook.imagepipeline.memory.NativeMemoryChunk;

import java.util.Map;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = NativeMemoryChunk.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowNativeMemoryChunk {
    /** The chunks by their first address. */
    private static final TreeMap<Long, byte[]> CHUNKS = new TreeMap<>();
    /** Where the next chunk starts; chunks are kept apart, so none starts at an address of another. */
    private static long _next = 0x10000;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static long nativeAllocate(int size) {
        synchronized (CHUNKS) {
            long address = _next;
            _next += size + 0x10000L;
            CHUNKS.put(address, new byte[size]);
            return address;
        }
    }

    @Implementation
    protected static void nativeFree(long address) {
        synchronized (CHUNKS) {
            CHUNKS.remove(address);
        }
    }

    @Implementation
    protected static void nativeCopyToByteArray(long address, byte[] array, int offset, int count) {
        Map.Entry<Long, byte[]> chunk = chunkAt(address);
        System.arraycopy(chunk.getValue(), (int) (address - chunk.getKey()), array, offset, count);
    }

    @Implementation
    protected static void nativeCopyFromByteArray(long address, byte[] array, int offset, int count) {
        Map.Entry<Long, byte[]> chunk = chunkAt(address);
        System.arraycopy(array, offset, chunk.getValue(), (int) (address - chunk.getKey()), count);
    }

    @Implementation
    protected static void nativeMemcpy(long to, long from, int count) {
        Map.Entry<Long, byte[]> source = chunkAt(from);
        Map.Entry<Long, byte[]> target = chunkAt(to);
        System.arraycopy(source.getValue(), (int) (from - source.getKey()), target.getValue(), (int) (to - target.getKey()), count);
    }

    @Implementation
    protected static byte nativeReadByte(long address) {
        Map.Entry<Long, byte[]> chunk = chunkAt(address);
        return chunk.getValue()[(int) (address - chunk.getKey())];
    }

    private static Map.Entry<Long, byte[]> chunkAt(long address) {
        synchronized (CHUNKS) {
            Map.Entry<Long, byte[]> chunk = CHUNKS.floorEntry(address);
            if (chunk == null || address - chunk.getKey() > chunk.getValue().length) {
                throw new IllegalArgumentException("no chunk at " + Long.toHexString(address));
            }
            return chunk;
        }
    }
}
