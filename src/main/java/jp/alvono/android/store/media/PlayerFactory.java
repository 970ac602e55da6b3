package jp.alvono.android.store.media;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.List;

import jp.alvono.android.store.media.player.Player;
import jp.alvono.android.store.util.Logger;

/**
 * Creates the playback engine for a path. The engine class is Player.CLASS_NAME_DEFAULT; on a
 * device whose model is in the exceptional (unsupported) device list no player is made.
 */
public class PlayerFactory {
    private static final String TAG = PlayerFactory.class.getSimpleName();

    private static PlayerFactory instance;

    private final Context context;

    /** 未対応端末リスト */
    private List<String> exceptionalDeviceList;

    private PlayerFactory(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PlayerFactory getInstance(Context context) {
        if (instance == null) {
            instance = new PlayerFactory(context);
        }
        return instance;
    }

    public void setExceptionalDeviceList(List<String> exceptionalDeviceList) {
        this.exceptionalDeviceList = exceptionalDeviceList;
    }

    /**
     * @param path file path or URL to play
     * @return a new player, or null for an empty path, an unsupported device or a failure
     */
    public Player createPlayer(String path) {
        if (TextUtils.isEmpty(path)
                || (exceptionalDeviceList != null && exceptionalDeviceList.contains(Build.MODEL))) {
            return null;
        }
        try {
            return (Player) Class.forName(Player.CLASS_NAME_DEFAULT).getConstructor(Context.class)
                    .newInstance(context);
        } catch (Exception e) {
            Logger.logWarningException(TAG, e);
            return null;
        }
    }
}
