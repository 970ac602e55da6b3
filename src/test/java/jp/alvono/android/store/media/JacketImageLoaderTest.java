/*
 * Tests JacketImageLoader: a view shows the default bitmap at once and later the loaded image,
 * which is posted back through the main looper. The images are blank PNGs made with ImageIO,
 * either written to the app's files directory or served by a local HttpServer. awaitLoaded polls
 * until the drawable changes, so a load that never arrives leaves the default after about 5
 * seconds.
 */
package jp.alvono.android.store.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Rules of the list image loader: scaling, sources, failures and recycled rows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JacketImageLoaderTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * A 10×10 bitmap recognised by reference: comparing with == tells whether the view still shows
     * it.
     */
    private final Bitmap defaultImage = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);

    /**
     * Encodes a blank RGB image of the given size as PNG bytes.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Writes the PNG under the files directory and returns its absolute path, the form loadImage
     * takes.
     */
    private String file(String name, int width, int height) throws Exception {
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png(width, height));
        }
        return file.getAbsolutePath();
    }

    private static Bitmap shown(ImageView view) {
        // Assumes the view's drawable is a BitmapDrawable, as it is for both the default and the
        // loaded images here.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** Runs the main looper until the view shows another image than the default one. */
    private Bitmap awaitLoaded(ImageView view) throws InterruptedException {
        // At most 250 rounds of 20 ms each (about 5 seconds); the loop stops at the first image
        // that differs from the default.
        for (int i = 0; i < 250 && shown(view) == defaultImage; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shown(view);
    }

    @Test
    public void libraryFileShowsAfterDefaultScaledDownToTheRequestedSize() throws Exception {
        // A requested size of 100×100, so the 400×400 file must come out at exactly 100×100.
        JacketImageLoader loader = new JacketImageLoader(context, defaultImage, 100, 100);
        ImageView view = new ImageView(context);
        loader.loadImage(file("art.png", 400, 400), 0, view);
        // Right after loadImage returns, the default is already shown.
        assertSame(defaultImage, shown(view));
        Bitmap loaded = awaitLoaded(view);
        assertEquals(100, loaded.getWidth());
        assertEquals(100, loaded.getHeight());
    }

    @Test
    public void missingFileKeepsDefaultAndRecycledViewShowsOnlyItsLatestRequest() throws Exception {
        // With a requested size of 0, 0, the 60×30 file shows at its own width of 60, as checked
        // below.
        JacketImageLoader loader = new JacketImageLoader(context, defaultImage, 0, 0);
        String second = file("second.png", 60, 30);
        // The first load of second.png finishes before the other requests start.
        awaitLoaded(loadInto(loader, second));
        // A path with no file behind it leaves the view on the default image.
        ImageView missing = loadInto(loader, new File(context.getFilesDir(), "none.png").getAbsolutePath());
        ImageView recycled = loadInto(loader, file("first.png", 40, 40));
        // The same view first gets first.png (40 wide) and then second.png; only the latest
        // request may show.
        loader.loadImage(second, 1, recycled);
        // requests run in order: once the last one shows, the earlier ones are done
        awaitLoaded(loadInto(loader, file("third.png", 20, 20)));
        // Width 60 comes from second.png, not first.png's 40.
        assertEquals(60, shown(recycled).getWidth());
        assertSame(defaultImage, shown(missing));
    }

    /**
     * Loads the path into a new view at position 0 and returns that view.
     */
    private ImageView loadInto(JacketImageLoader loader, String path) {
        ImageView view = new ImageView(context);
        loader.loadImage(path, 0, view);
        return view;
    }

    @Test
    public void storeImageUrlIsDownloadedAtTheDefaultImageSize() throws Exception {
        final byte[] image = png(20, 20);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/img", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // The content length matches the bytes written.
                exchange.sendResponseHeaders(200, image.length);
                OutputStream out = exchange.getResponseBody();
                out.write(image);
                out.close();
            }
        });
        server.start();
        try {
            ImageView view = new ImageView(context);
            // With no size given, the 20×20 download comes out at the default image's width of 10.
            new JacketImageLoader(context, defaultImage).display(
                    android.net.Uri.parse("http://localhost:" + server.getAddress().getPort() + "/img/a.png"), view);
            Bitmap loaded = awaitLoaded(view);
            assertNotSame(defaultImage, loaded);
            assertEquals(10, loaded.getWidth());
        } finally {
            server.stop(0);
        }
    }
}
