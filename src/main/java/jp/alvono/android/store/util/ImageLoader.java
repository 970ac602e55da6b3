/*
 * Loads bitmaps from http, https or file URIs into ImageViews off the UI thread, with a memory
 * cache shared by every ImageLoader. display serves a cached bitmap at once. On a miss it cancels
 * any task still loading another URI into the same view and starts a BitmapWorkerTask, whose
 * placeholder AsyncDrawable links the view to that task. The task runs loadBitmap in the
 * background, which picks downloadBitmap or decodeFile, and caches a non-null result. Back on the
 * UI thread it sets the image only if the view still points to that task; when reqWidth and
 * reqHeight are both positive, decoding is subsampled toward that size.
 */
package jp.alvono.android.store.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.concurrent.RejectedExecutionException;

public class ImageLoader {

    /**
     * Cache limit in bytes: 5 MiB from KitKat on, 3 MiB from Honeycomb on, and 1 MiB before that.
     */
    private static final int MAX_CACHE_SIZE;

    static {
        MAX_CACHE_SIZE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? (5 * 1024 * 1024)
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? (3 * 1024 * 1024)
                : (1 * 1024 * 1024);
    }

    /**
     * Placeholder shown while loading, and the starting frame of the crossfade in
     * setImageWithAnimation.
     */
    protected Bitmap defaultBitmap;
    /**
     * Target size for subsampling; zero or less in either dimension turns subsampling off.
     */
    protected int reqWidth;
    protected int reqHeight;
    private int animationResId;

    /**
     * Static, so all instances share one cache, and clearCache on any of them empties it for all.
     */
    private static LruCache<Uri, Bitmap> bitmapCache = new LruCache<Uri, Bitmap>(MAX_CACHE_SIZE) {
        @Override
        protected int sizeOf(Uri key, Bitmap value) {
            return sizeOfBitmap(key, value);
        }

        protected int sizeOfBitmap(Uri key, Bitmap value) {
            // Entries are weighed in bytes to match MAX_CACHE_SIZE; a 100x100 RGB_565 bitmap has
            // 200-byte rows and weighs 20,000.
            return value.getRowBytes() * value.getHeight();
        }
    };

    private static final void putCache(Uri uri, Bitmap bitmap) {
        synchronized (bitmapCache) {
            // The first bitmap stored for a URI is kept and a later one for the same URI is
            // dropped; the lock makes the check and the put one step when two tasks finish
            // together.
            Bitmap oldBitmap = getCache(uri);
            if (oldBitmap == null) {
                bitmapCache.put(uri, bitmap);
            }
        }
    }

    private static final Bitmap getCache(Uri uri) {
        return bitmapCache.get(uri);
    }

    public ImageLoader() {
        this(null, 0, 0);
    }

    public ImageLoader(Bitmap defaultBitmap) {
        this(defaultBitmap, 0, 0);
    }

    /**
     * A zero width or height means images are decoded at full size.
     */
    public ImageLoader(Bitmap defaultBitmap, int reqWidth, int reqHeight) {
        this.defaultBitmap = defaultBitmap;
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
    }

    protected Bitmap getDefaultBitmap() {
        return defaultBitmap;
    }

