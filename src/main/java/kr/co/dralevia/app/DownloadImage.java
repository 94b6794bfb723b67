/*
 * Loads one image off the UI thread for the ImageView given at construction. doInBackground opens
 * only the first URL passed to execute and decodes its stream, and onPostExecute then runs on the
 * UI thread with the result.
 */
package kr.co.dralevia.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * url의 이미지를 받아 ImageView에 넣는다. 받지 못하면 ImageView는 그대로 둔다.
 */
public class DownloadImage extends AsyncTask<String, Void, Bitmap> {

    private ImageView imageView;

    public DownloadImage(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            InputStream in = new URL(urls[0]).openStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            // A malformed URL or a failed read ends here, and the null result makes onPostExecute
            // leave the view as it was.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (result != null) {
            imageView.setImageBitmap(result);
        }
    }
}
