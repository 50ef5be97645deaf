/*
 * Shadow of the native core's voice-effect filter factory (AudioFilterIntf.create, a static native of
 * hbmx_android): a filter of the recorder's 16-bit PCM (little-endian, channels interleaved) that keeps its length.
 * ROBOT rings the voice with an 80 Hz carrier (ring modulation: a metallic sound); HELIUM and MACHO raise and lower
 * its pitch (a delay line read faster or slower than it is written, by two taps half a window apart that fade into
 * each other as each wraps round); NONE, and the effects the app doesn't offer, pass it through.
 */
package co.prisator.standin.media;

import co.prisator.hbmx.AudioEffect;
import co.prisator.hbmx.AudioFilterIntf;
import co.prisator.hbmx.AudioSettings;
import co.prisator.hbmx.Status;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AudioFilterIntf.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowAudioFilterIntf {
    @Implementation
    protected static AudioFilterIntf create(AudioSettings audioSettings) {
        return new VoiceFilter(audioSettings.getSampleRate(), Math.max(1, audioSettings.getChannelCount()));
    }

    private static final class VoiceFilter extends AudioFilterIntf {
        /** The delay line's window, in samples of a channel (about 46 ms at 44.1 kHz). */
        private static final int WINDOW = 2048;

        private final int _sampleRate;
        private final int _channels;
        private final float[][] _lines;
        private AudioEffect _effect = AudioEffect.NONE;
        /** Samples of a channel filtered since the effect was set: the number of the one being filtered. */
        private long _written;
        /** How far behind the newest sample the first tap reads, in samples; the second reads WINDOW / 2 further. */
        private double _delay;

        VoiceFilter(int sampleRate, int channels) {
            _sampleRate = sampleRate;
            _channels = channels;
            _lines = new float[channels][2 * WINDOW];
        }

        @Override
        public Status configure(AudioEffect effect) {
            _effect = effect;
            flush();
            return null;
        }

        @Override
        public Status configureForDataType(AudioEffect effect, boolean restart, boolean moviePlayback) {
            return configure(effect);
        }

        @Override
        public byte[] filter(byte[] data) {
            double pitch = _effect == AudioEffect.HELIUM ? 1.5 : _effect == AudioEffect.MACHO ? 0.7 : 1;
            if (_effect != AudioEffect.ROBOT && pitch == 1) {
                return data;
            }
            byte[] filtered = data.clone();
            ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            ByteBuffer out = ByteBuffer.wrap(filtered).order(ByteOrder.LITTLE_ENDIAN);
            for (int frames = data.length / 2 / _channels; frames > 0; frames--, _written++) {
                for (int c = 0; c < _channels; c++) {
                    float sample = in.getShort();
                    double value = _effect == AudioEffect.ROBOT
                            ? sample * Math.sin(2 * Math.PI * 80 * _written / _sampleRate) : shifted(_lines[c], sample);
                    out.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value))));
                }
                // read faster than written (higher) or slower (lower): the delay shrinks or grows, and wraps round
                _delay = ((_delay + 1 - pitch) % WINDOW + WINDOW) % WINDOW;
            }
            return filtered;
        }

        private double shifted(float[] line, float sample) {
            line[(int) (_written % line.length)] = sample;
            double fade = Math.sin(Math.PI * _delay / WINDOW);
            return fade * fade * tap(line, _delay) + (1 - fade * fade) * tap(line, (_delay + WINDOW / 2) % WINDOW);
        }

        /** The line's value that far behind its newest sample, between the two samples around it. */
        private double tap(float[] line, double delay) {
            double at = _written - delay;
            long before = (long) Math.floor(at);
            double part = at - before;
            return line[(int) Math.floorMod(before, line.length)] * (1 - part)
                    + line[(int) Math.floorMod(before + 1, line.length)] * part;
        }

        @Override
        public void flush() {
            for (float[] line : _lines) {
                java.util.Arrays.fill(line, 0);
            }
            _written = 0;
            _delay = 0;
        }
    }
}
