/*
 * Builds the directories and file paths that downloads are saved to on external storage.
 * getDownloadDirectory picks a root with getExternalDownloadRoot and appends the main folder and a
 * folder for the product type, making the directories it builds. For music it also adds an artist
 * folder and an album folder. buildTrackFilePath then makes a name such as
 * "03-Title(productId).m4a" in that directory, shortened to 40 bytes with an ellipsis. As a side
 * effect it sets the static fields DownloadTask.pendingFile and DownloadTask.backupFile, so
 * callers read those fields after the call.
 */
package jp.alvono.android.store.ksd.download;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;

import jp.alvono.android.store.R;
import jp.alvono.android.store.media.MediaFileRemover;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.util.Logger;

public class DownloadFileUtil {
    /**
     * A single ellipsis character, U+2026. Android's default charset is UTF-8, where it takes 3
     * bytes, so it counts as 3 in every getBytes() length check below.
     */
    public static final String ELLIPSIS = String.valueOf((char) 0x2026);

    /**
     * Builds the path a downloaded track is saved to. An older file stored under
     * the same name is renamed to a free name first.
     *
     * @param path        directory to save in
     * @param trackName   title of the track
     * @param track       track number
     * @param discova     product type
     * @param contentType content type of the download
     * @param info        download info
     * @return file save path, or null if path is empty
     */
    public static String buildTrackFilePath(String path, String trackName, String track, String discova,
            String contentType, DownloadInfo info, Context context) {

        String filenameFormat;
        String filenameFormatProgress;
        /** file instance write file */
        File file;

        File directory = null;
        boolean appendElipses = false;

        // A null or empty path returns null before any name is built. Otherwise the directory is
        // created if it is missing.
        if (!TextUtils.isEmpty(path)) {
            /*
             * get directory to write music file
             */
            directory = new File(path);
            if (!directory.exists()) {
                directory.mkdirs();
            }
        } else {
            return null;
        }

        filenameFormat = "";
        filenameFormatProgress = "";

        // add track number
        if (!TextUtils.isEmpty(track) && ("SINGLE".equals(discova)
                || "ALBUM".equals(discova) || "HIRES_SINGLE".equals(discova)
                || "HIRES_ALBUM".equals(discova))) {
            // Integer.parseInt throws NumberFormatException on a track that is not a number once
            // trimmed. Numbers below 10 get a leading zero, so track " 3" becomes "03-".
            int nDo = Integer.parseInt(trimWhitespace(track));
            String sTrack = String.valueOf(nDo);
            filenameFormat = nDo < 10 ? "0" + sTrack : sTrack;
            filenameFormat = filenameFormat + "-";
        }

        // add title string
        if (!TextUtils.isEmpty(trackName)) {
            filenameFormat = filenameFormat + sanitizeFileName(trimWhitespace(trackName));
        } else {
            filenameFormat = filenameFormat + "UnknownTitle";
        }
        // The guard counts chars but the loop counts bytes. A title of 40 chars or fewer is kept
        // whole even when its UTF-8 bytes exceed 40.
        if (filenameFormat.length() <= 40) {
            filenameFormatProgress = filenameFormat;
        } else {
            String tempFileName = filenameFormat;

            // Each pass drops any trailing ellipsis, then swaps the last char for one. The net
            // effect is one title char less per pass. For a 45-char ASCII title the loop stops at
            // 37 chars plus the ellipsis, which is 40 bytes.
            while (tempFileName.getBytes().length > 40) {
                if (tempFileName.lastIndexOf(ELLIPSIS) == tempFileName.length() - 1) {
                    tempFileName = tempFileName.substring(0, tempFileName.length() - 1);
                }
                tempFileName = tempFileName.substring(0, tempFileName.length() - 1) + ELLIPSIS;
            }
            filenameFormatProgress = tempFileName;
            appendElipses = true;
        }

        Logger.logDebug("DownloadUtil", "content-type: " + contentType);
        // The extension is ".m4a" when the content type is null or unmatched. "audio/flac" (any
        // case) gives ".flac", other "audio" types give ".m4a", and "video" types give ".mp4".
        String ext = ".m4a";
        if (contentType != null && contentType.equalsIgnoreCase("audio/flac")) {
            ext = ".flac";
        } else if (contentType != null && contentType.startsWith("audio")) {
            ext = ".m4a";
        } else if (contentType != null && contentType.startsWith("video")) {
            ext = ".mp4";
        }

        file = new File(directory, filenameFormatProgress + ext);

        // check media db for existing file
        MediaParcelable mp = MediaFileRemover.findMediaParcelable(context,
                file.getAbsolutePath());
        // If the media database holds a record at the short name without the product ID, and its
        // track ID is this product's productId or detailProductId, that file is noted in
        // DownloadTask.pendingFile. Otherwise pendingFile is not changed here.
        if (mp != null && !TextUtils.isEmpty(mp.getRcTrackId()) &&
                (mp.getRcTrackId().equals(info.productId) ||
                        mp.getRcTrackId().equals(info.detailProductId))) {
            DownloadTask.pendingFile = file;
        }

        // This is the target name: the shortened title followed by the product ID in parentheses.
        // It is never shortened further, and it is the path that is returned.
        filenameFormat = filenameFormatProgress + "(" + info.productId + ")";
        file = new File(directory, filenameFormat + ext);
        Logger.logDebug("DownloadUtil", "filename: " + file.getAbsolutePath());

        StringBuilder filename = new StringBuilder(filenameFormat);
        StringBuilder targetFileName = new StringBuilder(filenameFormat);

        Logger.logWarning("DownloadUtil", "get file name");
        int index = 0;
        boolean first = true;

        // generate available filename
        while (file.exists()) {
            index++;

            if (!first) {
                // delete current index
                int position = filename.lastIndexOf("(");
                filename.delete(position, filename.length());
            }

            filename.append('(').append(index).append(')');
            first = false;

            // Over 40 bytes, the counter stays whole and the title shrinks. The first time, the
            // last char of the title, just before the product ID suffix, becomes the ellipsis;
            // after that, chars just before the ellipsis are deleted.
            while (filename.toString().getBytes().length > 40) {
                // The title has already been shortened, so the char just before the last ellipsis
                // is removed. This keeps both the ellipsis and the suffixes after it.
                if (appendElipses) {
                    int delimeter = filename.lastIndexOf(ELLIPSIS);
                    filename.delete(delimeter - 1, delimeter);
                } else {
                    int delimeter = filenameFormatProgress.length();
                    filename.replace(delimeter - 1, delimeter, ELLIPSIS);
                    appendElipses = true;
                }
            }
            file = new File(directory, filename + ext);
        }

        // move an older download with the target name to the free name
        DownloadTask.backupFile = new File(directory, targetFileName.toString()
                + ext);
        if (DownloadTask.backupFile != null && DownloadTask.backupFile.exists()) {
            if (!targetFileName.equals(filename)) {
                DownloadTask.backupFile.renameTo(file);
                DownloadTask.backupFile = file;
                Logger.logWarning("DownloadUtil", "rename old file download");
            }
        }
        file = new File(directory, targetFileName + ext);
        // The returned path is the target name with the product ID, never the counter name. The
        // counter name is kept only through DownloadTask.backupFile.
        return file.getAbsolutePath();
    }

