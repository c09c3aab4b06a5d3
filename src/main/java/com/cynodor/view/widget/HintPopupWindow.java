package com.cynodor.view.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cynodor.R;

public class HintPopupWindow extends PopupWindow
{
  private View contentView;

  private TextView hintView;
  /**
   * 
   * @param context
   * @param width
   * @param height
   * @param hintStr   提示文字
   */
  public HintPopupWindow(Context context, int width, int height, String hintStr)
  {
    // hintStr is shown in the title view. This popup has no click handling.
    super(context);
    this.contentView = LayoutInflater.from(context).inflate(R.layout.layout_popupwindow_hint, null);
    this.hintView = (TextView)this.contentView.findViewById(R.id.tvtitle);
    this.hintView.setText(hintStr);
    setContentView(this.contentView);
    setWidth(width);
    setHeight(height);
    setAnimationStyle(R.style.AnimTools);
    // The background is fully transparent, so only the inflated layout shows.
    setBackgroundDrawable(new ColorDrawable(0));
  }

}
