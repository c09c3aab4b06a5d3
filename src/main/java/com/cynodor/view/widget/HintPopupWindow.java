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
   * @param paramActivity
   * @param paramInt1
   * @param paramInt2
   * @param hintStr   提示文字
   */
  public HintPopupWindow(Context paramActivity, int paramInt1, int paramInt2, String hintStr)
  {
    // paramInt1 and paramInt2 become the popup width and height, and hintStr is shown in the title
    // view. This popup has no click handling.
    super(paramActivity);
    this.contentView = LayoutInflater.from(paramActivity).inflate(R.layout.layout_popupwindow_hint, null);
    this.hintView = (TextView)this.contentView.findViewById(R.id.tvtitle);
    this.hintView.setText(hintStr);
    setContentView(this.contentView);
    setWidth(paramInt1);
    setHeight(paramInt2);
    setAnimationStyle(R.style.AnimTools);
    // The background is fully transparent, so only the inflated layout shows.
    setBackgroundDrawable(new ColorDrawable(0));
  }

}
