/*
 * An AsyncTask that stacks header bitmaps and the adapter's selected rows, each scaled to one
 * width, into a single tall bitmap and saves it. onPreExecute runs on the UI thread: it shows the
 * progress dialog, scales the headers, then captures each row from adapter.execute(), summing the
 * heights into scaleHeight. doInBackground allocates a bitmap of that size, fills the optional
 * background, draws the images top to bottom and saves the result unless the task was cancelled.
 * onPostExecute dismisses the dialog and ends the adapter's selection. The setters and addHeader
 * must run before execute(), since onPreExecute reads their values.
 */
package com.telmelio.imageutil;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ListViewCaptureTaskProgressDialog extends AsyncTask<Void, Void, String> {
	
    private Context m_Activity;
    public ProgressDialog m_ProgressDialog;

    private int scaleWidth = 1000;
    /**
     * Sum of all scaled image heights, built in onPreExecute and used as the output height.
     */
    private int scaleHeight = 0;
    private String saveFileDir;
    private String saveFileName;
    private String backgroundColor;

    /**
     * Images in draw order: headers first, then rows from top to bottom.
     */
    private List<Bitmap> images = new ArrayList<Bitmap>();
    private List<Bitmap> header = new ArrayList<Bitmap>();
    Capturable adapter;

    public void addHeader(Bitmap b) {
        this.header.add(b);
    }
    
    public ListViewCaptureTaskProgressDialog(Context activity, Capturable adapter) {
    	System.out.println("new");
        this.m_Activity = activity;
        this.scaleWidth = 1000;

        this.adapter = adapter;
    }

    @Override
    protected void onPreExecute() {
        m_ProgressDialog = new ProgressDialog(m_Activity);
        m_ProgressDialog.setMessage("処理中");
        m_ProgressDialog.show();
        m_ProgressDialog.setCanceledOnTouchOutside(false);
        m_ProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                System.out.println("cancelledDialog");
                // cancel(false) does not interrupt doInBackground; it only makes isCancelled()
                // true so the save is skipped, and onCancelled runs instead of onPostExecute.
                cancel(false);
            }
        });
        if(header.size() != 0) {
            for(Bitmap b: header) {
                int height = BitmapUtility.scaledHeight(scaleWidth, b.getWidth(), b.getHeight());
                Bitmap shrink = BitmapUtility.resizeTo(b, scaleWidth, height);
                images.add(shrink);
                scaleHeight += height;
            }
        }
        for (View view : adapter.execute()) {

            // Rows drawn off screen were measured and laid out by the adapter, so getWidth and
            // getHeight are set.
            int height = BitmapUtility.scaledHeight(scaleWidth, view.getWidth(), view.getHeight());

            Bitmap shrink = BitmapUtility.resizeTo(getViewCapture(view), scaleWidth, height);

            images.add(shrink);
            scaleHeight += height;
        }
    }

    private Bitmap getViewCapture(View view) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The row background is removed so the colour painted on the canvas in doInBackground
            // shows through.
            view.setBackground(null);
        } else {
            // On older platforms the row takes the background colour, or none when it is not set.
            view.setBackgroundColor(backgroundColor == null ? Color.TRANSPARENT : Color.parseColor(backgroundColor));
        }

        view.destroyDrawingCache();
        view.setDrawingCacheEnabled(true);
        // The bitmap is built while the drawing cache is enabled, after destroyDrawingCache has
        // forced a fresh cache.
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        return bitmap;
    }
    
    public void setScaleWidth(int scaleWidth) {
    	this.scaleWidth = scaleWidth;
    }
    
    public void setSaveFileDir(String saveFileDir) {
    	this.saveFileDir = saveFileDir;
    }
    
    public void setSaveFileName(String saveFileName) {
    	this.saveFileName = saveFileName;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
    
    @Override
    protected String doInBackground(Void ... params) {
        Bitmap result = Bitmap.createBitmap(scaleWidth, scaleHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        if(backgroundColor != null) {
            canvas.drawColor(Color.parseColor(backgroundColor));
        }

        Paint paint = new Paint();
        paint.setFilterBitmap(true);

        // Example: scaleWidth 1000, one header 200 high and two rows 150 high give a 1000 by 500
        // bitmap, with images drawn at tops 0, 200 and 350.
        float top = 0;
        for (Bitmap image : images) {
            canvas.drawBitmap(image, 0, top, paint);
            top += image.getHeight();
        }

        ImageSaver saver = new ImageSaver(m_Activity);

        if(saveFileDir != null) {
        	saver.setSaveDirName(saveFileDir);
        }
        
        if(saveFileName != null) {
        	saver.setSaveFileName(saveFileName);
        }
        // A cancelled capture is not saved.
        if (!isCancelled()) {
            saver.save(result);
        }

        return "";
    }
    
    @Override
    protected void onCancelled() {
    	super.onCancelled();
    }

    @Override
    protected void onPostExecute(String result) {
        if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
            m_ProgressDialog.dismiss();
        }

        adapter.cancel();
        // The message names the Pictures folder followed by saveFileDir.
        Toast.makeText(m_Activity, "スクリーンショットを保存しました。\nPictures/" +  saveFileDir + "フォルダをご確認ください", Toast.LENGTH_LONG).show();
    }


        
}
