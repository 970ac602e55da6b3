/*
 * Reads tags and stream details for one media path by combining three readers: a native parser for
 * this library's own fields, FFmpegMediaMetadataRetriever for tags and artwork, and the platform
 * MediaMetadataRetriever as a bitrate fallback. Call setDataSource first, because it gives each
 * reader the same path and drops any cached frame retriever. Most tag getters ask FFmpeg for the
 * audio codec and then pick a FLAC key or an AAC key from RetrieverConst. Video frames come from a
 * separate MediaMetadataRetrieverWrapper, built on demand for MP4 video. release frees the FFmpeg,
 * platform and frame retrievers.
 */
package jp.alvono.android.lib.recometalibrary.metadata;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.text.TextUtils;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * AlvoNo MediaMetadataRetriever wrapper.
 *
 * AlvoNo MediaMetadataRetrieve ラッパー
 */
public class AlvoNoMediaMetadataRetrieverWrapper extends MetadataRetrieverImpl {

	/**
	 * Path from the last setDataSource call, kept so that the frame retriever can be opened later
	 * on the same source.
	 */
	protected String mPath;
	// AlvoNo 専用形式フォーマット抽出
	private AlvoNoMetadataRetriever mmr = new AlvoNoMetadataRetriever();
	// 一般フォーマット抽出
	private FFmpegMediaMetadataRetriever ffmpegMmr = new FFmpegMediaMetadataRetriever();
	// 標準 MediaMetadataRetrieve
	private MediaMetadataRetriever defaultMmr = new MediaMetadataRetriever();

	/**
	 * Built in getCaptureFrame only for MP4 video, and set to null again by setDataSource and
	 * release.
	 */
	private MediaMetadataRetrieverWrapper mCaptureFrameRetriever;

	public AlvoNoMediaMetadataRetrieverWrapper(Context context) {
		super(context);
	}

	@Override
	public void setDataSource(String path) {
		mPath = path;
		// A frame retriever still open on the previous path would return frames from the old file,
		// so it is released here.
		if (mCaptureFrameRetriever != null) {
			mCaptureFrameRetriever.release();
			mCaptureFrameRetriever = null;
		}

		try {
			mmr.setDataSource(mPath);
			ffmpegMmr.setDataSource(mPath);
		} catch (IllegalArgumentException e) {
		} catch (Exception e) {
		}
		// The platform reader has its own try block, so it still gets the path when the native or
		// FFmpeg call in the block above throws.
		try {
			defaultMmr.setDataSource(mPath);
		} catch (IllegalArgumentException e) {
		} catch (Exception e) {
		}
	}