    public void display(Uri uri, ImageView imageView, Bitmap defaultBitmap) {
        final Bitmap bitmap = getCache(uri);
        if (bitmap == null) {
            // A null view, or a task already loading this URI into the view, gives false, so no
            // second task starts.
            if (cancelPotentialWork(uri, imageView)) {
                // The task constructor puts the placeholder into the view before the task is
                // queued.
                final BitmapWorkerTask task = new BitmapWorkerTask(imageView, defaultBitmap);
                try {
                    task.execute(uri);
                } catch (RejectedExecutionException e) {
                    Logger.logWarningException("ImageLoader", e);
                }
            }
        } else {
            // A cache hit still cancels a pending load of another URI so its work stops;
            // setImageBitmap also replaces the placeholder, so that task would no longer match the
            // view.
            cancelPotentialWork(uri, imageView);
            if (imageView != null) {
                // Cached images are set directly, without the crossfade.
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    public void display(Uri uri, ImageView imageView) {
        display(uri, imageView, defaultBitmap);
    }

    public void clearCache() {
        // Besides emptying the shared cache, this resets this instance's default bitmap and target
        // size, so later decodes are full size.
        bitmapCache.evictAll();
        defaultBitmap = null;
        reqWidth = 0;
        reqHeight = 0;
    }

    public void removeCache(Uri uri) {
        bitmapCache.remove(uri);
    }

    /**
     * Any scheme other than http, https or file is logged and gives null, like a failed load.
     */
    protected Bitmap loadBitmap(Uri uri) {
        final String scheme = uri.getScheme();
        Bitmap bitmap = null;
        if (TextUtils.equals(scheme, "http") || TextUtils.equals(scheme, "https")) {
            bitmap = downloadBitmap(uri);
        } else if (TextUtils.equals(scheme, "file")) {
            // File URIs are decoded from their path by decodeFile, which uses the non-power-of-two
            // sample size.
            bitmap = decodeFile(uri.getPath());
        } else {
            Logger.logWarning("ImageLoader", "Unknown URI " + uri);
        }
        return bitmap;
    }

    protected void setImageWithAnimation(ImageView imageView, Bitmap bitmap, int resId) {
        final Context context = imageView.getContext();
        Animation animation = null;
        // A missing animation resource throws NotFoundException, which is caught; animation stays
        // null and the plain path below is taken.
        try {
            animation = AnimationUtils.loadAnimation(context, resId);
        } catch (Resources.NotFoundException e) {
        }
        final Bitmap defaultBitmap = getDefaultBitmap();
        // With no animation or no default bitmap there is nothing to fade from, so the bitmap is
        // set plainly.
        if (animation == null || defaultBitmap == null) {
            imageView.setImageBitmap(bitmap);
        } else {
            final Resources res = context.getResources();
            final BitmapDrawable newDrawable = new BitmapDrawable(res, bitmap);
            final BitmapDrawable oldDrawable = new BitmapDrawable(res, defaultBitmap);
            // Crossfades from the default bitmap to the loaded one over 500 ms while the view
            // animation plays.
            final TransitionDrawable td = new TransitionDrawable(
                    new Drawable[] {oldDrawable, newDrawable});
            imageView.setImageDrawable(td);
            td.startTransition(500);
            imageView.startAnimation(animation);
        }
    }

    /**
     * Returns true when a new task should start, cancelling any task for another URI. A null view,
     * a null URI, or a live task for the same URI give false.
     */
    private boolean cancelPotentialWork(Uri uri, ImageView imageView) {
        if (imageView == null) {
            return false;
        }
        Drawable drawable = imageView.getDrawable();
        // A view showing anything other than a placeholder has no task to cancel and gets true.
        if (drawable instanceof BitmapWorkerTask.AsyncDrawable) {
            final BitmapWorkerTask bitmapWorkerTask = ((BitmapWorkerTask.AsyncDrawable) drawable)
                    .getBitmapWorkerTask();
            // A task that has not yet entered doInBackground reports a null URI, so even a repeat
            // request for the same URI cancels it and starts a new one.
            if (uri == null || (bitmapWorkerTask != null && uri.equals(bitmapWorkerTask.getUri()))) {
                // URIが同じ場合は処理中断しない
                return false;
            }
            // A task already garbage collected gives null and is simply replaced; cancel(true) may
            // interrupt a running load, and a cancelled task never sets its bitmap.
            if (bitmapWorkerTask != null) {
                bitmapWorkerTask.cancel(true);
            }
        }
        return true;
    }

    protected Bitmap downloadBitmap(Uri uri) {
        Bitmap bitmap = null;
        InputStream stream = null;
        try {
            URL url = new URL(uri.toString());
            // The wrapper is what the decoder reads, so its skip calls advance the full count on a
            // network stream.
            stream = new SkippingInputStream(url.openStream());
            bitmap = decodeStream(stream);
        } catch (Exception e) {
            Logger.logWarning("ImageLoader", "Load image failed." + uri);
            Logger.logWarning("ImageLoader", e.getClass().getName() + ": " + e.getMessage());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        return bitmap;
    }

    protected Bitmap decodeStream(InputStream stream) throws IOException {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel and no alpha, half the memory of ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        InputStream bis = null;

        // Any decoding exception is swallowed, and the method then returns null.
        try {
            // Without a target size the stream is decoded once, directly.
            if (reqWidth <= 0 || reqHeight <= 0) {
                bitmap = BitmapFactory.decodeStream(stream, null, options);
            } else {
                // The whole image is read into memory before decoding.
                byte[] bytes = readAllBytes(stream);

                // The stream can be decoded only once, so the bytes are buffered
                // to decode the bounds first and the bitmap afterwards.
                bis = new ByteArrayInputStream(bytes);

                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
                // allocated; a separate stream is used so bis is still unread for the real decode.
                BitmapFactory.decodeStream(new ByteArrayInputStream(bytes), null, options);
                if (stream != null) {
                    try {
                        // The source is closed as soon as its bytes are buffered, and nulling it
                        // keeps the finally block from closing it again.
                        stream.close();
                        stream = null;
                    } catch (IOException e) {
                    }
                }
                options.inSampleSize = calculateInSampleSizePow2(options, reqWidth, reqHeight);
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeStream(bis, null, options);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
            }
        }

        return bitmap;
    }

    protected Bitmap decodeFile(String filePath) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            // With no target size the options keep their defaults apart from RGB_565, and the file
            // is decoded once.
            if (reqWidth <= 0 || reqHeight <= 0) {
                // NOP
            } else {
                options.inJustDecodeBounds = true;
                // This first pass only fills the bounds; the file is opened a second time for the
                // real decode.
                BitmapFactory.decodeFile(filePath, options);
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            }

            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(filePath, options);
        } catch (Exception e) {
            Log.w("ImageLoader", "Load image failed." + filePath);
            Logger.logWarning("ImageLoader", e.getClass().getName() + ": " + e.getMessage());
        }
        return bitmap;
    }

    protected int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // The smaller side sets the first ratio: 4000x3000 against 400x300 gives
            // round(3000/300) = 10, and 12,000,000/100 is under the 240,000 cap, so 10 is kept.
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }

            // This offers some additional logic in case the image has a strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height. In these cases the total pixels might still
            // end up being too large to fit into memory. So we should be more aggressive with sample down the image (=larger inSampleSize).

            final float totalPixels = width * height;

            final float totalReqPixelsCap = (reqWidth * reqHeight) * 2;

            // For an 8000x1000 panorama at 400x300 the ratio starts at round(1000/300) = 3, then
            // climbs through 4 and 5 to 6, since 8,000,000/36 = 222,222 is under the cap. When
            // only the larger side exceeds its target, rounding can give 0; dividing by zero gives
            // infinity, so the loop raises it to 1.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }

        return inSampleSize;
    }

