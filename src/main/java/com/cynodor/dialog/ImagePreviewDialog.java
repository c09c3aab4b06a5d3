/*
 * Shows a list of images in a swipeable pager, starting at a given index, with a row of indicator
 * dots beneath. onCreate inflates the layout and calls refreshPager, which builds the dots from
 * images and position and attaches the adapter; only then does the pager jump to position. A
 * page-change listener repaints the dots so that only the selected one uses the focus drawable.
 * Each page inflates a PhotoView filled by Glide, and a tap on the photo or on the area around it
 * dismisses the dialog. images must be non-null before onCreate runs, and only the three-argument
 * constructor sets it.
 */
package com.cynodor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.cynodor.R;
import com.cynodor.bean.ImageInfo;
import com.cynodor.view.widget.MyViewPager;
import com.cynodor.view.widget.photoview.PhotoView;
import com.cynodor.view.widget.photoview.PhotoViewAttacher;

import java.util.ArrayList;
import java.util.List;

public class ImagePreviewDialog extends Dialog {
    private Context context;
    private MyViewPager viewPager;
    /**
     * Read by both buildPoints and the adapter, so its size sets the dot count and the page count
     * alike.
     */
    private List<ImageInfo> images;
    /**
     * Holds one dot view per image, index-aligned with the pages; it stays empty when there is a
     * single image.
     */
    private List<View> pointViews = new ArrayList<View>();
    /**
     * Index of the page shown first; it also decides which dot starts focused.
     */
    private int position;

    private LinearLayout pointLayout;
    /**
     * One params object is shared by every dot; its size is 10x10 raw pixels, not dp, and its
     * margins are set again for each dot.
     */
    private LinearLayout.LayoutParams pointParams = new LinearLayout.LayoutParams(10, 10);
    private ImagePagerAdapter pagerAdapter;

    /**
     * The images and position are stored after the themed constructor returns, so they must be in
     * place before show() triggers onCreate.
     */
    public ImagePreviewDialog(Context context, List<ImageInfo> imageInfos, int position) {
        this(context, R.style.Pic_Dialog);
        this.images = imageInfos;
        this.position = position;
    }

    public ImagePreviewDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_dialog_pic);
        // The window spans the screen width, and its height follows the content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        viewPager = (MyViewPager) findViewById(R.id.vp);
        pointLayout = (LinearLayout) findViewById(R.id.ll_point);
        // This must come after both findViewById calls, because buildPoints uses pointLayout and
        // the adapter is set on viewPager.
        refreshPager();
        // This runs after the adapter is attached so the pager has pages to select; with 5 images
        // and position 2, the third page and the third dot start active.
        viewPager.setCurrentItem(position);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // With a single image pointViews is empty, so nothing is repainted.
                if (pointViews.size() != 0 && pointViews.get(position) != null) {
                    for (int i = 0; i < pointViews.size(); i++) {
                        if (i == position) {
                            pointViews.get(i).setBackgroundResource(R.drawable.point_focus2);
                        } else {
                            pointViews.get(i).setBackgroundResource(R.drawable.point_normal2);
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * The first call creates the adapter and attaches it; later calls rebuild the dots and tell
     * the existing adapter that the image list changed.
     */
    private void refreshPager() {
        buildPoints();
        if (pagerAdapter == null) {
            pagerAdapter = new ImagePagerAdapter();
            if (viewPager != null) {
                viewPager.setAdapter(pagerAdapter);
            }
        } else {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Both the list and the layout are cleared first, so repeated calls never duplicate dots. One
     * image hides the row; 3 images add 3 dots, with the one at position focused.
     */
    private void buildPoints() {
        pointViews.clear();
        pointLayout.removeAllViews();
        if (images.size() == 1) {
            pointLayout.setVisibility(View.GONE);
        } else {
            for (int i = 0; i < images.size(); i++) {
                View view = new View(context);
                // Margins of 5dp left, 2dp top and 5dp bottom are converted to pixels, with no
                // right margin.
                pointParams.setMargins(dpToPx(context, 5), dpToPx(context, 2), 0, dpToPx(context, 5));
                view.setLayoutParams(pointParams);
                if (i == position) {
                    view.setBackgroundResource(R.drawable.point_focus2);
                } else {
                    view.setBackgroundResource(R.drawable.point_normal2);
                }
                pointViews.add(view);
                pointLayout.addView(view);
            }
        }
    }

    /**
     * Rounds to the nearest pixel: 5dp at density 1.5 gives (int)(7.5 + 0.5) = 8.
     */
    private int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Pages are built on demand, and each page's view is itself the key object: isViewFromObject
     * compares by identity, and destroyItem removes that same view.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = View.inflate(context, R.layout.item_pic_show, null);
            PhotoView photoView = (PhotoView) view.findViewById(R.id.pic_pv);
            // The placeholder shows until the image at this URL has loaded.
            Glide.with((Context) context).load(images.get(position).getUrl()).placeholder(R.mipmap.default_try).into(photoView);


            // A tap on the image and a tap on the surrounding view both close the dialog.
            photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    dismiss();
                }
            });
            // 设置点击处理
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                // 隐藏大图
                @Override
                public void onViewTap(View view, float x, float y) {
                    dismiss();
                }
            });

            ((ViewPager) container).addView(view);
            // Returning the view itself makes it the key that isViewFromObject and destroyItem
            // expect.
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
    }
}
