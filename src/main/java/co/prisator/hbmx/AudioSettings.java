/*
 * Immutable record of an audio stream's sample rate, bit rate, channel count and ADTS flag. Hbmx
 * converts it to and from Android MediaFormat.
 */
package co.prisator.hbmx;

final public class AudioSettings {
    final int mSampleRate;
    final int mBitRate;
    final int mChannelCount;
    final boolean mAdts;

    /**
     * Stores values as given with no range checks. The order is sample rate, bit rate, channel
     * count, which differs from the getter order.
     */
    public AudioSettings(int sample_rate, int bit_rate, int channel_count, boolean adts) {
        this.mSampleRate = sample_rate;
        this.mBitRate = bit_rate;
        this.mChannelCount = channel_count;
        this.mAdts = adts;
    }

    public final int getSampleRate() {
        return mSampleRate;
    }

    public final int getBitRate() {
        return mBitRate;
    }

    public final int getChannelCount() {
        return mChannelCount;
    }

    public final boolean getAdts() {
        return mAdts;
    }

    @Override
    public final String toString() {
        // Lists all four fields, for example
        // AudioSettings{mSampleRate=44100,mBitRate=128000,mChannelCount=2,mAdts=false}.
        return "AudioSettings{" +
                "mSampleRate=" + mSampleRate +
                ",mBitRate=" + mBitRate +
                ",mChannelCount=" + mChannelCount +
                ",mAdts=" + mAdts +
                "}";
    }
}
