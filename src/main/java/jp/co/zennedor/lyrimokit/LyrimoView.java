/*
 * Shows song lyrics as a vertically scrolling list of lines and follows a media playback position.
 * Each lyrics line becomes a LineView that stacks a base TextView under a highlight TextView, and
 * these LineViews fill the main container, which sits between an optional header and footer. While
 * scheduled, drawHandler calls refreshDrawLine every 500 ms; it reads the playback position,
 * highlights the latest line whose time has passed and scrolls it to the centre. Touching the view
 * pauses that scrolling until a delayed handler message clears userIsScrolling, and double-tapping
 * a line seeks playback to that line's time. Text size is shrunk, never below the minimum, so that
 * lines fit the measured width.
 */
package jp.co.zennedor.lyrimokit;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Viewクラス
 */
public class LyrimoView extends ScrollView {
    private static final String LOG_TAG = "LyrimoView";

    /**
     * Starting colour of every LineView base text. setLyricsData replaces it with baseTextColor
     * right after the line is built.
     */
    private static final int BASE_TEXT_COLOR = 0xFFE0E0E0;

    /**
     * Starting colour of every LineView highlight text. setLyricsData replaces it with
     * overTextColor right after the line is built.
     */
    private static final int OVER_TEXT_COLOR = 0xFF00FFFF;

    /**
     * Set on every touch and cleared by handler message 0, by a double tap and by setLyricsData.
     * While it is true, focusOnLine does not scroll, so the user's manual position is kept.
     */
    private boolean userIsScrolling = false;

    /**
     * Read once from the context's resources in the constructor and never reassigned; the
     * orientation checks in getAdjustTextSize and notFoundTextOrientation read it.
     */
    private Configuration configuration;

    /**
     * Vertical root child of this ScrollView: header, main and footer containers in that order,
     * plus notFoundTextView appended after them when no lyrics are found.
     */
    private LinearLayout baseContainer;

    private FrameLayout headerContainer;

    /**
     * Holds only LineView children; every loop in this class casts its children to LineView, so
     * nothing else may be added here.
     */
    private LinearLayout mainContainer;

    private FrameLayout footerContainer;

    /**
     * Null until setPlayback; highlighting, centring and seeking all need it through
     * isLyricsAndPlayback.
     */
    private MediaController.MediaPlayerControl playback;

    /**
     * Shared by getTextWidth and getTextHeight, which overwrite its size and typeface on each
     * call, so it holds no lasting state.
     */
    private Paint measurePaint = new Paint();

    /**
     * Created with no Looper argument, so it runs on the looper of the thread that builds the
     * view. Message 0 ends the manual-scroll pause; message 1 refreshes the highlight, and
     * refreshDrawLine posts the next message 1 itself, which keeps the 500 ms loop going.
     */
    private Handler drawHandler = new Handler() {
        public void handleMessage(Message message) {
            switch (message.what) {
            case 0:
                userIsScrolling = false;
                break;
            case 1:
                refreshDrawLine();
                break;
            }
        }
    };

