/*
 * Shows a list of Protocollogist.recored entries, one row each with its context text and its time.
 * Inflated rows are reused through a ViewHolder kept in the view's tag. The data is shown exactly
 * as given, with no sorting or filtering.
 */
package com.cynodor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.bean.Protocollogist;

import java.util.List;

/**
 * The steps of a parcel's route, in the order the server gives them, each with its time.
 */
public class ExpressRecordAdapter extends BaseAdapter {
    private Context context;
    private List<Protocollogist.recored> records;

    public ExpressRecordAdapter(Context context, List<Protocollogist.recored> records) {
        this.context = context;
        this.records = records;
    }

    @Override
    public int getCount() {
        // records must be non-null.
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflation and the lookup of the two TextViews happen only for a new row; a recycled row
        // takes them from its tag, and only its texts change.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.express_record_item, parent, false);
            holder = new ViewHolder();
            holder.contextText = (TextView) convertView.findViewById(R.id.express_record_context);
            holder.timeText = (TextView) convertView.findViewById(R.id.express_record_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Protocollogist.recored record = records.get(position);
        // Both texts are set on every bind, so a recycled row never keeps the previous step's
        // values.
        holder.contextText.setText(record.getContext());
        holder.timeText.setText(record.getTime());
        return convertView;
    }

    private final class ViewHolder {
        private TextView contextText;
        private TextView timeText;
    }
}
