/*
 * Feeds the discovery fragment's top-account list into a view pager as full-size image banners.
 * Each page is an ImageView built when the pager asks for it and tagged with its list entry. Its
 * image is loaded through Glide only while the activity is alive. Tapping a page reads the entry
 * back from the tag and routes its link URL, naming this banner as the source.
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

final class DiscoveryBannerAdapter extends PagerAdapter implements View.OnClickListener {
    final DiscoveryFragment fragment;

    DiscoveryBannerAdapter(DiscoveryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is the ImageView itself, so comparing identity is enough.
        return view == object;
    }

    @Override
    public int getCount() {
        return fragment.topAccounts.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView itemView = new ImageView(fragment.getActivity());
        // The tag key must be a resource id for this setTag overload; onClick reads the entry back
        // under the same key.
        itemView.setTag(R.layout.discovery_header, fragment.topAccounts.get(position));
        itemView.setOnClickListener(this);
        itemView.setScaleType(ImageView.ScaleType.FIT_XY);
        ApkInfo bannerDetail = (ApkInfo) fragment.topAccounts.get(position);
        // Glide.with rejects a destroyed activity, so the load is skipped then; the page is still
        // added, only without an image.
        if(!AppUtils.isActivityDead(fragment.getActivity()))
        Glide.with(fragment.getActivity()).load(Uri.parse(bannerDetail.imageUrl)).into(itemView);
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void onClick(View v) {
        ApkInfo topApp = (ApkInfo)v.getTag(R.layout.discovery_header);
        // The source label comes out as "DiscoveryFragmentBanner".
        UriRouter.route(fragment.getContext(), topApp.linkUrl, DiscoveryFragment.class.getSimpleName() + "Banner");
    }
}
