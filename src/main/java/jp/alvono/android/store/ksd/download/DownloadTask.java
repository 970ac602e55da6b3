/*
 * Downloads purchased or cloud content for a queue of DownloadInfo entries on a worker thread and
 * reports each outcome to a listener and the analytics tracker. For each entry, download() logs in
 * or refreshes the session and signs in when the entry asks for it. Cloud entries then get a
 * device-rights check, and the API returns either a file URL or, for albums, a track list. The
 * file URL is followed through at most five XML redirect documents, streamed to disk and checked
 * for length. The file is then scanned into the media library, and download() waits on a latch
 * until the bound scanner service reports back. State shared across threads (currentInfo,
 * cancelled, targetFile, scanLatch, scanFailed and the static pendingFile/backupFile) ties these
 * steps together, and failures are reported as integer codes that errorCodeName turns into labels.
 */
package jp.alvono.android.store.ksd.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

import jp.alvono.android.lib.recometalibrary.IMediaScannerCallbackLitener;
import jp.alvono.android.lib.recometalibrary.IMediaScannerService;
import jp.alvono.android.lib.recometalibrary.provider.MediaLibraryHelper;
import jp.alvono.android.lib.recometalibrary.scanner.MediaScannerService;
import jp.alvono.android.store.R;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.response.data.ResultStatus;
import jp.alvono.android.store.conn.appfront.v2.request.AppFrontRequest;
import jp.alvono.android.store.conn.appfront.v2.request.CloudDevicesRequest;
import jp.alvono.android.store.conn.appfront.v2.request.ContentUrlRequest;
import jp.alvono.android.store.conn.appfront.v2.request.DeviceRegisterRequest;
import jp.alvono.android.store.conn.appfront.v2.request.DownloadUrlRequest;
import jp.alvono.android.store.conn.appfront.v2.response.CloudDownloadErrorResponse;
import jp.alvono.android.store.conn.appfront.v2.response.DeviceCheckResponse;
import jp.alvono.android.store.conn.appfront.v2.response.DeviceResponse;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.TrackDetailResponse;
import jp.alvono.android.store.conn.appfront.v2.response.TrackResponse2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.conn.core.url.NetworkClient;
import jp.alvono.android.store.conn.core.url.StringRequest;
import jp.alvono.android.store.conn.core.url.UrlResponse;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.fragment.KsdFragment;
import jp.alvono.android.store.ksd.KsdStateManager;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.media.ArtistIdCache;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.cache.LocalTrackStore;
import jp.alvono.android.store.media.cache.VideoLibrary;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.MediaUtils;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Listener callbacks and queue access are guarded by the task's own monitor, so setListener,
 * cancelDownload and the notify methods never interleave.
 */
public class DownloadTask extends Thread {

    private static final String TAG = "Downloader";

    private Context context;
    private DownloadListener listener;
    private LoginHelper apiClient;
    private AnalyticsTracker tracker;
    /**
     * FIFO of entries to process; the constructor seeds it with one entry, run() polls it and
     * cancelDownload removes from it, both while holding the lock.
     */
    private LinkedList<DownloadInfo> queue = new LinkedList<>();
    private DownloadInfo currentInfo;
    /**
     * Set only by cancelDownload for the current entry. download() checks it at fixed points and
     * between chunks, and run() stops taking further queued entries once it is true.
     */
    private boolean cancelled = false;
    /**
     * Output file of the current download; the service connection and scanner callbacks read it
     * from other threads to name the file to scan and verify.
     */
    private File targetFile;
    /**
     * Recreated with a count of one for each download; download() blocks on it until onScanFinish
     * counts it down.
     */
    private CountDownLatch scanLatch;
    /**
     * Set by onScanFinish when the scanned path cannot be found in the local library; download()
     * reads it after the latch, and the platform scanner callback may read it too.
     */
    private boolean scanFailed = false;

    /**
     * Bound scanner interface; non-null only between onServiceConnected and
     * unbindMediaScannerService or onServiceDisconnected.
     */
    private IMediaScannerService mediaScannerService;

    /**
     * Shared by all tasks; cleared at the start of each download and, if something sets it
     * meanwhile, deleted when a download completes while a listener is attached and no cancel has
     * been requested.
     */
    public static File pendingFile;
    /**
     * Shared by all tasks; on failure paths restoreFileName renames it back to the target path,
     * and after success it is deleted when it is a different file from the new download.
     */
    public static File backupFile;

    /**
     * Seeding currentInfo here lets cancel() work before run() has polled the entry.
     */
    public DownloadTask(Context context, DownloadInfo info) {
        this.context = context;

        queue.offer(info);
        currentInfo = info;
        initServices();
    }

    private void initServices() {
        apiClient = new LoginHelper(this.context);
        tracker = AnalyticsTracker.getInstance();
    }

    /**
     * Taken under the same lock as every callback, so a callback never sees the listener
     * half-replaced.
     */
    public void setListener(DownloadListener listener) {
        synchronized (this) {
            this.listener = listener;
        }
    }

    /**
     * Reports failureCode for currentInfo rather than for the ids passed in; the listener call is
     * skipped once cancelled, but the analytics event still fires. For example, code 9 is tracked
     * as "ERROR_STORAGE_OUT_OF_SPACE".
     */
    private void notifyFailure(String productId, String detailProductId, int failureCode, Bundle data) {
        synchronized (this) {
            if (!cancelled && listener != null) {
                listener.onFailure(currentInfo, failureCode, data);
            }
        }
        tracker.trackEvent("Downloads", "FAILURE", errorCodeName(failureCode), 0);
    }

    @Override
    public void run() {
        // A cancel of the current entry sets cancelled, so after download() returns the loop exits
        // and any entries still queued are left unprocessed.
        while (!cancelled && !queue.isEmpty()) {
            DownloadInfo info;
            synchronized (this) {
                // Polled under the lock because cancelDownload iterates and removes from the same
                // list while holding it.
                info = queue.poll();
            }

            // Marker entries are taken off the queue without downloading anything.
            if (info != null && !info.isMarker) {
                download(info);
            }
        }
    }

