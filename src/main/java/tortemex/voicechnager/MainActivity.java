/*
 * Records microphone audio to a raw PCM file and plays it back at a sample rate chosen from a
 * spinner, so pitch and speed change together as a voice effect. The record button opens
 * RecordingDailog and starts a worker thread running recordAudio. That method writes 16-bit
 * samples captured at 11025 Hz until the shared static isRecording flag is cleared by the dialog,
 * the stop view or onDestroy. The play button reads the file back into shorts and streams them
 * through a new AudioTrack on a separate thread. onResume loads an interstitial ad and schedules
 * it through handler and runnable to show four seconds later, unless one has already been
 * dismissed.
 */
package tortemex.voicechnager;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MainActivity extends AppCompatActivity {

    ImageView startRecButton;
    ImageView mainImage;
    ImageView playbackButton;
    ImageView duringplay;

    /**
     * Boxed flag shared across threads and with RecordingDailog; it starts as null, is set true on
     * the worker thread just before recordAudio reads it, and any writer setting it false ends the
     * record loop after its current read.
     */
    static Boolean isRecording;
    /**
     * Static so the play listener can read its selection; its items are the stringValues labels,
     * which the play listener maps to playback rates.
     */
    static Spinner frequencySpinner;
    private ArrayAdapter<String> frequencyAdapter;
    /**
     * Same path recordAudio writes to; the play listener only plays when this file exists.
     */
    static File recordedFile = new File(Environment.getExternalStorageDirectory(), "test.pcm");
    /**
     * Holds only the latest track: the play listener releases the previous one before replacing
     * it, and the stop view and onDestroy act on whatever it holds.
     */
    static AudioTrack playbackTrack;
    private InterstitialAd interstitialAdFB;

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Labels come from resources, and the play listener compares the selected item against the
        // same getString results to pick a rate, so the two lists must stay in step.
        String[] stringValues = {getApplicationContext().getString(R.string.vamp), getApplicationContext().getString(R.string.slow_motion), getApplicationContext().getString(R.string.robot), getApplicationContext().getString(R.string.normal), getApplicationContext().getString(R.string.chipmunk),getApplicationContext().getString(R.string.funny),getApplicationContext().getString(R.string.bee),getApplicationContext().getString(R.string.elephent)};


        mainImage = findViewById(R.id.imageView3);
        duringplay = findViewById(R.id.duringplay);

        // Stop view: swaps back to the play button, clears isRecording, which would also end any
        // recording in progress, and pauses the current track rather than releasing it.
        duringplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playbackButton.setVisibility(View.VISIBLE);
                duringplay.setVisibility(View.GONE);
                isRecording = false;

                if(playbackTrack != null) {
                    playbackTrack.pause();
                }
            }
        });

        startRecButton = findViewById(R.id.startrec);

        startRecButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                // The dialog is only a foreground screen; recording runs on the new thread because
                // recordAudio blocks in its read loop until isRecording turns false.
                startActivity(new Intent(getApplicationContext(), RecordingDailog.class));
                (new Thread(new Runnable() {
                    public final void run() {
                        // Set on the worker thread right before the call so the flag is already
                        // true when recordAudio first checks it.
                        isRecording = true;
                        recordAudio();
                    }
                })).start();// start thread
                return;
            }
        });


        playbackButton = findViewById(R.id.playback);
        playbackButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                playbackButton.setVisibility(View.GONE);
                duringplay.setVisibility(View.VISIBLE);
                if (recordedFile.exists()) {
                    String effect = (String) frequencySpinner.getSelectedItem();
                    recordedFile = new File(Environment.getExternalStorageDirectory(), "test.pcm");
                    // Each sample is two bytes, so a 44100-byte file gives 22050 shorts, which is
                    // two seconds of audio at the 11025 Hz recording rate.
                    int intSize = (int) (recordedFile.length() / 2L);
                    short[] shortData = new short[intSize];
                    try (DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(recordedFile)))) {
                        int index = 0;
                        // readShort reads big-endian, the order writeShort used when recording;
                        // index stays below intSize because the file holds exactly intSize byte
                        // pairs, and an odd trailing byte would make readShort throw EOFException,
                        // which the IOException handler catches.
                        while (dataInputStream.available() > 0) {
                            shortData[index] = dataInputStream.readShort();
                            index++;
                        }
                        dataInputStream.close();
                        // Playing at a rate other than the 11025 Hz capture rate scales pitch and
                        // duration by the same ratio: at 16000 Hz the two-second clip plays about
                        // 1.45 times faster and higher, lasting about 1.38 seconds, while at 5000
                        // Hz it stretches to about 4.4 seconds. The checks are separate ifs, so
                        // the last matching label decides.
                        int playbackFrequency = 0;
                        if (effect.equals(getString(R.string.vamp))) {
                            playbackFrequency = 5000;
                        } if (effect.equals(getString(R.string.slow_motion))) {
                            playbackFrequency = 6050;
                        } if (effect.equals(getString(R.string.robot))) {
                            playbackFrequency = 8500;
                        } if (effect.equals(getString(R.string.normal))) {
                            playbackFrequency = 11025;
                        } if (effect.equals(getString(R.string.chipmunk))) {
                            playbackFrequency = 16000;
                        } if (effect.equals(getString(R.string.funny))) {
                            playbackFrequency = 22050;
                        } if (effect.equals(getString(R.string.bee))) {
                            playbackFrequency = 41000;
                        } if (effect.equals(getString(R.string.elephent))) {
                            playbackFrequency = 30000;
                        }
                        // Frees the track of the previous play before a new one takes its place.
                        if(playbackTrack != null) {
                            playbackTrack.release();
                        }
                        // Plays on the music stream. In MODE_STREAM the samples are queued
                        // by write after play().
                        MainActivity.playbackTrack = new AudioTrack(AudioManager.STREAM_MUSIC, playbackFrequency, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(intSize, AudioTrack.getMinBufferSize(playbackFrequency, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT)), AudioTrack.MODE_STREAM);
                        playbackTrack.play();
                        playbackButton.setVisibility(View.VISIBLE);
                        // The whole clip is written in one call, on its own thread: write blocks until
                        // the track has taken the clip, and stop must answer meanwhile.
                        final AudioTrack track = playbackTrack;
                        (new Thread(new Runnable() {
                            public final void run() {
                                track.write(shortData, 0, intSize);
                            }
                        })).start();
                        return;
                    } catch (FileNotFoundException fileNotFoundException) {
                        fileNotFoundException.printStackTrace();
                        return;
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                        return;
                    }
                }
            }
        });

        frequencySpinner = findViewById(R.id.frequency);
        frequencyAdapter = new ArrayAdapter<String>(MainActivity.this, android.R.layout.simple_spinner_item, stringValues);
        frequencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        frequencySpinner.setAdapter(frequencyAdapter);
        mainImage.setVisibility(View.VISIBLE);

        Toast.makeText(getApplicationContext(), "Start and Convert Voice", Toast.LENGTH_LONG).show();

    }

    Integer[] sampleRates = { 6050, 8500, 11025, 16000, 22050, 32000, 37800, 44056, 44100 };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the recording loop, frees the playback track and drops a pending ad show when the
        // screen goes away.
        isRecording = false;
        handler.removeCallbacks(runnable);
        if(playbackTrack != null) {
            playbackTrack.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs on a worker thread. It recreates test.pcm, opens the mic at 11025 Hz mono 16-bit with
     * the platform's minimum buffer, and appends each chunk as big-endian shorts until isRecording
     * is false. read returns how many samples it filled, so only those are written, and a negative
     * error code writes nothing.
     */
    static void recordAudio() {
        File recordedFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "test.pcm");
        AudioRecord audioRecord = null;
        try {
            // createNewFile does nothing when the file exists, but the FileOutputStream below
            // truncates it either way, so each recording replaces the previous one.
            recordedFile.createNewFile();
            OutputStream outputStream = new FileOutputStream(recordedFile);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
            DataOutputStream dataOutputStream = new DataOutputStream(bufferedOutputStream);
            int minBufferSize = AudioRecord.getMinBufferSize(11025, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            short[] audioData = new short[minBufferSize];
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 11025, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
            audioRecord.startRecording();
            while (isRecording) {
                int read = audioRecord.read(audioData, 0, minBufferSize);
                for (int i = 0; i < read; i++) {
                    dataOutputStream.writeShort(audioData[i]);
                }
            }
            // Closing the stream flushes the buffered tail of samples to the file before playback
            // reads it.
            if (!isRecording) {
                audioRecord.stop();
                dataOutputStream.close();
            }
        } catch (IOException ioException) {
            ioException.printStackTrace();
        } finally {
            // Frees the mic for the next recording; release also stops it if an error ended the loop.
            if (audioRecord != null) {
                audioRecord.release();
            }
        }
    }

    Handler handler = new Handler();

    /**
     * Posted by onResume with a 4000 ms delay; onDestroy and a dismissal remove it.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {

            showFBInterstitial();
        }
    };


    /**
     * Builds a new interstitial for the placement ID in resources and starts loading it; onResume
     * calls this every time, so each resume replaces the previous ad object.
     */
    private void loadFBInterstitialAd() {

        interstitialAdFB = new InterstitialAd(this, getResources().getString(R.string.fb_interstitial));
        interstitialAdFB.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {


            }

            @Override
            public void onInterstitialDismissed(Ad ad)
            {
                // Loads the next ad after a dismissal. Setting adDismissed stops later resumes from
                // scheduling another timed show.
                interstitialAdFB.loadAd();
                handler.removeCallbacks(runnable);
                adDismissed = true;
            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        interstitialAdFB.loadAd();
    }

    /**
     * Does nothing if the ad is missing or still loading when the delay fires; no retry is
     * scheduled.
     */
    private void showFBInterstitial() {
        if (interstitialAdFB != null && interstitialAdFB.isAdLoaded()) {
            interstitialAdFB.show();
        }
    }
    /**
     * Set only after a dismissal and never reset here, so once an ad has been dismissed, later
     * resumes still load ads but schedule no show.
     */
    private boolean adDismissed = false;
    @Override
    protected void onResume()
    {

        super.onResume();
        loadFBInterstitialAd();
        if(!adDismissed) {
            handler.postDelayed(runnable, 4000);
        }
    }
}
