/*
 * Encodes queued PCM sample buffers to MP3 on its own looper thread and writes the bytes to a
 * file. Producers call addAudioData, which copies the samples into a synchronized queue, and each
 * periodic AudioRecord notification encodes one queued buffer. start must be called before
 * requestStop or getHandler, because the handler exists only once the looper is running. A stop
 * message drains the rest of the queue, drops pending messages, flushes the encoder, closes the
 * file and quits the looper.
 */
package com.czt.mp3recorder;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.czt.mp3recorder.util.LameUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataEncodeThread extends HandlerThread implements AudioRecord.OnRecordPositionUpdateListener {
    private List<AudioData> audioQueue;
    private EncodeHandler handler;
    private byte[] mp3Buffer;
    private FileOutputStream outputStream;

    public DataEncodeThread(File output, int bufferSize) throws FileNotFoundException {
        super("DataEncodeThread");
        this.audioQueue = Collections.synchronizedList(new ArrayList<AudioData>());
        this.outputStream = new FileOutputStream(output);
        // The output buffer is sized from the input size; for example, bufferSize 3840 gives 3840
        // * 2 * 1.25 + 7200 = 16800 bytes.
        this.mp3Buffer = new byte[(int) ((bufferSize * 2 * 1.25d) + 7200.0d)];
    }

    @Override // android.os.HandlerThread
    public synchronized void start() {
        // The looper exists only after the thread has started, so the handler has to be created
        // after super.start.
        super.start();
        this.handler = new EncodeHandler(getLooper(), this);
    }

    /**
     * Rejects calls made before start, when no handler exists yet.
     */
    private void checkHandler() {
        if (this.handler == null) {
            throw new IllegalStateException();
        }
    }

    public void requestStop() {
        checkHandler();
        // Message code 1 is the only one EncodeHandler acts on.
        this.handler.sendEmptyMessage(1);
    }

    public Handler getHandler() {
        checkHandler();
        return this.handler;
    }

    @Override // android.media.AudioRecord.OnRecordPositionUpdateListener
    public void onMarkerReached(AudioRecord recorder) {
    }

    @Override // android.media.AudioRecord.OnRecordPositionUpdateListener
    public void onPeriodicNotification(AudioRecord recorder) {
        // Each notification encodes at most one buffer, so encoding can fall behind recording; the
        // backlog is cleared when stop is requested.
        encodeNextBuffer();
    }

    private int encodeNextBuffer() {
        if (this.audioQueue.size() > 0) {
            // Takes the oldest buffer first, which keeps the audio in recorded order.
            AudioData data = this.audioQueue.remove(0);
            short[] buffer = data.getSamples();
            int readSize = data.getReadSize();
            // The same buffer is passed for both channel arguments. If the write fails, the error
            // is printed and the buffer still counts as consumed.
            int encodedSize = LameUtil.encode(buffer, buffer, readSize, this.mp3Buffer);
            if (encodedSize > 0) {
                try {
                    this.outputStream.write(this.mp3Buffer, 0, encodedSize);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Returns the sample count rather than the encoded size, so a buffer that encoded to
            // zero bytes still keeps the drain loop going.
            return readSize;
        }
        // Zero signals an empty queue and ends the drain loop in handleMessage.
        return 0;
    }

    private void flushAndClose() {
        // Flush pulls the encoder's remaining output into mp3Buffer; the result is the number of
        // bytes to write.
        int flushResult = LameUtil.flush(this.mp3Buffer);
        if (flushResult > 0) {
            try {
                this.outputStream.write(this.mp3Buffer, 0, flushResult);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (this.outputStream != null) {
                    try {
                        this.outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                LameUtil.close();
            }
        }
    }

    public void addAudioData(short[] rawData, int readSize) {
        // The samples are cloned because the recorder reuses its buffer for the next read.
        this.audioQueue.add(new AudioData(rawData, readSize));
    }

    private static class EncodeHandler extends Handler {
        private DataEncodeThread encodeThread;

        public EncodeHandler(Looper looper, DataEncodeThread encodeThread) {
            super(looper);
            this.encodeThread = encodeThread;
        }

        @Override // android.os.Handler
        public void handleMessage(Message msg) {
            // Drains until the queue is empty, then drops queued messages so that no later
            // notification encodes after the file is closed.
            if (msg.what == 1) {
                int bytesToWrite;
                do {
                    bytesToWrite = this.encodeThread.encodeNextBuffer();
                } while (bytesToWrite > 0);
                removeCallbacksAndMessages(null);
                this.encodeThread.flushAndClose();
                // Quitting the looper ends this thread.
                getLooper().quit();
            }
        }
    }

    private class AudioData {
        private int readSize;
        private short[] samples;

        public AudioData(short[] samples, int size) {
            this.samples = (short[]) samples.clone();
            this.readSize = size;
        }

        public short[] getSamples() {
            return this.samples;
        }

        public int getReadSize() {
            return this.readSize;
        }
    }
}
