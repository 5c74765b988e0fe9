/*
 * Records audio from an AudioRecord and hands it to a DataEncodeThread, which encodes it to MP3 in
 * the given file. start prepares the recorder, encoder and encode thread, then spawns a reader
 * thread that loops while recording is true, queuing each read and updating a volume level. stop
 * only clears the flag. The reader thread then stops and releases the AudioRecord and asks the
 * encoder to drain and finish.
 */
package com.czt.mp3recorder;

import android.media.AudioRecord;
import android.os.Process;

import com.czt.mp3recorder.util.LameUtil;

import java.io.File;
import java.io.FileNotFoundException;

public class Mp3Recorder {
    private static final PCMFormat FORMAT = PCMFormat.PCM_16BIT;
    private AudioRecord audioRecord = null;
    private int bufferSize;
    private short[] buffer;
    private DataEncodeThread encodeThread;
    private File file;
    /**
     * Read by the reader thread and written by start and stop from other threads.
     */
    private boolean recording;
    private int volume;

    public Mp3Recorder(File file) {
        this.file = file;
    }

    public void start() throws FileNotFoundException {
        // A second start while already recording is ignored.
        if (!this.recording) {
            this.recording = true;
            prepare();
            this.audioRecord.startRecording();
            new Thread() {
                @Override // java.lang.Thread, java.lang.Runnable
                public void run() {
                    Process.setThreadPriority(-19);
                    while (Mp3Recorder.this.recording) {
                        int readSize = Mp3Recorder.this.audioRecord.read(Mp3Recorder.this.buffer, 0, Mp3Recorder.this.bufferSize);
                        if (readSize > 0) {
                            Mp3Recorder.this.encodeThread.addAudioData(Mp3Recorder.this.buffer, readSize);
                            // Volume is computed on the shared buffer right after it is queued;
                            // addAudioData has already taken its own copy.
                            computeVolume(Mp3Recorder.this.buffer, readSize);
                        }
                    }
                    Mp3Recorder.this.audioRecord.stop();
                    Mp3Recorder.this.audioRecord.release();
                    Mp3Recorder.this.audioRecord = null;
                    // Stop is requested only after the recorder is released, so nothing more is
                    // queued once the drain begins.
                    Mp3Recorder.this.encodeThread.requestStop();
                }

                private void computeVolume(short[] buffer, int readSize) {
                    double sum = 0.0d;
                    for (int i = 0; i < readSize; i++) {
                        // Computes the root mean square of the samples. For example, samples 3 and
                        // -4 give sqrt((9 + 16) / 2) ≈ 3.54, which truncates to 3.
                        sum += buffer[i] * buffer[i];
                    }
                    if (readSize > 0) {
                        Mp3Recorder.this.volume = (int) Math.sqrt(sum / readSize);
                    }
                }
            }.start();
        }
    }

    public int getVolume() {
        return this.volume;
    }

    public void stop() {
        this.recording = false;
    }

    public boolean isRecording() {
        return this.recording;
    }

    public DataEncodeThread getEncodeThread() {
        return this.encodeThread;
    }

    private void prepare() throws FileNotFoundException {
        this.bufferSize = AudioRecord.getMinBufferSize(44100, 16, FORMAT.getAudioFormat());
        int frameSize = this.bufferSize / FORMAT.getBytesPerFrame();
        // Rounds the frame count up to a multiple of 160 to match the notification period. For
        // example, with 2 bytes per frame and a minimum of 3584 bytes, 1792 frames round up to
        // 1920 and bufferSize becomes 3840.
        if (frameSize % 160 != 0) {
            this.bufferSize = FORMAT.getBytesPerFrame() * (frameSize + (160 - (frameSize % 160)));
        }
        this.audioRecord = new AudioRecord(1, 44100, 16, FORMAT.getAudioFormat(), this.bufferSize);
        // The short array has bufferSize entries, and each read asks for up to bufferSize shorts.
        this.buffer = new short[this.bufferSize];
        LameUtil.init(44100, 1, 44100, 32, 7);
        this.encodeThread = new DataEncodeThread(this.file, this.bufferSize);
        // The encode thread must be started before getHandler is called, since getHandler throws
        // otherwise.
        this.encodeThread.start();
        this.audioRecord.setRecordPositionUpdateListener(this.encodeThread, this.encodeThread.getHandler());
        // Every 160 frames, the encode thread's onPeriodicNotification runs on its handler.
        this.audioRecord.setPositionNotificationPeriod(160);
    }
}
