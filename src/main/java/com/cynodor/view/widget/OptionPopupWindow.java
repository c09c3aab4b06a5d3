/*
 * Inflates a popup whose only clickable part is its title view. A tap on the title reports the
 * position given to the constructor through one static listener. Several popups can therefore
 * share one handler and still be told apart by the number each reports.
 */
package com.cynodor.view.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cynodor.R;

public class OptionPopupWindow extends PopupWindow
{
  private View contentView;

  /**
   * Calling setClickListener on any instance replaces the listener for all of them. It must be
   * non-null before a title is tapped.
   */
  public static OnItemClickListener clickListener;

  private TextView titleView;
  
  public interface OnItemClickListener
  {
    public abstract void onItemClick(int itemId);
  }
  
  /**
   * 
   * @param context
   * @param width
   * @param height
   * @param position  点击时回传的位置
   */
  public OptionPopupWindow(Context context, int width, int height, final int position)
  {
    // position is the value the title click reports.
    super(context);
    this.contentView = LayoutInflater.from(context).inflate(R.layout.layout_popupwindow, null);
    this.titleView = (TextView)this.contentView.findViewById(R.id.tvtitle);
    this.titleView.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // position is captured as a final copy at construction, so each popup keeps reporting its
        // own value even though the listener is shared.
        OptionPopupWindow.clickListener.onItemClick(position);
      }
    });
    setContentView(this.contentView);
    setWidth(width);
    setHeight(height);
    setAnimationStyle(R.style.AnimTools);
    setBackgroundDrawable(new ColorDrawable(0));
  }
  
  public void setClickListener(OnItemClickListener listener)
  {
    clickListener = listener;
  }
}
