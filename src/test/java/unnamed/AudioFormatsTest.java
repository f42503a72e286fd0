/*
 * Checks AudioFormats against ffmpeg-made files and ffprobe: frame count, sample rate, duration,
 * bitrate and frame gains for MP3 at three settings and for WAV; writing one range or two ranges
 * of frames; refusing unsupported extensions, non-audio content and a listener that cancels. The
 * silence-then-tone source lets check require every early frame to be quieter than its mirror near
 * the end. The last test resolves format names from paths and reads titles through the
 * ffprobe-backed retriever shadow.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brimeren.ringtone.maker.TestMedia;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioFormatsTest {
    /** 1.5 s of silence, then 1.5 s of a loud tone. */
    private static final String SILENCE_TONE = "aevalsrc='if(lt(t,1.5),0,0.5*sin(880*PI*t))':d=3";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File make(String name, String... extra) throws Exception {
        return TestMedia.make(new File(tmp.getRoot(), name), SILENCE_TONE, extra);
    }

    /**
     * Frames times samples per frame over the rate: 10 MP3 frames of 1152 samples at 44100 Hz give
     * about 0.261 s.
     */
    private static double seconds(AudioFormats sound, int frames) {
        return (double) frames * sound.getSamplesPerFrame() / sound.getSampleRate();
    }

    /** Frames, rate and duration agree with ffprobe; the silent half is quieter than the tone. */
    private static AudioFormats check(File file, String type, int samplesPerFrame, int kbps) throws Exception {
        AudioFormats sound = AudioFormats.open(file.getPath(), null);
        assertEquals(type, sound.getFiletype());
        assertEquals(samplesPerFrame, sound.getSamplesPerFrame());
        assertEquals(TestMedia.probe(file, "stream=sample_rate"), "" + sound.getSampleRate());
        // The tolerance is just under one frame: 0.99 × 1152 / 44100 ≈ 0.026 s for a 44100 Hz MP3.
        assertEquals(TestMedia.duration(file), seconds(sound, sound.getNumFrames()), 0.99 * samplesPerFrame / sound.getSampleRate());
        // Bitrate may be off by 5%: 128 kbps passes anywhere from 121.6 to 134.4.
        assertEquals(kbps, sound.getAvgBitrateKbps(), kbps / 20.0);
        int[] gains = sound.getFrameGains();
        int n = gains.length;
        assertEquals(sound.getNumFrames(), n);
        // Frame i of the silent first third is compared with frame n-1-i of the tone's last third;
        // the first two frames are skipped. With n = 100, frames 2..32 face 97..67.
        for (int i = 2; i < n / 3; i++) {
            assertTrue(file + " frame " + i, gains[i] < gains[n - 1 - i]);
        }
        return sound;
    }

    @Test
    public void readsMp3AndWav() throws Exception {
        check(make("cbr.mp3", "-b:a", "128k"), "MP3", 1152, 128);
        File vbr = make("vbr.mp3", "-q:a", "4");
        // For the variable-rate file the expected kbps is ffprobe's stream bit_rate in bits per
        // second divided by 1000.
        check(vbr, "MP3", 1152, (int) (Long.parseLong(TestMedia.probe(vbr, "stream=bit_rate")) / 1000));
        // At 22050 Hz an MP3 frame holds 576 samples instead of 1152.
        check(make("lsf.mp3", "-ar", "22050", "-b:a", "32k"), "MP3", 576, 32);
        // 705 kbps is 22050 samples × 2 channels × 16 bits ≈ 705600 bits per second.
        check(make("stereo.wav", "-c:a", "pcm_s16le", "-ar", "22050", "-ac", "2"), "WAV", 1024, 705);
    }

    @Test
    public void writesOneOrTwoRanges() throws Exception {
        for (File file : new File[]{make("a.mp3", "-b:a", "128k"), make("a.wav", "-c:a", "pcm_s16le", "-ar", "22050", "-ac", "2")}) {
            AudioFormats sound = AudioFormats.open(file.getPath(), null);
            // Dropping the first character of "a.mp3" leaves ".mp3", so the outputs keep the
            // input's extension.
            String ext = file.getName().substring(1);
            File cut = new File(tmp.getRoot(), "cut" + ext);
            File both = new File(tmp.getRoot(), "both" + ext);
            sound.writeFile(cut, 10, 20);
            // writeFile gives the 20 frames from frame 10; the two ranges here, 10 frames from 0
            // and 15 from 30, give 10 + 15 = 25 frames.
            sound.writeFileWithoutSelection(both, 0, 10, 30, 15);
            int[] frames = {20, 25};
            File[] outs = {cut, both};
            for (int i = 0; i < 2; i++) {
                assertEquals(frames[i], AudioFormats.open(outs[i].getPath(), null).getNumFrames());
                assertEquals(seconds(sound, frames[i]), TestMedia.duration(outs[i]), 0.01);
                assertEquals(TestMedia.probe(file, "stream=sample_rate,channels"), TestMedia.probe(outs[i], "stream=sample_rate,channels"));
            }
            // A range past the end is cut at the last frame.
            sound.writeFile(cut, sound.getNumFrames() - 3, 10);
            // Asking for 10 frames when only 3 remain writes those 3.
            assertEquals(3, AudioFormats.open(cut.getPath(), null).getNumFrames());
        }
    }

    @Test
    public void refusesWhatItCannotRead() throws Exception {
        // The extension is matched without regard to case.
        assertTrue(AudioFormats.isSupported("Song.MP3"));
        assertFalse(AudioFormats.isSupported("song.ogg"));
        File m4a = tmp.newFile("song.m4a");
        // An m4a is not read whether the last argument is empty or "opus", and null is returned
        // rather than an exception.
        assertNull(AudioFormats.create(m4a.getPath(), null, ""));
        assertNull(AudioFormats.create(m4a.getPath(), null, "opus"));
        for (String name : new String[]{"text.mp3", "text.wav"}) {
            File text = tmp.newFile(name);
            Files.writeString(text.toPath(), "not audio at all, just words\n".repeat(100));
            try {
                AudioFormats.open(text.getPath(), null);
                fail(name);
            } catch (IOException expected) {
            }
        }
        // A listener answering false stops the reading after its first call.
        for (File file : new File[]{make("b.mp3"), make("b.wav")}) {
            final int[] calls = {0};
            // The listener's first call makes calls 1 and returns false, so reading stops with a
            // single frame.
            AudioFormats sound = AudioFormats.create(file.getPath(), fraction -> ++calls[0] == 0, "");
            assertEquals(1, calls[0]);
            assertEquals(1, sound.getNumFrames());
        }
    }

    @Test
    @Config(shadows = TestMedia.ShadowRetriever.class)
    public void namesFormatAndTitle() throws Exception {
        // The format name comes out in lower case whatever the case of the extension.
        assertEquals("opus", AudioFormatResolver.resolve(MimeTypeResolver.getMimeType("/a/b.opus"), "/a/b.opus"));
        assertEquals("mp3", AudioFormatResolver.resolve(MimeTypeResolver.getMimeType("/a/B.Mp3"), "/a/B.Mp3"));
        File titled = make("titled.mp3", "-metadata", "title=Bell");
        assertEquals("Bell", new AudioMetadata(RuntimeEnvironment.getApplication(), titled.getPath()).title);
        File untitled = make("My Tune.mp3");
        // Without a title tag the title is the file name without its extension.
        assertEquals("My Tune", new AudioMetadata(RuntimeEnvironment.getApplication(), untitled.getPath()).title);
    }
}
