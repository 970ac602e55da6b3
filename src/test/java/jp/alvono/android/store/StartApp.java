package jp.alvono.android.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (not part of the test run): starts the stand-in servers, then the app in
 * Robolectric through its Application class, from the launcher intent or the one given with
 * -Dstart.action / -Dstart.data / -Dstart.activity; follows the activities it opens, prints the visible
 * texts of the last screen and saves it as a PNG (-Dstart.png, default target/start.png). As the
 * system would, it connects the services the app binds to the real ones and runs those it starts.
 * As a new user would, it allows the permissions the app asks for, answers each dialog with its
 * positive button (-Dstart.press=negative for the other one, none to leave dialogs open) and leaves
 * a dialog without buttons with Back; -Dstart.click=id1,id2 taps views by their id names;
 * -Dstart.until=MenuActivity stops following at that screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** The services the app binds: class, the action it binds with, whether the intent names the class. */
    private static final String[][] BOUND = {
            {"jp.alvono.android.store.service.ConnectionService", "jp.alvono.android.store.service.ConnectionService.BIND", "class"},
            {"jp.alvono.android.store.service.MediaScannerManagerService", null, "class"},
            {"jp.alvono.android.store.mediaservice.MediaService", null, "class"},
            {"jp.alvono.android.lib.recometalibrary.scanner.MediaScannerService",
                    "jp.alvono.android.store.action.SCAN_START", "package"},
    };

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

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
        Application app = RuntimeEnvironment.getApplication();
        String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (asked != null) {
            shadowOf(app).grantPermissions(asked);
        }
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        for (String[] bound : BOUND) {
            ComponentName component = new ComponentName(app, bound[0]);
            Intent bind = new Intent(bound[1]);
            if ("class".equals(bound[2])) {
                bind.setComponent(component);
            } else {
                bind.setPackage(app.getPackageName());
            }
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component,
                    service(bound[0]).get().onBind(bind));
        }
        for (String name : System.getProperty("start.click", "").split(",")) {
            if (!name.trim().isEmpty()) {
                clicks.add(name.trim());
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
            answerDialogs();
            clickThrough(activity);
            if (cls.getName().endsWith("." + System.getProperty("start.until", "-"))) {
                break;
            }
            intent = shadowOf(activity).getNextStartedActivity();
            while (intent != null && intent.getComponent() == null) {
                System.out.println("opens outside the app: " + intent);
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
        System.out.println("---- visible texts ----");
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View top = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        if (top != null) {
            printTexts(top);
        }
        String png = System.getProperty("start.png", "target/start.png");
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (top != null) {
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

    /** The views still to tap, from -Dstart.click (resource id names), each once, in order. */
    private final java.util.LinkedList<String> clicks = new java.util.LinkedList<>();

    /** Taps the next views to tap while the current screen shows them. */
    private void clickThrough(Activity activity) throws Exception {
        while (!clicks.isEmpty() && !activity.isFinishing()) {
            int id = activity.getResources().getIdentifier(clicks.peek(), "id", activity.getPackageName());
            View target = id == 0 ? null : activity.getWindow().getDecorView().findViewById(id);
            if (target == null || !target.isShown()) {
                return;
            }
            System.out.println("tap: " + clicks.poll());
            target.performClick();
            settle();
        }
    }

    /** Presses the chosen button of each alert dialog the screen shows, as a user would. */
    private void answerDialogs() throws Exception {
        String press = System.getProperty("start.press", "positive");
        int button = "negative".equals(press) ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE;
        for (int i = 0; i < 5 && !"none".equals(press); i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog == null || !dialog.isShowing()) {
                return;
            }
            if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getButton(button) != null) {
                System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " -> " + press);
                ((AlertDialog) dialog).getButton(button).performClick();
            } else {
                // a dialog without buttons (e.g. the tutorial): the user leaves it with Back
                System.out.println("dialog: " + dialog.getClass().getSimpleName() + " -> back");
                dialog.onBackPressed();
            }
            settle();
        }
    }

    private ServiceController<? extends Service> service(String name) throws ClassNotFoundException {
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            services.put(name, controller);
        }
        return controller;
    }

    /** Lets the main looper, the services the app starts and its background work run for a while. */
    private void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (started.getComponent() != null && started.getComponent().getPackageName().equals(app.getPackageName())) {
                    service(started.getComponent().getClassName()).withIntent(started).startCommand(0, ++startId);
                }
            }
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