    /**
     * SINGLE, ALBUM, HIRES_SINGLE and HIRES_ALBUM get an artist/album directory, with resource
     * names standing in for an empty artist or album. RINGTONE and VOICE share the ringtone
     * folder, and VIDEO gets the video folder. Any other type returns null and creates nothing.
     */
    public static String getDownloadDirectory(Context context,
            String discova, String artistName, String albumName, String track) {

        String filepath = null;
        String VolumeConfig = getExternalDownloadRoot(context);
        if ("SINGLE".equals(discova) || "HIRES_SINGLE".equals(discova)
                || "ALBUM".equals(discova) || "HIRES_ALBUM".equals(discova)) {

            if (TextUtils.isEmpty(artistName)) {
                artistName = context.getString(R.string.directory_no_artist_name);
            }

            if (TextUtils.isEmpty(albumName)) {
                albumName = context.getString(R.string.directory_no_album_name);
            }

            filepath = buildMusicDirectory(context, VolumeConfig, artistName, albumName,
                    track);
        } else if ("RINGTONE".equals(discova)
                || "VOICE".equals(discova)) {

            filepath = appendMainDirectory(context, VolumeConfig);
            filepath = appendRingtoneDirectory(context, filepath);
            ensureDirectory(filepath);
        } else if ("VIDEO".equals(discova)) {
            filepath = appendMainDirectory(context, VolumeConfig);
            filepath = appendVideoDirectory(context, filepath);
            ensureDirectory(filepath);
        }
        return filepath;
    }

