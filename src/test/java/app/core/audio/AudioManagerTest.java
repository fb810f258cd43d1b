/*
 * Drives AudioManager through its public calls and checks the outcome two ways: through its
 * private list of playing files, read by reflection, and through the source lines open on the
 * default Java Sound mixer. A WAV tone is written once into a temp folder; the MP3 comes from the
 * test resources. Files are played with a device name, a number and a tag. The tests wait for the
 * short sounds to end or stop them by tag.
 */
package app.core.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.TestSupport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs on the stand-in sound device stubs/asound.conf, which Java Sound lists as "default [default]". */
class AudioManagerTest {

    /**
     * Name the test sound device is listed under; the tests play on it and on "Default".
     */
    private static final String DEVICE = "default [default]";
    /**
     * Absolute path, compared as-is with the paths in the playing list.
     */
    private static final String MP3 = new File("src/test/resources/app/core/audio/tone.mp3").getAbsolutePath();

    @TempDir
    static File folder;
    private static String wav;

    /** One second of a tone, 8 kHz mono. */
    @BeforeAll
    static void makeWav() throws Exception {
        // 8000 one-byte samples at 8000 Hz make one second; a step of 0.3 radians per sample gives
        // about 0.3 × 8000 / 2π ≈ 382 Hz, and an amplitude of 100 stays inside a signed byte.
        byte[] samples = new byte[8000];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (byte) (100 * Math.sin(i * 0.3));
        }
        // 8000 Hz, 8-bit, mono, signed, little-endian, matching the bytes above.
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        File file = new File(folder, "tone.wav");
        // The length is given in frames, which equals the byte count because each frame is one
        // byte.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, samples.length), AudioFileFormat.Type.WAVE, file);
        wav = file.getPath();
    }

    @SuppressWarnings("unchecked")
    private static List<String> playing() {
        try {
            // The field is private, so it is read by reflection; the stream maps each entry to its
            // file path.
            Field field = AudioManager.class.getDeclaredField("audioFilesPlaying");
            field.setAccessible(true);
            // Copies under the manager's monitor, so code that synchronizes on the manager cannot
            // change the list mid-copy.
            synchronized (AudioManager.get()) {
                return ((List<PlayingAudioFileInfo>) field.get(AudioManager.get())).stream()
                        .map(PlayingAudioFileInfo::getFile).collect(Collectors.toList());
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    void listsTheOutputDevices() {
        assertEquals(List.of(DEVICE), AudioManager.get().getOutputDevices());
    }

    @Test
    void playsWavAndMp3UntilTheyStop() {
        AudioManager.get().play(wav, "Default", 50, "a");
        AudioManager.get().play(MP3, DEVICE, 80, "b");
        // Both are listed at once, in the order they were started.
        assertEquals(List.of(wav, MP3), playing());
        TestSupport.waitFor(() -> playing().isEmpty());
        // After both end, no Clip lines may stay open on the default mixer, which getMixer(null)
        // returns.
        TestSupport.waitFor(() -> openLines(AudioSystem.getMixer(null), true) == 0);

        // A missing file is not added to the list.
        AudioManager.get().play(new File(folder, "missing.wav").getPath(), "Default", 50, "a");
        assertTrue(playing().isEmpty());
    }

    @Test
    void stopAllAudioStopsTheTagThenAll() {
        AudioManager.get().play(wav, "Default", 50, "a");
        AudioManager.get().play(MP3, "Default", 50, "b");
        // Tag "A" removes the file played with "a", so tags are expected to match regardless of
        // case.
        AudioManager.get().stopAllAudio("A");
        assertEquals(List.of(MP3), playing());
        // null stops whatever is left.
        AudioManager.get().stopAllAudio(null);
        assertTrue(playing().isEmpty());
    }

    @Test
    void closeClosesTheOutputLine() {
        Mixer mixer = AudioSystem.getMixer(null);
        AudioManager.get();
        // Getting the manager opens one source line that is not a Clip; close releases it.
        assertEquals(1, openLines(mixer, false));
        AudioManager.get().close();
        assertEquals(0, openLines(mixer, false));
    }

    private static long openLines(Mixer mixer, boolean clips) {
        // Counts the mixer's open source lines that are Clips when clips is true, or the other
        // lines when it is false.
        return Stream.of(mixer.getSourceLines()).filter(line -> line instanceof Clip == clips).count();
    }
}
