/*
 * Inflates a slide-bar layout into this view and lets the user drag its button horizontally,
 * following the finger. handleTouch keeps the button centred on the finger and snaps it back to
 * its start edge, with a 500 ms TranslateAnimation, when the finger rises too far above the view
 * or is lifted before the button reaches the right limit. Reaching that limit removes the button's
 * touch listener and posts notifyRunnable 100 ms later to call onSlideFinished. The start position
 * and restartFlag carry state from one touch event to the next within a gesture.
 */
package jp.alvono.android.store.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.alvono.android.store.R;
import jp.alvono.android.store.util.Logger;

/**
 * スライド操作を検出してリスナへ通知するViewです。
 */
public class SliderView extends RelativeLayout {
    
    /**
     * Log tag passed to Logger when a move is ignored because a snap-back has already started.
     */
    public static final String TAG = SliderView.class.getSimpleName();

    public interface OnSlideListener {
        public void onSlideFinished();
    }

    /**
     * Edges of this view within its parent, refreshed on every touch event; viewRight - viewLeft -
     * blockPadding is the right limit the button must reach to finish the slide.
     */
    private int viewRight = 0;

    private int viewLeft = 0;

    private int viewTop = 0;

    /**
     * Left edge of the button before any drag; 0 means it has not been captured yet.
     */
    private int buttonStartX = 0;

    private View sliderLayout;

    private ImageView slideButton;

    /**
     * Set when a move far above the view starts the snap-back animation, so later moves and the
     * release in the same gesture don't start it again; cleared on release or on any other action.
     */
    private boolean restartFlag = false;

    private int lastTouchX = 0;
    
    /**
     * Pixels kept free at the right end of the track: the slide finishes when the button's right
     * edge reaches the view width minus this.
     */
    private int blockPadding = 0;
    
    /**
     * Delays the completion callback; the runnable reads listener only when it runs, so a listener
     * cleared in the meantime receives nothing.
     */
    private final Handler handler = new Handler();
    