    /**
     * When a double tap lands on a line while playback is linked in line mode, seeks to that line
     * through its raw screen coordinates, then clears the manual-scroll flag so auto-follow
     * resumes at once. onDown returns true so the detector keeps receiving the rest of the
     * gesture.
     */
    private GestureDetector.SimpleOnGestureListener doubleTapListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.d(LOG_TAG, "LineView#onDoubleTap:" + e.getRawX() + "," +e.getRawY());
            if (isLyricsAndPlayback()) {
                onDoubleTapPlayLine((int)e.getRawX(), (int)e.getRawY());
            }
            userIsScrolling = false;
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    };

    /**
     * Field initializers run after the ScrollView super constructor, so getContext() already
     * returns the view's context here.
     */
    private GestureDetector gestureDetector = new GestureDetector(getContext(), doubleTapListener);

    /**
     * Created on the first showNotFoundText and reused after that; clear detaches it from
     * baseContainer.
     */
    private TextView notFoundTextView;

    private String notFoundText;

    /**
     * Null after clear; set by setLyricsData. When null, adjustmentTextSize does nothing and
     * isLyricsAndPlayback is false.
     */
    private LyricsData lyricsData;

    private int baseTextColor;

    private int overTextColor;

    private float shadowRadius;

    private float shadowDx;

    private float shadowDy;

    private int shadowColor;

    /**
     * Requested text size in pixels; each fit in adjustmentTextSize starts from this value.
     */
    private float rawTextSize;

    /**
     * Lower bound in pixels for the fitted size.
     */
    private float rawMinTextSize;

    /**
     * Fitted size in pixels before the landscape multiplier is applied.
     */
    private float rawAdjustTextSize;

    /**
     * Bottom margin in pixels placed between lines so their spacing follows lineSpacing.
     */
    private int rawAdjustMargin;

    /**
     * Multiplier applied to text sizes in landscape (default 1.5 from attributes).
     */
    private float landscapeTextSize;

    private Typeface typeface;

    /**
     * Typeface style passed with typeface to LineViews and the not-found text.
     */
    private int styleIndex;

    private float lineSpacing;

    private int gravity;

    /**
     * Delay in milliseconds after the last touch event before auto-follow resumes (default 5000).
     */
    private int restorationAutoScroll;

    private LyrimoLyricsMode lyricsMode;

    /**
     * コンストラクタ
     * @param context
     */
    public LyrimoView(Context context) {
        this(context, null);
    }

    /**
     * コンストラクタ
     * @param context
     * @param attrs
     */
    public LyrimoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.configuration = context.getResources().getConfiguration();
        // Returns false so ScrollView still handles the touch itself. Each event removes any
        // pending message 0 and posts a new one, so the timer restarts on every move. With 5000
        // ms, following resumes 5 s after the finger last moved.
        super.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                userIsScrolling = true;
                Message message = drawHandler.obtainMessage(0);
                drawHandler.removeMessages(0);
                drawHandler.sendMessageDelayed(message, restorationAutoScroll);
                return false;
            }
        });
        super.setSmoothScrollingEnabled(true);
        super.setVerticalScrollBarEnabled(true);
        // Stretches baseContainer to at least the viewport height, so the weight-1 main container
        // and the not-found text can fill the visible area.
        super.setFillViewport(true);
        // Defaults are converted from sp to pixels first because getDimensionPixelSize takes its
        // default in pixels.
        float defaultTextSize = this.getTextSizePixel(TypedValue.COMPLEX_UNIT_SP, 16f);
        float defaultMinTextSize = this.getTextSizePixel(TypedValue.COMPLEX_UNIT_SP, 14f);
        TypedArray typedArray =
                context.obtainStyledAttributes(attrs,
                                               R.styleable.LyrimoView);
        this.baseTextColor =
                typedArray.getColor(R.styleable.LyrimoView_baseTextColor,
                                    Color.BLACK);
        this.overTextColor =
                typedArray.getColor(R.styleable.LyrimoView_overTextColor,
                                    Color.GRAY);
        this.lyricsMode =
                LyrimoLyricsMode.getInstance(typedArray.getInt(R.styleable.LyrimoView_lyricsMode,
                                                               0));
        this.gravity = typedArray.getInt(R.styleable.LyrimoView_android_gravity, Gravity.CENTER);
        this.shadowColor = typedArray.getColor(R.styleable.LyrimoView_android_shadowColor, Color.BLACK);
        this.shadowDx = typedArray.getFloat(R.styleable.LyrimoView_android_shadowDx, 0);
        this.shadowDy = typedArray.getFloat(R.styleable.LyrimoView_android_shadowDy, 0);
        this.shadowRadius = typedArray.getFloat(R.styleable.LyrimoView_android_shadowRadius, 0);
        float textSize =
                typedArray.getDimensionPixelSize(R.styleable.LyrimoView_android_textSize,
                                                 (int)defaultTextSize);
        float minTextSize =
                typedArray.getDimensionPixelSize(R.styleable.LyrimoView_minTextSize,
                                                 (int)defaultMinTextSize);
        typedArray.getInt(R.styleable.LyrimoView_android_textStyle, -1);
        typedArray.getInt(R.styleable.LyrimoView_android_typeface, -1);
        this.lineSpacing =
                typedArray.getFloat(R.styleable.LyrimoView_android_lineSpacingMultiplier, 1.2f);
        this.landscapeTextSize =
                typedArray.getFloat(R.styleable.LyrimoView_landscapeTextSizeMultiplier, 1.5f);
        this.restorationAutoScroll =
                typedArray.getInt(R.styleable.LyrimoView_restorationAutoScroll, 5000);
        this.notFoundText = typedArray.getString(R.styleable.LyrimoView_notFoundText);
        typedArray.recycle();
        // No lyrics are loaded yet, so these calls only store the pixel sizes; adjustmentTextSize
        // returns early.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        this.setMinTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                                                     LayoutParams.WRAP_CONTENT);
        this.baseContainer = new LinearLayout(context);
        this.baseContainer.setId(R.id.INTERNAL_BASE_CONTAINER_ID);
        this.baseContainer.setOrientation(LinearLayout.VERTICAL);
        this.addView(baseContainer, layoutParams);
        LinearLayout.LayoutParams containerLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                              LinearLayout.LayoutParams.WRAP_CONTENT);
        this.headerContainer = new FrameLayout(context);
        this.headerContainer.setId(R.id.INTERNAL_HEADER_CONTAINER_ID);
        // Header and footer stay hidden until setLyricsData shows them.
        this.headerContainer.setVisibility(View.GONE);
        this.baseContainer.addView(headerContainer, containerLayoutParams);
        // Weight 1 lets the main container take the leftover height when fillViewport stretches
        // baseContainer; header and footer only wrap their content.
        containerLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                              LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        this.mainContainer = new LinearLayout(context);
        this.mainContainer.setId(R.id.INTERNAL_MAIN_CONTAINER_ID);
        this.mainContainer.setOrientation(LinearLayout.VERTICAL);
        this.baseContainer.addView(mainContainer, containerLayoutParams);
        containerLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                              LinearLayout.LayoutParams.WRAP_CONTENT);
        this.footerContainer = new FrameLayout(context);
        this.footerContainer.setId(R.id.INTERNAL_FOOTER_CONTAINER_ID);
        this.footerContainer.setVisibility(View.GONE);
        this.baseContainer.addView(footerContainer, containerLayoutParams);
    }

    /**
     * Takes the size in sp.
     */
    public void setTextSize(float size) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /**
     * Resets the fitted size to the new request, then fits it again against the current lines.
     */
    public void setTextSize(int unit, float size) {
        this.rawTextSize = getTextSizePixel(unit, size);
        this.rawAdjustTextSize = rawTextSize;
        adjustmentTextSize();
    }

    public float getTextSize() {
        return this.rawTextSize;
    }

    /**
     * Takes the size in sp.
     */
    public void setMinTextSize(float size) {
        setMinTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setMinTextSize(int unit, float size) {
        this.rawMinTextSize = getTextSizePixel(unit, size);
        adjustmentTextSize();
    }

    public float getMinTextSize() {
        return this.rawMinTextSize;
    }

    /**
     * tf must not be null because its style is read. The style is taken from the typeface itself.
     */
    public void setTypeface(Typeface tf) {
        this.typeface = tf;
        this.styleIndex = tf.getStyle();
        adjustmentTextSize();
    }

    public void setTypeface(Typeface tf, int style) {
        this.typeface = tf;
        this.styleIndex = style;
        adjustmentTextSize();
    }

    public void setLineSpacingMultiplier(float multiple) {
        this.lineSpacing = multiple;
        adjustmentTextSize();
    }

    public void setLandscapeTextSizeMultiplier(float multiple) {
        this.landscapeTextSize = multiple;
        adjustmentTextSize();
    }

    /**
     * Starts the 500 ms refresh loop right away: refreshDrawLine always posts the next message 1.
     */
    public void setPlayback(MediaController.MediaPlayerControl playback) {
        this.playback = playback;
        this.refreshDrawLine();
    }

    /**
     * The header container stays GONE until setLyricsData, so added views appear only once lyrics
     * are set.
     */
    public void addHeaderView(View view) {
        this.headerContainer.addView(view);
    }

    public void addFooterView(View view) {
        this.footerContainer.addView(view);
    }

    /**
     * Stored for lines built later in setLyricsData and pushed to the lines that already exist.
     */
    public void setGravity(int gravity) {
        this.gravity = gravity;
        if (mainContainer != null) {
            int count = mainContainer.getChildCount();
            for (int i = 0; i < count; i++) {
                LineView line = (LineView)mainContainer.getChildAt(i);
                if (line != null) {
                    line.setGravity(this.gravity);
                }
            }
        }
    }

    public void setBaseTextColor(int color) {
        this.setTextColorPair(color, this.overTextColor);
    }

    public void setOverTextColor(int color) {
        this.setTextColorPair(this.baseTextColor, color);
    }

    /**
     * Updates the stored pair used for future lines and recolours current lines: base text for
     * unplayed lines, highlight text for the active one.
     */
    public void setTextColorPair(int baseTextColor, int overTextColor) {
        this.baseTextColor = baseTextColor;
        this.overTextColor = overTextColor;
        if (mainContainer != null) {
            int count = mainContainer.getChildCount();
            for (int i = 0; i < count; i++) {
                LineView line = (LineView)mainContainer.getChildAt(i);
                if (line != null) {
                    line.setTextColorPair(this.baseTextColor, this.overTextColor);
                }
            }
        }
    }

    /**
     * Stored for future lines and showNotFoundText. LineView applies the shadow only to its base
     * text, so the highlight text has none.
     */
    public void setShadowLayer(float radius, float dx, float dy, int color) {
        this.shadowRadius = radius;
        this.shadowDx = dx;
        this.shadowDy = dy;
        this.shadowColor = color;
        if (mainContainer != null) {
            int count = mainContainer.getChildCount();
            for (int i = 0; i < count; i++) {
                LineView line = (LineView)mainContainer.getChildAt(i);
                if (line != null) {
                    line.setShadowLayer(radius, dx, dy, color);
                }
            }
        }
    }

    /**
     * Affects only later touches; a message 0 already queued keeps its original delay.
     */
    public void setRestorationAutoScroll(int millis) {
        this.restorationAutoScroll = millis;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustmentTextSize();
        notFoundTextOrientation();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (playback != null) {
            refreshDrawLine();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        drawHandler.removeMessages(1);
        super.onDetachedFromWindow();
    }

    /**
     * 表示する歌詞のモードを設定する。
     * @param lyricsMode
     */
    public void setLyricsMode(LyrimoLyricsMode lyricsMode) {
        this.lyricsMode = lyricsMode;
    }

    /**
     * 表示する歌詞が見つからなかった時のテキストを指定します。
     * @param text
     */
    public void setNotFoundText(String text) {
        this.notFoundText = text;
    }

    /**
     * 表示する歌詞データを設定します。
     * @param lyricsData
     */
    void setLyricsData(LyricsData lyricsData) {
        this.clear();
        this.lyricsData = lyricsData;
        if (!lyricsData.getLineData().isEmpty()) {
            this.userIsScrolling = false;
            this.scrollTo(0, 0);
            // One LineView per lyrics line, added in list order; setActiveLine scans them from the
            // end, so it expects times to rise down the list.
            for (LyricsData.LyricsLine line : this.lyricsData.getLineData()) {
                LineView lineView = new LineView(this, line);
                lineView.setTextColorPair(baseTextColor, overTextColor);
                lineView.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
                lineView.setGravity(this.gravity);
                LinearLayout.LayoutParams lineLayoutParams =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                      LinearLayout.LayoutParams.WRAP_CONTENT);
                this.mainContainer.addView(lineView, lineLayoutParams);
                // Logs at most the first 10 characters of each line, for example 4 characters for
                // a 4-character line.
                int length = Math.min(10, line.getWords().length());
                Log.i(LOG_TAG + "_TIME", "LineView#setLyricsData: LineView t="
                        + line.getTime() + " s=" + line.getWords().substring(0, length));
            }
            // Runs once after all lines exist, so the shared fitted size covers every line.
            adjustmentTextSize();
        }
        this.headerContainer.setVisibility(VISIBLE);
        this.mainContainer.setVisibility(VISIBLE);
        this.footerContainer.setVisibility(VISIBLE);
    }

    /**
     * リセットします。
     */
    void clear() {
        this.lyricsData = null;
        this.mainContainer.removeAllViews();
        if (notFoundTextView != null) {
            baseContainer.removeView(notFoundTextView);
        }
        this.headerContainer.setVisibility(View.GONE);
        this.mainContainer.setVisibility(View.GONE);
        this.footerContainer.setVisibility(View.GONE);
    }

    /**
     * 指定したコンテンツが中央に来るようにスクロールする。
     * @param view {@link #setActiveLine(int)}でアクティブになったビュー
     */
    void focusOnLine(LineView view) {
        if (view == null || this.userIsScrolling || !this.isLyricsAndPlayback()) return;
        int hohh = headerContainer != null ? headerContainer.getHeight() : 0;
        int hoch = view.getHeight() / 2;
        int vohh = (this.getHeight() - this.getPaddingTop() - this.getPaddingBottom()) / 2;
        this.smoothScrollTo(0, hohh + view.getTop() + hoch - vohh);
    }

    /**
     * 描画時のモードを返します。
     * @return {@link LyrimoLyricsMode}
     */
    LyrimoLyricsMode getLyricsMode() {
        return this.lyricsMode;
    }

    /**
     * 歌詞が存在しない場合に代替メッセージを表示します。
     */
    void showNotFoundText() {
        if (!StringUtils.isEmpty(this.notFoundText)) {
            if (notFoundTextView == null) {
                notFoundTextView = new TextView(getContext());
                notFoundTextView.setGravity(Gravity.CENTER);
            }
            notFoundTextView.setShadowLayer(this.shadowRadius, this.shadowDx,
                                            this.shadowDy, this.shadowColor);
            notFoundTextView.setLineSpacing(0, this.lineSpacing);
            notFoundTextView.setTypeface(typeface, styleIndex);
            notFoundTextView.setText(this.notFoundText);
            notFoundTextOrientation();
            LinearLayout.LayoutParams tvLayoutParams =
                    new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                                                  android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1);
            tvLayoutParams.gravity = Gravity.CENTER;
            this.headerContainer.setVisibility(View.GONE);
            this.mainContainer.setVisibility(View.GONE);
            this.footerContainer.setVisibility(View.GONE);
            baseContainer.addView(notFoundTextView, tvLayoutParams);
        }
    }

    /**
     * アクティブになるviewを設定する。
     * @param time
     * @return true:アクティブな場合のみ
     */
    private boolean setActiveLine(int time) {
        boolean isActive = false;
        for (int index = mainContainer.getChildCount() - 1; index >= 0; index--) {
            LineView view = (LineView)mainContainer.getChildAt(index);
            if (time < view.getTime()) {
                view.setActiveLine(false);
            } else if (view.getTime() <= time && !isActive) {
                view.setActiveLine(true);
                //ここで同時にフィーカスしにいく。
                focusOnLine(view);
                isActive = true;
            } else {
                view.setActiveLine(false);
            }
        }
        return isActive;
    }

    /**
     * プレイバックが存在し、歌詞も存在する時にタッチを有効にする。<br>
     * @return true プレイバックと紐付いており、歌詞の表示モードが行単位で、歌詞データが存在する場合のみ。
     */
    private boolean isLyricsAndPlayback() {
        return (playback != null && mainContainer != null
                && mainContainer.getChildCount() != 0 && lyricsData != null
                && !lyricsData.getLineData().isEmpty() && lyricsData.getLyricsMode() == LyrimoLyricsMode.LINE);
    }

    /**
     * Converts a size in the given unit to pixels with the display metrics; it falls back to
     * system resources when there is no context.
     */
    private float getTextSizePixel(int unit, float size) {
        Context context = getContext();
        Resources r;
        if (context == null) {
            r = Resources.getSystem();
        } else {
            r = context.getResources();
        }
        return TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
    }

    /**
     * The landscape multiplier is applied after the width fit. Example: fitted 40 px times 1.5
     * gives 60 px.
     */
    private float getAdjustTextSize() {
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return rawAdjustTextSize * this.landscapeTextSize;
        }
        return rawAdjustTextSize;
    }

    /**
     * Does nothing without lyric lines. The fitted size is shared across all lines and carries
     * from one line to the next. Before the first measure pass, getMeasuredWidth is 0, so any line
     * with a measured width above zero drives the size to rawMinTextSize.
     */
    private void adjustmentTextSize() {
        if (lyricsData == null || lyricsData.getLineData().isEmpty()) return;
        int viewWidth = getMeasuredWidth();
        float adjustTextSize = this.rawTextSize;
        for (LyricsData.LyricsLine line : lyricsData.getLineData()) {
            // Each pass lowers the size by one pixel before measuring and stops at rawMinTextSize.
            // Example: width 1000, size 40, a line measuring 1030 px at 39 and 990 px at 38 stops
            // at 38, and the next line starts from 38.
            do {
                if (adjustTextSize <= this.rawMinTextSize) {
                    adjustTextSize = this.rawMinTextSize;
                    break;
                }
                String words = line.getWords();
                adjustTextSize--;
                if (viewWidth >= getTextWidth(words, adjustTextSize)) {
                    break;
                }
            } while (true);
        }
        this.rawAdjustTextSize = adjustTextSize;
        // The gap is the font height times (lineSpacing - 1). Example: height 50 and spacing 1.2
        // give a 10 px bottom margin.
        float rawHeight = getTextHeight(getAdjustTextSize());
        float adjustHeight = rawHeight * this.lineSpacing;
        this.rawAdjustMargin = (int)(adjustHeight - rawHeight);
        if (mainContainer != null) {
            int count = mainContainer.getChildCount();
            for (int index = 0; index < count; index++) {
                LineView view = (LineView)mainContainer.getChildAt(index);
                // Every line but the last gets the gap, so there is no trailing space before the
                // footer. The cast holds because setLyricsData adds lines with LinearLayout
                // params.
                if (index < count - 1) {
                    ((LinearLayout.LayoutParams)view.getLayoutParams()).setMargins(0, 0, 0,
                                                                                   this.rawAdjustMargin);
                } else {
                    ((LinearLayout.LayoutParams)view.getLayoutParams()).setMargins(0, 0, 0, 0);
                }
                view.setLineSpacingMultiplier(this.lineSpacing);
                view.setTextSize(getAdjustTextSize());
                view.setTypeface(typeface, styleIndex);
            }
        }
    }

    /**
     * Hit-tests the raw touch point against each line's global visible rectangle and acts on the
     * first line that contains it. The main container rectangle is only logged.
     */
    private void onDoubleTapPlayLine(int x, int y) {
        Rect mainContainerRect = new Rect();
        mainContainer.getGlobalVisibleRect(mainContainerRect);
        Log.i(LOG_TAG + "_POS", "LineView#onDoubleTapPlayLine: MainContainer x="
                + mainContainerRect.left + ", y=" + mainContainerRect.top + ", w="
                + mainContainerRect.width() + ", h=" + mainContainerRect.height());
        Log.i(LOG_TAG + "_POS", "LineView#onDoubleTapPlayLine: x=" + x + ", y=" + y);
        int count = mainContainer.getChildCount();
        for (int index = 0; count > index; index++) {
            LineView view = (LineView)mainContainer.getChildAt(index);
            if (view == null) continue;
            Rect lineViewRect = new Rect();
            view.getGlobalVisibleRect(lineViewRect);
            if (lineViewRect.contains(x, y)) {
                String words = view.data.getWords();
                int length = Math.min(10, words.length());
                Log.i(LOG_TAG + "_POS", "LineView#onDoubleTapPlayLine: LineView x="
                        + lineViewRect.left + ", y=" + lineViewRect.top + ", w=" + lineViewRect.width()
                        + ", h=" + lineViewRect.height());
                Log.i(LOG_TAG + "_TIME", "LineView#onDoubleTapPlayLine: LineView t="
                        + view.getTime() + " s=" + words.substring(0, length));
                // The line time is truncated to whole milliseconds for seekTo, and a paused player
                // is started.
                playback.seekTo((int)view.getTime());
                if (!playback.isPlaying()) {
                    playback.start();
                }
                return;
            }
        }
    }

    /**
     * Runs the highlight only when isLyricsAndPlayback holds, but always posts the next message 1.
     * The loop therefore continues until onDetachedFromWindow removes it.
     */
    private void refreshDrawLine() {
        if (isLyricsAndPlayback()) {
            int currentTime = playback.getCurrentPosition();
            //アクティブなものがあるかどうか
            boolean isActive = setActiveLine(currentTime);
            // Near the start of playback, before the first line begins, the view returns to the
            // top. Example: position 200 ms with the first line at 3000 ms scrolls to 0.
            if (currentTime < 500 && !isActive) {
                //currentTimeが０で要素が存在しなかった場合もう一度呼ばれるので１つ目の時スクロールする。
                this.smoothScrollTo(0, 0);
            }
        }
        Message message = drawHandler.obtainMessage(1);
        drawHandler.removeMessages(1);
        drawHandler.sendMessageDelayed(message, 500);
    }

    /**
     * Measures with the shared paint at the given size and the current typeface.
     */
    private float getTextWidth(String text, float size) {
        measurePaint.setTextSize(size);
        measurePaint.setTypeface(typeface);
        return measurePaint.measureText(text);
    }

    /**
     * Top and bottom are truncated to int before subtracting. Example: top -40.6 and bottom 10.3
     * give 10 - (-40) = 50.
     */
    private float getTextHeight(float size) {
        measurePaint.setTextSize(size);
        measurePaint.setTypeface(typeface);
        Paint.FontMetrics fontMetrics = measurePaint.getFontMetrics();
        return (int)fontMetrics.bottom - (int)fontMetrics.top;
    }

    /**
     * The not-found text uses the requested size, not the width-fitted one, multiplied by the
     * landscape factor in landscape.
     */
    private void notFoundTextOrientation() {
        if (notFoundTextView != null) {
            float adjustTextSize = rawTextSize;
            if (this.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                adjustTextSize *= landscapeTextSize;
            }
            notFoundTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, adjustTextSize);
        }
    }

    /**
     * Called by a LineView's own double-tap detector. It seeks and starts playback only in linked
     * line mode, and always clears the manual-scroll flag so centring resumes on the next refresh.
     */
    private void onDoubleTapLine(LineView view) {
        if (this.isLyricsAndPlayback()) {
            playback.seekTo((int)view.getTime());
            if (!playback.isPlaying()) {
                playback.start();
            }
        }
        this.userIsScrolling = false;
    }

    /**
     * LineViewクラス<br>
     * 行単位の歌詞表示に必要な情報をまとめたクラス。
     */
    private static class LineView extends FrameLayout {
        /**
         * Source line for the text and start time; onDoubleTapPlayLine reads it directly.
         */
        private LyricsData.LyricsLine data;

        /**
         * Always visible and drawn in the base colour; it is the only text that carries the
         * shadow.
         */
        public TextView baseTextView;

        /**
         * Added after the base text in the same FrameLayout, so it draws on top of it. It is GONE
         * until setActiveLine(true).
         */
        public TextView overTextView;

        private float minTextSize;

        private GestureDetector detector;

        /**
         * Both text views share one set of layout params, no padding and no font padding, so they
         * overlap exactly. The line's touch listener feeds its own gesture detector, and onDown
         * returns true so that detector can recognise double taps.
         */
        public LineView(final LyrimoView lyrimoView, LyricsData.LyricsLine data) {
            super(lyrimoView.getContext(), null);
            this.data = data;
            FrameLayout.LayoutParams layoutParams =
                    new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                                 LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, 0);
            baseTextView = new TextView(lyrimoView.getContext());
            baseTextView.setTextColor(BASE_TEXT_COLOR);
            baseTextView.setShadowLayer(0, 0, 0, Color.BLACK);
            baseTextView.setEllipsize(null);
            baseTextView.setPadding(0, 0, 0, 0);
            baseTextView.setText(data.getWords());
            baseTextView.setIncludeFontPadding(false);
            this.addView(baseTextView, layoutParams);
            overTextView = new TextView(lyrimoView.getContext());
            overTextView.setTextColor(OVER_TEXT_COLOR);
            overTextView.setText(data.getWords());
            overTextView.setEllipsize(null);
            overTextView.setPadding(0, 0, 0, 0);
            overTextView.setIncludeFontPadding(false);
            overTextView.setVisibility(View.GONE);
            this.addView(overTextView, layoutParams);

            GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (lyrimoView != null) {
                        lyrimoView.onDoubleTapLine(LineView.this);
                    }
                    return true;
                }

                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }
            };
            detector = new GestureDetector(lyrimoView.getContext(), listener);
            super.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return detector.onTouchEvent(event);
                }
            });
        }

        /**
         * {@link TextView#setTextSize(int, float)}をラップ
         * @param size
         */
        public void setTextSize(float size) {
            baseTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            overTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }

        /**
         * {@link TextView#setTypeface(Typeface, int)}をラップ
         * @param index
         */
        public void setTextStyle(int index) {
            Typeface tf = baseTextView.getTypeface();
            baseTextView.setTypeface(tf, index);
            overTextView.setTypeface(tf, index);
        }

        /**
         * テキストカラーを設定
         * {@link TextView#setTextColor(int)}をラップ
         * @param baseTextColor 未サプライズ文字色
         * @param overTextColor 再生時のテキストカラー
         * 
         */
        public void setTextColorPair(int baseTextColor, int overTextColor) {
            this.setBaseTextColor(baseTextColor);
            this.setOverTextColor(overTextColor);
        }

        /**
         * {@link TextView#setTypeface(Typeface)}をラップ
         */
        public void setTypeface(Typeface tf) {
            baseTextView.setTypeface(tf);
            overTextView.setTypeface(tf);
        }

        /**
         * {@link TextView#setTypeface(Typeface, int)}をラップ
         */
        public void setTypeface(Typeface tf, int style) {
            baseTextView.setTypeface(tf, style);
            overTextView.setTypeface(tf, style);
        }

        /**
         * {@link TextView#setLineSpacing(float, float)}をラップ
         * @param multiple
         */
        public void setLineSpacingMultiplier(float multiple) {
            baseTextView.setLineSpacing(0, multiple);
            overTextView.setLineSpacing(0, multiple);
        }

        /**
         * {@link TextView#setTextColor(int)}をラップ
         * @param color
         */
        public void setBaseTextColor(int color) {
            baseTextView.setTextColor(color);
        }

        /**
         * {@link TextView#setTextColor(int)}をラップ
         * @param color
         */
        public void setOverTextColor(int color) {
            overTextView.setTextColor(color);
        }

        /**
         * {@link TextView#setShadowLayer(float, float, float, int)}をラップ
         * @param radius
         * @param dx
         * @param dy
         * @param color
         */
        public void setShadowLayer(float radius, float dx, float dy, int color) {
            baseTextView.setShadowLayer(radius, dx, dy, color);
        }

        /**
         * {@link TextView#setGravity(int)}をラップ
         * @param gravity
         */
        public void setGravity(int gravity) {
            baseTextView.setGravity(gravity);
            overTextView.setGravity(gravity);
        }

        /**
         * {@link TextView#setVisibility(int)}をラップ
         * @param isActive
         */
        public void setActiveLine(boolean isActive) {
            overTextView.setVisibility(isActive ? VISIBLE : GONE);
        }

        /**
         * {@link LyricsData.LyricsLine#getTime()}をラップ
         * @return
         */
        public float getTime() {
            return data.getTime();
        }
    }
}
