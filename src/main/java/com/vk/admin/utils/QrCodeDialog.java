/*
 * Shows a dialog with the given text drawn as a square QR code bitmap. It has a neutral button
 * that copies the same text to the clipboard and an OK button.
 */
package com.vk.admin.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import com.vk.admin.R;

import net.glxn.qrgen.android.QRCode;

public class QrCodeDialog {
    public static void show(Context context, final String content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        ImageView imageView = new ImageView(context);
        builder.setView(imageView);
        builder.setTitle(R.string.generate_link);
        int px = CommonUtils.dpToPx(300.0F);
        QRCode qrCodeEncoder = QRCode.from(content);
        // The same size is given for width and height, so the bitmap is square, and it is drawn
        // before the dialog is shown.
        qrCodeEncoder.withSize(px, px);
        Bitmap bitmap = qrCodeEncoder.bitmap();
        imageView.setImageBitmap(bitmap);
        builder.setNeutralButton(R.string.copy_link, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CommonUtils.copyToClipboard(content);
            }
        });
        // A null listener means OK only closes the dialog.
        builder.setPositiveButton("OK", null);
        builder.show();
    }
}
