/*
 * Static entry points that open the purchase dialog for a track, an album or a bare product id,
 * plus helpers that reach the open dialog through its fragment tag. A single static flag works as
 * a gate: each purchase method claims it through tryAcquire before showing the dialog, and while
 * it is claimed every later purchase call returns without showing anything until release resets
 * it. All methods synchronize on the class, so gate checks and dialog lookups from different
 * threads do not interleave. Tracks of type RBT skip the dialog and the gate and open an external
 * page instead.
 */
package jp.alvono.android.store.purchase;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.BuildType;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.util.ExternalUrls;
import jp.alvono.android.store.util.Logger;

/**
 * 購入処理を実行するクラス
 */
public class PurchaseExecutor {

    private static final String TAG = "PurchaseExecutor";
    /**
     * True while no purchase flow holds the gate; only tryAcquire and release change it.
     */
    private static boolean enabled = true;

    /**
     * 楽曲ごとの購入を実行する。
     * @param baseActivity アクティビティ
     * @param fm フラグメントマネージャ
     * @param track 楽曲
     */
    public static synchronized void purchaseTrack(final BaseActivity baseActivity,
            final FragmentManager fm, final Track2 track) {
        // RBTの場合は専用のURLに飛ばす.
        if (track != null && "RBT".equals(track.type)) {
            // RBT is tested before the login and gate checks, so it never claims the gate and
            // needs no release.
            startRbt(baseActivity, track.id);
            return;
        }

        // A true result from queryServiceStatus is logged as login in progress; returning here
        // leaves the gate unclaimed.
        if (baseActivity.queryServiceStatus()) {
            Logger.logInfo(TAG, "login executing");
            return;
        }

        if (!tryAcquire()) {
            return;
        }

        final PurchaseDialogFragment dialog = new PurchaseDialogFragment();
        final Bundle args = new Bundle();
        // The dialog reads its input from these argument keys: "purchase_track" for a track,
        // "purchase_album" for an album, "purchase_id" with "purchase_id_type" for an id.
        args.putParcelable("purchase_track", track);
        dialog.setArguments(args);
        if (!baseActivity.isFinishing()) {
            if (baseActivity.getSupportFragmentManager() != null) {
                // The "purchase_execute" tag is what setDialogCheck, dismissDialog, completeDialog
                // and cancelDialog look up, so it has to match theirs.
                dialog.show(baseActivity.getSupportFragmentManager(), "purchase_execute");
            }
        }
    }

    /**
     * アルバム購入を実行する。
     * @param baseActivity アクティビティ
     * @param fm フラグメントマネージャ
     * @param album アルバム
     */
    public static synchronized void purchaseAlbum(final BaseActivity baseActivity,
            final FragmentManager fm, final Album2 album) {
        if (baseActivity.queryServiceStatus()) {
            Logger.logInfo(TAG, "login executing");
            return;
        }

        if (!tryAcquire()) {
            return;
        }

        final PurchaseDialogFragment dialog = new PurchaseDialogFragment();
        final Bundle args = new Bundle();
        args.putParcelable("purchase_album", album);
        dialog.setArguments(args);

        if (!baseActivity.isFinishing()) {
            if (baseActivity.getSupportFragmentManager() != null) {
                dialog.show(baseActivity.getSupportFragmentManager(), "purchase_execute");
            }
        }
    }

    /**
     * CMAチェックの指定付きでアルバム購入を実行する。
     * @param baseActivity アクティビティ
     * @param fm フラグメントマネージャ
     * @param album アルバム
     * @param cmaAccepted CMAチェック
     */
    public static synchronized void purchaseAlbumWithCma(final BaseActivity baseActivity,
                                                  final FragmentManager fm, final Album2 album, final boolean cmaAccepted) {
        if (baseActivity.queryServiceStatus()) {
            Logger.logInfo(TAG, "login executing");
            return;
        }

        if (!tryAcquire()) {
            return;
        }

        final PurchaseDialogFragment dialog = new PurchaseDialogFragment();
        final Bundle args = new Bundle();
        args.putParcelable("purchase_album", album);
        // Same as purchaseAlbum, with the CMA flag added under "purchase_cma_check".
        args.putBoolean("purchase_cma_check", cmaAccepted);
        dialog.setArguments(args);

        if (!baseActivity.isFinishing()) {
            if (baseActivity.getSupportFragmentManager() != null) {
                dialog.show(baseActivity.getSupportFragmentManager(), "purchase_execute");
            }
        }
    }

