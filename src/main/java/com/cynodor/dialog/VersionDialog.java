/*
 * Shows a version notice with a caller-supplied message and lets the user either start a download
 * of the given URL or close the notice. The forceLevel string decides what closing means: when it
 * equals "2", cancel or the close area end the whole process with System.exit(0), and otherwise
 * they just dismiss. Confirm dismisses and hands the URL to startDownload.
 */
package com.cynodor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.service.DownloadService;
import com.cynodor.view.widget.ClickDebounceListener;

public class VersionDialog extends Dialog {
    private Context context;
    private String downloadUrl="";
    private String forceLevel="";
    private LinearLayout shutDownLayout;

    ClickDebounceListener clickListener=new ClickDebounceListener() {
        @Override
        public void onDebouncedClick(View view) {
            switch (view.getId()){
                case R.id.conner_sure:
                    dismiss();
                    // Any exception thrown while starting the download is printed and swallowed,
                    // so a failed start leaves the app running with the notice already closed.
                    try{
                        startDownload(downloadUrl);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                    break;

                case R.id.conner_cancel:
                    // isfocus must not be null, since equals is called on it here; any value other
                    // than "2" only dismisses.
                    if(forceLevel.equals("2")){
                        System.exit(0);
                    }else{
                        dismiss();
                    }
                    break;
                case R.id.shut_down_layout:
                    if(forceLevel.equals("2")){
                        System.exit(0);
                    }else{
                        dismiss();
                    }
                    break;
            }
        }
    };

    /**
     * The context must be an Activity for the screen-metrics cast, and it is kept to start the
     * download service or viewer later.
     */
    public VersionDialog(Context context, String hint,String url,String isfocus) {
        super(context, R.style.dialog);
        setContentView(R.layout.dialog_version);

        this.context=context;
        this.downloadUrl=url;
        this.forceLevel=isfocus;


        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        View layout = LayoutInflater.from(context).inflate(
                R.layout.dialog_version, null);

        shutDownLayout= (LinearLayout)layout.findViewById(R.id.shut_down_layout);
        final TextView sure = (TextView) layout.findViewById(R.id.conner_sure);
        final TextView msg = (TextView) layout.findViewById(R.id.dialog_msg);
        final TextView cancel = (TextView) layout.findViewById(R.id.conner_cancel);

        msg.setText(hint);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = (int) (height/3.5);
        params.width=(int) (width*0.75);
        getWindow().setAttributes(params);
        getWindow().setContentView(layout);
        // The back key and outside touches are disabled, so the notice can only end through the
        // two buttons or the close area.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        sure.setOnClickListener(clickListener);
        cancel.setOnClickListener(clickListener);
        shutDownLayout.setOnClickListener(clickListener);

    }
    private void startDownload(String dl)throws Exception {
        // SDK 9 and above hand the URL to DownloadService in the "url" extra; older versions open
        // it with an ACTION_VIEW intent, and if no activity resolves it, startActivity throws into
        // the caller's catch.
        if(Build.VERSION.SDK_INT >= 9){
            final Intent service = new Intent(context, DownloadService.class);
            service.putExtra("url", dl);
            context.startService(service);
        }else{
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dl));
            context.startActivity(intent);
        }
    }


    @Override
    public void dismiss() {
        super.dismiss();
    }
}
