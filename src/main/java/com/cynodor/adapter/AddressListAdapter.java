/*
 * Binds a caller-owned list of address entries to rows showing name, phone, combined location and
 * address text, a default marker and an edit control. The constructor takes the list by reference.
 * `setEditMode` picks whether the edit control shows, and `setOnAddressClickListener` receives the
 * row position when that control is tapped. Row views are reused through a holder kept in each
 * view's tag.
 */
package com.cynodor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.bean.ProtocolQuseryAddress;
import com.cynodor.bean.ProtocolQuseryAddress.Address.AddrList;
import com.cynodor.callback.IntCallback;
import com.cynodor.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class AddressListAdapter extends BaseAdapter{
	private Context context;
	/**
	 * Reassigned on every `getView` call, so it only points at the row being bound during that
	 * call; the click listener captures the position, not this holder.
	 */
	private ViewHolder holder;
	/**
	 * The initial empty list is replaced by the constructor argument. `getCount` reads its size on
	 * every call, so caller changes show once the adapter is refreshed.
	 */
	private List<AddrList> addresses = new ArrayList<ProtocolQuseryAddress.Address.AddrList>();
	private IntCallback clickListener;
	/**
	 * "0" makes the edit control visible. Any other non-empty value hides it with INVISIBLE, which
	 * keeps its layout space.
	 */
	private String editMode = "";
	public AddressListAdapter(Context context,List<ProtocolQuseryAddress.Address.AddrList> address){
		this.context = context;
		this.addresses = address;
	}
	public void setOnAddressClickListener(IntCallback listener){
		this.clickListener = listener;
	}
	public void setEditMode(String isedit){
		editMode = isedit;
	}
	@Override
	public Object getItem(int position) {
		return null;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public int getCount() {
		return addresses.size();
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			// The inflated row gets a holder with its five child views looked up once; later binds
			// read it back from the tag.
			convertView = LayoutInflater.from(context).inflate(R.layout.choose_address_list_item, null);
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.ad_name);
			holder.defaultView = (TextView) convertView.findViewById(R.id.isdefault);
			holder.phoneView = (TextView) convertView.findViewById(R.id.ad_phone);
			holder.addressView = (TextView) convertView.findViewById(R.id.address);
			holder.editView = (RelativeLayout) convertView.findViewById(R.id.revisions);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		try {
			// When `StringUtil.isEmpty` reports the mode empty, visibility is not touched, so a
			// recycled row keeps whatever it had.
			if(!StringUtil.isEmpty(editMode)){
				if(editMode.equals("0")){//编辑模式显示
					holder.editView.setVisibility(View.VISIBLE);
				}else{
					holder.editView.setVisibility(View.INVISIBLE);
				}
			}
			// The listener is set again on every bind so a recycled view reports its current
			// position. `setOnAddressClickListener` must have been called before the user taps.
			holder.editView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					clickListener.onIndex(position);
				}
			});
			AddrList address = addresses.get(position);
			holder.nameView.setText(address.getName());
			holder.phoneView.setText(address.getTelephone());
			// The two strings are joined with no separator, e.g. "Park St" + "No. 5" becomes "Park
			// StNo. 5".
			holder.addressView.setText(address.getLocation() + address.getAddress());
			holder.editView.setTag(position);
			// Only the exact string "1" shows the default marker; any other value hides it.
			if(address.getIs_default().equals("1")){
				holder.defaultView.setVisibility(View.VISIBLE);
			}else{
				holder.defaultView.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}
	private final class ViewHolder {  
        private TextView nameView,defaultView,phoneView,addressView;  
        private RelativeLayout editView;
    } 
}
