/*
 * Fills a photo grid from a list of image paths, followed by an add tile while fewer than maxCount
 * photos are held. getCount, getItem and getView share the rule that the add tile sits at the
 * index equal to the list size. Each cell's remove icon gets its position as a tag and this
 * adapter as its click listener. onClick forwards the clicked view to the callback given at
 * construction.
 */
package com.cynodor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.cynodor.R;
import com.cynodor.callback.ClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of picked photo paths plus a trailing add tile, with room for at most maxCount photos.
 */
public class PublishPhotoAdapter extends BaseAdapter implements View.OnClickListener {
    private Context context;
    private List<String> photoPaths = new ArrayList<>();
    private ClickListener callback;
    private int maxCount;

    /**
     * Leaves context and callback null and maxCount 0, so getView and onClick need the
     * four-argument constructor.
     */
    public PublishPhotoAdapter() {
    }

    public PublishPhotoAdapter(Context mContext, List<String> list, ClickListener Callback, int maxCount) {
        this.context = mContext;
        this.photoPaths = list;
        this.callback = Callback;
        this.maxCount = maxCount;
    }

    @Override
    public int getCount() {
        if (this.photoPaths == null) {
            // A null list shows only the add tile.
            return 1;
        } else {
            // At maxCount photos the add tile is dropped. For example, with 4: 2 photos give 3
            // cells, the last being the add tile; 4 photos give 4 cells and no add tile.
            if (this.photoPaths.size() == maxCount) {
                return maxCount;
            }
            return this.photoPaths.size() + 1;
        }
    }

    @Override
    public Object getItem(int position) {
        // Null comes back for the add tile and for a null list, which lets a caller tell the tile
        // apart from a photo.
        if (photoPaths == null) {
            return null;
        } else if (photoPaths != null && photoPaths.size() == maxCount) {
            // With the list full there is no add tile, so every position below getCount is a
            // photo.
            return photoPaths.get(position);
        } else if (photoPaths != null && position >= 0 && position < photoPaths.size()) {
            return photoPaths.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PublishPhotoViewHolder holder;
        if (convertView == null) {
            // With a null root, the item root's layout_ attributes are not applied at inflate
            // time; the grid supplies default layout params.
            convertView = LayoutInflater.from(this.context).inflate(R.layout.item_publish, null);
            holder = new PublishPhotoViewHolder();
            holder.photoImage = (ImageView) convertView.findViewById(R.id.item_grid_image);
            holder.removeIcon = (ImageView) convertView.findViewById(R.id.item_grid_icon_remove);
            convertView.setTag(holder);
        } else {
            holder = (PublishPhotoViewHolder) convertView.getTag();
        }
        // The add tile sits at index size. With maxCount photos, position never reaches it.
        if (isAddPosition(position)) {
            //添加图片的按钮
            Glide.with(context).load(R.mipmap.add_picture).dontAnimate().into(holder.photoImage);
            holder.removeIcon.setVisibility(View.GONE);
        } else {
            // The add_picture image doubles as the placeholder until the photo loads.
            Glide.with(context).load(photoPaths.get(position)).dontAnimate().placeholder(R.mipmap.add_picture).into(holder.photoImage);
            holder.removeIcon.setVisibility(View.VISIBLE);
        }
        // The listener and tag are set on every bind, so a recycled cell reports its current
        // position; the callback can read it back through getTag on the clicked view.
        holder.removeIcon.setOnClickListener(this);
        holder.removeIcon.setTag(position);
        return convertView;
    }

    private boolean isAddPosition(int position) {
        // A null list counts as size 0, so position 0 is then the add tile.
        int size = this.photoPaths == null ? 0 : this.photoPaths.size();
        return position == size;
    }


    @Override
    public void onClick(View v) {
        // The callback must be set, which only the four-argument constructor does.
        callback.click(v);
    }

    class PublishPhotoViewHolder {
        ImageView photoImage;
        ImageView removeIcon;
    }
}
