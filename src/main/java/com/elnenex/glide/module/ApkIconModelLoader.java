/*
 * Glide builds a loader through Factory, then asks the loader for one fetcher per request. The
 * fetcher does the package lookup and drawing, and the requested width and height are not used
 * here.
 */
package com.elnenex.glide.module;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import java.io.InputStream;

/**
 * Gives the installed package's icon through an ApkIconFetcher.
 */
final class ApkIconModelLoader implements StreamModelLoader<ApkIconModel> {
    private final Context context;

    ApkIconModelLoader(Context context) {
        // Keeping the application context means a loader that Glide holds on to does not keep an
        // activity alive.
        this.context = context.getApplicationContext();
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(ApkIconModel model, int width, int height) {
        return new ApkIconFetcher(context, model);
    }

    static final class Factory implements ModelLoaderFactory<ApkIconModel, InputStream> {
        @Override
        public ModelLoader<ApkIconModel, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new ApkIconModelLoader(context);
        }

        @Override
        public void teardown() {
        }
    }
}
