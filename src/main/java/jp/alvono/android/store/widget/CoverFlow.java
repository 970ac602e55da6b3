/*
 * Turns a Gallery into a cover flow. Each child is turned about the Y axis by an angle that grows
 * with its distance from the gallery centre, and is pushed along Z with a Camera. centerX is
 * cached in onSizeChanged and read during every child transform. The touch handlers keep the
 * parent from intercepting, so horizontal drags reach the gallery.
 */
package jp.alvono.android.store.widget;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.ImageView;

import jp.alvono.android.store.R;

public class CoverFlow extends Gallery {
	/**
	 * 画面中央に表示されるImageViewのz軸移動量
	 */
	private float zAxis = 100;

	/**
	 * 左右拡大度を調整する
	 */
	private int maxZoom = -100;

	/**
	 * 最大回転角度を設定する
	 */
	private int maxRotationAngle = 60;

	private boolean centerDisplay = true;

	/**
	 * 画面の横幅取得時に計算
	 */
	private int centerX;

	/**
	 * カメラインスタント
	 */
	private Camera camera = new Camera();

	private static final String logTag = CoverFlow.class.getSimpleName();

	public CoverFlow(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// Without this, Gallery never calls getChildStaticTransformation and no child is rotated.
		setStaticTransformationsEnabled(true);
	}

	public CoverFlow(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		setStaticTransformationsEnabled(true);
	}

	public int getMaxRotationAngle() {
		return maxRotationAngle;
	}

	public void setMaxRotationAngle(final int maxRotationAngle) {
		this.maxRotationAngle = maxRotationAngle;
	}

	public int getMaxZoom() {
		return maxZoom;
	}

	public void setMaxZoom(final int maxZoom) {
		this.maxZoom = maxZoom;
	}

	public boolean getCenterDisplay() {
		return this.centerDisplay;
	}

	public void setCenterDisplay(final boolean centerDisplay) {
		this.centerDisplay = centerDisplay;
	}

	public float getmZAxis() {
		return zAxis;
	}

	public void setmZAxis(final float mzAxis) {
		this.zAxis = mzAxis;
	}

	// WIDTHの半分位置をセンターとする
	private int getCenterOfCoverflow() {
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
	}

	// ImageViewの中心位置を取得
	private static int getViewCenter(final View view) {
		return view.getLeft() + view.getWidth() / 2;
	}

	// 子Viewを回転させる
	@Override
	protected boolean getChildStaticTransformation(final View child, final Transformation t) {
		// Each child must hold an ImageView with id image_view_thumb, whose layout params size
		// sets the rotation pivot.
		final ImageView imageView = (ImageView) child.findViewById(R.id.image_view_thumb);
		final int childCenter = getViewCenter(child);
		final int childWidth = child.getWidth();
		int rotationAngle = 0;

		// 初期化
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);

		// 画面中央の位置と比較しカバーフローを回転させる
		if (childCenter == centerX) {
			applyTransformation(imageView, t, rotationAngle);
		} else {
			// 画面とカバーフロー位置と比較し回転率を計算する
			rotationAngle = (int) ((centerX - childCenter) / (float) childWidth * maxRotationAngle);
			// 回転率が最大値異常の場合は最大値に丸める
			if (Math.abs(rotationAngle) > maxRotationAngle) {
				rotationAngle = (rotationAngle < 0) ? -maxRotationAngle : maxRotationAngle;
			}
			applyTransformation(imageView, t, rotationAngle);
		}

		// On API 16 and later the child is invalidated so it redraws with the transformation just
		// set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			child.invalidate();
		}

		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// centerX comes from the new width minus padding, so it stays 0 until the first size
		// change.
		centerX = getCenterOfCoverflow();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * かまぼこ型Coverflow用 3D回転処理 変換角度をもとにImageViewの座標を変換する．
	 *
	 * @param imageView
	 *            回転させるカバーフローImageView
	 * @param t
	 *            カバーフロー行列変換情報
	 * @param degree
	 *            カバーフロー回転角度
	 */
	private void applyTransformation(final ImageView imageView, final Transformation t, final int degree) {
		camera.save();
		final Matrix matrix = t.getMatrix();
		final int imageHeight = imageView.getLayoutParams().height;
		final int imageWidth = imageView.getLayoutParams().width;
		final int rotation = Math.abs(degree);

		// Every child is pushed back by zAxis. Children turned less than maxRotationAngle then
		// move by maxZoom plus 1.5 per degree: a net 0 at the centre and a net 45 at 30 degrees.
		// Clamped children keep the full 100.
		camera.translate(0.0f, 0.0f, zAxis);

		// Z軸方向拡大処理
		if (rotation < maxRotationAngle) {
			final float zoomAmount = (float) (maxZoom + rotation * 1.5);
			camera.translate(0.0f, 0.0f, zoomAmount);
		}

		// 中心で回転させる
		camera.rotateY(degree);
		camera.getMatrix(matrix);
		// Translating by half the image's layout size before and after makes the rotation pivot on
		// the image centre rather than its top-left corner.
		matrix.preTranslate(-(imageWidth / 2), -(imageHeight / 2));
		matrix.postTranslate(imageWidth / 2, imageHeight / 2);

		// Pairs with save at the start so camera changes do not build up across children.
		camera.restore();
	}

	// ScrollViewの代わりに親Viewがスクロールするのを防ぐ
	@Override
	public boolean onDown(final MotionEvent e) {
		// Once a touch starts, the parent is asked to stop intercepting, so an enclosing scroll
		// view does not take the gesture.
		getParent().requestDisallowInterceptTouchEvent(true);
		return super.onDown(e);
	}

	// 横スクロールを許可する．
	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
		return super.onFling(e1, e2, velocityX, velocityY);
	}

	// ScrollViewの代わりに親Viewがスクロールするのを防ぐ
	@Override
	public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
		// Repeated on each scroll step so the request holds for the whole drag.
		getParent().requestDisallowInterceptTouchEvent(true);
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

}
