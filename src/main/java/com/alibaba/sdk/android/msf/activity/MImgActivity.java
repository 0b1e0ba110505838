/*
 * Shows a photo passed in the "imgbtye" byte extra as the background of a layout and lets the user
 * discard or keep it. The bytes are decoded, then rotated 90 degrees unless the stored
 * useSystemCamera preference is true. The delete button returns RESULT_OK with imgIndex set to 1
 * and closes the screen. The back button leaves through back().
 */
package com.alibaba.sdk.android.msf.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.alibaba.sdk.android.msf.common.db.PreHandler;
import com.alibaba.sdk.android.util.ResourceUtils;

public class MImgActivity extends BaseActivity {
    private byte[] imgb;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
        setContentView(ResourceUtils.getRLayout("msf_activity_mmimg"));
        Intent intent = getIntent();
        if (intent != null) {
            imgb = intent.getByteArrayExtra("imgbtye");
        }
        initProgressDialog();
        initBodyView();
    }

    private void initBodyView() {
        // With no image extra, nothing is drawn and neither button gets a listener.
        if (imgb != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(imgb, 0, imgb.length);
            boolean useSystemCamera = PreHandler.getBooleanValue(this, "useSystemCamera");
            if (!useSystemCamera) {
                Matrix matrix = new Matrix();
                matrix.reset();
                // setRotate(90) turns the image clockwise, so a 640x480 bitmap becomes 480x640.
                // The true argument turns on filtering for smoother output.
                matrix.setRotate(90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            findViewById(ResourceUtils.getRId("msf_id_img_delete")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MImgActivity.this, VerifyActivity.class);
                    intent.putExtra("imgIndex", 1);
                    setResult(RESULT_OK, intent);
                    finish();
                    overridePendingTransition(-1, -1);
                }
            });
            findViewById(ResourceUtils.getRId("msf_id_img_back")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    back();
                }
            });

            BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
            // showimg
            LinearLayout vlayout = (LinearLayout) findViewById(ResourceUtils.getRId("msf_img_show"));
            // As a background, the bitmap is stretched to the layout's size rather than keeping
            // its aspect ratio.
            vlayout.setBackgroundDrawable(bd);
            vlayout.setFocusable(true);
        }
    }

}