    /**
     * 楽曲ID、アルバムIDを指定して購入処理をおこなう。
     *
     * @param baseActivity アクティビティ
     * @param fm フラグメントマネージャ
     * @param productId プロダクトID
     * @param productType プロダクトIDの種類
     */
    public static synchronized void purchaseById(final BaseActivity baseActivity,
            final FragmentManager fm, final String productId, final int productType) {

        if (baseActivity.queryServiceStatus()) {
            Logger.logInfo(TAG, "login executing");
            return;
        }

        if (!tryAcquire() || TextUtils.isEmpty(productId)) {
            return;
        }

        final PurchaseDialogFragment dialog = new PurchaseDialogFragment();
        final Bundle args = new Bundle();
        args.putString("purchase_id", productId);
        // productType is passed through unchanged as an int beside the id.
        args.putInt("purchase_id_type", productType);
        dialog.setArguments(args);
        if (!baseActivity.isFinishing()) {
            if (baseActivity.getSupportFragmentManager() != null) {
                dialog.show(baseActivity.getSupportFragmentManager(), "purchase_execute");
            }
        }
    }

    /**
     * RBTを起動する
     * @param context コンテキスト
     * @param productId 商品ID
     */
    public static synchronized void startRbt(final BaseActivity context, final String productId) {
        final String url = ExternalUrls.getRbtPageUrl(context, productId);
        // A null URL from ExternalUrls means nothing is opened.
        if (url == null) {
            return;
        }
        Uri rbtTrackUri = Uri.parse(url);
        // Only develop builds pointed at the develop or stage server add a t query parameter,
        // built from the stored value with "00" appended; e.g. a stored "abc" gives t=abc00. An
        // empty stored value adds nothing.
        if (BuildType.isDevelop()) {
            if ((PreferenceStore.isDevelopServer(context)
                    || PreferenceStore.isStageServer(context))) {
                String headerValue = PreferenceStore.getTParameter(context);
                if (!TextUtils.isEmpty(headerValue)) {
                    headerValue += "00";
                    rbtTrackUri = rbtTrackUri
                            .buildUpon()
                            .appendQueryParameter("t",
                                    headerValue)
                            .build();
                }
            }
            Logger.logDebug(TAG, "start rbt: " + rbtTrackUri);
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW, rbtTrackUri);
        // With no activity able to handle ACTION_VIEW for the URI, the exception is logged and the
        // call ends quietly.
        try {
            context.startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            Logger.logWarningException(TAG, e);
        }
    }

    /**
     * 表示中の購入ダイアログであることをタグから確認してから、結果を通知する。
     * @param fm フラグメントマネージャ
     * @param isCheck 通知する値
     */
    public static synchronized void setDialogCheck(final FragmentManager fm, boolean isCheck) {
        // Each dialog helper ignores a null manager and ignores a tagged fragment that is not a
        // PurchaseDialogFragment.
        if (fm == null) {
            return;
        }
        final Fragment fragment = fm.findFragmentByTag("purchase_execute");
        if (fragment instanceof PurchaseDialogFragment) {
            final PurchaseDialogFragment dialog = (PurchaseDialogFragment) fragment;
            dialog.onRegistrationFinished(isCheck);
        }
    }

    /**
     * 購入ダイアログであることをタグから確認してから、ダイアログを閉じる。
     * @param fm フラグメントマネージャ
     */
    public static synchronized void dismissDialog(final FragmentManager fm) {
        if (fm == null) {
            return;
        }
        final Fragment fragment = fm.findFragmentByTag("purchase_execute");
        if (fragment instanceof PurchaseDialogFragment) {
            final PurchaseDialogFragment dialog = (PurchaseDialogFragment) fragment;
            try {
                // dismissAllowingStateLoss lets this run after the activity has saved its state;
                // an IllegalStateException is still caught and only logged.
                dialog.dismissAllowingStateLoss();
            } catch (final IllegalStateException e) {
                Logger.logWarningException(TAG, e);
            }
        }
    }

    /**
     * 表示中の購入ダイアログでプログレスを表示する。
     * @param fm フラグメントマネージャ
     */
    public static synchronized void completeDialog(final FragmentManager fm) {
        if (fm == null) {
            return;
        }
        final Fragment fragment = fm.findFragmentByTag("purchase_execute");
        if (fragment instanceof PurchaseDialogFragment) {
            final PurchaseDialogFragment dialog = (PurchaseDialogFragment) fragment;
            // Same lookup as dismissDialog, but asks the dialog to show its progress instead of
            // closing.
            dialog.showProgressAsync();
        }
    }

    /**
     * 表示中の購入ダイアログでプログレスを非表示にする。
     * @param fm フラグメントマネージャ
     */
    public static synchronized void cancelDialog(final FragmentManager fm) {
        if (fm == null) {
            return;
        }
        final Fragment fragment = fm.findFragmentByTag("purchase_execute");
        if (fragment instanceof PurchaseDialogFragment) {
            final PurchaseDialogFragment dialog = (PurchaseDialogFragment) fragment;
            dialog.hideProgressAsync();
        }
    }

    /**
     * Test-and-set on the gate: returns true only to the first caller after a release and false to
     * every later one, so a claimed gate stays closed until release even when the dialog ends up
     * not being shown.
     */
    private static synchronized boolean tryAcquire() {
        if (enabled) {
            enabled = false;
            return true;
        }
        return false;
    }

    /**
     * Package-private, so only classes in this package can reopen the gate.
     */
    static synchronized void release() {
        enabled = true;
    }
}
