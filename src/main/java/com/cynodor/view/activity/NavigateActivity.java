/*
 * Shows three inflated guide pages in a ViewPager. Once the last page is selected, a click on the
 * splash image stores the app's version name under "version" and opens HomeFragmentActivity.
 * onCreate fills versionName through readVersionName before any click can reach saveVersion. The
 * listed hardware keys are consumed while the guide is shown.
 */
package com.cynodor.view.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cynodor.R;
import com.cynodor.network.LoginPrefs;
import com.cynodor.tools.VersionUtils;
import com.cynodor.view.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * @类描述：导航页面
 */
public class NavigateActivity extends BaseActivity {

    private List<View> pageViews;
    private ViewPager viewPager;
    private String versionName;
      @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        readVersionName();
		setContentView(R.layout.navigate);
        viewPager = (ViewPager)findViewById(R.id.viewPager);
        // A limit of 3 covers every other page of the three, so no page is destroyed while paging.
        viewPager.setOffscreenPageLimit(3);
        pageViews = new ArrayList<>();
        try{
          // Pages are inflated without a parent; the adapter adds and removes these same view
          // instances, so a page's list index is its pager position.
          pageViews.add(LayoutInflater.from(this).inflate(R.layout.guide_view_page1, null));
          pageViews.add(LayoutInflater.from(this).inflate(R.layout.guide_view_page2, null));
          pageViews.add(LayoutInflater.from(this).inflate(R.layout.guide_view_page3, null));
          viewPager.setOnPageChangeListener(new GuidePageListener());
        }catch(Exception e){

        }
        // Exceptions during inflation are ignored, and the adapter is set with whatever pages were
        // added.
        viewPager.setAdapter(new GuidePagerAdapter());

	}


    private void readVersionName() {
        versionName= VersionUtils.getVersionName(this);
    }
    private void saveVersion() {
        LoginPrefs.putString(this, "version", versionName);
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 截获下面这些键，不交给默认处理
        switch (keyCode) {
        case KeyEvent.KEYCODE_HOME:
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_STAR:
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_SYM:
        case KeyEvent.KEYCODE_MENU:
            return true;
        default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }
	

    @Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	//指引页面数据适配器
	private class GuidePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// The page object returned by instantiateItem is the view itself, so comparing
			// identity is enough.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			 // Removes the page view from the pager's parent, if there is one, before adding it to
			 // the pager, since a view can have only one parent.
			 ViewGroup parent = (ViewGroup)container.getParent();
             if (parent != null) {
            	 parent.removeView(pageViews.get(position));
             }
			((ViewPager) container).addView(pageViews.get(position));
			return pageViews.get(position);
		}

	}
	
	
	

	 //页面改变监听器
    private class GuidePageListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageSelected(int arg0) {
			try{
			// 设置底部界面的最后一个显示的点击按钮
			if (arg0 == pageViews.size() - 1) {
	           ImageView click = (ImageView) findViewById(R.id.splash);
                click.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                           try{
                               // The version is saved before leaving, and finish() removes the
                               // guide from the back stack before the custom transition is
                               // applied.
                               saveVersion();
                            showActivity(NavigateActivity.this, HomeFragmentActivity.class);
                            finish();
                            overridePendingTransition(R.anim.splash_animation_in, R.anim.splash_animation_out);
                               }catch(Exception e){
                               e.printStackTrace();
                           }

                        }
                    });
			 }
			}catch(Exception e){
				e.printStackTrace();
			}
		}
    }
}
