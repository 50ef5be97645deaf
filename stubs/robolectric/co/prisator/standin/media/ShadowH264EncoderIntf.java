/*
 * Shadow of the native core's H.264 encoder factory (H264EncoderIntf.create, a static native of hbmx_android):
 * an encoder of PlainVideoCodec's lossless coding for frames of the settings' size. A frame is a key frame when
 * asked for, after a reconfigure, first, or when its size changes; every other frame is coded against the one
 * before it.
 */
package co.prisator.standin.media;

import co.prisator.hbmx.H264EncoderIntf;
import co.prisator.hbmx.VideoSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = H264EncoderIntf.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowH264EncoderIntf {
    @Implementation
    protected static H264EncoderIntf create(VideoSettings videoSettings) {
        final byte[] extradata = PlainVideoCodec.extradata(videoSettings.getWidth(), videoSettings.getHeight(),
                videoSettings.getFrameRate());
        return new H264EncoderIntf() {
            private byte[] _previous;

            @Override
            public byte[] getExtradata() {
                return extradata.clone();
            }

            @Override
            public synchronized byte[] encode(byte[] image, boolean forceKeyFrame, boolean reconfigure) {
                byte[] sample = PlainVideoCodec.encode(image, forceKeyFrame || reconfigure ? null : _previous);
                _previous = image.clone();
                return sample;
            }
        };
    }
}
