/*
 * Feeds the home fragment's hot list into a view pager as full-size image banners. Each page is an
 * ImageView tagged with its list entry, and its image is loaded through Glide only while the
 * activity is alive. Tapping a page reads the entry back from the tag and routes its link URL,
 * with this banner named as the source.
 */
package com.elnenex.ui.main;

import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.elnenex.R;
import com.elnenex.model.ApkInfo;
import com.elnenex.ui.UriRouter;
import com.elnenex.util.AppUtils;

final class HomeBannerAdapter extends PagerAdapter implements View.OnClickListener {
    final HomeFragment fragment;

    HomeBannerAdapter(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        // A null hot list yields zero pages, so instantiateItem is never asked to index into it.
        return fragment.hotList != null ? fragment.hotList.size() : 0;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView itemView = new ImageView(fragment.getActivity());
        // The tag key must be a resource id for this setTag overload; onClick reads the entry back
        // with the same key.
        itemView.setTag(R.layout.home_header, fragment.hotList.get(position));
        itemView.setOnClickListener(this);
        itemView.setScaleType(ImageView.ScaleType.FIT_XY);
        ApkInfo bannerDetail = (ApkInfo) fragment.hotList.get(position);
        // Glide.with rejects a destroyed activity, so the load is skipped and the page is added
        // without an image.
        if(!AppUtils.isActivityDead(fragment.getActivity()))
        Glide.with(fragment.getActivity()).load(Uri.parse(bannerDetail.imageUrl)).into(itemView);
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void onClick(View v) {
        ApkInfo topApp = (ApkInfo)v.getTag(R.layout.home_header);
        // The source label comes out as "HomeFragmentBanner".
        UriRouter.route(fragment.getContext(), topApp.linkUrl, HomeFragment.class.getSimpleName() + "Banner");
    }
}
