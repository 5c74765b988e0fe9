/*
 * Bundles the decoders and encoders used to load, cache and re-read GIF-or-bitmap results from an
 * ImageVideoWrapper source. A single c instance is built from the source decoders of the bitmap
 * and GIF providers. It serves directly as the source decoder and, wrapped by
 * GifBitmapWrapperStreamResourceDecoder and FileToStreamDecoder, as the decoder for cached files.
 * The result encoder combines both providers' encoders, while the source encoder comes from the
 * bitmap provider alone.
 */
package com.bumptech.glide.load.resource.d;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.model.ImageVideoWrapper;
import com.bumptech.glide.load.resource.file.FileToStreamDecoder;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapper;
import com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapperResourceEncoder;
import com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapperStreamResourceDecoder;
import com.bumptech.glide.provider.DataLoadProvider;

import java.io.File;
import java.io.InputStream;

public class g implements DataLoadProvider<ImageVideoWrapper, GifBitmapWrapper> {
    /**
     * Cache-file decoder: the file's contents reach the same GIF-or-bitmap decoding logic that the
     * source path uses.
     */
    private final ResourceDecoder<File, GifBitmapWrapper> a;
    private final ResourceEncoder<GifBitmapWrapper> c;
    private final ResourceDecoder<ImageVideoWrapper, GifBitmapWrapper> b;
    private final Encoder<ImageVideoWrapper> d;

    public g(DataLoadProvider<ImageVideoWrapper, Bitmap> bitmapProvider, DataLoadProvider<InputStream, GifDrawable> gifProvider, BitmapPool bitmapPool) {
        // Because one decoder instance is shared, cache reads and source reads make the same
        // GIF-versus-bitmap choice.
        c gifBitmapDecoder = new c(bitmapProvider.getSourceDecoder(), gifProvider.getSourceDecoder(), bitmapPool);
        this.a = new FileToStreamDecoder<>(new GifBitmapWrapperStreamResourceDecoder(gifBitmapDecoder));
        this.b = gifBitmapDecoder;
        this.c = new GifBitmapWrapperResourceEncoder(bitmapProvider.getEncoder(), gifProvider.getEncoder());
        this.d = bitmapProvider.getSourceEncoder();
    }

    @Override // com.bumptech.glide.provider.DataLoadProvider
    public ResourceDecoder<File, GifBitmapWrapper> getCacheDecoder() {
        return this.a;
    }

    @Override // com.bumptech.glide.provider.DataLoadProvider
    public ResourceDecoder<ImageVideoWrapper, GifBitmapWrapper> getSourceDecoder() {
        return this.b;
    }

    @Override // com.bumptech.glide.provider.DataLoadProvider
    public Encoder<ImageVideoWrapper> getSourceEncoder() {
        return this.d;
    }

    @Override // com.bumptech.glide.provider.DataLoadProvider
    public ResourceEncoder<GifBitmapWrapper> getEncoder() {
        return this.c;
    }
}
