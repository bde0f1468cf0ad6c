package com.elnenex.model;

import java.util.List;

/**
 * Result of ServerApi.fetchCarousel: a list of ApkInfo banners, or null on failure.
 */
public interface CarouselListener {
	void onResult(List items);
}
