/*
 * Builds a new center-cropped ImageView for each URL string in items and loads it with Glide;
 * cachedView is never reused.
 */
package com.cynodor.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.util.Util;
import com.cynodor.R;

import java.util.List;

public class ImageViewAdapter extends AbstractViewAdapter {

	private Context context2;

	public ImageViewAdapter(Context context, List items) {
		super(context, items);
		this.context2 = context;
	}

	@Override
	public int getCount() {
		return this.items == null ? 0 : this.items.size();
	}

	public String getUrl(int position) {
		// The item is cast to String, so a non-String item throws; getView catches this.
		return this.getItem(position) == null ? null : (String) this
				.getItem(position);
	}

	/**
	 * 按照标号获取对应位置的项目
	 * 
	 * @param position
	 * @return object
	 */
	public Object getItem(int position) {
		return this.items == null ? null : this.items.get(position);
	}

	@Override
	public View getView(int index, View cachedView) {
		ImageView imageView = null;

		try {
			// 每次都新建 ImageView，不复用 cachedView
			imageView = new ImageView(context2);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			String productionUrl = getUrl(index);
			// A fresh ImageView has no tag, so for any non-null item this test passes; a null item
			// throws and is caught below.
			if (!items.get(index).equals(imageView.getTag())) {
				// With more than one image the placeholder is default_try; a single image uses
				// default_gallery.
				if (items.size() > 1) {
					// Glide is only called on the main thread; off it, the view is returned
					// without an image.
					if (Util.isOnMainThread()) {
						Glide.with(context2).load(productionUrl).dontAnimate()
								.centerCrop()
								.placeholder(R.mipmap.default_try)
								.into(imageView);
					}
				} else {
					if (Util.isOnMainThread()) {
						Glide.with(context2).load(productionUrl).dontAnimate()
								.centerCrop()
								.placeholder(R.mipmap.default_gallery)
								.into(imageView);
					}
				}
				imageView.setTag(productionUrl);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return imageView;
	}

}
