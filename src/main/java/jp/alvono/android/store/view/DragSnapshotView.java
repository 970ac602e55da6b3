/*
 * Shows a bitmap copy of a dragged view in its own overlay window, added through the WindowManager
 * so the copy can follow the finger above other content. showAt records the touch point and the
 * view's window position, captures the copy, computes the window offset and adds the window.
 * updatePosition then moves the window for each new touch y, and dismiss removes it. The showing
 * flag guards addView and removeView, so the window is attached at most once at a time.
 */
package jp.alvono.android.store.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import jp.alvono.android.store.R;

/**
 * ドラッグ中のビューのスナップショットを表示します.
 */
public class DragSnapshotView extends ImageView {

    /** ビットマップコンフィグ */
    private static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

    /** ウィンドマネージャ */
    private WindowManager windowManager;

    /** 初期レイアウトパラメータ */
    private WindowManager.LayoutParams layoutParams;

    /** 表示フラグ */
    private boolean showing = false;

    /** ロケーションXY */
    private int[] windowLocation = new int[2];

    /** タッチ位置 */
    private int touchX;
    /**
     * Only touchY is read after showAt: updateOffset subtracts it from each later y, so the window
     * moves by the finger's travel since the drag began.
     */
    private int touchY;

    /**
     * コンストラクタ.
     */
    public DragSnapshotView(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        initLayoutParams();
    }

    /**
     * 位置の表示.
     * 
     * @param touchX
     *            タッチX
     * @param touchY
     *            タッチY
     * @param view
     *            ビューオブジェクト
     * @param remOffY
     *            remove移動
     */
    public void showAt(int touchX, int touchY, View view, int remOffY) {
        // A window that is already on screen is removed first, so a second showAt never adds this
        // view to the WindowManager twice.
        if (showing) {
            dismiss();
        }

        this.touchX = touchX;
        this.touchY = touchY;

        // Only index 1, the view's top in its window, is used later in updateOffset.
        view.getLocationInWindow(windowLocation);
        captureSnapshot(view, remOffY);
        updateOffset(touchX, touchY);

        // 位置表示
        windowManager.addView(this, layoutParams);
        showing = true;
    }

    /**
     * 移動した位置を更新.
     * 
     * @param x
     *            座標
     * @param y
     *            座標
     */
    public void updatePosition(int x, int y) {
        if (showing) {
            updateOffset(x, y);
            windowManager.updateViewLayout(this, layoutParams);
        }
    }

    /**
     * 位置の非表示.
     */
    public void dismiss() {
        if (showing) {
            windowManager.removeView(this);
            showing = false;
        }
    }

    /**
     * スナップショット作成.
     * 
     * @param view
     *            ビューオブジェクト
     * @param remOffY
     *            remove移動
     */
    private void captureSnapshot(View view, int remOffY) {
        // The bottom remOffY rows are left out of the copy; view height minus remOffY must stay
        // positive, or createBitmap throws.
        Bitmap snapshot = Bitmap.createBitmap(view.getWidth(), view.getHeight() - remOffY, bitmapConfig);
        Canvas C = new Canvas();
        C.setBitmap(snapshot);
        view.draw(C);
        setImageBitmap(snapshot);

        setBackgroundDrawable(getResources().getDrawable(R.drawable.list_selector_bk_bg_press));
    }

    /**
     * レイアウト初期化.
     */
    private void initLayoutParams() {
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // These flags let touches and focus pass through the overlay to the windows below, and let
        // it be placed outside the screen's usual layout limits.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.windowAnimations = 0;
    }

    /**
     * 内容を更新.
     * 
     * @param x
     *            座標
     * @param y
     *            座標
     */
    private void updateOffset(int x, int y) {
        layoutParams.x = 0;
        // Example: view top 300 in its window, drag started at y 40, finger now at 90: y = 300 +
        // 90 - 40 = 350, so the copy sits 50 px lower. With gravity TOP|RIGHT and x 0 it stays at
        // the right edge.
        layoutParams.y = windowLocation[1] + y - touchY + 0;
    }
}
