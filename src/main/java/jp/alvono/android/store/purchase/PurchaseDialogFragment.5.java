package jp.alvono.android.store.purchase;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Queue;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.core.RequestListener;
import jp.alvono.android.store.conn.appfront.AppFrontClient;
import jp.alvono.android.store.conn.appfront.v2.response.data.Purchase;
import jp.alvono.android.store.conn.appfront.v2.response.data.Right2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.helper.StoreHelper;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.Thumbnail;

/**
 * 購入ダイアログクラス.
 */
public class PurchaseDialogFragment extends BaseDialogFragment implements DialogInterface.OnKeyListener,
        RequestListener, PurchaseController.PurchaseListener {

    private Right2 right;
    private FrameLayout frameLayout;
    PurchaseItemInfo purchaseItem;
    private AppFrontClient appFrontClient;
    private BaseActivity activity;
    private LayoutInflater inflater;
    private PurchaseController purchaseController;
    private StoreHelper storeHelper;
    private Handler handler;
    private DeviceCheckThread deviceCheckThread;
    private Thumbnail imageLoader;
    private ViewFlipper viewFlipper;
    private View contentView;
    private View secondaryView;
    private TextView titleText;
    private TextView commentText;
    private ActionViewHolder actionViewHolder;
    private FrameLayout containerLayout;
    private ConfirmViewHolder confirmViewHolder;
    private Purchase purchase;
    public boolean confirmed = false;
    private boolean initialized = false;
    private boolean requesting = false;
    private boolean hasLogin = false;
    private ArrayList<Track2> tracks = new ArrayList<>();
    private int albumIndex = 0;
    private boolean retried = false;
    private boolean hires = false;
    private boolean isCancelled = false;
    private String notLoginPrefix = "not_login_";
    private PurchaseDialogFragment dialogFragment = this;

    /**
     * ビューホルダ.
     */
    private abstract class ClickableViewHolder implements View.OnClickListener {

        /** ビューアイテム. */
        protected View itemView;

        /**
         * コンストラクタ.
         *
         * @param view 関連づけるビュー
         */
        public ClickableViewHolder(final View view) {
            itemView = view;
        }

    }

    /**
     * 購入選択画面のViewHolder.
     */
    private class ActionViewHolder extends ClickableViewHolder {

        private ListView listView;
        private View detailView;
        private TextView albumMoreText;
        private TextView loadingText;
        private TextView countText;

        private View cmaSection;
        private LinearLayout cmaGroupLayout;
        private LinearLayout bannerContainer;
        private TextView cmaTitleText;
        private TextView messageText;
        private TextView priceView;
        private View noticeLayout;
        private TextView needLoginNotice;
        private TextView noticeTitle;
        private TextView noticeMessage;
        private View guestPurchase;
        private View memberRegister;
        private View divider;
        private TextView footerText;

        private boolean isGuest = true;
        private View warningView;
        /** 再ダウンロード可能かどうか. */
        private boolean canRedownload = false;
        /** リダウンロードボタン. */
        private Button redownloadButton;
        /** リダウンロード説明. */
        private TextView detailText;
        private TextView forwardLockTitle;

        /** アルバムのリスト. */
        private jp.alvono.android.store.fragment.adapter.TrackListAdapter adapter;

        /** 警告表示. */
        private View errorContainer;
        /** エラーメッセージ. */
        private TextView errorDetailText;
        /** エラーコード. */
        private TextView errorCode;
        /** FAQ. */
        private Button errorFaqButton;
        /** 注意表示. */
        private LinearLayout priceErrorNotice;
        /** My Artist Link. */
        public CheckBox myArtistCheckBox;

       /**
         * コンストラクタ.
         *
         * @param view ビュー.
         * @param isGuest ゲストかどうか
         * @param canRedownload 再ダウンロードができるかどうか
         */
        public ActionViewHolder(final View view, final boolean isGuest, final boolean canRedownload) {
            super(view);

            // The holder's view must be the ListView itself; the detail and bottom sections are
            // inflated separately and added to it as header and footer.
            listView = (ListView)view;
            detailView = inflater.inflate(R.layout.include_purchase_select_top, null);
            loadingText = (TextView)detailView.findViewById(R.id.message_1);
            countText = (TextView)detailView.findViewById(R.id.message_2);
            errorContainer = detailView.findViewById(R.id.error_container);
            errorDetailText = (TextView)detailView.findViewById(R.id.error_message);
            errorCode = (TextView)detailView.findViewById(R.id.error_code);
            errorFaqButton = (Button)detailView.findViewById(R.id.btn_error_faq);
            errorFaqButton.setOnClickListener(this);
            albumMoreText = (TextView)detailView.findViewById(R.id.product_album_more);

            cmaSection = inflater.inflate(R.layout.include_purchase_select_bottom, null);
            priceErrorNotice = (LinearLayout)cmaSection.findViewById(R.id.product_price_error_notice);
            // The price error notice starts hidden whatever the layout declares.
            priceErrorNotice.setVisibility(View.GONE);
            cmaTitleText = (TextView)cmaSection.findViewById(R.id.product_price_error_title);
            messageText = (TextView)cmaSection.findViewById(R.id.product_price_error_message);
            redownloadButton = (Button)cmaSection.findViewById(R.id.product_redownload);
            detailText = (TextView)cmaSection.findViewById(R.id.redownload_notice);
            priceView = (TextView)cmaSection.findViewById(R.id.product_term);
            noticeLayout = cmaSection.findViewById(R.id.product_notice);
            needLoginNotice = (TextView)cmaSection.findViewById(R.id.product_notice_need_login);
            forwardLockTitle = (TextView)cmaSection.findViewById(R.id.product_notice_forward_lock_title);
            noticeTitle = (TextView)cmaSection.findViewById(R.id.product_notice_title);
            noticeMessage = (TextView)cmaSection.findViewById(R.id.product_notice_message);
            guestPurchase = cmaSection.findViewById(R.id.purchase_normal);
            memberRegister = cmaSection.findViewById(R.id.product_member_register);
            divider = cmaSection.findViewById(R.id.purchase_guest);
            footerText = (TextView)cmaSection.findViewById(R.id.purchase_guest_notice_message);
            warningView = cmaSection.findViewById(R.id.purchase_warning);

            // Both flags must be set before initViews, which reads canRedownload and passes
            // isGuest on.
            this.isGuest = isGuest;
            this.canRedownload = canRedownload;

            // The whole My Artist row is clickable, not only the checkbox.
            cmaSection.findViewById(R.id.purchase_my_artist_ll).setOnClickListener(this);
            myArtistCheckBox = (CheckBox)cmaSection.findViewById(R.id.purchase_my_artist_checkbox);

            initViews();
        }

        /**
         * Viewの初期化.
         */
        private void initViews() {
            // The title depends on hasLogin and is set again in updateViews when the flags change.
            titleText.setText(hasLogin ? R.string.purchase_select_multiple : R.string.purchase_select);

            purchaseItem.setInfoToView(detailView, imageLoader);

            initDetailView(detailView);

            memberRegister.setOnClickListener(this);
            cmaSection.findViewById(R.id.purchase_cma_notice).setOnClickListener(this);
            cmaGroupLayout = (LinearLayout)cmaSection.findViewById(R.id.purchase_cma_notice_group_layout);
            bannerContainer = (LinearLayout)cmaSection.findViewById(R.id.purchase_cma_notice_group);
            if (purchaseItem.checkCmaAlbumPriceInclude()) {
                bannerContainer.setVisibility(View.VISIBLE);
            } else {
                // With no banner the group background is removed. updateViews only ever shows the
                // banner again and never hides it or restores the background.
                cmaGroupLayout.setBackgroundResource(0);
                bannerContainer.setVisibility(View.GONE);
            }
            setupTermText();
            updateNoticeViews(isGuest);
            updatePurchasedViews();
            updatePurchaseTypeViews();
            updateWarningView();
            // Header and footer are added before setAdapter, as older ListView versions require.
            // Passing false keeps them from being selectable as list rows.
            listView.addHeaderView(detailView, null, false);
            listView.addFooterView(cmaSection, null, false);
            adapter = new jp.alvono.android.store.fragment.adapter.TrackListAdapter(activity);
            listView.setAdapter(adapter);
            secondaryView = itemView.findViewById(R.id.store_track_comment_layout);
            secondaryView.setOnClickListener(this);
            commentText = (TextView)itemView.findViewById(R.id.store_track_text_comment);

            String comment = purchaseItem.getComment();
            if (!TextUtils.isEmpty(comment)) {
                commentText.setText(comment);
                // Line count and Layout exist only after the TextView has been laid out, so the
                // check waits for the first global layout pass.
                commentText.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The listener is removed before ellipsizing. The setText below
                                // causes another layout, and a second run would see at most two
                                // lines and hide the "more" marker again.
                                commentText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                if (ellipsizeComment(commentText)) {
                                    secondaryView.setClickable(true);
                                    itemView.findViewById(R.id.store_track_comment_more).setVisibility(View.VISIBLE);
                                } else {
                                    secondaryView.setClickable(false);
                                    itemView.findViewById(R.id.store_track_comment_more).setVisibility(View.GONE);
                                }

                            }
                        });
            } else {
                // An empty or null comment hides the whole comment row, so no click target is
                // left.
                secondaryView.setVisibility(View.GONE);
            }
        }

        private void updateMyArtistLink(final boolean enabled, final boolean permitted) {
            if (!isCancelled) {
                // confirmed is updated at once on the calling thread, while the view changes run
                // later on the handler. Nothing happens once the dialog is cancelled.
                confirmed = enabled;
                // View updates are posted to the handler, so this method may be called from
                // outside that thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        View myArtistRegLink = cmaSection.findViewById(R.id.purchase_my_artist_registration_link);
                        // The link row may not be in this layout; then nothing is changed.
                        if (myArtistRegLink == null) {
                            return;
                        }

                        if (enabled && permitted) {
                            myArtistRegLink.setVisibility(View.VISIBLE);
                            animateViewVisibility(myArtistRegLink, R.id.progress_my_artist_link, true);
                        } else if (enabled && !permitted) {
                            myArtistRegLink.setVisibility(View.VISIBLE);

                            if (purchaseItem.isAlbum() || purchaseItem.isHiresAlbum()) {
                                jp.alvono.android.store.analytics.AnalyticsTracker.getInstance().trackEvent(
                                        "mya_album_permission", "view", "view_buy_select_mya_permission", 0);
                                Logger.logDebug("mya_album_permission-view","view_buy_select_mya_permission");
                            }

                            if (myArtistCheckBox != null) {
                                myArtistCheckBox.setChecked(true);
                            }
                            ((TextView)cmaSection.findViewById(R.id.purchase_my_artist_name)).setText(purchaseItem.getArtist());
                            animateViewVisibility(myArtistRegLink, R.id.progress_my_artist_link, false);
                        } else if (!enabled) {
                            myArtistRegLink.setVisibility(View.GONE);
                            animateViewVisibility(myArtistRegLink, R.id.progress_my_artist_link, false);
                            if (myArtistCheckBox != null) {
                                myArtistCheckBox.setChecked(false);
                            }
                        }
                    }
                });

            }
        }

        /**
         * MyArtist制御チェック.
         */
        private void initMyArtistLink() {
            // Only albums check My Artist; every other item hides the link and clears the
            // checkbox.
            if (purchaseItem.isAlbum()) {
                checkMyArtist();
            } else {
                View myArtistRegLink = cmaSection.findViewById(R.id.purchase_my_artist_registration_link);
                if (myArtistRegLink == null) {
                    return;
                }
                myArtistRegLink.setVisibility(View.GONE);
                animateViewVisibility(myArtistRegLink, R.id.progress_my_artist_link, false);
                if (myArtistCheckBox != null) {
                    myArtistCheckBox.setChecked(false);
                }
            }
        }

        /**
         * コメント欄の表示を２行に制限し、更にクリック可能にするために必要な表示調整を行う.
         *
         *  @param view コメントをテキストとして表す View
         * @return 表示を2行に制限された場合には true, すべて表示された場合には false.
         */
        protected boolean ellipsizeComment(final TextView view) {
            float width = 0;
            boolean isLongComment = false;
            // Only comments longer than two lines are cut. The width budget is the sum of the
            // first two line widths; for lines of 300px and 280px the text is ellipsized to 580px
            // on one measured line, which then fills about two lines and ends with an ellipsis.
            if (2 < view.getLineCount()) {
                for (int i = 0; i < 2; i++) {
                    width += view.getLayout().getLineMax(i);
                }
                isLongComment = true;
                view.setText(TextUtils.ellipsize(view.getText(), view.getPaint(), width, TextUtils.TruncateAt.END));
            }
            return isLongComment;
        }

        /**
         * 取得した各種フラグ情報（再ダウンロード／ゲスト／ログイン）に従い各描画要素の表示／非表示を変更する.
         *
         * @param isGuest ゲストかどうか
         */
        public void updateViews(final boolean isGuest) {
            titleText.setText(hasLogin ? R.string.purchase_select_multiple : R.string.purchase_select);
            purchaseItem.refreshCMAAlbumInfo(detailView);
            if (purchaseItem.checkCmaAlbumPriceInclude()) {
                bannerContainer.setVisibility(View.VISIBLE);
            }
            updateNoticeViews(isGuest);
            updatePurchasedViews();
            updatePurchaseTypeViews();
            updateWarningView();
        }

        /**
         * 注意事項表示の表示調整を行う.
         */
        private void setupTermText() {
            SpannableStringBuilder builder = new SpannableStringBuilder(activity
                    .getString(R.string.purchase_select_dialog_privacy_policy));
            builder.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(final TextPaint paint) {
                    super.updateDrawState(paint);
                    // super keeps the default link drawing such as the underline; only the colour
                    // is forced to opaque black.
                    paint.setColor(0xFF000000);
                }

                @Override
                public void onClick(final View widget) {
                    // The same code is passed to the URL lookup and to trackSelection, so both
                    // refer to the same link.
                    String url = jp.alvono.android.store.util.ExternalUrls.getAgreementOrTransactionUrl(
                            activity, 10000);
                    activity.openBrowser(url);

                    trackSelection(10000);
                }
            }, builder.length() - activity
                    .getString(R.string.purchase_select_dialog_privacy_policy).length(),
                    builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // "と" joins the two link texts.
            builder.append("と");
            builder.append(activity
                    .getString(R.string.purchase_notation_commercial_transaction_law));
            builder.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(final TextPaint paint) {
                    super.updateDrawState(paint);
                    paint.setColor(0xFF000000);
                }

                @Override
                public void onClick(final View widget) {
                    String url = jp.alvono.android.store.util.ExternalUrls.getAgreementOrTransactionUrl(
                            activity, 10001);
                    activity.openBrowser(url);

                    trackSelection(10001);
                }
            }, builder.length() - activity
                    .getString(R.string.purchase_notation_commercial_transaction_law).length(),
                    builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(activity
                    .getString(R.string.purchase_select_dialog_term_last));
            priceView.setText(builder);
            // Without LinkMovementMethod the ClickableSpans draw but do not react to taps.
            priceView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        /**
         * ゲスト購入か否かの表示調整.
         *
         * @param isGuest ゲストかどうか
         */
        private void updateNoticeViews(final boolean isGuest) {
            // There are three display states: member logged in (no guest purchase), not a guest,
            // and guest. Only the guest state shows the guest purchase entry, and only the
            // logged-in state hides the register entry.
            if (isMemberLoggedIn()) {
                // ゲスト購入がない場合
                if (purchaseItem.isForwardLockContent()) {
                    noticeLayout.setVisibility(View.VISIBLE);
                    needLoginNotice.setVisibility(View.GONE);
                    forwardLockTitle.setVisibility(View.VISIBLE);
                    forwardLockTitle.setText(R.string.forward_lock_title);
                    noticeTitle.setVisibility(View.GONE);
                    noticeMessage.setText(
                            purchaseItem.isAlbum() ? R.string.forward_lock_message_album
                                    : R.string.forward_lock_message_music);
                } else {
                    noticeLayout.setVisibility(View.GONE);
                }
                guestPurchase.setVisibility(View.GONE);
                memberRegister.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            } else if (!isGuest) {
                if (purchaseItem.isForwardLockContent()) {
                    noticeLayout.setVisibility(View.VISIBLE);
                    needLoginNotice.setVisibility(View.VISIBLE);
                    forwardLockTitle.setVisibility(View.VISIBLE);
                    noticeTitle.setVisibility(View.GONE);
                    noticeMessage.setText(
                            purchaseItem.isAlbum() ? R.string.forward_lock_message_album
                                    : R.string.forward_lock_message_music);
                } else {
                    noticeLayout.setVisibility(View.GONE);
                }
                guestPurchase.setVisibility(View.GONE);
                memberRegister.setVisibility(View.GONE);
                divider.setVisibility(View.VISIBLE);
                footerText.setText(
                        Html.fromHtml(activity.getString(R.string.purchase_select_guest_message)));
            } else {
                // ゲスト
                if (purchaseItem.isForwardLockContent()) {
                    noticeLayout.setVisibility(View.VISIBLE);
                    needLoginNotice.setVisibility(View.VISIBLE);
                    forwardLockTitle.setVisibility(View.VISIBLE);
                    noticeTitle.setVisibility(View.GONE);
                    noticeMessage.setText(
                            purchaseItem.isAlbum() ? R.string.forward_lock_message_album
                                    : R.string.forward_lock_message_music);
                } else if (hires) {
                    noticeLayout.setVisibility(View.VISIBLE);
                    needLoginNotice.setVisibility(View.VISIBLE);
                    forwardLockTitle.setVisibility(View.VISIBLE);
                    // The hi-res notice clears the title's drawables; the other branches do not
                    // set them back.
                    forwardLockTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    noticeTitle.setVisibility(View.GONE);
                    noticeMessage.setText(R.string.forward_lock_massage_hires);
                } else {
                    noticeLayout.setVisibility(View.GONE);
                }
                // The guest state leaves memberRegister visibility as it already is.
                guestPurchase.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                footerText.setText(
                        Html.fromHtml(activity.getString(R.string.purchase_select_guest_message)));
            }
        }

        /**
         * 購入済みかどうか、再ダウンロードできるか否かの表示調整.
         */
        private void updatePurchasedViews() {
            loadingText.setText(hasLogin ? R.string.purchase_select_already_purchased
                    : R.string.purchase_select_message);
            albumMoreText.setVisibility(purchaseItem.isAlbum() ? View.VISIBLE : View.GONE);
            redownloadButton.setVisibility(hasLogin ? View.VISIBLE : View.GONE);
            redownloadButton.setText(canRedownload ? R.string.purchase_select_redownload
                    : R.string.purchase_select_to_history);
            // The arrow icon appears only when re-download is impossible and the button leads to
            // history instead.
            redownloadButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    canRedownload ? 0 : R.drawable.icon_common_arrow_wh, 0);
            // The re-download explanation appears only for purchased, re-downloadable items when
            // the member is not logged in.
            detailText.setVisibility(hasLogin && canRedownload && !isMemberLoggedIn() ?
                    View.VISIBLE : View.GONE);
            albumMoreText.setOnClickListener(this);
            redownloadButton.setOnClickListener(this);
        }

        /**
         * API 19以下向け警告表示の表示調整.
         */
        private void updateWarningView() {
            // The warning shows on API level 19 and below only.
            warningView.setVisibility(Build.VERSION.SDK_INT <= 19 ? View.VISIBLE : View.GONE);
        }

        /**
         * 購入画面の購入方法表示処理.
         */
        private void updatePurchaseTypeViews() {
            LinearLayout purchaseTypeContainer = (LinearLayout)cmaSection
                    .findViewById(R.id.purchase_type_container);
            // This is called from both initViews and updateViews, so earlier buttons are cleared
            // first or they would be added twice.
            purchaseTypeContainer.removeAllViews();
            View button = null;
            // The queue holds view ids. Section, header and line ids become separators; every
            // other id becomes a purchase-type button.
            Queue<Integer> array = createPurchaseTypeQueue(parsePurchaseType(
                    getLastPurchasedType()));
            int count = array.size();
            // count is fixed before the loop because poll shrinks the queue; the loop drains it
            // exactly once.
            for (int i=0;i<count;i++) {
                int id = array.poll();
                // 先頭の項目かどうか
                boolean isFirst = count - array.size() == 1;
                if (id == R.id.purchase_type_section) {
                    purchaseTypeContainer.addView(inflater.inflate(R.layout.purchase_section,
                            purchaseTypeContainer, false));
                    continue;
                }
                if (id == R.id.purchase_type_section_recent) {
                    View v = inflater.inflate(R.layout.purchase_section_header,
                            purchaseTypeContainer, false);
                    TextView text = (TextView)v.findViewById(R.id.purchase_section_text);
                    if (id == R.id.purchase_type_section_recent) {
                        text.setText(getString(R.string.purchase_section_recent));
                    }
                    purchaseTypeContainer.addView(v);
                    continue;
                }
                if (id == R.id.purchase_type_limit_point_section || id == R.id.purchase_type_other_section) {
                    View v = inflater.inflate(R.layout.purchase_section_sub_header,
                            purchaseTypeContainer, false);
                    TextView text = (TextView)v.findViewById(R.id.purchase_section_text);
                    if (id == R.id.purchase_type_limit_point_section) {
                        String promoText = jp.alvono.android.store.notice.NoticeManager.getInstance(activity)
                                .getPaymentText().getPromoText();
                        // The promotion line is shown only for a non-empty promo text; otherwise
                        // it keeps its layout default visibility.
                        if (promoText != null && !TextUtils.isEmpty(promoText)) {
                            TextView promoTextView = (TextView)v.findViewById(R.id.purchase_promo_text);
                            promoTextView.setText(promoText);
                            promoTextView.setVisibility(View.VISIBLE);
                        }
                        text.setText(getString(R.string.purchase_section_limit_point));
                    }
                    if (id == R.id.purchase_type_other_section) {
                        text.setText(getString(R.string.purchase_section_other));
                    }
                    purchaseTypeContainer.addView(v);
                    continue;
                }
                if (id == R.id.purchase_type_line) {
                    purchaseTypeContainer.addView(inflater.inflate(R.layout.purchase_line,
                            purchaseTypeContainer, false));
                } else {
                    button = inflater.inflate(R.layout.button_purchase_type, purchaseTypeContainer,
                            false);
                    button.setBackgroundResource(R.drawable.list_selector_purchase_wh);
                    // The id is set before setup and before the click listener is attached, so the
                    // button carries its purchase-type id from then on.
                    button.setId(id);
                    setupPurchaseTypeButton(button);
                    purchaseTypeContainer.addView(button);
                    button.setOnClickListener(this);
                    if (isFirst) {
                        button.findViewById(R.id.purchase_under_line_top).setVisibility(View.VISIBLE);
                    }
                }
            }
        }

    }
}