    /**
     * Context.getDir returns the app-private "media" directory and creates it if needed, so it
     * does not depend on the external root.
     */
    public static String getMediaDirectory(Context context) {
        return context.getDir("media", Context.MODE_PRIVATE).getAbsolutePath();
    }

    /**
     * @param parent
     * @return directory main for download file
     */
    public static String appendMainDirectory(Context context, String parent) {
        // Plain string concatenation with no separator added, so any slash between parent and
        // child must come from the strings themselves. The same holds for the other append helpers
        // below.
        return parent + context.getString(R.string.URI_KSD_DOWNLOAD_MAIN_DIRECTORY);
    }

    /**
     * @param parent
     * @return directory main for download ringtone file
     */
    public static String appendRingtoneDirectory(Context context, String parent) {

        return parent + context.getString(R.string.URI_KSD_DOWNLOAD_MAIN_DIRECTORY_RINGTONE);
    }

    public static String appendVideoDirectory(Context context, String parent) {
        return parent + context.getString(R.string.URI_KSD_DOWNLOAD_MAIN_DIRECTORY_VIDEO);
    }

    public static String appendLockscreenDirectory(Context context, String parent) {
        return parent + context.getString(R.string.URI_SAVE_FILE_MAIN_DIRECTORY_LOCKSCREEN);
    }

    public static String appendMypageDirectory(Context context, String parent) {
        return parent + context.getString(R.string.URI_SAVE_FILE_MAIN_DIRECTORY_MYPAGE);
    }

    /**
     * @param context
     * @return DownloadMusic root directory on sdcard
     */
    public static String getExternalDownloadRoot(Context context) {

        String root = null;

        final String[] paths = context.getResources().getStringArray(R.array.external_path_entry);
        String externalStorage = Environment.getExternalStorageDirectory().getPath();

        /* use the first listed volume that differs from the primary storage */
        for (int i = 0; i < paths.length; i++) {
            final File file = new File(externalStorage, paths[i]);
            if (file.exists() && isValidDownloadVolume(file.getAbsolutePath())) {
                root = file.getAbsolutePath();
                break;
            }
        }

        if (root == null) {
            root = externalStorage;
        }


        return root;
    }

    /**
     * The name is trimmed, converted, stripped of reserved characters and upper-cased, then
     * shortened. A false flag makes the length limit count bytes rather than chars.
     */
    private static String toBoundedSafeName(String frontString, boolean applyLengthLimit) {
        String result = trimWhitespace(frontString);
        result = FileNameConverter.convert(result);
        result = sanitizeFileName(result);
        result = toUpperCaseLetters(result);
        return truncateToBytes(result, applyLengthLimit);
    }

    public static String toSafeDirectoryName(String frontString) {
        return toBoundedSafeName(frontString, false);
    }

