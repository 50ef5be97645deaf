/*
 * Shadow of the native core's H.264 decoder factory (H264DecoderIntf.create, a static native of hbmx_android):
 * a decoder of PlainVideoCodec's coding. Configuration data (an avcC record or SPS/PPS units) yields no frame;
 * each frame sample yields its decoded frame at once, so flush has nothing held back (null). Data it can't decode
 * yields an empty result.
 */
package co.prisator.standin.media;

import co.prisator.hbmx.H264DecoderIntf;

import java.util.zip.DataFormatException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = H264DecoderIntf.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowH264DecoderIntf {
    @Implementation
    protected static H264DecoderIntf create() {
        return new H264DecoderIntf() {
            private byte[] _previous;

            @Override
            public synchronized byte[] decode(byte[] data) {
                int header = PlainVideoCodec.nalHeader(data);
                if (header != PlainVideoCodec.NAL_KEY && header != PlainVideoCodec.NAL_DELTA) {
                    return new byte[0];
                }
                try {
                    _previous = PlainVideoCodec.decode(data, _previous);
                    return _previous.clone();
                } catch (DataFormatException e) {
                    return new byte[0];
                }
            }

            @Override
            public byte[] flush() {
                return null;
            }
        };
    }
}
