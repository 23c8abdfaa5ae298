/*
 * Callback of an image load: gets the bitmap, its key, the target view, and whether memory served
 * it.
 */
package com.alnora.zjzj.total.imagedownloader;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface OnImageDownloadedReturn {

    void onSuccess(Bitmap bmp, Object name, ImageView iv, boolean isFromMemory);

    void onFailed();
}