    /**
     * Cancels whichever entry is current, by its product ids.
     */
    public void cancel() {
        cancelDownload(currentInfo.productId, currentInfo.detailProductId);
    }

    /**
     * Returns true when an entry matched. A match on the current entry only raises the flag, and
     * download() stops at its next checkpoint. A match in the queue removes the first such entry,
     * and onCancelled's second argument tells the two cases apart.
     */
    public boolean cancelDownload(String productId, String detailProductId) {
        synchronized (this) {
            DownloadInfo info = null;
            boolean current = false;

            if (currentInfo != null && currentInfo.equals(productId, detailProductId)) {
                cancelled = true;
                current = true;
                info = currentInfo;
            } else {
                for (DownloadInfo item : queue) {
                    if (item.equals(productId, detailProductId)) {
                        // Breaking right after the remove ends the for-each before its iterator
                        // would detect the change and throw ConcurrentModificationException.
                        queue.remove(item);
                        info = item;
                        break;
                    }
                }
            }

            if (info != null) {
                Logger.logDebug(TAG, "cancel accepted");

                if (listener != null) {
                    listener.onCancelled(info, current);
                }
                return true;
            }
            return false;
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Runs one entry through every stage in order: storage check, login, optional sign-in, device
     * check, URL request, redirects, streaming, length check, scan, then completion. Each failure
     * reports one code and returns, so later stages assume the earlier ones succeeded.
     */
    private void download(DownloadInfo info) {
        // Per-entry flags are reset so a scan failure or pending file from the previous entry
        // cannot affect this one.
        cancelled = false;
        scanFailed = false;
        currentInfo = info;
        pendingFile = null;

        Logger.logDebug(TAG, "start download " + info);

        synchronized (this) {
            // Albums get no onStart because they resolve into a track list via onTracksResolved
            // instead of a file.
            if (!info.isAlbum()) {
                if (!cancelled && listener != null) {
                    listener.onStart(currentInfo);
                }
            }
        }

        // Fails with 18 (ERROR_SDCARD_UNMOUNTED) before any network traffic when external storage
        // is not mounted.
        if (!isExternalStorageMounted()) {
            notifyFailure(info.productId, info.detailProductId, 18, null);
            return;
        }

        LoginHelper.LoginResult result;
        // Cloud entries perform a full login; other entries only refresh the existing session.
        if (info.isCloud) {
            result = apiClient.login();
        } else {
            result = apiClient.refreshSession();
        }

        // Results not listed here, such as success, fall through to the sign-in step.
        switch (result) {
            case ERROR_CONNECTION_TIMEOUT:
            case ERROR_SOCKET_TIMEOUT:
            case ERROR_OFFLINE:
            case ERROR_BUSY:
            case ERROR_UNSUPPORTED:
                // When the device is offline the code is forced to -5, which notifyErrorCode maps
                // to 1 (ERROR_CONNECTION_UNAVAILABLE) instead of a timeout or busy code.
                if (!isNetworkConnected()) {
                    apiClient.getLastError().resultCode = -5;
                }
                notifyErrorCode(info, apiClient.getLastError().resultCode, null);
                return;
            case ERROR_FORCE_UPDATE:
            case ERROR_OPTIONAL_UPDATE:
                // The error detail is passed through as the update URL; notifyErrorCode maps -9 to
                // 19 and -10 to 20, each with its own dialog message.
                notifyErrorCode(info, apiClient.getLastError().resultCode, apiClient
                        .getLastError().errorDetail);
                return;
            case ERROR_SERVER_RESPONSE:
            case ERROR_SYSTEM_MAINTENANCE:
            case ERROR_UNSUPPORTED_OS_VERSION:
            case ERROR_UNSUPPORTED_EXCEPTED:
                // Server-side errors copy code, title, message and detail into the bundle keys the
                // listener reads, reported as 6 (ERROR_RESULT_FAILURE).
                Bundle apiBundle = new Bundle();
                apiBundle.putString("key_code", apiClient.getLastError().errorCode);
                apiBundle.putString("key_message",
                        apiClient.getLastError().errorTitle);
                apiBundle.putString("key_description",
                        apiClient.getLastError().errorMessage);
                apiBundle.putString("key_url", apiClient.getLastError().errorDetail);
                notifyFailure(info.productId, info.detailProductId, 6, apiBundle);
                return;
            case ERROR_EXCEPTION:
                // Unexpected login exceptions become 1 when offline and 7 (ERROR_IO) otherwise.
                if (!isNetworkConnected()) {
                    notifyFailure(info.productId, info.detailProductId, 1, null);
                } else {
                    notifyFailure(info.productId, info.detailProductId, 7, null);
                }
                return;
        }

        // ログインが必要な場合はサインインする
        if (!cancelled && info.needLogin) {
            // Sign-in uses the entry's own credentials and is mapped like the login result above,
            // plus a separate code for a rejected account.
            result = apiClient.signIn(info.loginId, info.loginPass, "MAILADDRESS", info.loginExtend);
            switch (result) {
                case ERROR_CONNECTION_TIMEOUT:
                case ERROR_SOCKET_TIMEOUT:
                case ERROR_OFFLINE:
                case ERROR_BUSY:
                case ERROR_UNSUPPORTED:
                    if (!isNetworkConnected()) {
                        apiClient.getLastError().resultCode = -5;
                    }
                    notifyErrorCode(info, apiClient.getLastError().resultCode, null);
                    return;
                case ERROR_FORCE_UPDATE:
                case ERROR_OPTIONAL_UPDATE:
                    notifyErrorCode(info, apiClient.getLastError().resultCode, apiClient
                            .getLastError().errorDetail);
                    return;
                case ERROR_SERVER_RESPONSE:
                case ERROR_SYSTEM_MAINTENANCE:
                case ERROR_UNSUPPORTED_OS_VERSION:
                case ERROR_UNSUPPORTED_EXCEPTED:
                    Bundle apiBundle = new Bundle();
                    apiBundle.putString("key_code", apiClient.getLastError().errorCode);
                    apiBundle.putString("key_message",
                            apiClient.getLastError().errorTitle);
                    apiBundle.putString("key_description",
                            apiClient.getLastError().errorMessage);
                    apiBundle.putString("key_url",
                            apiClient.getLastError().errorDetail);
                    notifyFailure(info.productId, info.detailProductId, 6, apiBundle);
                    return;
                case ERROR_EXCEPTION:
                    if (!isNetworkConnected()) {
                        notifyFailure(info.productId, info.detailProductId, 1, null);
                    } else {
                        notifyFailure(info.productId, info.detailProductId, 7, null);
                    }
                    return;
                case ERROR_ACCOUNT_FAILED:
                    // Rejected credentials are reported as 17 (ERROR_LOGIN_PASSWORD_FAILED) with
                    // the server's error text.
                    Bundle bundle = new Bundle();
                    bundle.putString("key_code", apiClient.getLastError().errorCode);
                    bundle.putString("key_message",
                            apiClient.getLastError().errorTitle);
                    bundle.putString("key_description",
                            apiClient.getLastError().errorMessage);
                    bundle.putString("key_url", apiClient.getLastError().errorDetail);
                    notifyFailure(info.productId, info.detailProductId, 17, bundle);
                    return;
            }
        }

        // Checkpoint so a cancel during login or sign-in stops before any content request.
        if (cancelled) {
            return;
        }

        // FrontSessionを取得
        String sessionId = PreferenceStore.getFrontSession(context);

        // checkDeviceLicense returns true only after it has already reported a failure, so this
        // return needs no notification of its own.
        if (info.isCloud) {
            // クラウド楽曲はデバイスの権利状態を確認する
            if (!info.isFp() && checkDeviceLicense(sessionId)) {
                return;
            }
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The high-quality preference counts only for "SINGLE" products; for example, the
        // preference set with productType "ALBUM" ends up false.
        boolean isHighQuality = sp.getBoolean("key_high_quality", false);
        Logger.logDebug(TAG, "highQuality: " + isHighQuality);
        if (isHighQuality) {
            isHighQuality = "SINGLE".equals(info.productType);
        }
        Logger.logDebug(TAG, "type: " + info.productType);
        AppFrontRequest req;

        // Cloud entries request a content URL with the session and right number; other entries
        // request a download URL with the device id.
        if (info.isCloud) {
            req = new ContentUrlRequest(context, info.downloadUrl, sessionId, info.rightNumber, isHighQuality, info.isVideo());
        } else {
            String deviceId = DeviceInfo.getInstance().getParams().getDeviceId(context);
            req = new DownloadUrlRequest(context, info.downloadUrl, deviceId, isHighQuality, info.isVideo());
        }
        // Entries started from a purchase add a fixed affiliate value to the request.
        if (info.fromPurchase) {
            req.addAffiliate("5099010026");
        }

        String url = null;
        ApiResult apiResult = AppFrontApiHelper.request(context, req, 600000, 600000);
        // Both response types carry either a track list or a file URL; an album with a track list
        // is expanded into per-track entries for the listener, and no file is downloaded for it.
        if (apiResult instanceof TrackDetailResponse) {
            TrackDetailResponse response = (TrackDetailResponse) apiResult;

            if (info.isAlbum() && response.getTracks() != null) {
                ArrayList<DownloadInfo> infoArray = new ArrayList<>();
                for (Track2 track : response.getTracks()) {
                    infoArray.add(toDownloadInfo(track));
                }

                if (!cancelled && listener != null) {
                    listener.onTracksResolved(info, infoArray);
                }
                return;
            } else {
                url = response.getUrl();
            }
        } else if (apiResult instanceof TrackResponse2) {
            TrackResponse2 response = (TrackResponse2) apiResult;

            if (info.isAlbum() && response.getTracks() != null) {
                ArrayList<DownloadInfo> infoArray = new ArrayList<>();
                for (Track2 track : response.getTracks()) {
                    infoArray.add(toDownloadInfo(track));
                }

                if (!cancelled && listener != null) {
                    listener.onTracksResolved(info, infoArray);
                }
                return;
            } else {
                url = response.getMusicFileUrl();
            }
        } else if (apiResult instanceof FailureResponse) {
            // An API-level failure is reported as 12 or 6 by notifyResultFailure.
            notifyResultFailure(info, (FailureResponse) apiResult);
            return;
        } else if (apiResult instanceof ApiError) {
            ApiError error = (ApiError) apiResult;
            // Offline is again forced to -5 so notifyErrorCode reports 1.
            if (!isNetworkConnected()) {
                error.setStatusCode(-5);
            }
            notifyApiError(info, error);
            return;
        } else {
            // Any other result type is reported as 0 (ERROR_UNKNOWN).
            notifyFailure(info.productId, info.detailProductId, 0, null);
            return;
        }

        // Checkpoint so a cancel during the URL request stops before the file connection.
        if (cancelled) {
            return;
        }

        Logger.logDebug(TAG, "download " + url);

        NetworkClient client;
        StringRequest fileRequest;
        UrlResponse response;

        // The first request goes to the URL from the API; later iterations replace it with
        // redirect targets.
        fileRequest = new StringRequest(url);
        client = new NetworkClient(context);
        client.enableKeepAlive();

        // URLを取得し、コンテントを実際にダウンロード
        InputStream input = null;
        BufferedOutputStream output = null;
        response = null;
        long contentLength = 0;
        int count = 0;
        // Tracks the streaming phase for the IOException handler: -1 before streaming, 2 between a
        // read and its write, 1 otherwise. An IOException during reading therefore maps to 25 and
        // one during writing to 26.
        int errorState = -1;
        String mimeType = null;
        // Set when a cancel is noticed mid-stream, so cleanup runs after the finally block has
        // closed the streams.
        boolean aborted = false;

        try {
            // リダイレクトは最大5回まで辿る
            while (count < 5) {
                // download URLからファイルのURLを取得
                apiResult = client.execute(context, fileRequest);
                // The client may return a response, an API error, or something else, and each
                // non-response ends the download with a report.
                if (apiResult instanceof UrlResponse) {
                    response = (UrlResponse) apiResult;
                } else if (apiResult instanceof ApiError) {
                    notifyApiError(info, (ApiError) apiResult);
                    return;
                } else {
                    notifyFailure(info.productId, info.detailProductId, 0, null);
                    return;
                }
                int statusCode = response.getStatusCode();
                String contentType = response.getContentType();

                Logger.logDebug(TAG, "statusCode = " + statusCode);
                Logger.logDebug(TAG, "Content-Type = " + contentType);

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    if (contentType != null
                            && Pattern.compile(".*/xml").matcher(contentType).find()) {
                        url = resolveRedirectUrl(info, response);
                        // An empty URL means resolveRedirectUrl has already reported the failure,
                        // or got a redirect without a target.
                        if (TextUtils.isEmpty(url)) {
                            return;
                        } else {
                            // redirectと判断したときのみもう1ループ
                            count++;
                            fileRequest = new StringRequest(url);
                            continue;
                        }
                    } else {
                        break;
                    }
                } else {
                    // A non-200 status is tolerated only with an XML status document; any other
                    // body is reported as 5 (ERROR_CONTENT_TYPE_INVALID).
                    if (contentType != null && Pattern.compile(".*/xml").matcher(contentType).find()) {
                        url = resolveRedirectUrl(info, response);
                        if (TextUtils.isEmpty(url)) {
                            return;
                        } else {
                            // redirectと判断したときのみもう1ループ
                            count++;
                            fileRequest = new StringRequest(url);
                            continue;
                        }
                    } else {
                        notifyFailure(info.productId, info.detailProductId, 5, null);
                        return;
                    }
                }
            }

            // count reaches 5 only after five successive redirects; for example, five XML
            // redirects in a row end here as 0 (ERROR_UNKNOWN) without a sixth request.
            if (count >= 5) {
                notifyFailure(info.productId, info.detailProductId, 0, null);
                return;
            }

            // The content type goes into buildFilePath's file-name argument and later into the
            // platform scanner call.
            mimeType = response.getContentType();
            String filePath = buildFilePath(info, mimeType);
            contentLength = response.getContentLength();
            targetFile = new File(filePath);

            // check size
            if (!hasEnoughSpace(targetFile, contentLength)) {
                restoreFileName(filePath, backupFile);
                notifyFailure(info.productId, info.detailProductId, 9, null);
                return;
            }

            // ダウンロード
            byte[] tmp = new byte[8192];
            long total = 0;
            int len, progress;
            int progressSent = 0;

            // createNewFile runs only when the file is missing; an existing file at the path is
            // simply overwritten by the output stream below.
            if (!targetFile.exists() && !targetFile.createNewFile()) {
                Logger.logDebug(TAG, "file create failed.");
                if (targetFile.exists()) {
                    targetFile.delete();
                }
                Bundle bundle = new Bundle();
                bundle.putString("key_filepath", targetFile.getAbsolutePath());
                restoreFileName(filePath, backupFile);
                notifyFailure(info.productId, info.detailProductId, 11, bundle);
                return;
            }

            // open the input stream
            input = response.getInputStream();
            output = new BufferedOutputStream(new FileOutputStream(targetFile));
            errorState = 1;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = input.read(tmp)) > 0) {
                // Checked per chunk; the chunk just read is dropped, and aborted triggers file
                // cleanup after the streams are closed.
                if (cancelled) {
                    aborted = true;
                    break;
                }

                total += len;
                errorState = 2;
                // Truncated percentage of the announced length; for example, 4096 bytes of 8192
                // gives 50.
                progress = (int)((double)total / contentLength * 100);

                synchronized (this) {
                    // Only an increase is sent, so each whole percentage reaches the listener at
                    // most once; 1.2% and then 1.9% both truncate to 1 and produce a single
                    // callback.
                    if (progressSent < progress && listener != null && !cancelled) {
                        progressSent = progress;
                        listener.onProgress(info, progress, false);
                    }
                }

                output.write(tmp, 0, len);
                errorState = 1;
            }
        } catch (SocketTimeoutException e) {
            Logger.logWarningException(TAG, e);

            if (targetFile != null) {
                String s = targetFile.getAbsolutePath();
                deleteFile(targetFile);
                restoreFileName(s, backupFile);
            }

            // Socket timeout is reported as 3 (ERROR_SOCKET_TIMEOUT).
            notifyFailure(info.productId, info.detailProductId, 3, null);
            return;
        } catch (FileNotFoundException e) {
            Logger.logWarningException(TAG, e);

            if (targetFile != null) {
                String s = targetFile.getAbsolutePath();
                deleteFile(targetFile);
                restoreFileName(s, backupFile);
            }

            Bundle bundle = new Bundle();
            bundle.putString("key_filepath", targetFile != null ? targetFile.getAbsolutePath() : null);
            // The failing path goes to the listener with code 10 (ERROR_FILE_NOT_FOUND).
            notifyFailure(info.productId, info.detailProductId, 10, bundle);
            return;
        } catch (IllegalStateException e) {
            Logger.logWarningException(TAG, e);

            if (targetFile != null) {
                String s = targetFile.getAbsolutePath();
                deleteFile(targetFile);
                restoreFileName(s, backupFile);
            }

            // Reported as 13 (ERROR_ILLEGAL_STATE).
            notifyFailure(info.productId, info.detailProductId, 13, null);
            return;
        } catch (IOException e) {
            Logger.logWarningException(TAG, e);

            if (targetFile != null) {
                String s = targetFile.getAbsolutePath();
                deleteFile(targetFile);
                restoreFileName(s, backupFile);
            }

            // Causes are checked in priority order: offline gives 1, a space shortage gives 9, and
            // otherwise the streaming phase picks 25, 26 or 7.
            if (!isNetworkConnected()) {
                notifyFailure(info.productId, info.detailProductId, 1, null);
            } else {
                // Space is checked again because a write error can come from the disk filling up
                // during the download.
                if (contentLength > 0 && !hasEnoughSpace(targetFile, contentLength)) {
                    notifyFailure(info.productId, info.detailProductId, 9, null);
                } else {
                    if (errorState == 1) {
                        notifyFailure(info.productId, info.detailProductId, 25, null);
                    } else if (errorState == 2) {
                        notifyFailure(info.productId, info.detailProductId, 26, null);
                    } else {
                        notifyFailure(info.productId, info.detailProductId, 7, null);
                    }
                }
            }
            return;
        } finally {
            // Runs on every exit from the try, including the early returns, so streams and
            // connections are released whichever way the download ended.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
            if (output != null) {
                try {
                    output.flush();
                } catch (IOException ignored) {
                }
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
            if (response != null) {
                try {
                    response.disconnect();
                } catch (IOException ignored) {}
            }
            client.disconnectNow();
        }

        // A cancelled download removes its partial file and restores the backup without a failure
        // report, since onCancelled was already sent.
        if (aborted) {
            String s = targetFile.getAbsolutePath();
            deleteFile(targetFile);
            restoreFileName(s, backupFile);
            return;
        }

        Logger.logDebug(TAG, "content length: " + contentLength);
        Logger.logDebug(TAG, "file length   : " + targetFile.length());

        // For example, a Content-Length of 5,000,000 with 4,999,000 bytes written deletes the file
        // and reports 14 (ERROR_FILE_SIZE_MISMATCHED).
        if (targetFile.length() != contentLength) {
            String s = targetFile.getAbsolutePath();
            targetFile.delete();
            restoreFileName(s, backupFile);
            notifyFailure(info.productId, info.detailProductId, 14, null);
            return;
        }

        // The final progress call is the only one with updateUri set to true.
        synchronized (this) {
            if (!cancelled && listener != null) {
                listener.onProgress(info, 100, true);
            }
        }

        // A fresh latch per download, counted down by onScanFinish once the scanner service
        // reports the file.
        scanLatch = new CountDownLatch(1);

        // Forward-locked files skip the platform scanner. For the others, if scanFailed is already
        // set when the platform scan completes, the file and its media store row are removed.
        if (info.forwardLock == false) {
            // 標準のメディアスキャナにも登録する
            MediaScannerConnection.scanFile(context, new String[]
                    {
                        targetFile.getAbsolutePath()
                    }, new String[]
                    {
                        mimeType
                    }, new MediaScannerConnection.OnScanCompletedListener() {

                @Override
                public void onScanCompleted(String path, Uri uri) {
                    if (scanFailed) {
                        String s = targetFile.getAbsolutePath();
                        deleteFile(targetFile);
                        restoreFileName(s, backupFile);

                        // メディアライブラリから削除する
                        if (uri != null) {
                            context.getContentResolver().delete(uri, null, null);
                        }
                    }
                }
            });
        }

        // onServiceConnected registers the callback and starts the scan; the download thread
        // continues only after onScanFinish counts down the latch.
        bindMediaScannerService(targetFile.getAbsolutePath());

        try {
            // An interrupt simply ends the wait, and the flow continues to unbind.
            scanLatch.await();
        } catch (InterruptedException e) {
        }

        unbindMediaScannerService();

        // A file the library could not find after scanning is deleted and reported as 26
        // (ERROR_IO_WRITE).
        if (scanFailed) {
            String s = targetFile.getAbsolutePath();
            deleteFile(targetFile);
            restoreFileName(s, backupFile);
            notifyFailure(info.productId, info.detailProductId, 26, null);
            return;
        }

        // check old file
        if (backupFile != null && targetFile.exists() && !targetFile.equals(backupFile)) {
            // Reached only when the backup is a different file from the new download, so the older
            // copy is removed; when both are the same path nothing is deleted.
            Logger.logWarning(TAG, "deleted old file " + backupFile.getAbsolutePath());
            deleteFile(backupFile);
        }

        MediaUtils.broadcastLibraryUpdate(context);

        // リスナーへ通知
        synchronized (this) {
            if (!cancelled && listener != null) {
                // Cleanup and state updates happen only when the completion is actually delivered,
                // meaning a listener is attached and no cancel has been requested.
                if(pendingFile != null){
                    deleteFile(pendingFile);
                }
                KsdStateManager manager = KsdStateManager.getInstance();
                // The finished entry leaves the shared state manager, and once no entries remain
                // the fragment's started flag is cleared.
                manager.removeEntry(currentInfo.productId, currentInfo.detailProductId);
                if (manager.countEntries() <= 0) {
                    KsdFragment.isDownloadStarted = false;
                }
                listener.onComplete(currentInfo, targetFile.getAbsolutePath());
            }
        }
        // Success is tracked even when the listener call above was skipped.
        tracker.trackEvent("Downloads", "SUCCESS", null, 1);
    }

    /**
     * Only binds; the scan itself starts from onServiceConnected once the binding is established.
     */
    private void bindMediaScannerService(String path) {
        Logger.logDebug(TAG, "startMediaScannerService()");

        // メディアスキャナサービスにアクセス
        Intent intent = new Intent(context, MediaScannerService.class);
        context.bindService(intent, scannerConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Does nothing if the service never connected; the callback is unregistered before unbinding
     * and the reference is cleared so a second call is harmless.
     */
    public void unbindMediaScannerService() {
        // メディアスキャナサービスにアクセスしていた場合
        if (mediaScannerService != null) {
            try {
                // コールバックの登録を解除
                mediaScannerService.unregeisterCallback(scannerCallback);
            } catch (RemoteException e) {
                Logger.logWarningException(TAG, e);
            }

            context.unbindService(scannerConnection);
            mediaScannerService = null;
        }
    }

    /**
     * Null or missing files are ignored; the debug line is logged only when the delete succeeds.
     */
    private void deleteFile(File file) {
        if (file != null && file.exists()) {
            // ファイルを削除
            if (file.delete()) {
                Logger.logDebug(TAG, "file deleted.");
            }
        }
    }

    /**
     * Renames the backup file to newPath only if nothing occupies that path. For example, after a
     * failed download's partial file is deleted, the backup moves back into place; if the partial
     * file still exists, the rename is skipped.
     */
    private void restoreFileName(String newPath, File file) {
        if (file != null && file.exists() && !TextUtils.isEmpty(newPath)) {
            File newFile = new File(newPath);
            if (!newFile.exists()) {
                file.renameTo(newFile);
            }
            Logger.logDebug(TAG, "restore file name.");
        }
    }

    /**
     * Android delivers these callbacks on the main thread while the download thread waits on
     * scanLatch.
     */
    private ServiceConnection scannerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mediaScannerService = IMediaScannerService.Stub.asInterface(service);

            try {
                if (mediaScannerService != null) {
                    // コールバックの登録
                    mediaScannerService.registerCallback(scannerCallback);
                }
                // The callback is registered before the scan is started, so it is in place to
                // receive the finish event.
                Intent intent = new Intent(context, MediaScannerService.class);
                intent.setAction(MediaScannerService.ACTION_SCANSTART);
                intent.putExtra("jp.alvono.android.lib.media.extra.filepath",
                        targetFile.getAbsolutePath());
                context.startService(intent);

            } catch (RemoteException e) {
                Logger.logError(TAG, e.getMessage());
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the reference so unbindMediaScannerService will not unbind a connection that
            // is already gone.
            if (mediaScannerService != null) {
                try {
                    // コールバックの解除
                    mediaScannerService.unregeisterCallback(scannerCallback);
                } catch (RemoteException e) {
                    Logger.logError(TAG, e.getMessage());
                }
                mediaScannerService = null;
            }
        }
    };

    /**
     * Parses the XML status body. A "redirect" result returns the next URL. Any other result
     * reports 6 with the server's code and message, while a parse error reports 8 and a read error
     * 7. After reporting it returns null, and the response is disconnected in every case.
     */
    private String resolveRedirectUrl(DownloadInfo info, UrlResponse res) {
        String url;
        int errorCode = 6;
        CloudDownloadErrorResponse resp = new CloudDownloadErrorResponse(context, res.getHeaderFields());
        Bundle bundle = null;

        try {
            Logger.logDebug(TAG, "download response:");
            resp.parseConnection(res.getConnection());

            ResultStatus status = resp.getResult();
            if ("redirect".equals(status.result)) {
                url = status.url;
                return url;
            } else {
                bundle = new Bundle();
                bundle.putString("key_code", status.code);
                bundle.putString("key_message", status.message);
                bundle.putString("key_url", null);
            }
        } catch (XmlPullParserException e) {
            Logger.logWarningException(TAG, e);
            errorCode = 8;
        } catch (IOException e) {
            Logger.logWarningException(TAG, e);
            errorCode = 7;
        } finally {
            if (res != null) {
                try {
                    res.disconnect();
                } catch (IOException ignored) {}
            }
        }

        notifyFailure(info.productId, info.detailProductId, errorCode, bundle);
        return null;
    }

    /**
     * Every callback is made from the download thread while holding the task's lock.
     */
    interface DownloadListener {
        public void onStart(DownloadInfo info);

        public void onFailure(DownloadInfo info, int failureCode, Bundle data);

        public void onProgress(DownloadInfo info, int progress, boolean updateUri);

        public void onComplete(DownloadInfo info, String path);

        public void onCancelled(DownloadInfo info, boolean current);

        public void onTracksResolved(DownloadInfo info, List<DownloadInfo> tracks);
    }

    /**
     * Runs on a binder thread; onScanFinish decides scan success by looking the file up in the
     * local library rather than trusting the scanner.
     */
    private final IMediaScannerCallbackLitener scannerCallback = new IMediaScannerCallbackLitener.Stub() {

        @Override
        public void onProgressUpdate(int progress, int max) throws RemoteException {
        }

        @Override
        public void onScanStart() throws RemoteException {
            Logger.logDebug(TAG, "onScanStart()");
        }

        @Override
        public void onScanFinish(int resultCode) throws RemoteException {
            Logger.logDebug(TAG, "scan complete");

            // 確実にデータが追加されているか確認
            MediaParcelable media;
            // The library lookup is chosen by the current entry's product type.
            if (isVideo()) {
                media = new VideoLibrary(context).getVideoByPath(targetFile.getAbsolutePath());
            } else {
                media = new LocalTrackStore(context).getTrackByPath(targetFile.getAbsolutePath(),
                        false);
            }

            // Either branch counts down the latch, so the waiting download thread always resumes
            // once the finish event arrives.
            if (media == null) {
                scanFailed = true;
                if (scanLatch != null) {
                    scanLatch.countDown();
                }
            } else {
                // artist idを書き込む
                if (!TextUtils.isEmpty(media.getArtistId())
                        && !TextUtils.isEmpty(currentInfo.artistId)) {
                    try {
                        MediaLibraryHelper.updateRcArtistId(context,
                                Long.valueOf(media.getArtistId()), currentInfo.artistId);
                    } catch (NumberFormatException e) {
                        Logger.logWarningException(TAG, e);
                    }
                }
                // Caches the artist name under its normalized key.
                if (!TextUtils.isEmpty(media.getArtistName())) {
                    ArtistIdCache.addValue(
                            MediaUtils.normalizeKey(media.getArtistName(), false),
                            media.getArtistName());
                }

                if (scanLatch != null) {
                    scanLatch.countDown();
                }
            }
        }
    };

    /**
     * Uses the error's status code and URL; the URL becomes the update link for codes -9 and -10.
     */
    private void notifyApiError(DownloadInfo info, ApiError error) {
        notifyErrorCode(info, error.getStatusCode(), error.getUrl());
    }

    // APIのステータスをダウンロードのエラーコードに変換して通知する
    private void notifyErrorCode(DownloadInfo info, int errorCode, String url) {
        int errorState;
        Bundle bundle = null;

        switch (errorCode) {
            case -98:
                errorState = 0;
                break;
            case -11:
                errorState = 24;
                break;
            case -10:
                errorState = 20;
                bundle = new Bundle();
                bundle.putString("key_message",
                        context.getString(R.string.dialog_message_error_optional_update));
                bundle.putString("key_url", url);
                break;
            case -9:
                errorState = 19;
                bundle = new Bundle();
                bundle.putString("key_message",
                        context.getString(R.string.dialog_message_error_force_update));
                bundle.putString("key_url", url);
                break;
            case -7:
                errorState = 8;
                break;
            case -6:
                errorState = 0;
                break;
            case -5:
                errorState = 1;
                break;
            case -4:
                errorState = 5;
                break;
            case -3:
                errorState = 0;
                break;
            case -2:
                errorState = 2;
                break;
            case -1:
                errorState = 3;
                break;
            default:
                errorState = 0;
                break;
        }

        synchronized (this) {
            if (!cancelled && listener != null) {
                listener.onFailure(currentInfo, errorState, bundle);
            }
        }
        tracker.trackEvent("Downloads", "FAILURE", errorCodeName(errorState), 0);
    }

    /**
     * A MEMS error is reported as 12 (ERROR_NEED_LOGIN) and any other failure as 6; both carry the
     * same four bundle keys.
     */
    private void notifyResultFailure(DownloadInfo info, FailureResponse response) {
        if (response.isMemsError()) {
            Bundle bundle = new Bundle();
            bundle.putString("key_code", response.getCode());
            bundle.putString("key_message", response.getMessage());
            bundle.putString("key_description", response.getDescription());
            bundle.putString("key_url", response.getUrl());
            notifyFailure(info.productId, info.detailProductId, 12, bundle);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("key_code", response.getCode());
            bundle.putString("key_message", response.getMessage());
            bundle.putString("key_description", response.getDescription());
            bundle.putString("key_url", response.getUrl());
            notifyFailure(info.productId, info.detailProductId, 6, bundle);
        }
    }

    /**
     * Forward-locked content goes to the media directory; other content goes to a directory built
     * from product type, artist, album and disc. The second argument receives the response's
     * content type.
     */
    private String buildFilePath(DownloadInfo info, String fileName) {
        String dirPath = null;
        if (info.forwardLock) {
            dirPath = DownloadFileUtil.getMediaDirectory(context);
        } else {
            dirPath = DownloadFileUtil.getDownloadDirectory(context, info.productType,
                    info.artistName, info.albumName, info.discNumber);
        }

        return DownloadFileUtil.buildTrackFilePath(dirPath, info.trackName, info.trackNumber,
                info.productType, fileName, info, context);
    }

    /**
     * Returns false when the announced size is at least the free space. For example, 1000 free
     * blocks of 4096 bytes give 4,096,000, so exactly 4,096,000 bytes fails. A missing parent
     * directory is measured at the external download root. A null parent returns false, and an
     * IllegalArgumentException from StatFs is logged and counted as enough space.
     */
    private boolean hasEnoughSpace(File file, long remaining) {
        try {
            File parentFile = file.getParentFile();
            if(parentFile == null){
                return false;
            }

            String path = null;
            if (!parentFile.exists()) {
                path = DownloadFileUtil.getExternalDownloadRoot(context);
            } else {
                path = parentFile.getAbsolutePath();
            }
            Logger.logDebug(TAG, "check size: " + path);

            StatFs stat = new StatFs(path);
            long size = stat.getBlockSize();
            long available = size * stat.getAvailableBlocks();
            Logger.logDebug(TAG, "available :" + available);

            // check size
            if (remaining >= available) {
                return false;
            }
        } catch (IllegalArgumentException e) {
            Logger.logErrorException(TAG, e);
        }
        return true;
    }

    /**
     * Compares the current entry's product type with "VIDEO"; false when there is no current
     * entry.
     */
    private boolean isVideo() {
        boolean video = false;
        if (currentInfo != null) {
            if ("VIDEO".equals(currentInfo.productType)) {
                video = true;
            }
        }

        return video;
    }

    public DownloadInfo getCurrentInfo() {
        return currentInfo;
    }

    /**
     * No active network counts as disconnected.
     */
    private boolean isNetworkConnected() {
        final ConnectivityManager cm = (ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        final NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null) {
            return false;
        }
        return netInfo.isConnected();
    }

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * Maps the failure codes used in this class to labels for analytics; unknown values give
     * "UNDEFINED(n)", for example "UNDEFINED(99)".
     */
    public static String errorCodeName(int errorCode) {
        String string = null;
        switch (errorCode) {
            case 0:
                string = "ERROR_UNKNOWN";
                break;
            case 1:
                string = "ERROR_CONNECTION_UNAVAILABLE";
                break;
            case 2:
                string = "ERROR_CONNECTION_TIMEOUT";
                break;
            case 3:
                string = "ERROR_SOCKET_TIMEOUT";
                break;
            case 4:
                string = "ERROR_SERVER_RESPONSE";
                break;
            case 5:
                string = "ERROR_CONTENT_TYPE_INVALID";
                break;
            case 6:
                string = "ERROR_RESULT_FAILURE";
                break;
            case 7:
                string = "ERROR_IO";
                break;
            case 8:
                string = "ERROR_XML_PARSE";
                break;
            case 9:
                string = "ERROR_STORAGE_OUT_OF_SPACE";
                break;
            case 10:
                string = "ERROR_FILE_NOT_FOUND";
                break;
            case 11:
                string = "ERROR_FILE_CREATE";
                break;
            case 12:
                string = "ERROR_NEED_LOGIN";
                break;
            case 13:
                string = "ERROR_ILLEGAL_STATE";
                break;
            case 14:
                string = "ERROR_FILE_SIZE_MISMATCHED";
                break;
            case 15:
                string = "ERROR_ABOARTED";
                break;
            case 16:
                string = "ERROR_HTTP_PARSE";
                break;
            case 17:
                string = "ERROR_LOGIN_PASSWORD_FAILED";
                break;
            case 18:
                string = "ERROR_SDCARD_UNMOUNTED";
                break;
            case 19:
                string = "ERROR_FORCE_UPDATE";
                break;
            case 20:
                string = "ERROR_OPTIONAL_UPDATE";
                break;
            case 21:
                string = "ERROR_CLOUD_DEVICE_DELETE";
                break;
            case 22:
                string = "ERROR_CLOUD_DEVICE_UPPER_LIMIT";
                break;
            case 23:
                string = "ERROR_CLOUD_DEVICE_OTHERS_USE";
                break;
            case 24:
                string = "ERROR_UNSUPPORTED_DEVICE";
                break;
            case 25:
                string = "ERROR_IO_READ";
                break;
            case 26:
                string = "ERROR_IO_WRITE";
                break;
            default:
                string = "UNDEFINED(" + errorCode + ")";
        }
        return string;
    }

    // デバイスの権利状態を確認し、エラーを通知した場合はtrueを返す
    private boolean checkDeviceLicense(String sessionId) {
        // Asks the server for this device's rights. Rights already granted, or no device info at
        // all, fall through to false, so the download continues.
        CloudDevicesRequest devicesRequest = new CloudDevicesRequest(context, sessionId, false);
        ApiResult apiResult = AppFrontApiHelper.request(context, devicesRequest);
        if (apiResult instanceof DeviceResponse) {
            jp.alvono.android.store.conn.appfront.v2.response.data.DeviceInfo deviceInfo = ((DeviceResponse) apiResult).getDeviceInfo();
            if (deviceInfo != null && !deviceInfo.isRightsStatus()) {
                // A register action attempts registration, and only a confirmed registration lets
                // the download continue; a refusal reports 0 and a failure response or API error
                // is reported like the URL request.
                if (deviceInfo.isRegisterAction()) {
                    // デバイス情報を登録リクエスト
                    DeviceRegisterRequest registerRequest = new DeviceRegisterRequest(context, sessionId, false);
                    apiResult = AppFrontApiHelper.request(context, registerRequest);
                    if (apiResult instanceof DeviceCheckResponse) {
                        if (!((DeviceCheckResponse) apiResult).isRegistered()) {
                            notifyFailure(currentInfo.productId, currentInfo.detailProductId, 0, null);
                            return true;
                        }
                    } else if (apiResult instanceof FailureResponse) {
                        notifyResultFailure(currentInfo, (FailureResponse)apiResult);
                        return true;
                    } else if (apiResult instanceof ApiError) {
                        ApiError error = (ApiError) apiResult;
                        if (!isNetworkConnected()) {
                            error.setStatusCode(-5);
                        }
                        notifyApiError(currentInfo, error);
                        return true;
                    } else {
                        // Unexpected result types go through code -99, which maps to 0.
                        notifyErrorCode(currentInfo, -99, null);
                        return true;
                    }
                } else if (deviceInfo.isDeleteAction()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("key_message", context.getString(R.string.ksd_download_error_device_delete));
                    bundle.putString("key_url", deviceInfo.actionHref);
                    notifyFailure(currentInfo.productId, currentInfo.detailProductId, 21, bundle);
                    return true;
                } else if (deviceInfo.isOthersUseAction()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("key_message", context.getString(R.string.ksd_download_error_device_after_win));
                    notifyFailure(currentInfo.productId, currentInfo.detailProductId, 23, bundle);
                    return true;
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("key_message", context.getString(R.string.ksd_download_error_device_excluded));
                    notifyFailure(currentInfo.productId, currentInfo.detailProductId, 22, bundle);
                    return true;
                }
            }

        } else if (apiResult instanceof FailureResponse) {
            notifyResultFailure(currentInfo, (FailureResponse)apiResult);
            return true;
        } else if (apiResult instanceof ApiError) {
            ApiError error = (ApiError) apiResult;
            if (!isNetworkConnected()) {
                error.setStatusCode(-5);
            }
            notifyApiError(currentInfo, error);
            return true;
        } else {
            notifyErrorCode(currentInfo, -99, null);
            return true;
        }

        return false;
    }

    /**
     * Builds a per-track entry that inherits product id, right number, artist and album names, and
     * cloud and forward-lock flags from the album entry. The track supplies its own id, download
     * link, disc and track numbers, type and Japanese title.
     */
    private DownloadInfo toDownloadInfo(Track2 track) {
        DownloadInfo info = new DownloadInfo();

        info.downloadUrl = track.link.get("download");
        info.productId = currentInfo.productId;
        info.detailProductId = track.id;
        info.rightNumber = currentInfo.rightNumber;
        if (track.artist != null) {
            info.artistId = track.artist.id;
        }
        info.artistName = currentInfo.artistName;
        info.albumName = currentInfo.albumName;
        info.discNumber = track.discNo;
        info.trackName = track.title.get("ja");
        info.trackNumber = track.trackNo;
        info.productType = track.type;
        info.isCloud = currentInfo.isCloud;
        info.forwardLock = currentInfo.forwardLock;

        return info;
    }
}
