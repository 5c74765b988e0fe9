/*
 * A Glide ModelLoader that turns a GlideUrl into an InputStream fetcher. It can pass each URL
 * through a ModelCache, so that an equal URL resolves to the first instance stored. The factory
 * owns one cache of 500 entries and hands it to every loader it builds, so all loaders from one
 * factory share it.
 */
package com.fenbera.safephotopro.jutil;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

public class CachedModelLoader implements ModelLoader<GlideUrl, InputStream> {
    /**
     * May be null. In that case each URL goes to the fetcher unchanged.
     */
    private final ModelCache<GlideUrl, GlideUrl> modelCache;

    public CachedModelLoader() {
        this(null);
    }

    public CachedModelLoader(ModelCache<GlideUrl, GlideUrl> modelCache) {
        this.modelCache = modelCache;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
        GlideUrl result = model;
        if (modelCache != null) {
            // The cache key uses 0, 0 instead of the requested width and height, so lookups ignore
            // the requested size.
            GlideUrl cached = modelCache.get(model, 0, 0);
            if (cached == null) {
                modelCache.put(model, 0, 0, model);
            } else {
                result = cached;
            }
        }
        // On a cache miss the model is stored and then used. On a hit the stored instance replaces
        // it.
        return new UrlStreamFetcher(result);
    }

    public static class CachedModelLoaderFactory implements ModelLoaderFactory<GlideUrl, InputStream> {
        private final ModelCache<GlideUrl, GlideUrl> modelCache = new ModelCache<>(500);

        @Override
        public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory multiFactory) {
            return new CachedModelLoader(modelCache);
        }

        @Override
        public void teardown() {

        }
    }
}
