package com.renneza.guardproject.protection;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.renneza.guardproject.R;
import com.renneza.guardproject.TinyDB;
import com.renneza.guardproject.activity.Settings;
import com.renneza.guardproject.utility.Logfile;

/**
 * The microphone edition's protection: holds the microphone with an AudioRecord so that other
 * apps cannot record. The protection mode (Settings.getProtectionMode) picks the audio source.
 */
public class Recorder {

    /**
     * Audio source for each protection mode; a mode outside the table uses the first.
     */
    private static final int[] audioSources = {MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.VOICE_RECOGNITION, MediaRecorder.AudioSource.VOICE_COMMUNICATION};

    public interface Listener {
        void onFinished(boolean succeed);
    }

    private final Context context;
    private final TinyDB tinyDB;

    public Recorder(Context context) {
        this.context = context;
        this.tinyDB = new TinyDB(context);
    }

    private AudioRecord aRecorder = null;
    /**
     * Counts the starts and stops, so a check queued by an older start reports nothing.
     */
    private int attempt = 0;

    /**
     * Reports through the listener, after 50 ms, whether the microphone is held, and stores that
     * state. A recorder already held is released first, so a new mode takes effect.
     */
    public void start(final Listener listener) {
        release();
        final int thisAttempt = ++attempt;

        int mode = Settings.getProtectionMode(context);
        int source = mode >= 0 && mode < audioSources.length ? audioSources[mode] : audioSources[0];
        // The same rate, channel and encoding arguments are used for the buffer size and the
        // recorder, so the size matches the configuration.
        int bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        try {
            aRecorder = new AudioRecord(source, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            aRecorder.startRecording();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // After 50 ms the recorder counts as failed if it is not actually recording or the check
        // throws. A recorder stopped or replaced meanwhile reports nothing.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (thisAttempt != attempt)
                    return;

                boolean succeed;
                try {
                    succeed = aRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
                } catch (Exception e) {
                    e.printStackTrace();
                    succeed = false;
                }

                if (!succeed) {
                    release();
                    Logfile.write(context, context.getResources().getString(R.string.change_impossible));
                }
                tinyDB.putBoolean(Settings.getSaveKeyProtection(context), succeed);
                if (listener != null)
                    listener.onFinished(succeed);
            }
        }, 50);
    }

    /**
     * Releases the microphone. With silent set, the stored state is left as it was.
     */
    public void stop(boolean silent) {
        attempt++;
        release();
        if (!silent)
            tinyDB.putBoolean(Settings.getSaveKeyProtection(context), false);
    }

    private void release() {
        // Stop and release are both attempted. The field is cleared even if either throws.
        if (aRecorder != null) {
            try {
                aRecorder.stop();
                aRecorder.release();
                aRecorder = null;
            } catch (Exception ignored) {
                aRecorder = null;
            }
        }
    }

    /**
     * Whether a phone or VoIP call is going on.
     */
    public boolean isCallActive() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getMode() == AudioManager.MODE_IN_CALL || audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION;
    }
}
