/*
 * Bottom-anchored dialog that offers a gallery pick, a camera capture or cancel. The constructor
 * inflates the chooser layout and hands it to PhotoPicker.create. It then moves the window down at
 * full width with a window animation and routes all three buttons to one debounced listener. The
 * photo and camera taps both pass the tapped view and the TakePhoto instance to
 * pickerHelper.pickPhoto before dismissing, while cancel only dismisses.
 */
package com.cynodor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.jph.takephoto.app.TakePhoto;
import com.cynodor.R;
import com.cynodor.tools.PhotoPicker;
import com.cynodor.view.widget.ClickDebounceListener;

public class PhotoChooseDialog2 extends Dialog {
    /**
     * Created once from the chooser view with argument 1; both pick buttons delegate to it.
     */
    private PhotoPicker pickerHelper;
    private Context windowContext;

    /**
     * Supplied by the caller and passed unchanged to every pickPhoto call.
     */
    private TakePhoto takePhoto;



    public PhotoChooseDialog2(Context context, TakePhoto takePhoto) {
        super(context, R.style.transparentFrameWindowStyle);
        setContentView(R.layout.dialog_auth);
        windowContext = context;
        this.takePhoto = takePhoto;
        View photo_choose = getLayoutInflater().inflate(R.layout.photo_choose_dialog,
                null);
        pickerHelper = PhotoPicker.create(photo_choose, 1);
        // 获取窗口参数对象
        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        // 获取屏幕宽度
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;



        Button photo = (Button) photo_choose.findViewById(R.id.photo);
        Button camera = (Button) photo_choose.findViewById(R.id.camera);
        Button cancel = (Button) photo_choose.findViewById(R.id.cancel);



        photo.setOnClickListener(clickListener);
        camera.setOnClickListener(clickListener);
        cancel.setOnClickListener(clickListener);

        windowParams.x = 0;
        // The y offset is set to the full display height, which moves the window downward.
        windowParams.y = ((Activity) context).getWindowManager().getDefaultDisplay().getHeight();
        windowParams.width=WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height= WindowManager.LayoutParams.WRAP_CONTENT;
        // windowParams is the window's own attributes object, so the edits above are already on
        // it; this call passes them on.
        onWindowAttributesChanged(windowParams);
        // A touch outside the window cancels this dialog.
        this.setCanceledOnTouchOutside(true);

        //给window上设置布局
        this.getWindow().setContentView(photo_choose);
        // The main_menu_animstyle animations play when the window shows and when it hides.
        this.getWindow().setWindowAnimations(R.style.main_menu_animstyle);




        photo.setOnClickListener(clickListener);
        camera.setOnClickListener(clickListener);
        cancel.setOnClickListener(clickListener);
    }

    @Override
    public void dismiss() {
        super.dismiss();

    }

    ClickDebounceListener clickListener = new ClickDebounceListener() {

        @Override
        public void onDebouncedClick(View v) {

            // Photo and camera make the same call; the tapped view v carries which of the two was
            // pressed.
            switch (v.getId()) {
                case R.id.photo:
                    pickerHelper.pickPhoto(v, takePhoto);
                    dismiss();

                    break;
                case R.id.camera:
                    pickerHelper.pickPhoto(v, takePhoto);
                    dismiss();
                    break;
                case R.id.cancel:
                    dismiss();
                    break;
            }
        }
    };

}
