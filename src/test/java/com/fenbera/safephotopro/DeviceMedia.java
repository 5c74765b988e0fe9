package com.fenbera.safephotopro;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

/**
 * The device's sound hardware under Robolectric. The microphone (the AudioRecord shadow) hears a
 * 440 Hz tone and hands it over in real time, as a device's does; the media player (the
 * MediaPlayer shadow) plays a local mp3 file for as long as jump3r decodes it to.
 */
public class DeviceMedia {

    static void install() {
        ShadowAudioRecord.setSourceProvider(record -> new Microphone(record.getSampleRate() * record.getChannelCount()));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            int ms = decodedMs(path(source));
            return ms < 0 ? null : new ShadowMediaPlayer.MediaInfo(ms, 0);
        });
    }

    /** Decodes an mp3 file with jump3r; returns its length in ms, or -1 when it is none. */
    public static int decodedMs(String path) {
        // jump3r ends the process on input names it doesn't know, so only .mp3 files go in.
        if (path == null || !path.toLowerCase().endsWith(".mp3") || !new File(path).isFile()) {
            return -1;
        }
        File wav = null;
        try {
            wav = File.createTempFile("decoded", ".wav");
            new de.sciss.jump3r.Main().run(new String[]{"--quiet", "--decode", path, wav.getPath()});
            try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
                // RIFF header: channels at 22, sample rate at 24, data size at 40 (16-bit samples).
                in.seek(22);
                int channels = Short.reverseBytes(in.readShort());
                int rate = Integer.reverseBytes(in.readInt());
                in.seek(40);
                long bytes = Integer.reverseBytes(in.readInt()) & 0xFFFFFFFFL;
                return (int) (bytes / 2 / channels * 1000 / rate);
            }
        } catch (Exception e) {
            return -1;
        } finally {
            if (wav != null) {
                wav.delete();
            }
        }
    }

    private static String path(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final int rate;
        private long start;
        private long samples;

        Microphone(int rate) {
            this.rate = rate;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            if (start == 0) {
                start = System.nanoTime();
            }
            for (int i = 0; i < size; i++) {
                data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (samples + i) / rate));
            }
            samples += size;
            long wait = (start + samples * 1000000000L / rate - System.nanoTime()) / 1000000;
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return size;
        }
    }
}
