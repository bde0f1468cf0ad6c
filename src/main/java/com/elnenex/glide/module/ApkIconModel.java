package com.elnenex.glide.module;

/**
 * Glide model for the launcher icon of an installed package, loaded through ApkIconModelLoader.
 */
public final class ApkIconModel {
    final String packageName;

    public ApkIconModel(String packageName) {
        this.packageName = packageName;
    }
}
