/*
 * Adds an index bar of section letters beside a ListView whose adapter implements SectionIndexer,
 * and jumps the list to the section under the finger. The sections become a column of TextViews
 * inside a RelativeLayout that is inserted into the list's grandparent, and that frame hands its
 * touches to the list's onTouchEvent. A four-step state (hidden, showing, shown, hiding) is
 * advanced by Handler messages with what 0, sent through scheduleMessage, while fade animations
 * switch the frame's visibility. The bar is built only for 10 or more sections, and a letter
 * preview is drawn on the given canvas while a section is selected.
 */
package jp.alvono.android.store.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.Arrays;

import jp.alvono.android.store.R;

/**
 * リストビュー用のインデックススクロールバー.
 */
public class FastScroller {
    /**
     * TAG.
     */
    private static final String TAG = FastScroller.class.getSimpleName();

    /**
     * 画面密度.
     */
    private float density;

    /**
     * 文字の画面密度.
     */
    private float scaledDensity;

    /**
     * スクロール画面周辺のpadding値（dp）.
     */
    private float padding;

    /**
     * スクロール画面周辺のtext padding値（dp）.
     */
    private float textPadding;

    /**
     * スクロール画面のwidth値（dp）.
     */
    private float indexWidth;

    /**
     * スクロール画面のheight値.
     */
    private int viewHeight;

    /**
     * スクロール画面のwidth値.
     */
    private int viewWidth;

    /**
     * スクロール画面.
     */
    private RectF indexRect;

    /**
     * contextオブジェクト.
     */
    private Context context;

    /**
     * セクションの文字列.
     */
    private String[] sections = null;

    /**
     * state of scroller.
     */
    private ScrollState state = ScrollState.STATE_HIDDEN;

    /**
     * current section clicked.
     */
    private int selectedSection = -1;

    /**
     * true if currently dragging.
     */
    private boolean dragging = false;

    /**
     * 画面スクロールの間、画面のオブジェクト（リストビュー）.
     */
    private ListView listView = null;

    /**
     * This sectionIndexer is set in the constructor. It is used to get the
     * correct section strings and the scroll positions.
     */
    private SectionIndexer sectionIndexer = null;

    /**
     * タッチ操作を禁止.
     */
    private boolean listTouchable = true;

    /**
     * スクロールバーRelativeLayoutオブジェクト.
     */
    private RelativeLayout indexFrame;

    /**
     * Handles showing/hiding the index-scroller.
     */
    private AlphaAnimation hideAnimation = null;

    /**
     * Handles showing/hiding the index-scroller.
     */
    private AlphaAnimation showAnimation = null;

    /**
     * スクロール画面のアルファ値（透明度）.
     */
    private float alpha;

    /**
     * インデックススクロールバースタイル.
     */
    private IndexableListView.IndexStyle style = IndexableListView.IndexStyle.STYLE_FADE_IN_OUT;

    /**
     * 画面スクロールの位置.
     */
    private int scrollPosition = 0;

    /**
     * スクロールバーの状態列挙.
     */
    private enum ScrollState {
        /**
         * スクロールバーの非表示.
         */
        STATE_HIDDEN,

        /**
         * スクロールバーの表示中.
         */
        STATE_SHOWING,

        /**
         * スクロールバーの表示.
         */
        STATE_SHOWN,

        /**
         * スクロールバーの非表示中.
         */
        STATE_HIDING
    }

    /**
     * コンストラクタ.
     */
    public FastScroller(Context context, ListView listView) {
        this.context = context;
        // density converts dp sizes below into pixels; scaledDensity sizes the preview text in sp.
        density = context.getResources().getDisplayMetrics().density;
        scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;

        this.listView = listView;
        // setAdapter runs before the sizes below are set and may already build and attach the bar,
        // so listView must have a parent that itself has a parent.
        setAdapter(this.listView.getAdapter());

        // デフォルトの画面の左右paddingサイズ
        indexWidth = 20 * density;

        // デフォルトの画面の上下paddingサイズ
        padding = 0 * density;

        // デフォルトの文字paddingサイズ
        textPadding = 5 * density;
    }

    /**
     * スクロールバーの表示状態を設置.
     */
    public void setStyle(IndexableListView.IndexStyle style) {
        this.style = style;
    }