    private static String buildAlbumDirectoryName(String frontString, String trackString, boolean applyLengthLimit) {
        String result = trimWhitespace(frontString);
        result = FileNameConverter.convert(result);
        result = sanitizeFileName(result);
        result = toUpperCaseLetters(result);

        // With a track number, the album name is shortened so that the "-NN" suffix still fits in
        // 40 bytes. Without one, the name is simply shortened.
        if (!TextUtils.isEmpty(trackString)) {
            int nDo = Integer.parseInt(trimWhitespace(trackString));
            String sTrack = String.valueOf(nDo);
            String trackNumber = nDo < 10 ? "0" + sTrack : sTrack;
            trackNumber = "-" + trackNumber;
            result = concatWithinLimit(result, trackNumber, applyLengthLimit);
        } else {
            result = truncateToBytes(result, applyLengthLimit);
        }
        return result;
    }

    public static String buildNamePart(String frontString, String trackString) {
        return buildAlbumDirectoryName(frontString, trackString, false);
    }

    private static String buildMusicDirectory(Context context, String baseDownloadFolder,
            String artistName, String albumName, String track) {
        String downloadPath = appendMainDirectory(context, baseDownloadFolder);
        Logger.logDebug("DownloadUtil", "musicDownloadPath : " + downloadPath);
        String artist = toSafeDirectoryName(artistName);
        artist = downloadPath + artist;
        Logger.logDebug("DownloadUtil", "artist directory: " + artist);
        String album = buildNamePart(albumName, track);
        album = artist + "/" + album;
        Logger.logDebug("DownloadUtil", "album directory: " + album);
        Logger.logDebug("DownloadUtil",
                "exists makeDirectory : " + ensureDirectory(album));
        return album;
    }

    /**
     * Returns true when the directory already exists. Otherwise it returns whether mkdirs made it,
     * and that result is only logged by the callers.
     */
    private static boolean ensureDirectory(String targetDirectory) {
        File destination = new File(targetDirectory);
        if (destination.exists()) {
            return true;
        }
        return destination.mkdirs();
    }

    /**
     * Trim data have space string
     *
     * @return String Data trim space
     */
    public static String trimWhitespace(String source) {
        int len = source.length();
        int index = 0;
        char[] value = source.toCharArray();

        while ((index < len) && (value[index] <= ' ' || value[index] == 0x3000)) {
            index++;
        }
        while ((index < len) && (value[len - 1] <= ' ' || value[len - 1] == 0x3000)) {
            len--;
        }
        return (index > 0) || (len < source.length()) ? source.substring(index, len) : source;
    }

    /**
     * En bản chất hàm này chỉ có thể thay thế những ký tự này :
     * "\\", "/", ":", ",", "*", "?", "\"", "<", ">", "|", "."
     * thành "_".
     */
    public static final String sanitizeFileName(String name) {
        // A null or empty name gives an empty string. The period is replaced too, so a title
        // cannot bring its own extension-like segment into the name.
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        // \\ 	Backslash
        // / 	Forward slash
        // : 	Colon
        // , 	Comma
        // * 	Asterisk
        // ? 	Question mark
        // " 	Quotation mark
        // < 	Left angle bracket
        // > 	Right angle bracket
        // | 	Vertical bar
        // . 	Period
        return name.replace("\\", "_")
                .replace("/", "_")
                .replace(":", "_")
                .replace(",", "_")
                .replace("*", "_")
                .replace("?", "_")
                .replace("\"", "_")
                .replace("<", "_")
                .replace(">", "_")
                .replace("|", "_")
                .replace(".", "_");
    }

