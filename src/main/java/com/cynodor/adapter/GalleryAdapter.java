/*
 * Supplies CENTER_CROP ImageViews for a Gallery and loads each url into them with Glide, with no
 * fade animation and a default placeholder while loading.
 */
package com.cynodor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.cynodor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner images for MyGallery. With more than one image the positions run on without end and
 * wrap by modulo, so the banner can be swiped both ways.
 */
public class GalleryAdapter extends BaseAdapter {
    private Context context;
    private List<String> imageUrls = new ArrayList<>();

    public GalleryAdapter(Context context) {
        this.context = context;
    }

    public void setImageUrls(List<String> imageUrls) {
        // Replaces the list by reference. The adapter does not call notifyDataSetChanged itself.
        this.imageUrls = imageUrls;
    }

    @Override
    public int getCount() {
        // Example with 3 urls: the count is Integer.MAX_VALUE, and position 7 maps to 7 % 3 = 1,
        // the second url. With 1 url the count is 1, and position 0 maps to 0 % 1 = 0.
        return imageUrls.size() > 1 ? Integer.MAX_VALUE : imageUrls.size();
    }

    @Override
    public Object getItem(int position) {
        return imageUrls.get(position % imageUrls.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The recycled view is cast straight to ImageView. Its layout params and scale type are
        // set only when it is created.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        Glide.with(context).load(imageUrls.get(position % imageUrls.size())).dontAnimate()
                .placeholder(R.mipmap.default_gallery).into(imageView);
        return imageView;
    }
}
