/*
 * Shows the player tutorial image inside the fragment container, records in default preferences
 * that it was shown, and closes when the image is tapped. Tablets get landscape orientation and
 * the tablet image; phones get portrait, the phone image and a hidden action bar. While it is
 * open, the mini player is hidden, the drawer is locked closed, the options menu is empty and
 * menu-key releases are dropped.
 */
package jp.alvono.android.store;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.WazaBe.HoloEverywhere.LayoutInflater;
import com.actionbarsherlock.view.Menu;

public class PlayerTutorialActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // テーマを設定
        setTheme(R.style.Theme_RecoCommon_Player);

        // HD版とSD版で表示が異なる
        boolean bTablet = getResources().getBoolean(R.bool.is_tablet);

        if (bTablet) {
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        applyOrientation();
        getSupportActionBar().setTitle(R.string.fragment_player_title);

        // 再生画面のチュートリアル表示完了フラグ保存
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();
        // The shown flag is saved with commit as soon as the screen is created, so it stays set
        // even if the user leaves without tapping.
        editor.putBoolean("key_player_tutorial", true);
        editor.commit();

        // 動的にLayoutを変更するView
        View tutorialView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.include_player_tutorial);
        FrameLayout contentLayout = (FrameLayout) findViewById(R.id.fragment_container);

        //ミニプレイヤーを隠す
        View playerLayout=findViewById(R.id.miniplayer_layout_include);
        // The mini player include belongs to the activity layout and is hidden so that only the
        // tutorial image takes the container.
        playerLayout.setVisibility(View.GONE);

        // チュートリアル画像を取得
        ImageView tutorialImage = (ImageView) tutorialView.findViewById(R.id.img_tutorial);

        if (bTablet) {
            // HD版画像設定
            tutorialImage.setImageResource(R.drawable.play_howtouse_tab);
        } else {
            // SD版画像設定
            tutorialImage.setImageResource(R.drawable.play_howtouse_phone);

            // ActionBarを非表示化
            getSupportActionBar().hide();
        }

        // タップした時にActivityを終了
        tutorialImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // 動的にチュートリアル画像表示
        contentLayout.addView(tutorialView);

    }

    @Override
    protected void onStart() {
        super.onStart();

        enableMediaStateEvents();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // ドロワーを無効化
        if (drawerLayout != null) {
            // Locked closed so the drawer cannot be swiped open; this is skipped when the layout
            // has no drawer.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    protected boolean isPlayerFragmentActive() {
        // Always reports that no player fragment is active for this screen.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // オプションメニューは表示しない
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only the release of the menu key is dropped by returning false; its press and all other
        // keys go through the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            // メニューキーは処理しない
            return false;
        } else {
            return super.dispatchKeyEvent(event);
        }

    }

}