	@Override
	public String getAudioCodec() {
		return ffmpegMmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_AUDIO_CODEC);
	}

	@Override
	public String getTitle() {
		// The codec is looked up again on each call. FLAC uses the uppercase key "TITLE"; any
		// other codec, AAC included, uses FFmpeg's lowercase "title".
		if (getAudioCodec() == null) {
			return null;
		} else if (getAudioCodec().equals(RetrieverConst.AUDIO_CODEC_FLAC)) {
			return ffmpegMmr.extractMetadata(RetrieverConst.METADATA_KEY_TITLE_FLAC);
		} else {
			return ffmpegMmr.extractMetadata("title");
		}
	}

	@Override
	public String getTitleKana() {
		// Only FLAC and AAC have a reading (kana) key, so every other codec falls through to null.
		if (getAudioCodec() == null) {
			return null;
		} else if (getAudioCodec().equals(RetrieverConst.AUDIO_CODEC_FLAC)) {
			return ffmpegMmr.extractMetadata(RetrieverConst.METADATA_KEY_TITLE_KANA_FLAC);
		} else if (getAudioCodec().equals(RetrieverConst.AUDIO_CODEC_AAC)) {
			return ffmpegMmr.extractMetadata(RetrieverConst.METADATA_KEY_TITLE_KANA_AAC);
		}
		return null;
	}

	@Override
	public String getAlbum() {
		if (getAudioCodec() == null) {
			return null;
		} else if (getAudioCodec().equals(RetrieverConst.AUDIO_CODEC_FLAC)) {
			return ffmpegMmr.extractMetadata(RetrieverConst.METADATA_KEY_ALBUM_FLAC);
		} else {
			return ffmpegMmr.extractMetadata("album");
		}
	}

	@Override
	public String getAlbumKana() {
		if (getAudioCodec() == null) {
			return null;
		} else if (getAudioCodec().equals(RetrieverConst.AUDIO_CODEC_FLAC)) {
			return ffmpegMmr.extractMetadata(RetrieverConst.METADATA_KEY_ALBUM_KANA_FLAC);
		} else if (getAudioCodec().equals(RetrieverConst.AUDIO_CODEC_AAC)) {
			return ffmpegMmr.extractMetadata(RetrieverConst.METADATA_KEY_ALBUM_KANA_AAC);
		}
		return null;
	}

	@Override
	public String getAlbumArtist() {
		// Unlike the other name getters, this one reads a single key for every codec and does not
		// check the codec first.
		return ffmpegMmr.extractMetadata("album_artist");
	}

	@Override
	public String getAlbumArtistKana() {
		if (getAudioCodec() == null) {
			return null;
		} else if (getAudioCodec().equals(RetrieverConst.AUDIO_CODEC_FLAC)) {
			return ffmpegMmr.extractMetadata(RetrieverConst.METADATA_KEY_ALBUMARTIST_KANA_FLAC);
		} else if (getAudioCodec().equals(RetrieverConst.AUDIO_CODEC_AAC)) {
			return ffmpegMmr.extractMetadata(RetrieverConst.METADATA_KEY_ALBUMARTIST_KANA_AAC);
		}
		return null;
	}

	@Override
	public String getArtist() {
		if (getAudioCodec() == null) {
			return null;
		} else if (getAudioCodec().equals(RetrieverConst.AUDIO_CODEC_FLAC)) {
			return ffmpegMmr.extractMetadata(RetrieverConst.METADATA_KEY_ARTIST_FLAC);
		} else {
			return ffmpegMmr.extractMetadata("artist");
		}
	}

	@Override
	public String getArtistKana() {
		if (getAudioCodec() == null) {
			return null;
		} else if (getAudioCodec().equals(RetrieverConst.AUDIO_CODEC_FLAC)) {
			return ffmpegMmr.extractMetadata(RetrieverConst.METADATA_KEY_ARTIST_KANA_FLAC);
		} else if (getAudioCodec().equals(RetrieverConst.AUDIO_CODEC_AAC)) {
			return ffmpegMmr.extractMetadata(RetrieverConst.METADATA_KEY_ARTIST_KANA_AAC);
		}
		return null;
	}

	@Override
	public int getDiskNumber() {
		// A tag such as "2/3" gives 2. A missing or unparsable tag gives 0.
		return extractCurrentTrackNumber(ffmpegMmr
				.extractMetadata("disc"));
	}

	@Override
	public int getTrackNumber() {
		return extractCurrentTrackNumber(ffmpegMmr
				.extractMetadata("track"));
	}

	@Override
	public byte[] getAlbumArt() {
		return ffmpegMmr.getEmbeddedPicture();
	}

	@Override
	public int getDuration() {
		return toInt(ffmpegMmr.extractMetadata("duration"));
	}

	@Override
	public int getBitrate() {

		String bitRate = null;
		// The native bitrate is tried only for AAC. For example, if it returns "256000" the result
		// is 256000, but "0", null or text that is not a number gives 0 from toInt and falls
		// through to the platform key below.
		if (getAudioCodec() != null && getAudioCodec().equals(RetrieverConst.AUDIO_CODEC_AAC)) {
			bitRate = mmr.getBitRate();
		}
		if (toInt(bitRate) <= 0) {
			bitRate = defaultMmr
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		}
		return toInt(bitRate);
	}

	@Override
	public String getMimeType() {
		return mmr.getMimeType();
	}

	@Override
	public String getCpItemNumber() {
		String itemNumber = mmr.getItemNumber();
		// An empty string is turned into null, so callers only need to check for null. The next
		// two getters follow the same rule.
		if (TextUtils.isEmpty(itemNumber)) {
			return null;
		} else {
			return itemNumber;
		}
	}

	@Override
	public String getSampleRate() {
		String sampleRate = mmr.getSampleRate();
		if (TextUtils.isEmpty(sampleRate)) {
			return null;
		} else {
			return sampleRate;
		}
	}

	@Override
	public String getBitsDepth() {
		String bitsDepth = mmr.getBitsDepth();
		if (TextUtils.isEmpty(bitsDepth)) {
			return null;
		} else {
			return bitsDepth;
		}
	}

	@Override
	public void release() {

		// Any throwable from a release call leaves this block, and later retrievers in the list
		// are then not released.
		try {
			if (ffmpegMmr != null) {
				ffmpegMmr.release();
			}
			if (defaultMmr != null) {
				defaultMmr.release();
			}
			if (mCaptureFrameRetriever != null) {
				mCaptureFrameRetriever.release();
				mCaptureFrameRetriever = null;
			}
		} catch (Throwable t) {
			// sneakyThrow lets a checked throwable pass through unchanged even though release
			// declares none; the throw keyword only satisfies the compiler.
			throw sneakyThrow(t);
		}
	}

	@Override
	public String getGenre() {
		return ffmpegMmr.extractMetadata("genre");
	}

	@Override
	public String getCpPurchaseInfo() {
		String purchaseInfo = mmr.getPurchaseInfo();
		if (TextUtils.isEmpty(purchaseInfo)) {
			return null;
		} else {
			return purchaseInfo;
		}
	}

	/**
	 * キャプチャーフレーム画像を取得する.<br>
	 */
	@Override
	public byte[] getCaptureFrame() {
		// Get Android SDK version.
		// SDKバージョン取得.
		int apiLevel = Build.VERSION.SDK_INT;

		byte[] rtn = null;

		// The MIME type comes from the native parse, not from FFmpeg, so the check below depends
		// on what that parser found.
		String mimeType = getMimeType();

		// API 10以上 && "video/mp4"の場合、キャプチャーフレーム取得.
		if (apiLevel >= 10 && mimeType != null && mimeType.equals("video/mp4")) {

			// Created lazily and bound to the current path; setDataSource discards it so the next
			// capture opens the new source.
			if (mCaptureFrameRetriever == null) {
				mCaptureFrameRetriever = new MediaMetadataRetrieverWrapper(mContext);
				mCaptureFrameRetriever.setDataSource(mPath);
			}

			rtn = mCaptureFrameRetriever.getCaptureFrame();

		}

		// Null when the check fails, not the empty array that the base class returns.
		return rtn;
	}

	// Rethrows any throwable (including checked ones) without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast to T is erased at runtime, so the original throwable is thrown as it
		// is.
		throw (T) thrown;
	}
}
