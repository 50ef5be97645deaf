/*
 * Shadow of the native core's voice-effect filter factory (AudioFilterIntf.create, a static native of
 * hbmx_android): the stand-in applies no effect, so the filter passes the PCM data through unchanged.
 */
package co.prisator.standin.media;

import co.prisator.hbmx.AudioEffect;
import co.prisator.hbmx.AudioFilterIntf;
import co.prisator.hbmx.AudioSettings;
import co.prisator.hbmx.Status;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AudioFilterIntf.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowAudioFilterIntf {
    @Implementation
    protected static AudioFilterIntf create(AudioSettings audioSettings) {
        return new AudioFilterIntf() {
            @Override
            public Status configure(AudioEffect effect) {
                return null;
            }

            @Override
            public Status configureForDataType(AudioEffect effect, boolean restart, boolean moviePlayback) {
                return null;
            }

            @Override
            public byte[] filter(byte[] data) {
                return data;
            }

            @Override
            public void flush() {
            }
        };
    }
}
