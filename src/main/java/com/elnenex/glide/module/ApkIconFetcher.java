/*
 * Turns an installed package's icon into PNG bytes for Glide. The loader builds one fetcher per
 * request, and loadData looks the package up, draws its icon at the icon's own size and returns
 * the encoded bytes as an in-memory stream. Nothing stays open, so cleanup and cancel have nothing
 * to do.
 */
package com.elnenex.glide.module;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Draws the installed package's icon into a bitmap and hands it on encoded as PNG.
 */
final class ApkIconFetcher implements DataFetcher<InputStream> {
    private final Context context;
    private final ApkIconModel model;

    ApkIconFetcher(Context context, ApkIconModel model) {
        this.context = context;
        this.model = model;
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        PackageManager pm = context.getPackageManager();
        // Throws NameNotFoundException when the package is not installed; the exception leaves
        // loadData, so Glide treats the load as failed.
        Drawable icon = pm.getApplicationIcon(pm.getApplicationInfo(model.packageName, 0));
        // A drawable with no intrinsic size reports -1, and createBitmap rejects sizes below 1, so
        // each side is clamped to at least 1.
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
}