    // Note: the decoder will try to fulfill this request, but the resulting bitmap might have different dimensions that precisely 1/inSampleSize.
    // Note: decoder uses a final value based on powers of 2, any other value will be rounded down to the nearest power of 2.
    private static int calculateInSampleSizePow2(BitmapFactory.Options options, int reqWidth,
            int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;

        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int hfw = height / 2;
            int wfw = width / 2;

            // Both halved sides must still exceed their targets to double again: 4000x3000 at
            // 400x300 halves to 2000x1500, and the loop doubles through 2 and 4 to 8. At 8, 1500/8
            // = 187 is not above 300, so 8 is returned and the decode is 500x375, still no smaller
            // than requested.
            while (((hfw / inSampleSize) > reqHeight) && ((wfw / inSampleSize) > reqWidth)) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Skips fully; when the wrapped stream skips nothing, one byte is read instead.
     */
    class SkippingInputStream extends FilterInputStream {
        SkippingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public long skip(long n) throws IOException {
            long m = 0L;
            while (m < n) {
                long _m = in.skip(n - m);
                // A zero skip is ambiguous, so one byte is read to tell a stall from the end; -1
                // returns the count skipped so far.
                if (_m == 0L) {
                    if (read() < 0) {
                        return m;
                    }
                    _m = 1L;
                }
                m += _m;
            }
            return m;
        }
    }

    private byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        // Reads in 16 KiB chunks until end of stream, holding the whole content in memory.
        byte[] data = new byte[16384];
        while ((nRead = in.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }
        return buffer.toByteArray();
    }

    /**
     * Runs on the calling thread and bypasses the cache. Unlike downloadBitmap it lets URL and
     * connection exceptions propagate, though decoding failures still give null.
     */
    public Bitmap loadBitmapFromUrl(Uri uri) throws Exception {
        InputStream stream = null;
        try {
            URL url = new URL(uri.toString());
            stream = new SkippingInputStream(url.openStream());
            return decodeStream(stream);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Inner class, so it decodes through the enclosing loader's loadBitmap with that loader's
     * target size and default bitmap.
     */
    class BitmapWorkerTask extends AsyncTask<Uri, Void, Bitmap> {
        private Uri uri;
        /**
         * Held weakly so a pending task does not keep a discarded view alive.
         */
        private final WeakReference<ImageView> imageViewRef;

        private BitmapWorkerTask(ImageView imageView, Bitmap defaultBitmap) {
            // display only builds a task for a non-null view, which this constructor dereferences.
            imageViewRef = new WeakReference<ImageView>(imageView);
            // The bitmap to be loaded.
            final AsyncDrawable asyncDrawable = new AsyncDrawable(imageView.getResources(),
                    defaultBitmap, this);
            imageView.setImageDrawable(asyncDrawable);
        }

        private Uri getUri() {
            return uri;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        // Decode image in background.
        protected Bitmap doInBackground(Uri... params) {
            // The URI becomes visible to getUri only here, once the background step starts.
            uri = params[0];
            final Bitmap bitmap = loadBitmap(uri);
            // Failed loads are not cached, so a later display retries them.
            if (bitmap != null) {
                ImageLoader.putCache(uri, bitmap);
            }
            return bitmap;
        }

        @Override
        // Once complete, see if ImageView is still around and set bitmap.
        protected void onPostExecute(Bitmap bitmap) {
            displayBitmap(bitmap);
        }

        protected void displayBitmap(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A cancelled task or a failed load leaves the placeholder in the view.
            if (isCancelled() || bitmap == null) {
                return;
            }

            if (imageViewRef != null) {
                final ImageView imageView = imageViewRef.get();
                if (imageView != null) {
                    final Drawable drawable = imageView.getDrawable();
                    // Change bitmap only if this process is still associated with it
                    if (drawable instanceof AsyncDrawable
                            && ((AsyncDrawable) drawable).getBitmapWorkerTask() == this) {
                        // If the view has since been handed to another task, the result is dropped
                        // here, although it is already in the cache.
                        setImageWithAnimation(imageView, bitmap, animationResId);
                    }
                }
            }
        }

        public class AsyncDrawable extends BitmapDrawable {
            /**
             * The weak link lets a cancelled or finished task be collected even while the view
             * still shows this drawable.
             */
            private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

            private AsyncDrawable(Resources res, Bitmap bitmap,
                    BitmapWorkerTask bitmapWorkerTask) {
                super(res, bitmap);
                bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
            }

            BitmapWorkerTask getBitmapWorkerTask() {
                return bitmapWorkerTaskReference.get();
            }
        }
    }
}
