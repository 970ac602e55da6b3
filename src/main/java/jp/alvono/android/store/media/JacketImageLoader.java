package jp.alvono.android.store.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.alvono.android.store.R;
import jp.alvono.android.store.util.Logger;

/**
 * Loads jacket, artist and video thumbnail images for lists. A source is a file path, a file or
 * content URI from the media library, or an http(s) image URL from the store. The default image
 * shows at once; the loaded image, scaled down to the requested size, replaces it when it is still
 * the view's latest request. Images are loaded one after the other, in request order.
 */
public class JacketImageLoader {
    private static final String TAG = JacketImageLoader.class.getSimpleName();

    private static final int TIMEOUT = 10 * 1000;

    private final Context context;
    private final Bitmap defaultImage;
    private final int width;
    private final int height;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(32);
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public JacketImageLoader(Context context, Bitmap defaultImage) {
        this(context, defaultImage, defaultImage == null ? 0 : defaultImage.getWidth(),
                defaultImage == null ? 0 : defaultImage.getHeight());
    }

    /**
     * @param width  width the image is scaled down to (0: no scaling)
     * @param height height the image is scaled down to (0: no scaling)
     */
    public JacketImageLoader(Context context, Bitmap defaultImage, int width, int height) {
        this.context = context.getApplicationContext();
        this.defaultImage = defaultImage;
        this.width = width;
        this.height = height;
    }

    /**
     * @param source album art or video thumbnail of a library item: a file path or a URI
     * @param type   0 album art, 1 video thumbnail
     */
    public void loadImage(String source, int type, ImageView view) {
        loadImage(TextUtils.isEmpty(source) || source.contains("://") ? Uri.parse(source == null ? "" : source)
                : Uri.fromFile(new File(source)), view);
    }

    public void displayAlbumArt(String source, int type, ImageView view) {
        loadImage(source, type, view);
    }

    public void loadImage(final Uri uri, final ImageView view) {
        final String key = uri.toString();
        view.setTag(R.id.jacket_image_request, key);
        Bitmap cached = cache.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        view.setImageBitmap(defaultImage);
        if (executor == null || TextUtils.isEmpty(key)) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(uri);
                if (bitmap == null) {
                    return;
                }
                cache.put(key, bitmap);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A recycled row may have asked for another image meanwhile.
                        if (key.equals(view.getTag(R.id.jacket_image_request))) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    public void display(Uri uri, ImageView view) {
        loadImage(uri, view);
    }

    public void load(Uri uri, ImageView view) {
        loadImage(uri, view);
    }

    public void loadInto(Uri uri, ImageView view) {
        loadImage(uri, view);
    }

    /** Stops loading; requests made afterwards show only the default image. */
    public void release() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        cache.evictAll();
    }

    private Bitmap decode(Uri uri) {
        byte[] data;
        try {
            data = read(uri);
        } catch (IOException e) {
            Logger.logDebug(TAG, "no image " + uri + ": " + e);
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sampleSize = 1;
        if (width > 0 && height > 0) {
            while (options.outWidth / (sampleSize * 2) >= width
                    && options.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2;
            }
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private byte[] read(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        InputStream in;
        HttpURLConnection connection = null;
        if ("http".equals(scheme) || "https".equals(scheme)) {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            try {
                in = connection.getInputStream();
            } catch (IOException e) {
                connection.disconnect();
                throw e;
            }
        } else {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("cannot open");
            }
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
