/*
 * Writes silent WAV files and waits on asynchronous playback in Robolectric tests. writeWav emits
 * a 44-byte little-endian PCM header and then zeroed samples; idleUntil steps every looper's clock
 * until a condition holds or the cap runs out.
 */
package uz.mirjs.trackmarker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test audio: a mono 16-bit 8 kHz WAV written at run time, and a capped wait on the player. */
final class Audio {
    private Audio() {
    }

    static void writeWav(File file, int seconds) throws IOException {
        // Two bytes a sample at 8000 samples a second, so 60 seconds gives 960000 bytes; the RIFF
        // size adds the 36 header bytes that follow that field.
        int dataSize = seconds * 8000 * 2;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(new byte[dataSize]);
        }
    }

    /** Idles every looper, the player's own among them, until the condition holds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds of looper time; on timeout it just
        // returns and the caller's assertions decide.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idleFor(Duration.ofMillis(10));
            }
            Thread.sleep(2);
        }
    }
}
