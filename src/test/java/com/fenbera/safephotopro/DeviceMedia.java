package com.fenbera.safephotopro;

import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.widget.VideoView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The device's sound and camera hardware under Robolectric. The microphone (the AudioRecord shadow) hears a
 * 440 Hz tone and hands it over in real time, as a device's does; the media player (the
 * MediaPlayer shadow) plays an mp3 file for as long as jump3r decodes it to, and other media (videos,
 * which no shadow records or decodes) as one second, also in a video view. The cameras take a JPEG; the video recorder
 * writes a placeholder take.
 */
public class DeviceMedia {

    static void install() {
        ShadowAudioRecord.setSourceProvider(record -> new Microphone(record.getSampleRate() * record.getChannelCount()));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            int ms = decodedMs(path(source));
            return new ShadowMediaPlayer.MediaInfo(ms < 0 ? 1000 : ms, 0);
        });
    }

    /** Decodes an mp3 file (known by its content) with jump3r; returns its length in ms, or -1 when it is none. */
    public static int decodedMs(String path) {
        if (path == null || !isMp3(new File(path))) {
            return -1;
        }
        File mp3 = null;
        File wav = null;
        try {
            // jump3r ends the process on input names it doesn't know, so it gets a copy named .mp3
            mp3 = File.createTempFile("played", ".mp3");
            Files.copy(new File(path).toPath(), mp3.toPath(), StandardCopyOption.REPLACE_EXISTING);
            wav = File.createTempFile("decoded", ".wav");
            new de.sciss.jump3r.Main().run(new String[]{"--quiet", "--decode", mp3.getPath(), wav.getPath()});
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
            for (File f : new File[]{mp3, wav}) {
                if (f != null) {
                    f.delete();
                }
            }
        }
    }

    /** An mp3 starts with an ID3 tag or with a frame's sync bits. */
    private static boolean isMp3(File file) {
        byte[] head = new byte[3];
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return in.read(head) == 3 && (new String(head).equals("ID3") || head[0] == (byte) 0xFF && (head[1] & 0xE0) == 0xE0);
        } catch (IOException e) {
            return false;
        }
    }

    /** A video as the device's recorder takes it: a placeholder of a line's text (no shadow encodes video), played as one second. */
    static byte[] video(String name) {
        return ("placeholder video " + name + ": the device's video recorder encodes no frames\n").getBytes();
    }

    /** The cameras hand over a JPEG picture (Robolectric's camera hands over no bytes). */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        @RealObject
        private Camera camera;

        @Override
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            super.takePicture(shutter, raw, null);
            try {
                if (jpeg != null) {
                    jpeg.onPictureTaken(Host.jpeg("camera"), camera);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** The video recorder writes its take, when it stops, to the output file the app set. */
    @Implements(MediaRecorder.class)
    public static class VideoRecorder extends ShadowMediaRecorder {
        @Override
        @Implementation
        protected void stop() {
            super.stop();
            try {
                File take = new File(getOutputPath());
                Files.write(take.toPath(), video(take.getName()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** A video view plays on the device's media player (so a video plays as one second), as a VideoView does on its MediaPlayer. */
    @Implements(VideoView.class)
    public static class VideoPlayer extends ShadowVideoView {
        private final MediaPlayer player = new MediaPlayer();
        private boolean prepared;

        @Override
        @Implementation
        protected void setVideoURI(Uri uri) {
            super.setVideoURI(uri);
            try {
                player.setDataSource(RuntimeEnvironment.getApplication(), uri);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            player.setOnPreparedListener(mp -> {
                prepared = true;
                getOnPreparedListener().onPrepared(mp);
                if (getCurrentVideoState() == START) {
                    mp.start();
                }
            });
            player.setOnCompletionListener(getOnCompletionListener());
            player.setOnErrorListener(getOnErrorListener());
            player.prepareAsync();
        }

        @Override
        @Implementation
        protected void start() {
            super.start();
            if (prepared) {
                player.start();
            }
        }

        @Override
        @Implementation
        protected void pause() {
            super.pause();
            if (prepared) {
                player.pause();
            }
        }

        @Override
        @Implementation
        protected void seekTo(int ms) {
            if (prepared) {
                player.seekTo(ms);
            }
        }

        @Override
        @Implementation
        protected boolean isPlaying() {
            return prepared && player.isPlaying();
        }

        @Override
        @Implementation
        protected int getCurrentPosition() {
            return prepared ? player.getCurrentPosition() : 0;
        }

        @Override
        @Implementation
        protected int getDuration() {
            return prepared ? player.getDuration() : -1;
        }

        @Override
        @Implementation
        protected void stopPlayback() {
            super.stopPlayback();
            player.release();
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
