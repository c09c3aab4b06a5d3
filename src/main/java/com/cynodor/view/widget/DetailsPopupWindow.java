/*
 * Inflates a small menu popup with a complaint row and a share row. Tapping either row reports
 * that row's view id to the listener given to setClickListener, and the popup uses the shared
 * tools animation on a transparent background.
 */
package com.cynodor.view.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.cynodor.R;

public class DetailsPopupWindow extends PopupWindow
{
  private View contentView;

  /**
   * This field is static, so it is shared by every instance, and the last listener set on any
   * popup receives clicks from all of them. It must be set before a row is tapped, because both
   * handlers call it directly.
   */
  public static OnMenuClickListener clickListener;
  
  
  private LinearLayout complaintLayout;
  
  private LinearLayout shareLayout;

  
  
  public DetailsPopupWindow(Context context, int width, int height)
  {
    super(context);
    this.contentView = LayoutInflater.from(context).inflate(R.layout.details_fragment_titleright, null);
    
    complaintLayout = (LinearLayout) contentView.findViewById(R.id.complaint_LinearLayout);
    
    shareLayout = (LinearLayout) contentView.findViewById(R.id.share_LinearLayout);
    complaintLayout.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The id sent is the clicked layout's own id, so a receiver tells the rows apart by
			// comparing it with R.id.complaint_LinearLayout or R.id.share_LinearLayout.
			clickListener.onMenuItemClick(v.getId());
		}
	});
    shareLayout.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			clickListener.onMenuItemClick(v.getId());
		}
	});
    
    setContentView(this.contentView);
    setWidth(width);
    setHeight(height);
    setAnimationStyle(R.style.AnimTools);
    setBackgroundDrawable(new ColorDrawable(0));
  }
  
  
  
  public void setClickListener(OnMenuClickListener listener)
  {
    clickListener = listener;
  }
  
  //更多按钮的监听事件
  public interface OnMenuClickListener
  {
    public abstract void onMenuItemClick(int menuId);
  }
  
}
