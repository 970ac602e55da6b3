package jp.alvono.android.store.remote;

import android.app.PendingIntent;
import android.media.RemoteControlClient;

/**
 * ロック画面などの外部コントロールに再生状態と曲情報を渡すクライアント
 * <p>
 * Wraps the platform RemoteControlClient; RemoteControlHelper registers the wrapped client
 * (getClientObject) with the AudioManager, finding the methods by reflection on the class that
 * loadRemoteClientClass loads.
 */
public class RemoteClientProxy {

    private final RemoteControlClient client;

    public static Class<?> loadRemoteClientClass(ClassLoader classLoader) throws ClassNotFoundException {
        return classLoader.loadClass("android.media.RemoteControlClient");
    }

    /**
     * @param mediaButtonIntent the broadcast that the client's media buttons send
     */
    public RemoteClientProxy(PendingIntent mediaButtonIntent) {
        client = new RemoteControlClient(mediaButtonIntent);
    }

    public Object getClientObject() {
        return client;
    }

    public void setPlaybackState(int state) {
        client.setPlaybackState(state);
    }

    public void setTransportControlFlags(int transportControlFlags) {
        client.setTransportControlFlags(transportControlFlags);
    }

    /** The editor's apply() hands the metadata to the client. */
    public RemoteControlClient.MetadataEditor editMetadata(boolean startEmpty) {
        return client.editMetadata(startEmpty);
    }
}
