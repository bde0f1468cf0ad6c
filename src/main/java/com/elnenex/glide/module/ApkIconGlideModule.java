/*
 * Adds no builder options and registers the icon loader factory, so an ApkIconModel given to Glide
 * resolves to a stream of PNG bytes through ApkIconModelLoader.
 */
package com.elnenex.glide.module;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

/**
 * Named in the manifest's meta-data, so Glide can load an ApkIconModel.
 */
public final class ApkIconGlideModule implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        glide.register(ApkIconModel.class, InputStream.class, new ApkIconModelLoader.Factory());
    }
}
