package jp.alvono.android.store;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (not part of the test run): starts the stand-in servers, then the app in
 * Robolectric through its Application class, from the launcher intent or the one given with
 * -Dstart.action / -Dstart.data / -Dstart.activity; follows the activities it opens, prints the visible
 * texts of the last screen and saves it as a PNG (-Dstart.png, default target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        for (String server : new String[] {"standin.store.StoreServer", "standin.lyrics.LyricsServer"}) {
            try {
                Class.forName(server).getMethod("start").invoke(null);
                System.out.println("started " + server);
            } catch (ClassNotFoundException e) {
                System.out.println("no " + server + " in this build");
            }
        }
        Intent intent = startIntent();
        System.out.println("intent: " + intent);
        Activity activity = null;
        for (int hop = 0; hop < 8 && intent != null; hop++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            activity = controller.get();
            settle();
            System.out.println("screen: " + cls.getName() + (activity.isFinishing() ? " (finishing)" : ""));
            intent = shadowOf(activity).getNextStartedActivity();
            while (intent != null && intent.getComponent() == null) {
                System.out.println("opens outside the app: " + intent);
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
        System.out.println("---- visible texts ----");
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        for (View root : roots) {
            printTexts(root);
        }
        View top = roots.isEmpty() ? activity.getWindow().getDecorView() : roots.get(roots.size() - 1);
        String png = System.getProperty("start.png", "target/start.png");
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (top != screen) {
            top.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    private static Intent startIntent() {
        String activity = System.getProperty("start.activity");
        String action = System.getProperty("start.action");
        String data = System.getProperty("start.data");
        Intent intent = new Intent(action != null ? action : Intent.ACTION_MAIN);
        if (data != null) {
            intent.setData(Uri.parse(data));
        }
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        if (activity != null) {
            intent.setComponent(new ComponentName(pkg, activity.startsWith(".") ? pkg + activity : activity));
            return intent;
        }
        if (action == null) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        intent.setPackage(pkg);
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no activity of the manifest takes " + intent);
        }
        intent.setPackage(null);
        intent.setComponent(new ComponentName(pkg, found.get(0).activityInfo.name));
        return intent;
    }

    /** Lets the main looper and the app's background work run for a while. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
