/*
 * Robolectric tests that drive MainActivity and RecordingDailog with clicks and lifecycle calls,
 * then check the screen, the bytes recorded to test.pcm, the playback tracks, the timing of the
 * interstitial ad and the cleanup on destroy. MainActivity's static fields recordedFile,
 * playbackTrack and isRecording are shared with the app, so they are set before each test and
 * cleared after it. A PacedMic installed as the AudioRecord source hands out known samples at real
 * speed. ShadowWritingTrack records which thread writes to a track. Each test that records calls
 * startRecording first and awaitClosed last, and awaitClosed removes the mic again.
 */
package tortemex.voicechnager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Spinner;

import com.facebook.ads.InterstitialAd;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Every AudioTrack in this class gets ShadowWritingTrack, so writes return at once instead of
 * blocking while they play.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowWritingTrack.class)
public class MainActivityTest {

    /**
     * Kept so that tests can move the activity through pause, resume, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The file MainActivity records to and plays from, placed in this test's own external storage.
     */
    private File pcm;

    @Before
    public void launch() {
        // Each test has its own external storage; recordedFile was fixed when the class loaded.
        pcm = new File(Environment.getExternalStorageDirectory(), "test.pcm");
        MainActivity.recordedFile = pcm;
        // The static track would otherwise carry over from an earlier test, and the first playback
        // check expects null.
        MainActivity.playbackTrack = null;
        // setup takes the activity through create, start and resume, so the start toast and the
        // delayed ad both begin here.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopRecording() {
        // Recording ends when this flag is cleared, so a test that fails partway can't leave the
        // recording thread running.
        MainActivity.isRecording = false;
    }

