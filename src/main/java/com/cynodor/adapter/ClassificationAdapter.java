/*
 * Builds one row per ProtocolClassiColletction and reuses inflated rows through a ViewHolder
 * stored as the view's tag. Each bind attaches fresh click listeners for the row's position and a
 * new ClassifyRecyclerAdapter for the nested grid, so recycled rows always report their current
 * position. The three callbacks are optional and can be set at any time. A listener left null
 * makes its click do nothing, and nothing here changes the data.
 */
package com.cynodor.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.bean.ProtocolClassiColletction;

import java.util.ArrayList;
import java.util.List;

/**
 * The categories the user keeps on the home page, one row each: the category name, "more"
 * (opens the category), "remove", and its draws in a two-column grid (ClassifyRecyclerAdapter).
 */
public class ClassificationAdapter extends BaseAdapter {
    private Context context;
    private List<ProtocolClassiColletction> collections;
    /**
     * All three listeners are read from these fields when a click happens, not when the row is
     * bound, so a listener set later takes effect on the next click without rebinding.
     */
    private MoreClickListener moreClickListener;
    private ItemClickListener itemClickListener;
    private InnerItemClickListener innerItemClickListener;

    public ClassificationAdapter(Context context, List<ProtocolClassiColletction> collections) {
        this.context = context;
        this.collections = collections;
    }

    /**
     * The "more" button of the row at position.
     */
    public interface MoreClickListener {
        void onMoreClick(int position);
    }

    /**
     * The remove button of the row at position.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * A draw of a row; position is the draw's position in its category.
     */
    public interface InnerItemClickListener {
        void onInnerItemClick(View view, int position);
    }

    public void setOnMoreClickListener(MoreClickListener listener) {
        this.moreClickListener = listener;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnInnerItemClickListener(InnerItemClickListener listener) {
        this.innerItemClickListener = listener;
    }

    @Override
    public int getCount() {
        // collections must be non-null, since its size is read directly.
        return collections.size();
    }

    @Override
    public Object getItem(int position) {
        return collections.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // On first use of a row view, inflate it, find its views once and keep them in a
        // ViewHolder tag, so later binds only update contents.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.classification_list_item, parent, false);
            holder = new ViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.classification_name);
            holder.removeText = (TextView) convertView.findViewById(R.id.classification_remove);
            holder.moreText = (TextView) convertView.findViewById(R.id.classification_more);
            holder.goodsList = (RecyclerView) convertView.findViewById(R.id.classification_goods);
            // The two-column layout manager and the nested-scrolling setting are applied only on
            // inflation, because a recycled row keeps both.
            holder.goodsList.setLayoutManager(new GridLayoutManager(context, 2));
            holder.goodsList.setNestedScrollingEnabled(false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ProtocolClassiColletction collection = collections.get(position);
        holder.nameText.setText(collection.getCategory_name());
        // Listeners are replaced on every bind because a recycled row may have shown another
        // position. The final position is captured, so a click on the row at position 3 reports 3.
        holder.moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (moreClickListener != null) {
                    moreClickListener.onMoreClick(position);
                }
            }
        });
        holder.removeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position);
                }
            }
        });
        // A new grid adapter is made per bind over a copy of the category's draws, so later
        // changes to collection.getList() don't reach the shown grid until the row is bound again.
        // getList() must not be null, or the ArrayList constructor throws NullPointerException.
        ClassifyRecyclerAdapter goodsAdapter = new ClassifyRecyclerAdapter(context,
                new ArrayList<>(collection.getList()));
        goodsAdapter.setOnItemClickListener(new ClassifyRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int innerPosition) {
                // Only the draw's position within this category and its view are forwarded; the
                // row's position is not.
                if (innerItemClickListener != null) {
                    innerItemClickListener.onInnerItemClick(view, innerPosition);
                }
            }
        });
        holder.goodsList.setAdapter(goodsAdapter);
        return convertView;
    }

    private final class ViewHolder {
        private TextView nameText;
        private TextView removeText;
        private TextView moreText;
        private RecyclerView goodsList;
    }
}
