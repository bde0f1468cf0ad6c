package com.elnenex.glide.module;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Gives the installed package's icon, drawn into a bitmap and encoded as PNG.
 */
final class ApkIconModelLoader implements StreamModelLoader<ApkIconModel> {
    private final Context context;

    ApkIconModelLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(final ApkIconModel model, int width, int height) {
        return new DataFetcher<InputStream>() {
            @Override
            public InputStream loadData(Priority priority) throws Exception {
                PackageManager pm = context.getPackageManager();
                Drawable icon = pm.getApplicationIcon(pm.getApplicationInfo(model.packageName, 0));
                int w = Math.max(icon.getIntrinsicWidth(), 1);
                int h = Math.max(icon.getIntrinsicHeight(), 1);
                Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                icon.setBounds(0, 0, w, h);
                icon.draw(new Canvas(bitmap));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                return new ByteArrayInputStream(out.toByteArray());
            }

            @Override
            public void cleanup() {
            }

            @Override
            public String getId() {
                return "apk-icon:" + model.packageName;
            }

            @Override
            public void cancel() {
            }
        };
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
