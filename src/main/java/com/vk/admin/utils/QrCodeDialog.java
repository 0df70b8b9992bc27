package com.vk.admin.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import com.vk.admin.R;

import d.a.a.a.c_2;

public class QrCodeDialog {
    public static void show(Context context, final String content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        ImageView imageView = new ImageView(context);
        builder.setView(imageView);
        builder.setTitle(R.string.generate_link);
        int px = CommonUtils.dpToPx(300.0F);
        // The QR bitmap is built at 300dp square in pixels, so its sharpness matches the screen
        // density.
        c_2 qrCodeEncoder = c_2.b(content);
        qrCodeEncoder.a(px, px);
        Bitmap bitmap = qrCodeEncoder.a();
        imageView.setImageBitmap(bitmap);
        builder.setNeutralButton(R.string.copy_link, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Copies the raw content string, not the image.
                CommonUtils.copyToClipboard(content);
            }
        });
        builder.setPositiveButton("OK", null);
        builder.show();
    }
}
