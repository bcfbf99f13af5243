/*
 * End-to-end tests of each audio tool. Before each test a two-second stereo WAV is written to the
 * cache directory. settings, start and process walk home, the picker result and the settings
 * screen through to ProcessActivity, then wait until it starts SuccessActivity or closes. output
 * checks the success intent and returns the temp file in the app's files directory. pcm decodes
 * that file to interleaved 16-bit samples, peak measures one channel of them and probe reads
 * stream and format fields. ffmpeg, ffprobe and mkfifo must be on the PATH, because run starts
 * them as child processes and asserts an exit code of zero.
 */
package com.belvenix.belvenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    /**
     * makeInput creates this file before each test, and the cancel test replaces it with a FIFO at
     * the same path.
     */
    private File input;

    @Before
    public void makeInput() throws Exception {
        // Stereo, the same tone in both channels for one second, then one second of silence.
        input = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.wav");
        // sine gives one second at 440 Hz, apad pads the whole output to two seconds, and -ac 2
        // copies the tone to both channels; at 44100 Hz that is 88200 frames, the full length
        // several tests use.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=1", "-af",
                "apad=whole_dur=2", "-ac", "2", "-ar", "44100", input.getPath());
    }

    @Test
    public void eightDMovesTheSoundBetweenChannels() throws Exception {
        File out = output(process(settings(R.id.eightdbutton)));
        short[] pcm = pcm(out);
        assertEquals("2", probe(out).get("channels"));
        // differ ends as the largest left-minus-right gap over all frames; the shorts widen to int
        // first, so a gap up to 65535 cannot overflow. The input channels are identical, so a gap
        // above 1000 shows the tool moved them apart.
        int differ = 0;
        for (int i = 0; i < pcm.length; i += 2) {
            differ = Math.max(differ, Math.abs(pcm[i] - pcm[i + 1]));
        }
        assertTrue(differ > 1000);
    }

    @Test
    public void threeDDelaysTheSecondChannel() throws Exception {
        short[] pcm = pcm(output(process(settings(R.id.threedbutton))));
        // 40 ms at 44100 Hz is 1764 frames: the first channel plays, the second is still silent.
        assertTrue(peak(pcm, 0, 1700, 2) > 1000);
        // Frames 0 to 1699 lie inside the delay, so the second channel must be exactly zero there;
        // by frame 4000 the delayed tone has arrived.
        assertEquals(0, peak(pcm, 1, 1700, 2));
        assertTrue(peak(pcm, 1, 4000, 2) > 1000);
    }

    @Test
    public void vocalRemoverCancelsWhatBothChannelsShare() throws Exception {
        File out = output(process(settings(R.id.vocalremoverbutton)));
        assertEquals("1", probe(out).get("channels"));
        // The result is mono; the identical input channels must cancel to a peak under 2 across
        // all 88200 frames, leaving room for rounding.
        assertTrue(peak(pcm(out), 0, 88200, 1) < 2);
    }

    @Test
    public void reversePlaysTheSilenceFirst() throws Exception {
        short[] pcm = pcm(output(process(settings(R.id.reversebutton))));
        // The length must stay 88200 frames times two channels, within 200 samples.
        assertEquals(88200 * 2, pcm.length, 200);
        // Passing one channel treats the interleaved stereo data as a single stream, so this spans
        // the first 40000 samples, 20000 frames, all inside the leading silence.
        assertTrue(peak(pcm, 0, 40000, 1) < 2);
        assertTrue(peak(pcm, 0, pcm.length, 1) > 1000);
    }

    @Test
    public void volumeAppliesThePickedDecibels() throws Exception {
        SettingsActivity settings = settings(R.id.volumebutton);
        NumberPicker picker = settings.findViewById(R.id.numberPicker);
        // setValue does not notify the listener, so the test calls it by hand with old value 20
        // and new value 14.
        picker.setValue(14);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 20, 14);

        short[] pcm = pcm(output(process(settings)));
        // The input's peak is taken over as many samples as the output holds, so both cover the
        // same stretch; their ratio must be 0.5 within 0.02.
        double ratio = peak(pcm, 0, pcm.length, 1) / (double) peak(pcm(input), 0, pcm.length, 1);
        assertEquals(0.5, ratio, 0.02);
    }

    @Test
    public void speedAppliesTheBarsTempo() throws Exception {
        SettingsActivity settings = settings(R.id.speedbutton);
        SeekBar bar = settings.findViewById(R.id.speedBar);
        // Five D-pad right presses move the bar five steps, after which the label must read 1.5x.
        for (int step = 0; step < 5; step++) {
            bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        assertEquals("1.5x", ((TextView) settings.findViewById(R.id.tempoText)).getText().toString());

        File out = output(process(settings));
        // At tempo 1.5 the two-second input should last 2 / 1.5, about 1.33 seconds, within 0.05.
        assertEquals(2 / 1.5, Double.parseDouble(probe(out).get("duration")), 0.05);
    }

    @Test
    public void converterShowsOnlyTheChosenFormatsOptions() {
        SettingsActivity settings = settings(R.id.convertbutton);
        int[] rows = {R.id.sampleRate, R.id.bitDepth, R.id.bitRate, R.id.bitRate2};
        // Each string has one digit for each entry of rows, in order, set to 1 when that row shows
        // for the format at that position: position 0 shows sample rate and bit depth, 1 the first
        // bit rate, 2 none, and 3 the second bit rate.
        String[] shown = {"1100", "0010", "0000", "0001"};
        for (int format = 0; format < 4; format++) {
            select(settings, R.id.spinner, format);
            StringBuilder visible = new StringBuilder();
            for (int row : rows) {
                // isShown also needs every ancestor to be visible, so a row hidden through its
                // parent counts as hidden.
                visible.append(settings.findViewById(row).isShown() ? 1 : 0);
            }
            assertEquals(shown[format], visible.toString());
        }
    }

    @Test
    public void converterWritesEightBitWavAtTheChosenRate() throws Exception {
        SettingsActivity settings = settings(R.id.convertbutton);
        // The format spinner stays at position 0, the WAV case; the first rate and depth entries
        // must give 8000 Hz and unsigned 8-bit samples.
        select(settings, R.id.sampleRateSpinner, 0);
        select(settings, R.id.bitDepthSpinner, 0);

        Map<String, String> out = probe(output(process(settings)));
        assertEquals("pcm_u8", out.get("codec_name"));
        assertEquals("8000", out.get("sample_rate"));
    }

    @Test
    public void converterWritesMp3AtTheChosenBitRate() throws Exception {
        SettingsActivity settings = settings(R.id.convertbutton);
        select(settings, R.id.spinner, 1);
        // Bit rate position 5 must give 320 kb/s, which ffprobe reports in bits per second.
        select(settings, R.id.bitRateSpinner, 5);

        Map<String, String> out = probe(output(process(settings)));
        assertEquals("mp3", out.get("codec_name"));
        assertEquals("320000", out.get("bit_rate"));
    }

    @Test
    public void converterWritesOggAtTheChosenBitRate() throws Exception {
        SettingsActivity settings = settings(R.id.convertbutton);
        select(settings, R.id.spinner, 3);
        select(settings, R.id.bitRateSpinner2, 4);

        Map<String, String> out = probe(output(process(settings)));
        // For Ogg the container is checked through format_name, and position 4 of the second bit
        // rate spinner must give 256000.
        assertEquals("ogg", out.get("format_name"));
        assertEquals("256000", out.get("bit_rate"));
    }

    @Test
    public void converterWritesFlac() throws Exception {
        SettingsActivity settings = settings(R.id.convertbutton);
        select(settings, R.id.spinner, 2);

        Map<String, String> out = probe(output(process(settings)));
        assertEquals("flac", out.get("codec_name"));
        // FLAC is lossless, so only the codec and the unchanged two-second length are checked.
        assertEquals(2.0, Double.parseDouble(out.get("duration")), 0.05);
    }

    @Test
    public void bassBoosterRunsAtEachIntensity() throws Exception {
        for (int intensity = 0; intensity < 5; intensity++) {
            // Each pass builds fresh screens for one intensity, and every intensity must still
            // yield a file lasting two seconds.
            SettingsActivity settings = settings(R.id.bassbutton);
            select(settings, R.id.bassSpin, intensity);

            assertEquals(2.0, Double.parseDouble(probe(output(process(settings))).get("duration")), 0.05);
        }
    }

    @Test
    public void cancelStopsTheRunningJob() throws Exception {
        // A FIFO that this test holds open gives ffmpeg an input that never ends.
        assertTrue(input.delete());
        // mkfifo fails on an existing path, which is why the delete above must succeed.
        run("mkfifo", input.getPath());
        // Opening the FIFO for reading and writing does not block and keeps a writer attached, so
        // ffmpeg's reads wait rather than reach end of file.
        try (RandomAccessFile writer = new RandomAccessFile(input, "rw")) {
            ProcessActivity process = start(settings(R.id.reversebutton));
            // Cancel is only pressed once an ffmpeg child is really running.
            await(() -> ffmpegRuns());
            process.findViewById(R.id.cancelButton).performClick();

            // Cancel must close the screen at once, the ffmpeg child must then exit, and no
            // success screen may be started.
            assertTrue(process.isFinishing());
            await(() -> !ffmpegRuns());
            assertNull(shadowOf(process).getNextStartedActivity());
        }
    }

    @Test
    public void failedRunClosesTheScreen() throws Exception {
        // Plain text under a .wav name makes ffmpeg fail, which must close the screen without
        // opening another.
        Files.write(input.toPath(), "not audio".getBytes());

        ProcessActivity process = process(settings(R.id.eightdbutton));
        assertTrue(process.isFinishing());
        assertNull(shadowOf(process).getNextStartedActivity());
    }

    @Test
    public void saveCopiesTheResultIntoThePickedDocument() throws Exception {
        ProcessActivity process = process(settings(R.id.reversebutton));
        // peek leaves the intent queued, so output can still consume and check it below.
        Intent success = shadowOf(process).peekNextStartedActivity();
        byte[] result = Files.readAllBytes(output(process).toPath());
        SuccessActivity activity = Robolectric.buildActivity(SuccessActivity.class, success).setup().get();
        activity.findViewById(R.id.saveButton).performClick();

        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertTrue(create.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("audio/*", create.getType());
        // The title drops .wav from song.wav and appends the tool and the format:
        // song_reverse.wav.
        assertEquals("song_reverse.wav", create.getStringExtra(Intent.EXTRA_TITLE));
        File document = new File(activity.getCacheDir(), "saved.wav");
        // A cancelled result must not create the document; the OK result then targets a cache file
        // by file URI, whose bytes must equal the temp result exactly.
        shadowOf(activity).receiveResult(create, Activity.RESULT_CANCELED, null);
        assertFalse(document.exists());
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        assertArrayEquals(result, Files.readAllBytes(document.toPath()));
        assertEquals("Saved", ((TextView) activity.findViewById(R.id.messageText)).getText().toString());
    }

    /**
     * Clicks the card on a new home screen and returns the input file as the picker's result. It
     * then builds SettingsActivity from the intent home started next.
     */
    private SettingsActivity settings(int card) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(card).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(input)));
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
    }

    private static void select(Activity activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        // Idling the main looper lets work queued by setSelection, such as the item-selected
        // callback, run before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the settings button and opens the ProcessActivity it asks for. */
    private static ProcessActivity start(SettingsActivity settings) {
        // Every tool's settings screen starts processing through convertButton, not just the
        // converter's.
        settings.findViewById(R.id.convertButton).performClick();
        return Robolectric.buildActivity(ProcessActivity.class, shadowOf(settings).getNextStartedActivity())
                .setup().get();
    }

    /** Runs ProcessActivity until it opens a screen or closes. */
    private static ProcessActivity process(SettingsActivity settings) throws InterruptedException {
        ProcessActivity process = start(settings);
        // Either outcome ends the wait; a closed screen with no started activity means the run
        // failed or was cancelled.
        await(() -> process.isFinishing() || shadowOf(process).peekNextStartedActivity() != null);
        return process;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 600 times at 50 ms, about 30 seconds, and then asserts, so a timeout fails
        // the test rather than passing silently.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean ffmpegRuns() {
        // Only live direct children whose command ends in ffmpeg match; a child whose command is
        // unknown counts as an empty string and never matches.
        return ProcessHandle.current().children()
                .anyMatch(child -> child.isAlive() && child.info().command().orElse("").endsWith("ffmpeg"));
    }

    private static File output(ProcessActivity process) {
        // Consumes the next started intent, which must target SuccessActivity, keep the name
        // song.wav and name the temp file as temp plus the format extension.
        Intent success = shadowOf(process).getNextStartedActivity();
        assertNotNull(success);
        assertEquals(SuccessActivity.class.getName(), success.getComponent().getClassName());
        assertEquals("song.wav", success.getStringExtra("fileName"));
        assertEquals("temp." + success.getStringExtra("fileFormat"), success.getStringExtra("temp"));
        return new File(process.getFilesDir(), success.getStringExtra("temp"));
    }

    /** The largest sample of one channel over the first frames. */
    private static int peak(short[] pcm, int channel, int frames, int channels) {
        int peak = 0;
        // Starts at the channel and steps by the channel count, stopping at frames * channels or
        // the array end; with channels 2 and channel 1 it reads indices 1, 3, 5 and so on.
        for (int i = channel; i < Math.min(pcm.length, frames * channels); i += channels) {
            // The short widens to int before Math.abs, so -32768 yields 32768.
            peak = Math.max(peak, Math.abs(pcm[i]));
        }
        return peak;
    }

    private static Map<String, String> probe(File file) throws Exception {
        Map<String, String> fields = new HashMap<>();
        // default=nw=1 prints one key=value per line without section wrappers; a key repeated
        // across streams or the format keeps its last value.
        for (String line : new String(run("ffprobe", "-v", "error", "-show_entries",
                "stream=codec_name,sample_rate,channels,bit_rate:format=duration,format_name", "-of",
                "default=nw=1", file.getPath())).split("\n")) {
            // Splitting at the first = only keeps values containing = intact, and a line without =
            // maps to an empty string.
            String[] field = line.split("=", 2);
            fields.put(field[0], field.length > 1 ? field[1] : "");
        }
        return fields;
    }

    /** The file's samples as 16-bit, channels interleaved. */
    private static short[] pcm(File file) throws Exception {
        // s16le on standard output decodes any input to raw little-endian 16-bit samples with the
        // channel count unchanged, so stereo stays interleaved.
        byte[] bytes = run("ffmpeg", "-v", "error", "-i", file.getPath(), "-f", "s16le", "-");
        // The integer division drops an odd trailing byte, if there is one.
        short[] samples = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    private static byte[] run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).start();
        // Standard output is read to the end before waitFor, so a large output cannot fill the
        // pipe and stall the child.
        byte[] out = process.getInputStream().readAllBytes();
        assertEquals(0, process.waitFor());
        return out;
    }
}
