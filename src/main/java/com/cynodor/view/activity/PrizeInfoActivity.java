/*
 * Shows the text from the "text" intent extra as selectable text under the prize-info title, using
 * the scan_text layout, and closes through exit() when the back icon is tapped.
 */
package com.cynodor.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.view.BaseActivity;

/**
 * 详情
 */
public class PrizeInfoActivity extends BaseActivity
{
    private String content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_text);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // content stays null when the intent has no extras, and setText then shows an empty
            // view.
            content = bundle.getString("text", "");
        }

        TextView titleView = (TextView) findViewById(R.id.title_center);
        titleView.setText(R.string.prize_info);
        ImageView back = (ImageView) findViewById(R.id.back);
        TextView scan_text = (TextView) findViewById(R.id.scan_text);
        scan_text.setText(content);
        // Selectable so the user can copy the text; the color overrides the layout's default.
        scan_text.setTextIsSelectable(true);
        scan_text.setTextColor(getResources().getColor(R.color._333333));

        back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                exit();
            }
        });
    }
}
