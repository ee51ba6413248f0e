package com.renneza.mglibrary;

import android.app.IntentService;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;

public class MicProtection extends IntentService {

    public MicProtection() {
        super("MicProtection");
    }

    private AudioRecord aRecorder = null;

    private void startRecording() {
        // The same rate, channel and encoding arguments are used for the buffer size and the
        // recorder, so the size matches the configuration.
        int bufferSize = AudioRecord.getMinBufferSize(8000, 16, 2);
        try {
            aRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, 16, 2, bufferSize);
            aRecorder.startRecording();

            // After 50 ms, the service stops itself if the recorder is not actually recording or
            // the check throws.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (aRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
                            stopSelf();
                    } catch (Exception e) {
                        e.printStackTrace();
                        stopSelf();
                    }
                }
            }, 50);
        } catch (Exception ignored) {
            ignored.printStackTrace();
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startRecording();
        return START_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
