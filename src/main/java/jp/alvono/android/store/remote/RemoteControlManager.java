package jp.alvono.android.store.remote;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever;
import jp.alvono.android.lib.recometalibrary.metadata.MetadataRetrieverFactory;
import jp.alvono.android.store.R;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.MediaFileRemover;
import jp.alvono.android.store.mediaservice.MediaStateControlEventReceiver;
import jp.alvono.android.store.receiver.DeviceEventReceiver;

/**
 * A manager for the remote control client shown on the lock screen and for the
 * device event receiver.
 */
public class RemoteControlManager {
	private static final String TAG = RemoteControlManager.class.getSimpleName();

	/**
	 * The decoder rounds inSampleSize down to a power of two, so 5 acts as 4. For example,
	 * 1200-pixel-tall art decodes to 300 pixels.
	 */
	private final static int BITMAP_DEFAULT_SAMPLE_SIZE = 5;

	private static RemoteControlManager instance = null;

	private RemoteClientProxy remoteControlClient = null;

    /**
     * Artwork shorter than this is decoded at full size.
     */
    private static int minArtworkHeight = 600;

	private AudioManager audioManager = null;
	private Context context = null;
	private DeviceEventReceiver deviceEventReceiver = null;
	private ComponentName receiverComponent = null;

	/**
	 * Returns a shared instance of this class.
	 *
	 * @return The shared instance.
	 * @throws IllegalStateException If the instance has not been created yet.
	 */
	public synchronized static RemoteControlManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException("need to call createInstance() " + "before getInstance().");
		}

		return instance;
	}

	/**
	 * Initialize the singleton instance.
	 *
	 * @param context A valid Context.
	 * @throws IllegalArgumentException If context is null.
	 */
	public synchronized static void createInstance(final Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Invalid context argument.");
		}

		// Later calls are ignored, and the first context is kept.
		if (instance == null) {
			instance = new RemoteControlManager(context);
		}
	}

	/**
	 * Leaves context, audioManager and receiverComponent null.
	 */
	public RemoteControlManager(){

	}

	/**
	 * Sets up the audio manager and the media button receiver component.
	 *
	 * @param context A valid Context.
	 */
	public RemoteControlManager(final Context context) {
		this.context = context;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		receiverComponent = new ComponentName(context, MediaStateControlEventReceiver.class);
	}

	/**
	 * Check if the singleton instance has been initialized.
	 *
	 * @return True if the singleton instance has been initialized.
	 */
	public synchronized static boolean isInstanceCreated() {
		return instance != null;
	}

	/**
	 * Tags the currently registered remoteControlClient as playing
	 */
	public void setPlaying() {
		// This is a no-op before ICE_CREAM_SANDWICH or before register has created the client.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (remoteControlClient != null) {
                remoteControlClient.setPlaybackState(3);
			}
		}
	}

	/**
	 * Tags the currently registered remoteControlClient as paused
	 */
	public void setPaused() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (remoteControlClient != null) {
                remoteControlClient.setPlaybackState(2);
			}
		}
	}

	/**
	 * Tags the currently registered remoteControlClient as stopped.
	 */
	public void setStopped() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (remoteControlClient != null) {
                remoteControlClient.setPlaybackState(1);
			}
		}
	}

	/**
	 * Registers RemoteClientProxy, and signals that this application is the
	 * one that should be receiving remote control events.
	 */
	public void register(String trackPath, int playState) {
		// The media button receiver is always registered. The remote client is only used when the
		// lock screen is enabled and the device is a tablet, or is on API 14+ with the default
		// type. Other phones get the screen on/off receiver.
		Logger.logDebug(TAG, "register : trackPath= " + trackPath + "playstatus : " + playState);

		MediaButtonRegistrar.registerMediaButtonReceiver(audioManager, receiverComponent);

		if (LockScreenPreferences.isLockScreenEnabled(context)) {

			if (context.getResources().getBoolean(R.bool.is_tablet) || (Build.VERSION.SDK_INT >= 14 && LockScreenPreferences.isLockScreenTypeDefault(context))) {

				// An empty path stops here, so no client is created or updated.
				if (!TextUtils.isEmpty(trackPath)) {

					MediaParcelable media = MediaFileRemover.getMediaByPath(context, trackPath);

					String album = null;
					String title = null;
					String artist = null;
					String artworkUri = null;
					String albumArtistName = null;

					if (media != null) {
						title = media.getTitle();
						artist = media.getArtistName();
						album = media.getAlbumName();
						artworkUri = media.getAlbumArt();
						albumArtistName = media.getAlbumArtistName();
					}

					Bitmap artworkBitmap = null;

					MetadataRetriever mediaMetadata = null;
					// The retriever is released even if setDataSource or getAlbumArt throws. Such
					// exceptions are not caught and leave register.
					try {
						mediaMetadata = MetadataRetrieverFactory.getInstance(context).getRetriever(trackPath, true);
						mediaMetadata.setDataSource(trackPath);

						byte[] albumArtRaw = mediaMetadata.getAlbumArt();

						// Embedded art is only used when an artwork path exists too. The size
						// check reads the file at artworkUri, while the pixels come from the
						// embedded bytes.
						if ((albumArtRaw != null) && (!TextUtils.isEmpty(artworkUri))) {

                            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                            // Read only the size of the artwork file first.
                            bitmapOptions.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(artworkUri, bitmapOptions);
                            Log.d(TAG, "#1986--Height: " + bitmapOptions.outHeight + " Width: " + bitmapOptions.outWidth);
                            bitmapOptions.inSampleSize = BITMAP_DEFAULT_SAMPLE_SIZE;

                            // Artwork shorter than minArtworkHeight is decoded without subsampling.
                            if (bitmapOptions.outHeight < minArtworkHeight) {
                                bitmapOptions.inSampleSize = 1;
                            }

                            bitmapOptions.inJustDecodeBounds = false;
                            // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha.
                            bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                            artworkBitmap = BitmapFactory.decodeByteArray(albumArtRaw, 0, albumArtRaw.length, bitmapOptions);

						}

					} finally {
						if (mediaMetadata != null) {
							mediaMetadata.release();
						}
					}

					// Fallback: a content URI loads with the same sample size, while a plain path
					// decodes at full size.
					if (artworkBitmap == null && !TextUtils.isEmpty(artworkUri)) {
						if (artworkUri.startsWith("content")) {
							artworkBitmap = AdvertisingHelper.loadBitmap(context, Uri.parse(artworkUri), BITMAP_DEFAULT_SAMPLE_SIZE, Bitmap.Config.RGB_565);
						} else {
							BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
							bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
							artworkBitmap = BitmapFactory.decodeFile(artworkUri, bitmapOptions);
						}
					}

					// The bundled placeholder is the last resort, so metadata gets a bitmap
					// whenever that resource decodes.
					if (artworkBitmap == null) {
						artworkBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.co_noimageplayermini);
					}

					// The client is created once and reused by later register calls until
					// unregister clears it.
					if (remoteControlClient == null) {
						Logger.logDebug(TAG, "mRemoteControlClientCompat : null");

						Intent mediaButtonIntent = new Intent();
						mediaButtonIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
						mediaButtonIntent.setComponent(receiverComponent);
                        remoteControlClient = new RemoteClientProxy(PendingIntent.getBroadcast(context, 0, mediaButtonIntent, 0));
						RemoteControlHelper.registerClient(audioManager, remoteControlClient);

					}

					album = MediaUtils.getAlbumName(context, album);
					title = MediaUtils.getTrackName(context, title);
					artist = MediaUtils.getArtistName(context, artist);
					albumArtistName = MediaUtils.getArtistName(context, albumArtistName);

					Logger.logDebug(TAG, "album : " + album);
					Logger.logDebug(TAG, "title : " + title);
					Logger.logDebug(TAG, "artist: " + artist);

                    // Apply the status and the supported controls to the remote client:
					remoteControlClient.setPlaybackState(playState);
                    remoteControlClient.setTransportControlFlags(189);


                    remoteControlClient.editMetadata(true).putString(1, album).putString(7, title).putString(2, artist).putString(13, albumArtistName).putLong(9, 0L).putBitmap(100, artworkBitmap).apply();
				}

			} else {
				registerDeviceEventReceiver();
			}

		} else {
			registerDeviceReceiverIfNeeded();
		}

	}

	/**
	 * Tablets never get the screen on/off receiver through this path.
	 */
	public void registerDeviceReceiverIfNeeded() {
		if (!context.getResources().getBoolean(R.bool.is_tablet)) {
			registerDeviceEventReceiver();
		}
	}

	/**
	 * Unregisters the RemoteClientProxy, and gives back remote control status
	 * to other apps.
	 */
	public void unregister() {
		Logger.logDebug(TAG, "unregister");

		// The device receiver is dropped in every case. The media button receiver and the client
		// are released only when a client was created.
		unregisterDeviceEventReceiver();
		if (remoteControlClient != null) {
			// Unregister global button receiver.
			MediaButtonRegistrar.unregisterMediaButtonReceiver(audioManager, receiverComponent);

			// Unregister remote control client.
			RemoteControlHelper.unregisterClient(audioManager, remoteControlClient);
			remoteControlClient = null;
		}
	}

	/** Initialize the device event receiver. */
	private void registerDeviceEventReceiver() {
		// The null check keeps the receiver from being registered twice. It pairs with the check
		// in unregisterDeviceEventReceiver, since unregistering an unknown receiver throws.
		if (deviceEventReceiver == null) {
			deviceEventReceiver = new DeviceEventReceiver();

			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);

			context.registerReceiver(deviceEventReceiver, filter);
		}
	}

	/** Unregister and clean up the device event receiver. */
	private void unregisterDeviceEventReceiver() {
		if (deviceEventReceiver != null) {
			context.unregisterReceiver(deviceEventReceiver);
			deviceEventReceiver = null;
		}
	}
}
