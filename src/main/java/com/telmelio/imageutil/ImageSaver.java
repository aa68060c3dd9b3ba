/*
 * Writes a bitmap as a PNG into a named folder under the shared Pictures directory. The
 * constructor fills in a folder name from the app's label and a file name from the current time,
 * and either setter can replace them before save. save then builds the path, creates any missing
 * folders and writes the file.
 */
package com.telmelio.imageutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Saves a bitmap as a PNG file in a folder under the public Pictures directory.
 */
public class ImageSaver {

    private String saveDirName;
    private String saveFileName;

    public ImageSaver(Context context) {
        // 既定ではアプリ名のフォルダに日時の名前で保存する
        this.saveDirName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        // The time is read once, here, to the second, so repeated saves through one instance with
        // no new name write to the same file.
        this.saveFileName = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
    }

    public void setSaveDirName(String saveDirName) {
        this.saveDirName = saveDirName;
    }

    public void setSaveFileName(String saveFileName) {
        this.saveFileName = saveFileName;
    }

    public void save(Bitmap bitmap) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), saveDirName);
        dir.mkdirs();
        File file = new File(dir, saveFileName + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
