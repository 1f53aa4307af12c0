package de.sr.plugins.mediaplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads the cover at an http, https or file URI off the main thread and hands it to the
 * notification on the main thread. A failed load hands on null, so the app icon is shown instead.
 */
public class MediaPlayerCover extends AsyncTask<String, Void, Bitmap> {
    private MediaPlayerNotification mediaPlayerNotification;

    public MediaPlayerCover(MediaPlayerNotification mediaPlayerNotification) {
        this.mediaPlayerNotification = mediaPlayerNotification;
    }

    @Override
    protected Bitmap doInBackground(String... coverURI) {
        try (InputStream stream = new URL(coverURI[0]).openStream()) {
            return BitmapFactory.decodeStream(stream);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap cover) {
        mediaPlayerNotification.updateMetaDataCover(cover);
    }
}
