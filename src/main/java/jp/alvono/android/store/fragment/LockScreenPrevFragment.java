/*
 * Builds a static preview of the lock screen inside a fragment. When the view is created, it fills
 * the layout with the current track's title and artist, the cover art, two clocks in the color
 * chosen in the lock screen settings, and the saved wallpaper. The action bar is hidden while the
 * fragment is started and shown again when it stops. A tap anywhere on the root view clears the
 * back stack, which closes the preview.
 */
package jp.alvono.android.store.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;

import java.io.File;

import jp.alvono.android.store.R;
import jp.alvono.android.store.remote.LockScreenPreferences;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.util.SessionState;
import jp.alvono.android.store.view.CustomDigitalClock;

/**
 * Fragment to show a preview of the lock screen layout.
 */
public class LockScreenPrevFragment extends BaseFragment implements
        View.OnClickListener {

    private static final String TAG = LockScreenPrevFragment.class
            .getSimpleName();

    /**
     * Set only in bindViews, so getTitle depends on the view having been created first.
     */
    private Context appContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater
                .inflate(R.layout.activity_lock_screen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop, which shows the action bar again so other screens are not left
        // without it.
        hideActionBar();

    }

    @Override
    public void onStop() {
        super.onStop();
        // The support action bar may be absent, hence the null check before showing it.
        ActionBar actionbar = getSherlockActivity().getSupportActionBar();
        if (actionbar != null) {
            actionbar.show();
        }
    }

    private void bindViews(View v) {
        // Context
        appContext = getActivity().getApplicationContext();

        // veil
        View veilLayer = (View) v.findViewById(R.id.lock_screen_veil);
        veilLayer.setVisibility(View.VISIBLE);
        // The whole root view acts as the dismiss target; onClick clears the back stack.
        v.setOnClickListener(this);

        // jacket image
        ImageView iconImage = (ImageView) v.findViewById(R.id.lock_player_image_jacket);

        // title
        TextView titleText = (TextView) v.findViewById(R.id.lock_player_title);
        String name = MediaUtils.getTrackName(appContext,
                SessionState.getTrackTitle());
        String artistName = MediaUtils.getArtistName(appContext, SessionState.getArtistName());
        // Produces text such as "Title - Artist" from the session's current track.
        titleText.setText(name + " - " + artistName);

        // play and pause button
        ToggleButton checkImage = (ToggleButton) v.findViewById(R.id.player_button_play_and_pause);
        // The play/pause toggle is only shown in the preview and cannot be clicked.
        checkImage.setClickable(false);

        // clock
        CustomDigitalClock timeText = (CustomDigitalClock) v
                .findViewById(R.id.lock_screen_text_time);
        CustomDigitalClock datetText = (CustomDigitalClock) v
                .findViewById(R.id.lock_screen_text_dayofweek);
        timeText.setFormat("HH:mm");
        datetText.setFormat("yyyy/MM/dd");

        // change font color
        String settingColor = LockScreenPreferences.getClockColorType(appContext);
        // Pink is the fallback when the stored value matches none of the four color names,
        // including a null value, because TextUtils.equals accepts nulls.
        int settingColorId = getResources().getColor(R.color.clock_color_pink);
        if (TextUtils.equals(settingColor, appContext.getString(R.string.color_pink))) {
            settingColorId = getResources().getColor(R.color.clock_color_pink);
        } else if (TextUtils.equals(settingColor, appContext.getString(R.string.color_white))) {
            settingColorId = getResources().getColor(R.color.clock_color_white);
        } else if (TextUtils.equals(settingColor, appContext.getString(R.string.color_gray))) {
            settingColorId = getResources().getColor(R.color.clock_color_gray);
        } else if (TextUtils.equals(settingColor, appContext.getString(R.string.color_black))) {
            settingColorId = getResources().getColor(R.color.clock_color_black);
        }

        timeText.setTextColor(settingColorId);
        datetText.setTextColor(settingColorId);

        // wallpaper
        Uri wallpaperPath = getWallpaperUri();
        ImageView imgWallpaper = (ImageView) v.findViewById(R.id.lock_player_img_wallpaper);
        // clear wallpaper
        imgWallpaper.setImageDrawable(null);
        // The image was cleared first, so no earlier image stays visible when no wallpaper is
        // stored or its file is gone.
        if (wallpaperPath != null) {
            // The Uri's path is read as a local file system path to check that the file still
            // exists.
            File wallpaperFile = new File(wallpaperPath.getPath());
            if (wallpaperFile.exists()) {
                // Rotation is read from the image file and applied to the view only on SDK levels
                // up to O; the value from the helper is cut to whole degrees.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                    int degree = (int) AdvertisingHelper.getImageRotation(wallpaperPath.getPath());
                    imgWallpaper.setRotation(degree);
                }
                imgWallpaper.setImageURI(wallpaperPath);
            } else {
                // stored wallpaper file no longer exists
                LockScreenPreferences.clearWallpaperUri(getActivity()
                        .getApplicationContext());
            }
        }

        // set album art into layout
        if (SessionState.getCoverBitmap() != null) {
            // When the session has no cover bitmap, the bundled no-image drawable is shown
            // instead.
            iconImage.setImageBitmap(SessionState.getCoverBitmap());
        } else {
            iconImage.setImageResource(R.drawable.noimg_song);
        }

    }

    @Override
    public String getTitle() {
        return appContext.getString(R.string.fragment_lock_screen_title);
    }

    @Override
    public boolean hasTitle() {
        // Reports no title even though getTitle returns a string resource.
        return false;
    }

    @Override
    public void onClick(View v) {
        clearBackStack();
    }

    /**
     * Get {@link Uri} of the wallpaper image for display on lock-screen.
     *
     * @return wallpaper {@link Uri}, or null if none is set
     */
    private Uri getWallpaperUri() {
        // When no path is stored, this returns null without parsing, and bindViews then skips the
        // wallpaper.
        String path = LockScreenPreferences.getWallpaperUri(getActivity().getApplicationContext());
        if (path != null) {
            return Uri.parse(path);
        }
        return null;
    }

}