    /**
     * スクロールバーの表示状態を取得.
     */
    public IndexableListView.IndexStyle getStyle() {
        return style;
    }

    /**
     * 画面を表示または削除する.
     */
    public void draw(Canvas canvas) {
        // With no sections the state is forced to hidden, so later handler messages do nothing
        // until show moves it on.
        if (state == ScrollState.STATE_HIDDEN || sections == null) {
            // スクロールバーが隠蔽状態を設置
            state = ScrollState.STATE_HIDDEN;
            return;
        }
        if (sections.length <= 0) {
            return;
        }
        // selectedSection is set by scrollToY during a drag and reset to -1 on ACTION_UP, so the
        // preview appears only while dragging.
        if (selectedSection >= 0) {
            drawPreview(canvas);
            // 0 equals MotionEvent.ACTION_DOWN; any action other than ACTION_UP paints only the
            // selected letter white.
            updateLetterColors(0);
        }
    }

    /**
     * スクロールバーViewを作成.
     * 
     * @return LinearLayout スクロールバーView
     */
    private LinearLayout createIndexLayout() {
        /* スクロールバーのView */
        LinearLayout bar = new LinearLayout(context);
        // The returned layout is not attached anywhere until populateIndexLayout puts it into the
        // frame.
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setGravity(Gravity.CENTER);
        bar.setBackgroundResource(R.drawable.shape_widget_indexbar_background);

        // barのLayoutのparams
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.FILL_PARENT);

        // Layoutのパラメータを設定
        barParams.gravity = Gravity.RIGHT;

