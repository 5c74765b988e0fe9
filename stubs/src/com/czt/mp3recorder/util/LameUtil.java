/*
 * Stand-in for LameUtil of the mp3recorder library, whose native LAME binding (libmp3lame.so) is
 * not served. It keeps the library's static API and hands on to the served pure-Java LAME port
 * de.sciss:jump3r 1.0.5: its de.sciss.jump3r.mp3.Lame engine is wired here the way jump3r's own
 * LameEncoder wires it, but without LameEncoder's javax.sound formats, which Android lacks. As in
 * the native binding there is one encoder per process: init replaces it, close frees it.
 */
package com.czt.mp3recorder.util;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

public class LameUtil {
    private static Lame lame;
    private static LameGlobalFlags flags;

    /**
     * Sets up a CBR encoder; quality runs from 0 (best, slowest) to 9 like LAME's -q.
     */
    public static synchronized void init(int inSampleRate, int inChannel, int outSampleRate, int outBitrate, int quality) {
        close();
        Lame newLame = new Lame();
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets p = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        newLame.setModules(ga, bs, p, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        p.setModules(newLame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, newLame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(newLame, bs, ver);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);

        LameGlobalFlags gfp = newLame.lame_init();
        gfp.num_channels = inChannel;
        gfp.in_samplerate = inSampleRate;
        gfp.out_samplerate = outSampleRate;
        gfp.mode = inChannel == 1 ? MPEGMode.MONO : MPEGMode.JOINT_STEREO;
        gfp.brate = outBitrate;
        gfp.quality = quality;
        // The stream is written out frame by frame, so there is no way back to fill in a Xing/Info
        // header frame at the start; without it the first frame is already audio.
        gfp.bWriteVbrTag = false;
        id3.id3tag_init(gfp);
        gfp.write_id3tag_automatic = false;
        if (newLame.lame_init_params(gfp) < 0) {
            throw new IllegalArgumentException("LAME rejects " + inSampleRate + " Hz, " + inChannel + " ch, " + outBitrate + " kbps");
        }
        lame = newLame;
        flags = gfp;
    }

    /**
     * Encodes samples 16-bit samples per channel (right is ignored for mono) and returns the
     * number of mp3 bytes put at the start of mp3buf, or a negative LAME error code.
     */
    public static synchronized int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        if (lame == null) {
            return -3;
        }
        // jump3r takes full-scale 32-bit ints, so each 16-bit sample moves to the top half.
        int[] left = new int[samples];
        int[] right = new int[samples];
        for (int i = 0; i < samples; i++) {
            left[i] = bufferLeft[i] << 16;
            right[i] = bufferRight[i] << 16;
        }
        return lame.lame_encode_buffer_int(flags, left, right, samples, mp3buf, 0, mp3buf.length);
    }

    /**
     * Pads and encodes what the encoder still holds; returns the number of bytes put in mp3buf.
     */
    public static synchronized int flush(byte[] mp3buf) {
        if (lame == null) {
            return 0;
        }
        return lame.lame_encode_flush(flags, mp3buf, 0, mp3buf.length);
    }

    public static synchronized void close() {
        if (lame != null) {
            lame.lame_close(flags);
            lame = null;
            flags = null;
        }
    }
}