    @Test
    public void startShowsTitleEffectsButtonsAndToast() {
        assertEquals("Voice Changer", activity.getSupportActionBar().getTitle());
        Spinner spinner = activity.findViewById(R.id.frequency);
        // The order matters: the playback test maps each spinner position to a sample rate.
        String[] effects = {"Vamp", "Slow Motion", "Robot", "Normal", "Chipmunk", "Funny", "Bee", "Elephant"};
        assertEquals(effects.length, spinner.getCount());
        for (int i = 0; i < effects.length; i++) {
            assertEquals(effects[i], spinner.getItemAtPosition(i));
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView3).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.startrec).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playback).getVisibility());
        // The stop button stays hidden until playback starts.
        assertEquals(View.GONE, activity.findViewById(R.id.duringplay).getVisibility());
        assertEquals("Start and Convert Voice", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordOpensDialogAndWritesBigEndianSamples() throws Exception {
        PacedMic mic = startRecording();
        // The click only records an intent for the dialog, so the test builds the dialog from it.
        RecordingDailog dialog = Robolectric.buildActivity(RecordingDailog.class, mic.dialogIntent)
                .create().start().resume().get();
        assertEquals("Start recording", ShadowToast.getTextOfLatestToast());
        // Frames at 0, 1, 2 and 3 s: the 1 s zoom ends twice and is restarted each time.
        Animation zoom = dialog.logoImage.getAnimation();
        // Four frames, at 0, 1000, 2000 and 3000 ms.
        for (long time = 0; time <= 3000; time += 1000) {
            zoom.getTransformation(time, new Transformation());
        }
        assertFalse(zoom.hasEnded());

        // Clearing the flag ends the recording loop, and awaitClosed waits for the file to hold 2
        // bytes for each sample given.
        MainActivity.isRecording = false;
        awaitClosed(mic);
        byte[] bytes = Files.readAllBytes(pcm.toPath());
        for (int k = 0; k < bytes.length / 2; k++) {
            // Each sample is two bytes, high byte first; the mask is needed because bytes are
            // signed. For sample(3) = 993 = 0x03E1 the low byte reads as -31, and without the mask
            // it would sign-extend to 0xFFFFFFE1 and turn the result into -31.
            assertEquals(PacedMic.sample(k), (short) ((bytes[2 * k] << 8) | (bytes[2 * k + 1] & 0xff)));
        }
    }

    @Test
    public void cancelOrBackOnDialogEndsRecordingAndClosesFile() throws Exception {
        // Cancel and back run in turn, each with a fresh mic and dialog; awaitClosed clears the
        // source between the two runs.
        for (boolean back : new boolean[] {false, true}) {
            PacedMic mic = startRecording();
            RecordingDailog dialog = Robolectric.buildActivity(RecordingDailog.class, mic.dialogIntent)
                    .create().start().resume().get();
            if (back) {
                dialog.onBackPressed();
            } else {
                dialog.findViewById(R.id.btncancel).performClick();
            }
            assertFalse(MainActivity.isRecording);
            assertTrue(dialog.isFinishing());
            awaitClosed(mic);
        }
    }

    @Test
    public void playUsesChosenEffectRateAndNothingWithoutRecording() throws Exception {
        // The fresh storage has no test.pcm yet, so play creates no track.
        activity.findViewById(R.id.playback).performClick();
        assertNull(MainActivity.playbackTrack);

        // An empty recording still gets a track of at least the minimum buffer size.
        pcm.createNewFile();
        activity.findViewById(R.id.playback).performClick();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, MainActivity.playbackTrack.getPlayState());

        writeClip();
        // Rates follow the effect order: Vamp 5000, Slow Motion 6050, and so on up to Elephant
        // 30000.
        int[] rates = {5000, 6050, 8500, 11025, 16000, 22050, 41000, 30000};
        Spinner spinner = activity.findViewById(R.id.frequency);
        for (int i = 0; i < rates.length; i++) {
            AudioTrack previous = MainActivity.playbackTrack;
            // Reset on each pass, so the wait below sees the thread that wrote the last track.
            ShadowWritingTrack.writer = null;
            spinner.setSelection(i);
            activity.findViewById(R.id.playback).performClick();
            // Each new play must first release the track before it, which leaves that track
            // uninitialized.
            assertEquals(AudioTrack.STATE_UNINITIALIZED, previous.getState());
            assertEquals(rates[i], MainActivity.playbackTrack.getSampleRate());
            assertEquals(AudioTrack.PLAYSTATE_PLAYING, MainActivity.playbackTrack.getPlayState());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.duringplay).getVisibility());
        // The clip is written off the UI thread, so that the stop button answers while it plays.
        for (int i = 0; i < 100 && ShadowWritingTrack.writer == null; i++) {
            Thread.sleep(50);
        }
        assertNotEquals(Looper.getMainLooper().getThread(), ShadowWritingTrack.writer);
    }

    @Test
    public void stopPausesTrackAndSwapsButtons() throws Exception {
        writeClip();
        activity.findViewById(R.id.playback).performClick();
        // duringplay is the stop button.
        activity.findViewById(R.id.duringplay).performClick();
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, MainActivity.playbackTrack.getPlayState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playback).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.duringplay).getVisibility());
    }

    @Test
    public void adShowsFourSecondsAfterResumeUntilOneIsDismissed() {
        // At 3 s the show is still pending; one more second runs it.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(activity.handler.hasCallbacks(activity.runnable));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Shown and dismissed: the next ad is loaded, and no later resume schedules a show.
        InterstitialAd ad = ReflectionHelpers.getField(activity, "interstitialAdFB");
        assertTrue(ad.isAdLoaded());
        // A fresh resume after the dismissal must not schedule another show.
        controller.pause().resume();
        assertFalse(activity.handler.hasCallbacks(activity.runnable));
    }

    @Test
    public void backFinishesAndDestroyStopsRecordingAndReleasesTrack() throws Exception {
        writeClip();
        activity.findViewById(R.id.playback).performClick();
        // Playback and recording are both live before back, so destroy has a track to release and
        // a thread to stop.
        PacedMic mic = startRecording();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertFalse(MainActivity.isRecording);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, MainActivity.playbackTrack.getState());
        awaitClosed(mic);
    }

    /** Taps record with a paced microphone and waits until the recording thread has read from it. */
    private PacedMic startRecording() throws InterruptedException {
        PacedMic mic = new PacedMic();
        // The provider is asked when an AudioRecord is created; the record is kept so that
        // awaitClosed can check that it was released.
        ShadowAudioRecord.setSourceProvider(record -> {
            mic.record = record;
            return mic;
        });
        activity.findViewById(R.id.startrec).performClick();
        mic.dialogIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RecordingDailog.class.getName(), mic.dialogIntent.getComponent().getClassName());
        // Waits up to 5 s for the first paced read to finish.
        for (int i = 0; i < 100 && mic.given.get() == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(mic.given.get() > 0);
        return mic;
    }

    /** Waits until the recording thread has closed test.pcm with every sample given and freed the mic. */
    private void awaitClosed(PacedMic mic) throws InterruptedException {
        // Done when the file holds 2 bytes for each sample given and the record has been released.
        for (int i = 0; i < 100 && (pcm.length() != 2L * mic.given.get()
                || mic.record.getState() != AudioRecord.STATE_UNINITIALIZED); i++) {
            Thread.sleep(50);
        }
        assertEquals(2L * mic.given.get(), pcm.length());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, mic.record.getState());
        // Removes this mic, so the next recording or test doesn't read from it.
        ShadowAudioRecord.clearSource();
    }

    private void writeClip() throws Exception {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(pcm))) {
            // 11026 samples, 22052 bytes, a little over one second at 11025 Hz.
            for (int k = 0; k < 11026; k++) {
                out.writeShort(PacedMic.sample(k));
            }
        }
    }

    /** A microphone that, like a real one, takes 1 s to fill 11025 samples; sample k is known. */
    private static class PacedMic implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Counts the samples handed out. It is updated on the recording thread and read on the
         * test thread, so it is atomic, and record is volatile for the same reason.
         */
        final AtomicInteger given = new AtomicInteger();
        volatile AudioRecord record;
        Intent dialogIntent;

        static short sample(int k) {
            // The product wraps to 16 bits, e.g. k = 100 gives 33100, which becomes 33100 - 65536
            // = -32436.
            return (short) (k * 331);
        }

        @Override
        public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
            try {
                // Sleeps in proportion to the request, e.g. 1024 samples take 1024000 / 11025 = 92
                // ms; if interrupted, the read returns 0 samples.
                Thread.sleep(size * 1000L / 11025);
            } catch (InterruptedException e) {
                return 0;
            }
            for (int i = 0; i < size; i++) {
                // Numbering goes on from earlier reads, so sample k in the file is sample(k).
                audioData[offset + i] = sample(given.get() + i);
            }
            given.addAndGet(size);
            return size;
        }
    }

    /** Notes the thread that writes to a track, where a real track's write blocks while it plays. */
    @Implements(AudioTrack.class)
    public static class ShadowWritingTrack extends ShadowAudioTrack {
        /**
         * Set by whichever thread writes and read by the test thread, hence volatile.
         */
        static volatile Thread writer;

        @Implementation
        protected int native_write_short(short[] audioData, int offset, int size, int format, boolean isBlocking) {
            writer = Thread.currentThread();
            // Reports every sample as written without playing anything.
            return size;
        }
    }
}