        // barのLayoutのparamsを設定
        bar.setLayoutParams(barParams);
        return bar;
    }

    /**
     * スクロールバーの文字を作成.
     * 
     * @param indexLayout
     *            指定のスクロールバー
     */
    private void populateIndexLayout(LinearLayout indexLayout) {
        if (sections == null) {
            return;
        }

        // Font size follows the section count: under 13 gives 14 sp, 13 to 26 gives 11 sp, 27 or
        // more keeps 8 sp. For example, 26 sections give 11 sp.
        int fontSize = 8;
        if (sections.length < 13) {
            fontSize = 14;
            // 12<文字数<27の場合は、11文字サイズ
        } else if (12 < sections.length && sections.length < 27) {
            fontSize = 11;
        }

        // スクロール文字サイズの設置
        for (String section : sections) {

            // スクロールバーの個別文字初期化
            TextView letter = new TextView(context);
            // Weight 1 on every letter splits the bar's height evenly among the sections.
            LinearLayout.LayoutParams re = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            letter.setText(section);
            letter.setGravity(Gravity.CENTER);
            letter.setTextColor(context.getResources().getColor(R.color.font_color_black));
            letter.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            letter.setLayoutParams(re);

            // スクロールバーに文字を追加
            indexLayout.addView(letter);
        }

        // ダイアログパラメータ設定
        indexLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams indexLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        indexFrame = new RelativeLayout(context);
        // The frame starts invisible; fadeIn acts only on an invisible frame, and the handler or
        // the fade-in's end listener makes it visible.
        indexFrame.setVisibility(View.INVISIBLE);
        indexFrame.setGravity(Gravity.CENTER);
        int ImageWidth = (int) (10 * density);
        int rightMargin = (int) (20 * density);
        // 10 dp above and below the bar and 20 dp from the right edge of the parent.
        indexLayoutParams.setMargins(0, ImageWidth, rightMargin, ImageWidth);
        indexLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        indexFrame.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                // The flag is cleared before the event is handed on; onTouchEvent here starts a
                // drag on ACTION_DOWN only while it is false, and ACTION_UP sets it back to true.
                listTouchable = false;
                return ((IndexableListView) listView).onTouchEvent(event);
            }
        });
        indexFrame.addView(indexLayout);
        // This id is what removeIndexFrame searches for to detach the frame again.
        indexFrame.setId(R.id.index_frame);

        // スクロールバーを追加
        ((ViewGroup) listView.getParent().getParent()).addView(indexFrame, indexLayoutParams);

    }

    /**
     * Draws the preview image for the fast-scroller.
     * 
     * @param canvas
     *            - the canvas to draw the preview to
     */
    private void drawPreview(Canvas canvas) {
        // スクロールバーのドラック背景のペイントサイズ
        final Paint bgPaint = new Paint();
        // Both paints are fixed: a half-transparent pink rounded square with a soft shadow and
        // white 50 sp text.
        bgPaint.setARGB(153, 231, 0, 110);
        bgPaint.setAntiAlias(true);
        bgPaint.setShadowLayer(3, 0, 0, Color.argb(64, 0, 0, 0));

        // スクロールバーのドラックのペイントサイズ
        final Paint textPaint = new Paint();
        textPaint.setARGB(255, 255, 255, 255);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(50 * scaledDensity);

        // ドラックのBitmapの画像の幅
        float textWidth = textPaint.measureText(sections[selectedSection]);

        // ドラックのBitmapの画像の高さ
        float textHeight = textPadding * 2 + textPaint.descent() - textPaint.ascent();

        // スクロールバー画面のBOUND
        RectF bounds = new RectF((viewWidth - textHeight) / 2, (viewHeight - textHeight) / 2, (viewWidth - textHeight)
                / 2 + textHeight, (viewHeight - textHeight) / 2 + textHeight);

        // スクロールバー画面の描画
        canvas.drawRoundRect(bounds, 5 * density, 5 * density, bgPaint);

        // ドラックで選ばれている文字を描画
        canvas.drawText(sections[selectedSection],
                0 + (textHeight - textWidth) / 2 + bounds.left - 1, bounds.top + textPadding - textPaint.ascent() + 1,
                textPaint);
    }

    /**
     * called by the list when the user touches the screen.
     * 
     * @param me
     *            - the motion event
     * 
     * @return - true if the FastScroller processed the event
     */
    public boolean onTouchEvent(MotionEvent me) {
        boolean result = false;

        if (sections != null) {
            switch (me.getAction()) {
            // When the user releases the finger form the screen.
            case MotionEvent.ACTION_UP:
                // Ending the drag clears the selection, so draw stops drawing the preview.
                if (dragging) {
                    dragging = false;
                    selectedSection = -1;
                }

                // 指定のスクロールバー
                if (state == ScrollState.STATE_SHOWN) {
                    // From shown, hiding schedules the next handler message 1100 ms later, where
                    // the fade-out starts.
                    setState(ScrollState.STATE_HIDING);
                }

                // 文字の色変更
                updateLetterColors(me.getAction());

                // リストタッチ活性化
                listTouchable = true;
                break;

            // When the user touches the screen.
            case MotionEvent.ACTION_DOWN:
                // リストスクローラーステータスチェック
                if (state != ScrollState.STATE_HIDDEN) {
                    // A drag starts only when the bar is not hidden and listTouchable is false,
                    // that is, after the frame's listener has seen this touch. Setting SHOWN
                    // cancels any pending fade message.
                    if (!isTouchable()) {
                        // スクロールバーを表示状態に設置
                        setState(ScrollState.STATE_SHOWN);

                        // ドラグの状態に設置
                        dragging = true;

                        // 指定スクロールバー
                        scrollToY(me.getY());

                        // result値をtrueに設置
                        result = true;
                    }
                }
                break;

            // When the user moves his finger on the screen.
            case MotionEvent.ACTION_MOVE:
                // ドラグの状態をチェック
                if (dragging) {
                    // While dragging, ACTION_MOVE is reported as handled even when the list is
                    // touchable and no scroll happens.
                    if (!isTouchable()) {
                        // 指定スクロールバー
                        scrollToY(me.getY());
                    }
                    // result値をtrueに設置
                    result = true;
                }
                break;
            }
        }

        // false lets the caller treat the event as an ordinary list touch.
        return result;
    }

    /**
     * Updates letter colors while the use scrolls aqnd when the user is finished with scrolling
     * 
     */
    private void updateLetterColors(int action) {
        // Uses the frame built by populateIndexLayout, whose last child is the letter layout.
        // Nothing is done when no bar has been built.
        if (indexFrame == null || indexFrame.getChildCount() == 0) {
            return;
        }
        // The letter layout is the frame's last child; populateIndexLayout adds it as the frame's
        // only child.
        LinearLayout indexView = (LinearLayout) indexFrame.getChildAt(indexFrame.getChildCount() - 1);

        for (int i = 0; i < indexView.getChildCount(); i++) {
            // スクロールバーの個別文字初期化
            TextView letter = (TextView) indexView.getChildAt(i);

            // ドラッグ終了時は全て黒
            if (action == MotionEvent.ACTION_UP) {
                // On release every letter goes back to black, whatever section was selected.
                letter.setTextColor(context.getResources().getColor(R.color.font_color_black));
                continue;
            }

            // ドラッグ中は選択中の文字のみ白
            if (i == selectedSection) {
                letter.setTextColor(context.getResources().getColor(R.color.font_color_white));
            } else {
                letter.setTextColor(context.getResources().getColor(R.color.font_color_black));
            }
        }
    }

    /**
     * スクロール画面のSIZE値を取得.
     * 
     * @param w
     *            width値
     * @param h
     *            heigth値
     * @param oldw
     *            width値
     * @param oldh
     *            heigth値
     */
    public void setSize(int w, int h, int oldw, int oldh) {
        // スクロール画面のwidth値を取得
        viewWidth = w;

        // スクロール画面のheight値を取得
        viewHeight = h;

        // スクロール画面のサイズを設置
        indexRect = new RectF(w - padding - indexWidth, padding, w - padding, h - padding);
    }

    /**
     * スクロールバーを表示します.
     */
    public void show() {
        // With no sections nothing can be drawn, so the state is set to hidden, which also cancels
        // pending messages.
        if (sections == null || sections.length <= 0) {
            setState(ScrollState.STATE_HIDDEN);
            return;
        }
        if (state == ScrollState.STATE_HIDDEN) {
            // From hidden, SHOWING sends a message at once, and the handler starts the fade-in or
            // shows the frame.
            setState(ScrollState.STATE_SHOWING);
        } else if (state == ScrollState.STATE_HIDING) {
            // From hiding, this sets alpha back to 1 and reschedules the hiding message 1100 ms
            // ahead, postponing the fade-out.
            setState(ScrollState.STATE_HIDING);
        }
    }

    /**
     * スクロールバーを隠します.
     */
    public void hide() {
        // Only a fully shown bar starts hiding; showing, hiding and hidden states are left
        // unchanged.
        if (state == ScrollState.STATE_SHOWN) {
            setState(ScrollState.STATE_HIDING);
        }
    }

    /**
     * adapterを設置.
     * 
     * @param adapter
     *            セクター
     */
    public void setAdapter(Adapter adapter) {
        // adapterオブジェクトをチェックします.
        if (adapter != null && adapter instanceof SectionIndexer) {
            // セクターを設置
            sectionIndexer = (SectionIndexer) adapter;

            // スクロールバーの字列を取得
            sections = (String[]) sectionIndexer.getSections();

            // getSections must return a String[] or the cast throws. With fewer than 10 sections
            // they are still stored, but no frame is built.
            if (sections != null && 10 <= sections.length) {
                // スクロールの字列を設置
                populateIndexLayout(createIndexLayout());
            }
        }
    }

    /**
     * アップデートadpter.
     * 
     * @param adapter
     *            adapterオブジェクト
     */
    public void onAdapterChanged(Adapter adapter) {
        // ヘッダーを除いたadapter
        Adapter adapterFront = null;

        // adapterの取得
        if (adapter instanceof HeaderViewListAdapter) {
            // A header-wrapping adapter is unwrapped so that the sections come from the adapter
            // holding the items.
            adapterFront = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        } else {
            adapterFront = adapter;
        }

        // 正しく取得しました
        if (adapterFront instanceof SectionIndexer) {

            // 更新されたadapterからsectionを取得
            String[] sectionsFront = (String[]) ((SectionIndexer) adapterFront).getSections();

            // Below 10 sections the bar is hidden, sections are dropped so draw forces the hidden
            // state, and the frame is detached.
            if (sectionsFront == null || sectionsFront.length < 10) {
                // スクロールバーを隠す
                hide();
                // インデックスは失効になります
                sections = null;
                // スクロールバーを削除します.
                removeIndexFrame();
            } else if (!Arrays.deepEquals(sectionsFront, sections)) {
                // deepEquals compares element by element, so an unchanged section list keeps the
                // existing frame; a null old list counts as changed.
                sectionIndexer = (SectionIndexer) adapterFront;

                // 前スクロールバー
                sections = sectionsFront;

                if (sections != null && 10 <= sections.length) {

                    // スクロールバーを削除します.
                    removeIndexFrame();

                    // スクロールの字列を設置
                    populateIndexLayout(createIndexLayout());
                    // In always-display style the new bar is shown at once; otherwise it waits for
                    // a call to show.
                    if (getStyle() == IndexableListView.IndexStyle.STYLE_ALWAYS_DISPLAY) {
                        show();
                    }
                }
            }
        }
    }

    /**
     * スクロールバーを削除します.
     */
    private void removeIndexFrame() {
        if (listView != null) {
            // The frame was added to this same grandparent in populateIndexLayout, so it is looked
            // up there by id.
            ViewGroup vgGroup = (ViewGroup) listView.getParent().getParent();
            if (vgGroup != null) {
                RelativeLayout rlLayout = (RelativeLayout) vgGroup.findViewById(R.id.index_frame);
                if (rlLayout != null) {
                    // The frame's children are removed and the frame is detached from its parent.
                    rlLayout.removeAllViews();
                    vgGroup.removeView(rlLayout);
                }
            }
        }
    }

    /**
     * 状態のSETメソッド.
     * 
     * @param stateNow
     *            スクロールバー状態列挙
     */
    private void setState(ScrollState stateNow) {
        // The state is assigned before the switch, so a message handled later reads the new state.
        state = stateNow;

        switch (state) {
        // 見えない状態を削除
        case STATE_HIDDEN:
            // Hidden and shown both cancel the pending message, so the handler stays idle until
            // the next state change schedules one.
            handler.removeMessages(0);
            break;
        // フェイドイン状態を設置し、すぐに処理
        case STATE_SHOWING:
            // The showing branch resets alpha to 0 and asks for a message at once.
            alpha = 0f;
            scheduleMessage(0);
            break;
        // 表示状態では予約中のメッセージを削除
        case STATE_SHOWN:
            handler.removeMessages(0);
            break;
        // 制限時間を付けて、スクロールバーのフェイドアウト状態を設置
        case STATE_HIDING:
            // alpha 1 is the starting opacity for the AlphaAnimation that fadeOut builds.
            alpha = 1f;
            scheduleMessage(1100);
            break;
        }
    }

    /**
     * リストTouchableか否かのチェック.
     * 
     * @return flag
     *            リストの有効化フラグ
     */
    private boolean isTouchable() {
        return listTouchable;
    }

    /**
     * スクロールのStateMessageを取得.
     */
    private Handler handler = new Handler() {
        // Runs on the looper of the thread that created this object; a Handler made with no looper
        // argument needs that thread to have one.
        public void handleMessage(android.os.Message msg) {

            super.handleMessage(msg);

            switch (state) {
            case STATE_SHOWING:
                // fadeIn starts a 500 ms fade only if the frame is invisible and no fade-in is
                // running; other styles show the frame and switch to SHOWN at once.
                if (style == IndexableListView.IndexStyle.STYLE_FADE_IN_OUT) {
                    // スクロールバーのフェイドイン
                    fadeIn();
                } else {
                    // 常時表示の場合はすぐに表示
                    if (indexFrame != null) {
                        indexFrame.setVisibility(View.VISIBLE);
                        setState(ScrollState.STATE_SHOWN);
                        listView.invalidate();
                    }
                }

                listView.invalidate();
                // While the state stays SHOWING this message repeats every 10 ms; it stops once
                // SHOWN or HIDDEN cancels it.
                scheduleMessage(10);
                break;

            case STATE_SHOWN:
                // In fade style the message sent 10 ms after the fade-in ends lands here and
                // starts hiding. The bar therefore fades about 1.1 s after appearing, unless a
                // drag sets SHOWN and cancels the message.
                if (style == IndexableListView.IndexStyle.STYLE_FADE_IN_OUT) {
                    // スクロールバーのフェイドアウトに切り替わる
                    setState(ScrollState.STATE_HIDING);
                }
                break;

            case STATE_HIDING:
                // In other styles hiding only redraws the list, so the bar stays visible.
                if (style == IndexableListView.IndexStyle.STYLE_FADE_IN_OUT) {
                    // スクロールのフェイドアウト
                    fadeOut();
                    listView.invalidate();
                } else
                    listView.invalidate();
                break;

            default:
                break;
            }
        }
    };

    /**
     * 指定中の文字の位置取得
     * 
     * @param y
     *            タッチポジション
     * @return section座標値
     */
    private int sectionForY(float y) {
        // An empty section list maps every y to index 0.
        if (sections == null || sections.length == 0) {
            return 0;
        }

        // Above the strip maps to the first section and at or below its bottom maps to the last,
        // so the result stays within the sections array.
        if (y < indexRect.top + padding) {
            // ドラックスクロールバーの開始位置
            return 0;
        }
        if (y >= indexRect.top + indexRect.height() - padding) {
            // ドラックスクロールバーの終端位置
            return sections.length - 1;
        }
        // Example: indexRect top 0, height 800, padding 0, 26 sections: each slice is about 30.8
        // px, so y 100 gives section 3.
        return (int) ((y - indexRect.top - padding) / ((indexRect.height() - 2 * padding) / sections.length));
    }

    /**
     * メッセージを登録.
     * 
     * @param delay
     *            削除ディレイ
     */
    private void scheduleMessage(long delay) {
        // Removing first keeps at most one pending message with what 0; the delay counts from
        // uptimeMillis, the clock the Handler uses.
        handler.removeMessages(0);
        handler.sendEmptyMessageAtTime(0, SystemClock.uptimeMillis() + delay);
    }

    /**
     * スクロールバーのフェイドアウト処理.
     */
    private void fadeOut() {
        try {
            // スクロールバーが表示中の場合
            if (indexFrame != null && indexFrame.getVisibility() == View.VISIBLE) {
                // A drag in progress cancels a running fade-out and starts no new one, so the bar
                // stays visible while the finger is down.
                if (hideAnimation != null && dragging) {
                    hideAnimation.cancel();
                    indexFrame.clearAnimation();
                    hideAnimation = null;
                }
                if (!dragging) {
                    // フェイドアウト処理
                    hideAnimation = new AlphaAnimation(alpha, 0);

                    // アニメーションリスナー
                    hideAnimation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (indexFrame != null) {
                                indexFrame.setVisibility(View.INVISIBLE);
                                // Hidden cancels pending messages, so the handler goes quiet until
                                // show is called again.
                                setState(ScrollState.STATE_HIDDEN);
                                if (hideAnimation != null) {
                                    hideAnimation.reset();
                                    hideAnimation = null;
                                }
                            }
                        }
                    });

                    // アニメーション時間
                    hideAnimation.setDuration(200);

                    // アニメーション始まり
                    indexFrame.startAnimation(hideAnimation);
                }
            }
        } catch (NullPointerException e) {

        }
    }

    /**
     * スクロールバーのフェイドイン処理.
     */
    private void fadeIn() {
        // スクロールバーが非表示の場合、フェイドイン
        if (indexFrame != null && indexFrame.getVisibility() == View.INVISIBLE && showAnimation == null) {
            // フェイドイン処理
            showAnimation = new AlphaAnimation(0, 1);

            // アニメーションリスナー
            showAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (indexFrame != null) {
                        // The frame is made visible for real; AlphaAnimation changes only how it
                        // is drawn, not its visibility.
                        indexFrame.setVisibility(View.VISIBLE);
                        indexFrame.clearAnimation();
                        setState(ScrollState.STATE_SHOWN);
                        showAnimation = null;
                        // This follow-up message lets the handler see the shown state and, in fade
                        // style, begin hiding.
                        scheduleMessage(10);
                    }
                }
            });

            // アニメーション時間
            showAnimation.setDuration(500);

            // アニメーション始まり
            indexFrame.startAnimation(showAnimation);
        }
    }

    /**
     * スクロールバーの位置指定.
     * 
     * @param y
     *            タッチのポジション
     */
    private void scrollToY(float y) {
        // sectionIndexer is set every time sections is set, and onTouchEvent only reaches this
        // call when sections is not null.
        selectedSection = sectionForY(y);

        // 実際のアイテムに修正列の設置
        listView.setSelection(sectionIndexer.getPositionForSection(selectedSection));
    }

    /* ドラックスクロールの回復 */
    public void restoreScrollPosition() {
        // 画面スクロールを再設定
        listView.setSelection(scrollPosition);
    }

    /**
     * 画面スクロールを保存します.
     * 
     * @param scrollPos
     *            スクロール位置
     */
    public void setScrollPosition(int scrollPos) {
        scrollPosition = scrollPos;

    }
}
