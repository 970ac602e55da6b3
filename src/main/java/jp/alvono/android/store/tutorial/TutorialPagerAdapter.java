/*
 * Supplies the pages of a tutorial ViewPager: four pages in short mode and five otherwise. Page 0
 * is a start page, the middle pages show one tutorial image each, and in full mode the last page
 * is either a close page (when opened from settings) or a login page with several buttons. Every
 * button on every page gets the same click listener, so the listener must tell buttons apart by
 * view id. The listener and fromSettings are read only when a page is inflated, so they must be
 * set before the pager builds its pages.
 */
package jp.alvono.android.store.tutorial;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import jp.alvono.android.store.R;

/**
 * チュートリアル用のPagerAdapterクラス。
 */
public class TutorialPagerAdapter extends PagerAdapter {

	/**
	 * Kept only to create the inflater in the constructor.
	 */
	private Context context;
	private LayoutInflater inflater;

	/**
	 * 表示するページ数。
	 */
	private final int pageCount;

	/**
	 * ボタンをクリックした時のリスナ。
	 */
	private View.OnClickListener clickListener = null;

	/**
	 * Decides both the page count and whether the last-page layouts are ever used.
	 */
	private final boolean shortTutorial;

	private boolean fromSettings;

	/**
	 * <p>コンストラクタ。
	 * <p>ページ数は5。
	 * @param context コンテキスト
	 */
	public TutorialPagerAdapter(Context context) {
		this(context, false);
	}

	/**
	 * <p>コンストラクタ。
	 * @param context コンテキスト
	 * @param shortTutorial trueの場合はページ数を4にする
	 */
	public TutorialPagerAdapter(Context context, boolean shortTutorial) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		this.shortTutorial = shortTutorial;
		if (shortTutorial) {
			this.pageCount = 4;
		} else {
			this.pageCount = 5;
		}
	}

	/**
	 * 設定からチュートリアルを表示する場合のフラグをセットする。
	 * @param fromSettings 設定から表示する場合はtrue
	 */
	public void setFromSettings(boolean fromSettings) {
		this.fromSettings = fromSettings;
	}

	/*
	 * (非 Javadoc)
	 * @see android.support.v4.view.PagerAdapter#getCount()
	 */
	@Override
	public int getCount() {
		return pageCount;
	}

	/*
	 * (非 Javadoc)
	 * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View, java.lang.Object)
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/*
	 * (非 Javadoc)
	 * @see android.support.v4.view.PagerAdapter#destroyItem(android.view.ViewGroup, int, java.lang.Object)
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/*
	 * (非 Javadoc)
	 * @see android.support.v4.view.PagerAdapter#instantiateItem(android.view.ViewGroup, int)
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = null;

		// In short mode this branch handles every page (positions 0 to 3); in full mode only
		// position 4 goes to the else branch. For example, full mode at position 2 inflates
		// page_tutorial with tutorial_3.
		if (shortTutorial || position != 4) {
			if (position == 0) {
				view = inflater.inflate(R.layout.page_tutorial_start, container, false);
				Button btnTutorialStart = (Button) view.findViewById(R.id.btn_tutorial_start);
				if (null != clickListener) {
					btnTutorialStart.setOnClickListener(clickListener);
				}
			} else {
				view = inflater.inflate(R.layout.page_tutorial, container, false);
				Button btnNext = (Button) view.findViewById(R.id.btn_tutorial_next);
				if (null != clickListener) {
					btnNext.setOnClickListener(clickListener);
				}
				ImageView tutorial = (ImageView) view.findViewById(R.id.tutorial);
				// Images are offset by one from the position: position 1 shows tutorial_2 and
				// position 3 shows tutorial_4.
				switch (position) {
					case 0:
						tutorial.setImageResource(R.drawable.tutorial_1);
						break;
					case 1:
						tutorial.setImageResource(R.drawable.tutorial_2);
						break;
					case 2:
						tutorial.setImageResource(R.drawable.tutorial_3);
						break;
					case 3:
						tutorial.setImageResource(R.drawable.tutorial_4);
						break;
					case 4:
						tutorial.setImageResource(R.drawable.tutorial_5);
						break;
				}
			}
		} else {
			// Opening from settings shows a close button instead of the login choices.
			if (fromSettings) {
				view = inflater.inflate(R.layout.page_tutorial_from_settings, container, false);
				View btnTutorialClose = view.findViewById(R.id.btn_close);
				if (null != clickListener) {
					btnTutorialClose.setOnClickListener(clickListener);
				}
			} else {
				view = inflater.inflate(R.layout.page_tutorial_login, container, false);
				View btnTutorialFinish = view.findViewById(R.id.btn_play);
				if (null != clickListener) {
					btnTutorialFinish.setOnClickListener(clickListener);
					// The same listener goes on all three login-page buttons, each looked up again
					// through the reused variable.
					btnTutorialFinish = view.findViewById(R.id.btn_ksd);
					btnTutorialFinish.setOnClickListener(clickListener);
					btnTutorialFinish = view.findViewById(R.id.btn_store);
					btnTutorialFinish.setOnClickListener(clickListener);
				}
			}
			// Both last-page layouts are expected to contain btn_myartist; a missing view would
			// make setOnClickListener throw while a listener is set.
			View btnMyArtists = view.findViewById(R.id.btn_myartist);
			if (null != clickListener) {
				btnMyArtists.setOnClickListener(clickListener);
			}
		}

		// The pager gets the View itself as the page key, which isViewFromObject compares by
		// identity and destroyItem removes from the container.
		container.addView(view);
		return view;
	}

	/**
	 * ボタンをクリックした時のリスナを設定する。
	 * @param onClickListener リスナ
	 */
	public void setClickListener(View.OnClickListener onClickListener) {
		// Affects only pages inflated afterwards; pages already built keep the old listener.
		clickListener = onClickListener;
	}

}
