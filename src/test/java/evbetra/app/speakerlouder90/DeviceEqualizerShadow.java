/*
 * Makes Robolectric's Equalizer answer default parameter queries the way a five-band device
 * equalizer does. A query arrives as its parameter ids packed as 4-byte ints. key builds the same
 * packing for each query answered here. getDefaultParameter returns the answer bytes on a match
 * and defers to the base shadow otherwise.
 */
package evbetra.app.speakerlouder90;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import java.nio.ByteBuffer;
import java.util.Optional;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

/**
 * Robolectric's Equalizer answers only its band count until a level is set; this one answers as a
 * device's five-band equalizer does: a level range of -1500..1500 mB, centre frequencies and
 * default band levels.
 */
@Implements(Equalizer.class)
public class DeviceEqualizerShadow extends ShadowEqualizer {
    /**
     * Indexed by band: 300 mB at both ends and 0 in the middle three.
     */
    static final short[] DEFAULT_LEVELS = {300, 0, 0, 0, 300};
    /**
     * These are in the milliHertz units Equalizer reports centre frequencies in, so band 0 is 60
     * Hz.
     */
    private static final int[] CENTER_FREQS = {60000, 230000, 910000, 3600000, 14000000};

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        // The level range answer is two shorts, minimum then maximum.
        if (key(Equalizer.PARAM_LEVEL_RANGE).equals(parameter)) {
            return Optional.of(ByteBuffer.wrap(AudioEffect.concatArrays(
                    AudioEffect.shortToByteArray((short) -1500), AudioEffect.shortToByteArray((short) 1500))));
        }
        // The bound of five matches both arrays, so a band of 5 or more matches no key and falls
        // through to the base shadow.
        for (int band = 0; band < 5; band++) {
            if (key(Equalizer.PARAM_BAND_LEVEL, band).equals(parameter)) {
                return Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray(DEFAULT_LEVELS[band])));
            }
            if (key(Equalizer.PARAM_CENTER_FREQ, band).equals(parameter)) {
                return Optional.of(ByteBuffer.wrap(AudioEffect.intToByteArray(CENTER_FREQS[band])));
            }
        }
        return super.getDefaultParameter(parameter);
    }

    /**
     * ByteBuffer.equals compares the remaining bytes, so a freshly wrapped key equals any query
     * with the same ids in the same order.
     */
    private static ByteBuffer key(int... params) {
        byte[] bytes = new byte[0];
        for (int param : params) {
            bytes = AudioEffect.concatArrays(bytes, AudioEffect.intToByteArray(param));
        }
        return ByteBuffer.wrap(bytes);
    }
}