    private final Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onSlideFinished();
            }
        }
    };
    
    /** イベントを通知するリスナ */
    private OnSlideListener listener;

    /**
     * リスナの設定
     * 
     * @param listener
     *            リスナ
     */
    public void setOnSlideListener(OnSlideListener listener) {
        this.listener = listener;
    }
    
    /** スライダーを配置するアクティビティ */
    private Activity activity;

    /**
     * コンストラクタ
     * 
     * @param context
     *            コンテキスト
     * @param attrs
     *            属性
     */
    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * コンストラクタ
     * 
     * @param context
     *            コンテキスト
     * @param attrs
     *            属性
     * @param defStyle
     *            スタイル
     */
    public SliderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * 初期処理
     * 
     * @param context
     *            コンテキスト
     */
    public void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        sliderLayout = inflater.inflate(R.layout.include_slide_bar_view, null);
        
        Resources res = getResources();
        blockPadding = res.getDimensionPixelSize(R.dimen.padding_block);

        // Only this button is draggable; its touch events all go through handleTouch.
        slideButton = (ImageView)sliderLayout.findViewById(R.id.lock_screen_slider_allow);
        slideButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleTouch(v, event);
            }
        });

        addView(sliderLayout);
    }
    
    /**
     * タッチ処理
     * 
     * @param v View
     * @param event イベントデータ
     * @return 常にtrue
     */
    private boolean handleTouch(View v, MotionEvent event) {

        slideButton.setPressed(true);
        viewRight = getRight();
        viewLeft = getLeft();
        viewTop = getTop();
        // Captured on the first touch, before any drag has moved the button, so later drags don't
        // overwrite the home position.
        if (buttonStartX == 0) {
            buttonStartX = slideButton.getLeft();
        }

        // タッチ位置の取得
        int touchX = (int)event.getRawX() - viewLeft;
        int touchY = (int)event.getRawY();
        
        final int buttonWidth = slideButton.getWidth();
        final int halfButtonWidth = (buttonWidth / 2);
        // The button is centred on the finger: with touchX 500 and width 80 it would span 460 to
        // 540.
        final int buttonLeft = touchX - halfButtonWidth;
        final int buttonRight = buttonLeft + buttonWidth;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = touchX;
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastTouchX != touchX) {
                    lastTouchX = touchX;
                    // When touchX does not exceed viewLeft plus half a button width, the button
                    // goes back to its start and the rest of the move is skipped.
                    if (viewLeft + halfButtonWidth >= touchX) {
                        // スライダの位置を初期状態へ戻す
                        slideButton.layout(buttonStartX, slideButton.getTop(), buttonWidth + buttonStartX, slideButton.getBottom());
                        break;
                    }

                    // Moves are applied only while the button's right edge is short of the limit;
                    // once it sits at the limit, further moves change nothing.
                    if (viewRight - viewLeft - blockPadding > slideButton.getRight()) {
                        // スライダが予め決められた領域のどの場所に存在するか
                        if (touchY < viewTop - 100) {
                            // スライダ領域外に存在する場合
                            // スライダの位置を初期状態へ戻す
                            if (restartFlag) {
                                Logger.logDebug(TAG, "mIsReStartFlag = " + restartFlag);
                                break;
                            }

                            // With the finger more than 100 pixels above the view's top, the
                            // button jumps home and, if the finger was right of the start, an
                            // animation draws it sliding back from the finger's position.
                            slideButton.layout(buttonStartX, slideButton.getTop(), buttonWidth + buttonStartX, slideButton.getBottom());
                            // スライダが初期位置より右にある場合のみアニメーションさせる
                            if (buttonStartX <= buttonLeft) {
                                restartFlag = true;
                                slideButton.startAnimation(createSlideAnimation(buttonLeft, buttonStartX));
                            }

                        } else {
                            // スライダ領域内に存在する場合
                            int slideRight = touchX - (buttonWidth / 2) + buttonWidth;
                            int top = slideButton.getTop();
                            int bottom = slideButton.getBottom();

                            // Nothing moves while the centred button would sit left of its start.
                            if (buttonStartX <= buttonLeft) {
                                
                                // Width 600 and blockPadding 20 give a limit of 580; touchX 500
                                // spans 460 to 540, so the button follows the finger; touchX 560
                                // spans 520 to 600, so the else branch pins it to 500..580.
                                if (viewRight - viewLeft - blockPadding > buttonRight) {
                                    // スライダを移動
                                    slideButton.layout(buttonLeft, top, slideRight, bottom);
                                    if (viewRight - viewLeft - blockPadding <= slideButton.getRight()) {
                                        // タッチを無効化してリスナへ通知
                                        slideButton.setOnTouchListener(null);
                                        // Removing the touch listener first keeps the gesture's
                                        // later events from reaching handleTouch, so the callback
                                        // is posted once.
                                        handler.postDelayed(notifyRunnable, 100);
                                    }
                                    
                                } else {
                                    // スライダのサイドに移動
                                    int sideOffset = viewRight - viewLeft - blockPadding;
                                    // Pins the button's right edge exactly on the limit.
                                    slideButton.layout(sideOffset - buttonWidth, top, sideOffset, bottom);
                                    
                                    // タッチを無効化してリスナへ通知
                                    slideButton.setOnTouchListener(null);
                                    handler.postDelayed(notifyRunnable, 100);
                                }
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                slideButton.setPressed(false);

                // On release short of the limit the button returns home, animated from the finger
                // position unless a snap-back already ran in this gesture.
                if (viewRight - viewLeft - blockPadding > slideButton.getRight()) {
                    int buttonLeftPaddingPos = buttonStartX + buttonWidth;
                    slideButton.layout(buttonStartX, slideButton.getTop(), buttonLeftPaddingPos, slideButton.getBottom());
                    if (!restartFlag && buttonStartX <= buttonLeft) {
                        Animation slideAnimation = createSlideAnimation(buttonLeft, buttonStartX);
                        slideButton.startAnimation(slideAnimation);
                    }

                } else {
                    // タッチを無効化してリスナへ通知
                    slideButton.setOnTouchListener(null);
                    // The break skips the restartFlag reset, since handleTouch is no longer called
                    // for this button.
                    handler.postDelayed(notifyRunnable, 100);
                    break;
                }

                restartFlag = false;
                break;
            default:
                // Other actions, such as cancel, only clear restartFlag and leave the button where
                // it is.
                restartFlag = false;
                break;
        }

        // Returning true claims the whole gesture, so the button keeps receiving its move and up
        // events.
        return true;
    }

    /**
     * スライドさせるAnimationの作成
     * 
     * @param fromX
     *            移動開始x座標
     * @param toX
     *            移動終了x座標
     * @return Animation
     */
    private Animation createSlideAnimation(int fromX, int toX) {
        // The button is already laid out at toX, so the animation starts drawn fromX - toX to the
        // right and slides to zero offset: fromX 300 and toX 40 start it 260 pixels right.
        TranslateAnimation slideAnimation = new TranslateAnimation(fromX - toX, 0, 0, 0);
        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (slideButton == null) {
                    return;
                }
                if (slideButton.getVisibility() != View.VISIBLE) {
                    return;
                }

                // Clearing the finished animation and invalidating redraws the button at its
                // laid-out place; this view is not invalidated when either view is hidden, no
                // activity is set, or the activity is finishing.
                slideButton.setAnimation(null);

                if (SliderView.this == null) {
                    return;
                }
                if (SliderView.this.getVisibility() != View.VISIBLE) {
                    return;
                }
                if (activity == null) {
                    return;
                }
                if (SliderView.this.activity.isFinishing()) {
                    return;
                }

                // animation終了時の再更新
                SliderView.this.invalidate();
            }
        });
        slideAnimation.setDuration(500L);

        return slideAnimation;
    }
}
