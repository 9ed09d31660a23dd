/*
 * Plays several synthesised material and pickup sounds plus a music update, then reads the wave
 * file the configured device wrote and checks that its loudest sample is above 0.05.
 */
package com.cyverix;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The pom points ALSOFT_CONF at src/test/resources/alsoft.conf: OpenAL Soft's wave output. */
class SoundTest {
    @Test void synthesisedSoundsReachTheDevice() throws Exception {
        Sound s = new Sound();
        assertTrue(s.enabled());
        s.playMaterial(Blocks.STONE, Sound.Ev.HIT);
        s.playMaterial(Blocks.LOG, Sound.Ev.BREAK);
        s.playMaterial(Blocks.GLASS, Sound.Ev.PLACE);
        s.play(Blocks.Sound.GRASS, Sound.Ev.PICKUP, 1.4f);
        s.updateMusic(9);
        Thread.sleep(1000);
        s.dispose();
        byte[] wav = Files.readAllBytes(Path.of("target/sound.wav"));
        // ISO-8859-1 maps each byte to one char, so the index is a byte offset; adding 8 skips the
        // "data" tag and its 4-byte length.
        int data = new String(wav, "ISO-8859-1").indexOf("data") + 8;
        ByteBuffer b = ByteBuffer.wrap(wav, data, wav.length - data).order(ByteOrder.LITTLE_ENDIAN);
        float peak = 0;
        while (b.remaining() >= 4) peak = Math.max(peak, Math.abs(b.getFloat()));
        assertTrue(peak > 0.05, "peak " + peak);
    }
}