    /**
     * ASCII a to z are left as they are. Every other char is replaced by the first char of its
     * upper-case form, so other letters with a case change while digits and symbols stay the same.
     */
    public static final String toUpperCaseLetters(String name) {
        if (!TextUtils.isEmpty(name)) {
            final StringBuilder builder = new StringBuilder(name);
            for (int i = 0; i < builder.length(); i++) {
                char ch = builder.charAt(i);
                if (ch >= 'a' && ch <= 'z') {

                } else {
                    builder.setCharAt(i, String.valueOf(ch).toUpperCase().charAt(0));
                }
            }
            name = builder.toString();
        }

        return name;
    }

    // shortens to 40 characters (applyLengthLimit) or 40 bytes, ending with an ellipsis
    private static String truncateToBytes(String result, boolean applyLengthLimit) {
        // The guard always counts bytes; the loop counts chars when applyLengthLimit is true. With
        // bytes, a 45-char ASCII name ends as 37 chars plus the ellipsis, which is 40 bytes.
        if (40 < result.getBytes().length) {
            while ((applyLengthLimit ? result.length() : result.getBytes().length) > 40) {
                if (result.lastIndexOf(ELLIPSIS) == result.length() - 1) {
                    result = result.substring(0, result.length() - 1);
                }
                result = result.substring(0, result.length() - 1) + ELLIPSIS;
            }
        }

        return result;
    }

    /**
     * Shortens first so that first and second together fit in 40 bytes; second is never cut. Each
     * pass drops the last char (the ellipsis after the first pass), then swaps one more char for
     * an ellipsis. For 40 ASCII chars plus "-03", passes give 41, 40, 39, 38, then 37 bytes, so
     * the result is 34 chars, an ellipsis and "-03", which is 40 bytes.
     */
    private static String concatWithinLimit(String first, String second, boolean applyLengthLimit) {
        int firstSize = first.getBytes().length;
        int secondSize = second.getBytes().length;
        if (40 < firstSize + secondSize) {
            while ((applyLengthLimit ? first.length() : first.getBytes().length) >
                    40 - secondSize) {
                first = first.substring(0, first.length() - 1);
                if (first.lastIndexOf(ELLIPSIS) == first.length() - 1) {
                    first = first.substring(0, first.length() - 1);
                }
                first = first.substring(0, first.length() - 1) + ELLIPSIS;
            }
        }

        return first + second;
    }

    /**
     * A path counts as a separate volume only if StatFs reports nonzero totals for both it and
     * primary storage, and both its free and total sizes differ from primary storage. A path
     * StatFs cannot read reports 0, so it is rejected.
     */
    private static boolean isValidDownloadVolume(String path) {
        boolean valid = false;
        if (!TextUtils.isEmpty(path)) {
            String internal = Environment.getExternalStorageDirectory()
                    .getPath();

            long extFreeSize = getAvailableBytes(path);
            long extTotalSize = getTotalBytes(path);
            long intFreeSize = getAvailableBytes(internal);
            long intTotalSize = getTotalBytes(internal);

            if (intTotalSize != 0 && extTotalSize != 0) {
                if (extFreeSize != intFreeSize && extTotalSize != intTotalSize) {
                    valid = true;
                }
            } else {
                valid = false;
            }
        }

        return valid;
    }

    private static long getAvailableBytes(String directory) {
        long availableBytes = 0;
        try {
            StatFs stat = new StatFs(directory);
            // blockSize is held as a long, so the product is computed in long arithmetic. Large
            // volumes cannot overflow int here.
            long blockSize = stat.getBlockSize();
            availableBytes = stat.getAvailableBlocks() * blockSize;
        } catch (Exception e) {
            Logger.logWarningException("DownloadUtil", e);
        }
        return availableBytes;
    }

    private static long getTotalBytes(String directory) {
        long totalBytes = 0;
        try {
            StatFs stat = new StatFs(directory);
            long blockSize = stat.getBlockSize();
            totalBytes = stat.getBlockCount() * blockSize;
        } catch (Exception e) {
            Logger.logWarningException("DownloadUtil", e);
        }
        return totalBytes;
    }

}
