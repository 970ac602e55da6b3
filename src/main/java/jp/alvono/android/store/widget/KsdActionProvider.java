/*
 * Supplies an ActionBarSherlock menu item made of an icon button and a count badge.
 * onCreateActionView inflates the layout, routes the button's clicks back into this provider and
 * fills the badge from the saved count. onClick passes clicks on that button to whatever listener
 * setOnClickListener last set. updateBadgeCount can be called at any time, but it posts its badge
 * changes to the handler made in the constructor, and they do nothing until the view exists.
 */
package jp.alvono.android.store.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionProvider;

import jp.alvono.android.store.R;
import jp.alvono.android.store.util.Logger;

/**
 * KSDメニュー用ActionProvider
 * @see ActionProvider
 */
public class KsdActionProvider extends ActionProvider implements View.OnClickListener {
	/** コンテキスト */
	private Context context;
	/** Handlerインスタンス */
	private Handler handler;
	/** KSDアイコン */
	private ImageButton button;
	/** 未ダウンロード数表示ラベル*/
	private TextView countView;
	/** クリックリスナー */
	private View.OnClickListener clickListener;
	/** 有効/無効 */
	private boolean enabled = true;
	/** 件数表示/非表示 */
	private boolean canShowCount = true;

	/**
	 * Constructor
	 * @param context コンテキスト
	 */
	public KsdActionProvider(Context context) {
		super(context);
		this.context = context;
		// The Handler binds to the looper of the thread that constructs the provider, so badge
		// updates posted to it run on that thread.
		this.handler = new Handler();
	}

	@Override
	public View onCreateActionView() {
		View ksdButtonView = LayoutInflater.from(context).inflate(R.layout.action_menu_item_ksd, null);

		button = (ImageButton)ksdButtonView.findViewById(R.id.btn_oazukari);
		button.setOnClickListener(this);
		button.setEnabled(enabled);
		button.setFocusable(false);

		countView = (TextView)ksdButtonView.findViewById(R.id.information_count);
		countView.setVisibility(View.GONE);
		
		// Passing 0 makes the badge show the count saved in preferences.
		updateBadgeCount(0);

		return ksdButtonView;
	}

	/**
	 * 未ダウンロード数表示を更新する
	 * @param ksdCount 件数（0なら保存値を使う）
	 */
	public void updateBadgeCount(int ksdCount) {
		
		// Example: 0 reads "ksd_not_download_count", which defaults to 0 and so hides the badge; 5
		// shows "5"; 150 shows "99+".
		if (ksdCount==0){
			SharedPreferences pres = PreferenceManager.getDefaultSharedPreferences(context);
			ksdCount = pres.getInt("ksd_not_download_count", 0);
		}
		
		if(ksdCount <= 0){
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (countView!=null && canShowCount){				
						countView.setVisibility(View.GONE);
					}
				}
			});
		}else{
			final String countText;
			if (ksdCount>=100){
				countText="99+";				
			}else{
				countText=String.valueOf(ksdCount);
			}
			
			if (countText!=null){
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (countView!=null && canShowCount){
							countView.setText(countText);										
							countView.setVisibility(View.VISIBLE);
						}						
					}
				});
			}
		}
	}

	/**
	 * クリックリスナーを設定する
	 * @param listener クリックリスナー
	 */
	public void setOnClickListener(View.OnClickListener listener) {
		clickListener = listener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_oazukari:
			Logger.logDebug("KsdActionProvider", "click!");
			// With no listener set, the click is only logged.
			if ( clickListener != null ) {
				clickListener.onClick(v);
			}

			break;

		default:
			break;
		}
	}
}
