/*
 * Reads the "items" array of the "carousel" reply into ApkInfo banners. deliver drops the code, so
 * a listener sees failure only as a null list.
 */
package com.elnenex.model;

import java.util.List;

/**
 * Carousel banners (ApkInfo), or null on failure.
 */
final class CarouselCall extends ServerCall {
    final CarouselListener listener;

    CarouselCall(final ServerApi api, final CarouselListener listener) {
        super(api);
        this.listener = listener;
    }

    @Override
    Object load() throws Exception {
        return ServerApi.parseList(api.request("carousel", null).getJSONArray("items"), ApkInfo.class);
    }

    @Override
    void deliver(int code, Object result) {
        listener.onResult((List) result);
    }
}
