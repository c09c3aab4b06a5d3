/*
 * Shows each filter option as a checkbox and keeps two position-keyed maps: a working selection
 * that clicks toggle, and a committed one. While the static userChecked flag is false, every bind
 * copies the committed state into the working map. A click sets the flag, so working choices
 * survive redraws until commitSelection copies them into the committed map and clears the flag.
 * clearSelection resets both maps to unselected.
 */
package com.cynodor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.cynodor.R;
import com.cynodor.bean.ProtocolClassifyFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 筛选 Adapter
 *
 */
public class FilterAdapter extends BaseAdapter {
    private List<ProtocolClassifyFilter.Data.Auth> auths;
    private Context context;
    /**
     * Working selection for each row position; getView reads it to set each checkbox and clicks
     * toggle it.
     */
    private HashMap<Integer, Boolean> selectedMap = new HashMap<Integer, Boolean>();
    private HashMap<Integer, Boolean> initialMap = new HashMap<Integer, Boolean>();//已提交的选中状态
    private FilterViewHolder holder;
    /**
     * Being static, the flag is shared by every instance of this adapter, so a click in one list
     * changes how all of them bind.
     */
    public static boolean userChecked = false;//判断用户是否选择了某个选项（筛选条件还未提交）

    public FilterAdapter(Context mcontext, List<ProtocolClassifyFilter.Data.Auth> beans) {

        this.auths = beans;
        this.context = mcontext;
        initSelection();
    }

    /**
     * Entries for positions that already exist are kept, so a choice stays on whatever item now
     * sits at the same index. Entries beyond the new size remain in the maps.
     */
    public void updateAuths(ArrayList<ProtocolClassifyFilter.Data.Auth> beans) {

        this.auths = beans;
        initSelection();
        notifyDataSetChanged();
    }

    /**
     * Gives each position of the current list an unselected entry in both maps, and keeps the
     * entries already there. `getView` unboxes these maps, so every shown position needs an entry.
     */
    private void initSelection() {

        for (int i = 0; i < auths.size(); i++) {
            if (!getSelectedMap().containsKey(i)) {
                getSelectedMap().put(i, false);
            }
            if (!initialMap.containsKey(i)) {
                initialMap.put(i, false);
            }
        }
    }

    @Override
    public int getCount() {

        return auths.size();
    }

    @Override
    public Object getItem(int position) {

        return auths.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        LayoutInflater _LayoutInflater = LayoutInflater.from(context);
        if (convertView == null) {
            convertView = _LayoutInflater.inflate(R.layout.filter_item, null);
            holder = new FilterViewHolder();
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox1);
            convertView.setTag(holder);
        } else {
            holder = (FilterViewHolder) convertView.getTag();
        }
        ProtocolClassifyFilter.Data.Auth bean = auths.get(position);
        //初始化获取筛选条件
        if (userChecked == false) {
            // Before any click, the row's working state is reset from the committed one, which
            // drops choices that were made but never committed.
            if (initialMap.get(position)) {
                selectedMap.put(position, true);
            } else {
                selectedMap.put(position, false);
            }
        }
        String name = bean.getName();
        // The first test reduces to a length above 9. An 11-character name becomes its first 5
        // characters, a line break, the next 4, then "...". A name of 6 to 8 characters only gets
        // the break after its fifth character. Names of exactly 9, or of 5 or fewer, show
        // unchanged.
        if (name.length() > 5 && name.length() > 9) {
            StringBuffer sb = new StringBuffer(name);
            name = sb.substring(0, 9).toString();
            StringBuffer stringBuffer = new StringBuffer(name);
            holder.checkBox.setText(stringBuffer.insert(5, "\n").append("...").toString());

        } else if (name.length() > 5 && name.length() < 9) {
            StringBuffer stringBuffer = new StringBuffer(name);
            holder.checkBox.setText(stringBuffer.insert(5, "\n").toString());
        } else {
            holder.checkBox.setText(name);
        }
        if (selectedMap.get(position)) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        // The listener is set on every bind, so a recycled checkbox toggles the position it shows
        // now.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Setting the flag first makes the redraw below keep the toggled value instead of
                // reloading it from initialMap.
                userChecked = true;
                if (selectedMap.get(position)) {
                    selectedMap.put(position, false);
                    setSelectedMap(selectedMap);
                    notifyDataSetChanged();
                } else {
                    selectedMap.put(position, true);
                    setSelectedMap(selectedMap);
                    notifyDataSetChanged();
                }
            }
        });

        return convertView;
    }

    class FilterViewHolder {
        CheckBox checkBox;
    }

    /**
     * Returns the adapter's own map, so changes a caller makes alter what the rows show.
     */
    public HashMap<Integer, Boolean> getSelectedMap() {

        return selectedMap;
    }

    public void setSelectedMap(HashMap<Integer, Boolean> isSelected) {

        this.selectedMap = isSelected;
    }

    public HashMap<Integer, Boolean> getInitialMap() {

        return initialMap;
    }

    //清空选中状态
    public void clearSelection() {

        // Covers only positions of the current list, and neither redraws the rows nor resets
        // userChecked.
        for (int i = 0; i < auths.size(); i++) {
            initialMap.put(i, false);
            getSelectedMap().put(i, false);
        }
    }

    public void commitSelection() {
        // With the flag cleared, later binds reload from initialMap, which after the copy below
        // matches what the user chose.
        userChecked = false;
        //将已确定选中状态提交到initialMap
        Iterator<Map.Entry<Integer, Boolean>> iter = selectedMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, Boolean> entry = iter.next();
            initialMap.put(entry.getKey(), entry.getValue());
        }
    }
}
