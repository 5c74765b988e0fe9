/*
 * Decodes an ImageVideoWrapper into a GifBitmapWrapper that holds either an animated GIF or a
 * single Bitmap. decode borrows a scratch array from ByteArrayPool and always gives it back. When
 * a stream is present, it is buffered with that array and its header is sniffed. Only a GIF type
 * is sent to the GIF decoder; any other type, or a GIF decode that yields nothing, falls back to
 * the bitmap decoder on the same buffered stream plus the file descriptor. Without a stream, the
 * bitmap decoder gets the source directly. The header parser and stream wrapper can be injected
 * through the package-private constructor; otherwise shared static defaults are used.
 */
package com.bumptech.glide.load.resource.d;

import android.graphics.Bitmap;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.model.ImageVideoWrapper;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.bitmap.ImageHeaderParser;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapper;
import com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapperResource;
import com.bumptech.glide.util.ByteArrayPool;

import java.io.IOException;
import java.io.InputStream;

public class c implements ResourceDecoder<ImageVideoWrapper, GifBitmapWrapper> {
    /**
     * Stateless default helpers, shared by every instance built with the public constructor.
     */
    private static final b a = new b();
    private static final a_2 b = new a_2();
    private final ResourceDecoder<ImageVideoWrapper, Bitmap> c;
    private final BitmapPool e;
    private final ResourceDecoder<InputStream, GifDrawable> d;
    private final b f;
    /**
     * Cached decoder id, built lazily on the first getId call.
     */
    private String h;
    private final a_2 g;

    public c(ResourceDecoder<ImageVideoWrapper, Bitmap> bitmapDecoder, ResourceDecoder<InputStream, GifDrawable> gifDecoder, BitmapPool bitmapPool) {
        this(bitmapDecoder, gifDecoder, bitmapPool, a, b);
    }

    c(ResourceDecoder<ImageVideoWrapper, Bitmap> bitmapDecoder, ResourceDecoder<InputStream, GifDrawable> gifDecoder, BitmapPool bitmapPool, b headerParser, a_2 streamWrapper) {
        this.c = bitmapDecoder;
        this.d = gifDecoder;
        this.e = bitmapPool;
        this.f = headerParser;
        this.g = streamWrapper;
    }

    @Override // com.bumptech.glide.load.ResourceDecoder
    public Resource<GifBitmapWrapper> decode(ImageVideoWrapper source, int width, int height) throws IOException {
        // The scratch array is released in finally, so it returns to the pool whether decoding
        // succeeds, yields null or throws.
        ByteArrayPool pool = ByteArrayPool.get();
        byte[] tempBytes = pool.getBytes();
        try {
            GifBitmapWrapper wrapper = a(source, width, height, tempBytes);
            if (wrapper != null) {
                return new GifBitmapWrapperResource(wrapper);
            }
            // Null means neither decoder produced a resource.
            return null;
        } finally {
            pool.releaseBytes(tempBytes);
        }
    }

    private GifBitmapWrapper a(ImageVideoWrapper source, int width, int height, byte[] bytes) throws IOException {
        // A null stream leaves only the file descriptor path, so the GIF header check is skipped
        // entirely.
        if (source.getStream() != null) {
            return b(source, width, height, bytes);
        }
        return b(source, width, height);
    }

    private GifBitmapWrapper b(ImageVideoWrapper source, int width, int height, byte[] bytes) throws IOException {
        GifBitmapWrapper gifBitmapWrapper;
        InputStream bis = this.g.a(source.getStream(), bytes);
        // The mark lets the header parser read ahead, and reset rewinds so the chosen decoder sees
        // the stream from its first byte. The rewind relies on the parser staying within the
        // 2048-byte read limit.
        bis.mark(2048);
        ImageHeaderParser.ImageType type = this.f.a(bis);
        bis.reset();
        if (type == ImageHeaderParser.ImageType.GIF) {
            gifBitmapWrapper = a(bis, width, height);
        } else {
            gifBitmapWrapper = null;
        }
        // Falls back to bitmap decoding when the type is not GIF or GIF decoding gave null. The
        // buffered stream is passed on because the raw stream has already been partly read into
        // the buffer.
        return gifBitmapWrapper != null ? gifBitmapWrapper : b(new ImageVideoWrapper(bis, source.getFileDescriptor()), width, height);
    }

    private GifBitmapWrapper a(InputStream bis, int width, int height) throws IOException {
        GifDrawable gifDrawable = null;
        GifBitmapWrapper result = null;
        Resource<GifDrawable> resource = this.d.decode(bis, width, height);
        // A GIF with more than one frame is kept as an animated resource. A GIF with a single
        // frame is reduced to its first frame as a BitmapResource backed by the bitmap pool; for
        // example, a frame count of 1 gives a bitmap-only wrapper.
        if (resource != null && (gifDrawable = resource.get()).getFrameCount() > 1) {
            result = new GifBitmapWrapper(null, resource);
        } else if (resource != null) {
            result = new GifBitmapWrapper(new BitmapResource(gifDrawable.getFirstFrame(), this.e), null);
        }
        return result;
    }

    private GifBitmapWrapper b(ImageVideoWrapper source, int width, int height) throws IOException {
        // Null when the bitmap decoder returns null; decode passes that null on.
        Resource<Bitmap> bitmapResource = this.c.decode(source, width, height);
        if (bitmapResource != null) {
            return new GifBitmapWrapper(bitmapResource, null);
        }
        return null;
    }

    @Override // com.bumptech.glide.load.ResourceDecoder
    public String getId() {
        if (this.h == null) {
            // The id is the GIF decoder id followed by the bitmap decoder id, so it changes if
            // either decoder's id does.
            this.h = this.d.getId() + this.c.getId();
        }
        return this.h;
    }

    /**
     * Wraps the raw stream in a RecyclableBufferedInputStream that uses the pooled array as its
     * buffer, which is what makes mark and reset possible.
     */
    static class a_2 {
        a_2() {
        }

        public InputStream a(InputStream source, byte[] bytes) {
            return new RecyclableBufferedInputStream(source, bytes);
        }
    }

    /**
     * Creates a fresh ImageHeaderParser on every call and returns the image type it detects.
     */
    static class b {
        b() {
        }

        public ImageHeaderParser.ImageType a(InputStream is) throws IOException {
            return new ImageHeaderParser(is).getType();
        }
    }
}
