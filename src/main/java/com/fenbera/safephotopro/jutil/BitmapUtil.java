/*
 * Saves, scales and decodes bitmaps. saveBitmap writes a JPEG under AppConstants.imageDir, but
 * only when external storage is mounted. decodeSampledBitmap first reads only the image bounds,
 * then asks BitmapSampler for a sample size, using the screen's width times height as the pixel
 * budget. It then decodes the real bitmap, so the decoded pixel count stays near the screen's.
 * scaleBitmap shrinks a bitmap to a target width and keeps the aspect ratio.
 */
package com.fenbera.safephotopro.jutil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.text.TextUtils;

import com.fenbera.safephotopro.japplication.AppConstants;
import com.fenbera.safephotopro.japplication.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

    // 将bitmap以JPEG格式保存到图片目录，成功返回文件路径，失败返回null
    public static String saveBitmap(Bitmap bitmap, int quality, String fileName) {

        String result = null;

        // When storage is not mounted, nothing is written and result stays null, so null is
        // returned.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            File path = new File(AppConstants.imageDir);

            if (!path.exists()) {
                path.mkdirs();
            }

            // The path is plain string concatenation, so any separator between the directory and
            // the name must come from imageDir or fileName.
            result = AppConstants.imageDir + fileName;
            File newFile = new File(result);

            FileOutputStream b = null;

            try {
                // An existing file with the same name is deleted and created again, so a save
                // overwrites it.
                if(newFile.exists()){
                    newFile.delete();
                }
                newFile.createNewFile();

                b = new FileOutputStream(result);

                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, b);

            } catch (IOException e) {
                return null;
            } finally {
                // Flush and close run in the finally block. If either throws, the method returns
                // null, even though compress has already run.
                if (b != null) {
                    try {
                        b.flush();
                        b.close();
                    } catch (IOException e) {
                        return null;
                    }
                }
            }
        }

        return result;
    }

    // 宽度不小于w时按比例缩放到宽度w，否则原样返回
    public static Bitmap scaleBitmap(Bitmap origin, int w) {

        int width = origin.getWidth();
        int height = origin.getHeight();

        // This method only shrinks. Example: a 500-wide bitmap with w = 1080 comes back as the
        // same object. A 2000-wide bitmap with w = 1000 gets ratio 0.5 and a new copy with both
        // sides halved.
        if (width < w) {
            return origin;
        }

        float ratio = (float) w / width;

        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);

        Bitmap dest = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);

        return dest;
    }

    // 将文件转换成Bitmap,(可能OOM)
    public static Bitmap decodeSampledBitmap(String filePath) {

        // A null or empty path returns null without touching the file system.
        if (!TextUtils.isEmpty(filePath)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // 设置为true，表示解析Bitmap对象，该对象不占内存
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);

            // 设置压缩比，缩小图片占的内存
            int myWidth = -1;

            // Passing -1 turns off the minimum-side limit in BitmapSampler, so only the
            // screen-area budget decides the sample size. The first decode, with
            // inJustDecodeBounds set, has already filled outWidth and outHeight.
            options.inSampleSize = BitmapSampler.calculateSampleSize(options, myWidth, AppUtils.getScreenWidth(MyApplication.getInstance().getApplicationContext()) * AppUtils.getScreenHeight(MyApplication.getInstance().getApplicationContext()));
            // 设置为false,解析Bitmap对象加入到内存中
            options.inJustDecodeBounds = false;

            options.inInputShareable = true;// 内存不够时可以回收
            options.inPurgeable = true;
            Bitmap bMap = null;
            // An OutOfMemoryError during the full decode is caught and reported as null.
            try {
                bMap = BitmapFactory.decodeFile(filePath, options);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                return null;
            }
            return bMap;
        }

        return null;
    }
}
