package jp.alvono.android.store.purchase;

import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.LinkedList;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.api.ApiRequest;
import jp.alvono.android.store.conn.appfront.v2.response.data.Right2;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.fragment.adapter.TrackListAdapter;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.notice.NoticeManager;
import jp.alvono.android.store.util.AdvertisingHelper;

/**
 * Dialog that lists the payment types for one purchase item. It listens for back-key events, API
 * responses and purchase results.
 */
public class PurchaseDialogFragment extends BaseDialogFragment implements DialogInterface.OnKeyListener,
        ApiRequest.RequestListener, PurchaseBase.PurchaseListener {
    private PurchaseBase purchaseController;
    PurchaseItemInfo purchaseItem;
    private BaseActivity activity;
    private LoginHelper loginManager;
    public boolean confirmed = false;
    private boolean confirmed2 = false;
    private boolean hasLogin = false;
    private Right2 purchasedRight;
    private String loginPrefix = "login_";

    abstract private class ClickableViewHolder implements View.OnClickListener {
        protected View itemView;

        public ClickableViewHolder(View view) {
            itemView = view;
        }
    }

    /**
     * Holds the views of the payment section. Rows are looked up by id inside cmaSection, which
     * may be null, in which case setItemsEnabled does nothing.
     */
    private class ActionViewHolder extends ClickableViewHolder {
        public CheckBox myArtistCheckBox;

        private TextView loadingText;
        private TextView priceView;
        private TextView errorDetailText;
        private View errorContainer;
        private View cmaSection;
        private TrackListAdapter adapter;
        private boolean finished = false;

        public void setItemsEnabled(boolean enabled) {
            // On API level 19 and below the enabled argument is ignored. Only the credit, Rakuten,
            // WebMoney, Recruit and Yahoo wallet rows are switched off, and every other row keeps
            // whatever state it already had.
            if (Build.VERSION.SDK_INT <= 19) {
                if (cmaSection != null) {
                    disableAll(cmaSection);
                }
            } else {
                // Guests cannot pay for forward-lock or hi-res items, and members cannot pay for
                // hi-res on a device that AdvertisingHelper does not report as hi-res. In those
                // cases every row is disabled whatever the caller passed, so passing true enables
                // rows only when none of these rules apply.
                if (!isMemberLoggedIn() && purchaseItem.isForwardLockContent()) {
                    enabled = false;
                } else if (!isMemberLoggedIn() && purchaseItem.getIsHires()) {
                    enabled = false;
                } else if (isMemberLoggedIn() && purchaseItem.getIsHires() && !AdvertisingHelper.isHiresDevice(getAppContext())) {
                    enabled = false;
                }
                if (cmaSection != null) {
                    View item = cmaSection.findViewById(R.id.purchase_type_credit);
                    if (item != null) {
                        item.setEnabled(enabled);
                    }
                    item = cmaSection.findViewById(R.id.purchase_type_aueasy);
                    if (item != null) {
                        item.setEnabled(enabled);
                    }
                    item = cmaSection.findViewById(R.id.purchase_type_spmode);
                    if (item != null) {
                        item.setEnabled(enabled);
                    }
                    item = cmaSection.findViewById(R.id.purchase_type_softbank);
                    if (item != null) {
                        item.setEnabled(enabled);
                    }
                    item = cmaSection.findViewById(R.id.purchase_type_prepaid);
                    if (item != null) {
                        item.setEnabled(enabled);
                    }
                    item = cmaSection.findViewById(R.id.purchase_type_utacode);
                    if(item != null){
                        item.setEnabled(enabled);
                        // Every utacode row layout must contain purchase_type_disable_item,
                        // because the lookup result is used without a null check. The label is
                        // hidden first so that a later call which does not meet the album
                        // condition clears it again.
                        TextView txtViewDisableItem = (TextView) item.findViewById(R.id.purchase_type_disable_item);
                        txtViewDisableItem.setVisibility(View.GONE);
                        // A logged-in member buying an album that has a default tax-included price
                        // sees the utacode row greyed out with the label, even when enabled is
                        // true. When the caller passes false, the label is never shown.
                        if(enabled && isMemberLoggedIn() && purchaseItem != null && purchaseItem.isAlbum() && !TextUtils.isEmpty(purchaseItem.getDefaultPriceInclude())){
                            txtViewDisableItem.setVisibility(View.VISIBLE);
                            item.setEnabled(false);
                            item.findViewById(R.id.purchase_type_arrow).setVisibility(View.GONE);
                            item.findViewById(R.id.purchase_header_layout).setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                        }
                    }
                    item = cmaSection.findViewById(R.id.purchase_type_utagift);
                    if(item != null){
                        item.setEnabled(enabled);
                    }
                    item = cmaSection.findViewById(R.id.purchase_type_rakuten);
                    if (item != null) {
                        item.setEnabled(enabled);
                        // The Rakuten notice and backgrounds are only reset when enabling. Passing
                        // false changes the enabled state alone, so a row that was greyed stays
                        // grey and a normal row keeps its selector.
                        if (enabled) {
                            if (purchaseItem.isLessThanPrice()) {
                                item.setEnabled(false);
                                item.findViewById(R.id.purchase_type_notice).setVisibility(View.VISIBLE);
                                item.setBackgroundColor(activity.getResources().getColor(R.color.bg_color_light_gray));
                                item.findViewById(R.id.purchase_type_arrow).setVisibility(View.GONE);
                                item.findViewById(R.id.purchase_header_layout).setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                            } else {
                                item.findViewById(R.id.purchase_type_notice).setVisibility(View.GONE);
                                item.setBackgroundResource(R.drawable.list_selector_purchase_wh);
                                item.findViewById(R.id.purchase_header_layout).setBackgroundResource(R.drawable.purchase_tv_bg_selector);
                            }
                        }
                    }
                    item = cmaSection.findViewById(R.id.purchase_type_webmoney);
                    if (item != null) {
                        item.setEnabled(enabled);
                    }
                    item = cmaSection.findViewById(R.id.purchase_type_yahoowallet);
                    if (item != null) {
                        item.setEnabled(enabled);
                        if (enabled) {
                            // The same price rule applies as for Rakuten, but this branch shows no
                            // notice. It tints the image overlay instead, since the Yahoo row
                            // shows a text layout rather than an icon.
                            if (purchaseItem.isLessThanPrice()) {
                                item.setEnabled(false);
                                item.setBackgroundColor(activity.getResources().getColor(R.color.bg_color_light_gray));
                                item.findViewById(R.id.purchase_type_image_overlay).setBackgroundColor(activity.getResources().getColor(R.color.bg_color_light_gray_alpha));
                                item.findViewById(R.id.purchase_type_arrow).setVisibility(View.GONE);
                                item.findViewById(R.id.purchase_header_layout).setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                            } else {
                                item.findViewById(R.id.purchase_type_notice).setVisibility(View.GONE);
                                item.setBackgroundResource(R.drawable.list_selector_purchase_wh);
                                item.findViewById(R.id.purchase_type_image_overlay).setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                                item.findViewById(R.id.purchase_header_layout).setBackgroundResource(R.drawable.purchase_tv_bg_selector);
                            }
                        }
                    }
                    View recruit = cmaSection.findViewById(R.id.purchase_type_recruit);
                    if(recruit != null){
                        recruit.setEnabled(enabled);
                    }
                    View dPayView = cmaSection.findViewById(R.id.purchase_type_d_pay);
                    if (dPayView != null) {
                        dPayView.setEnabled(enabled);
                    }
                }
            }
        }

        public void deactivate() {
            this.finished = false;
        }

        public void activate() {
            // activate sets finished to true and greys the rows. deactivate only clears the flag;
            // it does not re-enable any row.
            this.finished = true;
            setItemsEnabled(false);
        }

        /**
         * Maps a payment code string to its row id. The three credit variants share one row. An
         * unknown or null code returns 0, which is never a valid resource id, so callers can test
         * for it.
         */
        private int idForType(String purchaseChk) {
            if ("CREDIT".equals(purchaseChk) ||
                "S_CREDIT".equals(purchaseChk) ||
                "S_CREDIT_NOT_3D_SECURE".equals(purchaseChk)) {
                return R.id.purchase_type_credit;
            } else if ("AUEASY".equals(purchaseChk)) {
                return R.id.purchase_type_aueasy;
            } else if ("SPMODE".equals(purchaseChk)) {
                return R.id.purchase_type_spmode;
            } else if ("SOFTBANK".equals(purchaseChk)) {
                return R.id.purchase_type_softbank;
            } else if ("WALLET".equals(purchaseChk)) {
                return R.id.purchase_type_prepaid;
            } else if ("UTACODE".equals(purchaseChk)) {
                return R.id.purchase_type_utacode;
            }else if ("UTAGIFT".equals(purchaseChk)){
                return R.id.purchase_type_utagift;
            } else if ("S_RAKUTEN".equals(purchaseChk)) {
                return R.id.purchase_type_rakuten;
            } else if ("S_WEBMONEY".equals(purchaseChk)) {
                return R.id.purchase_type_webmoney;
            } else if ("S_YAHOO_WALLET".equals(purchaseChk)) {
                return R.id.purchase_type_yahoowallet;
            } else if ("S_RECRUIT".equals(purchaseChk)) {
                return R.id.purchase_type_recruit;
            } else if ("D_PAY".equals(purchaseChk)) {
                return R.id.purchase_type_d_pay;
            }
            return 0;
        }

        /**
         * Fills one payment row from its view id. An id with no matching case gets a null name,
         * keeps its current icon and still goes through the enable rules below.
         */
        private void bindView(View v) {
            TextView purchase_name, notice_view, promo_view;
            ImageView purchase_icon;
            int nameID = 0, iconID = 0, noticeID = 0;
            String purchase_promo = null;
            switch (v.getId()) {
                case R.id.purchase_type_credit:
                    nameID = R.string.purchase_type_credit;
                    iconID = R.drawable.img_buy_credit01;
                    break;
                case R.id.purchase_type_aueasy:
                    nameID = R.string.purchase_type_aueasy_long;
                    iconID = R.drawable.img_buy_au01;
                    purchase_promo = activity.getString(R.string.purchase_type_aueasy_sub_long);
                    break;
                case R.id.purchase_type_spmode:
                    nameID = R.string.purchase_type_spmode;
                    iconID = R.drawable.img_buy_spmode01;
                    break;
                case R.id.purchase_type_softbank:
                    nameID = R.string.purchase_type_softbank;
                    iconID = R.drawable.img_buy_softbank01;
                    break;
                case R.id.purchase_type_prepaid:
                    nameID = R.string.purchase_type_prepaid;
                    iconID = R.drawable.img_buy_prepaid01;
                    purchase_promo = NoticeManager.getInstance(activity).getPaymentText().getPrepaidText();
                    break;
                case R.id.purchase_type_rakuten:
                    nameID = R.string.purchase_type_rakuten;
                    iconID = R.drawable.img_buy_rakuten01;
                    noticeID = R.string.purchase_type_rakuten_notice;
                    purchase_promo = NoticeManager.getInstance(activity).getPaymentText().getRakutenText();
                    break;
                case R.id.purchase_type_webmoney:
                    nameID = R.string.purchase_type_webmoney;
                    iconID = R.drawable.img_buy_webmoney;
                    purchase_promo = NoticeManager.getInstance(activity).getPaymentText().getWebMoneyText();
                    break;
                case R.id.purchase_type_yahoowallet:
                    nameID = R.string.purchase_type_yahoowallet;
                    iconID = R.drawable.img_buy_yahoo_wallet;
                    purchase_promo = NoticeManager.getInstance(activity).getPaymentText().getYahooWalletText();
                    break;
                case R.id.purchase_type_recruit:
                    nameID = R.string.purchase_type_recruit;
                    iconID = R.drawable.img_buy_recruit;
                    purchase_promo = NoticeManager.getInstance(activity).getPaymentText().getRecruitText();
                    break;
                case R.id.purchase_type_utagift:
                    nameID = R.string.purchase_type_utagift;
                    iconID = R.drawable.icon_buy_cd01;
                    break;
                case R.id.purchase_type_utacode:
                    nameID = R.string.purchase_type_utacode;
                    iconID = R.drawable.img_buy_utacode01;
                    break;
                case R.id.purchase_type_d_pay:
                    nameID = R.string.purchase_type_d_pay;
                    iconID = R.drawable.img_buy_dbarai;
                    purchase_promo = activity.getString(R.string.purchase_type_dPay_sub_long);
                    break;
            }
            purchase_name = (TextView) v.findViewById(R.id.purchase_type_name);
            purchase_icon = (ImageView) v.findViewById(R.id.purchase_type_image);
            if (nameID > 0) {
                // The au name is long, so it may wrap to two lines instead of being cut off.
                if (nameID == R.string.purchase_type_aueasy_long) {
                    purchase_name.setSingleLine(false);
                    purchase_name.setMaxLines(2);
                }
                purchase_name.setText(nameID);
            } else {
                purchase_name.setText(null);
            }
            if (iconID > 0)
                purchase_icon.setImageResource(iconID);

            // Only the Rakuten row has a notice string. For every other row notice_view stays
            // null, so the disable helpers skip hiding it.
            if (noticeID > 0) {
                notice_view = (TextView) v.findViewById(R.id.purchase_type_notice);
                notice_view.setText(noticeID);
            } else
                notice_view = null;
            // Promo texts from NoticeManager may be null or empty. In that case the promo view
            // keeps its previous visibility and text.
            if (purchase_promo != null && !TextUtils.isEmpty(purchase_promo)) {
                promo_view = (TextView) v.findViewById(R.id.purchase_type_promo);
                promo_view.setText(purchase_promo);
                promo_view.setVisibility(View.VISIBLE);
            }
            // The Yahoo row replaces its icon with a separate text layout.
            if (v.getId() == R.id.purchase_type_yahoowallet) {
                if (purchase_icon != null) {
                    purchase_icon.setVisibility(View.GONE);
                }
                View t_view = v.findViewById(R.id.purchase_y_t_layout);
                if (t_view != null)
                    t_view.setVisibility(View.VISIBLE);
            }
            // The order of these checks sets the priority. Login and hi-res rules come first, then
            // the API 19 list, then the price check for Rakuten and Yahoo. Only rows that pass all
            // of them reach the normal, enabled styling.
            if (!isMemberLoggedIn() && (purchaseItem.isForwardLockContent() || purchaseItem.getIsHires())) {
                disableItem(v, notice_view);
            } else if (isMemberLoggedIn() && purchaseItem.getIsHires() && !AdvertisingHelper.isHiresDevice(getAppContext())) {
                disableItem(v, notice_view);
            } else if (Build.VERSION.SDK_INT <= 19) {
                disableIfListed(v, notice_view);
            } else if (v.getId() == R.id.purchase_type_rakuten && purchaseItem.isLessThanPrice() && Build.VERSION.SDK_INT > 19) {
                v.setEnabled(false);
                v.setBackgroundColor(activity.getResources().getColor(R.color.bg_color_light_gray));
                v.findViewById(R.id.purchase_type_image_overlay).setBackgroundColor(activity.getResources().getColor(R.color.bg_color_light_gray_alpha));

                // Unlike the Yahoo branch, this one makes the notice visible, so the user can see
                // why Rakuten is unavailable for this price.
                v.findViewById(R.id.purchase_header_layout).setBackgroundResource(R.drawable.purchase_tv_bg_selector);
                v.findViewById(R.id.purchase_type_arrow).setVisibility(View.GONE);
                if (notice_view != null)
                    notice_view.setVisibility(View.VISIBLE);
            } else if (v.getId() == R.id.purchase_type_yahoowallet && purchaseItem.isLessThanPrice() && Build.VERSION.SDK_INT > 19) {
                v.setEnabled(false);
                v.setBackgroundColor(activity.getResources().getColor(R.color.bg_color_light_gray));
                v.findViewById(R.id.purchase_type_arrow).setVisibility(View.GONE);
                v.findViewById(R.id.purchase_type_image_overlay).setBackgroundColor(activity.getResources().getColor(R.color.bg_color_light_gray_alpha));
                v.findViewById(R.id.purchase_header_layout).setBackgroundColor(activity.getResources().getColor(R.color.transparent));
            } else {
                // This resets a row that an earlier bind may have greyed out. The overlay is only
                // cleared for Yahoo; other rows keep their overlay colour.
                v.setEnabled(true);
                v.setBackgroundResource(R.drawable.list_selector_purchase_wh);
                if (v.getId() == R.id.purchase_type_yahoowallet)
                    v.findViewById(R.id.purchase_type_image_overlay).setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                v.findViewById(R.id.purchase_header_layout).setBackgroundResource(R.drawable.purchase_tv_bg_selector);
            }
        }

        /**
         * Greys out any row and hides its notice. purchase_type_arrow, purchase_header_layout and
         * purchase_type_image_overlay must exist in every row layout, because their lookups are
         * not null-checked.
         */
        private void disableItem(View v, TextView notice_view) {
            v.setEnabled(false);
            v.setBackgroundColor(activity.getResources().getColor(R.color.bg_color_light_gray));
            v.findViewById(R.id.purchase_type_arrow).setVisibility(View.GONE);
            v.findViewById(R.id.purchase_header_layout).setBackgroundColor(activity.getResources().getColor(R.color.transparent));
            v.findViewById(R.id.purchase_type_image_overlay).setBackgroundColor(activity.getResources().getColor(R.color.bg_color_light_gray_alpha));
            if (notice_view != null)
                notice_view.setVisibility(View.GONE);
        }

        /**
         * Changes only the enabled state, not the colours. It covers the same five rows as
         * disableIfListed.
         */
        private void disableAll(View sectionView) {
            View item = sectionView.findViewById(R.id.purchase_type_credit);
            if (item != null)
                item.setEnabled(false);
            item = sectionView.findViewById(R.id.purchase_type_rakuten);
            if (item != null)
                item.setEnabled(false);
            item = sectionView.findViewById(R.id.purchase_type_webmoney);
            if (item != null)
                item.setEnabled(false);
            View recruit = sectionView.findViewById(R.id.purchase_type_recruit);
            if(recruit != null){
                recruit.setEnabled(false);
            }
            item = sectionView.findViewById(R.id.purchase_type_yahoowallet);
            if (item != null)
                item.setEnabled(false);
        }

        /**
         * On API 19 and below these five rows are greyed out. Any other row is left exactly as the
         * layout created it, neither styled nor re-enabled.
         */
        private void disableIfListed(View v, TextView notice_view) {
            switch (v.getId()) {
                case R.id.purchase_type_credit:
                case R.id.purchase_type_rakuten:
                case R.id.purchase_type_recruit:
                case R.id.purchase_type_webmoney:
                case R.id.purchase_type_yahoowallet:
                    v.setEnabled(false);
                    v.setBackgroundColor(activity.getResources().getColor(R.color.bg_color_light_gray));
                    v.findViewById(R.id.purchase_type_arrow).setVisibility(View.GONE);
                    v.findViewById(R.id.purchase_header_layout).setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                    v.findViewById(R.id.purchase_type_image_overlay).setBackgroundColor(activity.getResources().getColor(R.color.bg_color_light_gray_alpha));
                    if (notice_view != null)
                        notice_view.setVisibility(View.GONE);
                    break;
            }
        }

        /**
         * Each add method appends row ids to the list. The contains checks make repeated calls
         * harmless, so a row appears at most once. The list keeps insertion order, so the first
         * call that adds a row decides its position.
         */
        public void addCreditOption(LinkedList<Integer> buttonRows) {
            if (!buttonRows.contains(R.id.purchase_type_credit)) {
                buttonRows.add(R.id.purchase_type_credit);
            }
        }

        public void addRakutenOptions(LinkedList<Integer> buttonRows) {
            if (!buttonRows.contains(R.id.purchase_type_rakuten)) {
                buttonRows.add(R.id.purchase_type_rakuten);
            }
            if (!buttonRows.contains(R.id.purchase_type_yahoowallet)) {
                buttonRows.add(R.id.purchase_type_yahoowallet);
            }
            if(!buttonRows.contains(R.id.purchase_type_recruit)){
                buttonRows.add(R.id.purchase_type_recruit);
            }
        }

        public void addDPayOptions(LinkedList<Integer> buttonRows) {
            if (!buttonRows.contains(R.id.purchase_type_d_pay)) {
                buttonRows.add(R.id.purchase_type_d_pay);
            }
            if (!buttonRows.contains(R.id.purchase_type_spmode)) {
                buttonRows.add(R.id.purchase_type_spmode);
            }
            if (!buttonRows.contains(R.id.purchase_type_aueasy)) {
                buttonRows.add(R.id.purchase_type_aueasy);
            }
            if (!buttonRows.contains(R.id.purchase_type_softbank)) {
                buttonRows.add(R.id.purchase_type_softbank);
            }
        }

        public void addWebMoneyOptions(LinkedList<Integer> buttonRows) {
            if (!buttonRows.contains(R.id.purchase_type_webmoney)) {
                buttonRows.add(R.id.purchase_type_webmoney);
            }

            // The prepaid wallet is only offered to logged-in members.
            if (isMemberLoggedIn()) {
                if (!buttonRows.contains(R.id.purchase_type_prepaid)) {
                    buttonRows.add(R.id.purchase_type_prepaid);
                }
            }
        }

        public void addUtaCodeOptions(LinkedList<Integer> buttonRows) {
            if (!buttonRows.contains(R.id.purchase_type_utacode)) {
                buttonRows.add(R.id.purchase_type_utacode);
            }
            if(isMemberLoggedIn()){
                // The gift option needs a logged-in member and a product type that is not a media
                // type.
                if(!buttonRows.contains(R.id.purchase_type_utagift) && isNotMediaType(purchaseItem.getProductType())){
                    buttonRows.add(R.id.purchase_type_utagift);
                }
            }
        }

        // Gift payment is not offered for hi-res, video, ringtone and voice products.
        private boolean isNotMediaType(String contentType) {
            // A null product type throws NullPointerException from this string switch.
            switch (contentType) {
                case "HIRES_SINGLE":
                case "HIRES_ALBUM":
                case "VIDEO":
                case "RINGTONE":
                case "VOICE":
                    return false;
                default:
                    return true;
            }
        }
        /**
         * There is no duplicate check here or in addSectionOption, so each call adds another
         * separator entry.
         */
        public void addLineOption(LinkedList<Integer> buttonRows) {
            buttonRows.add(R.id.purchase_type_line);
        }

        public void addSectionOption(LinkedList<Integer> buttonRows) {
            buttonRows.add(R.id.purchase_type_section);
        }

        /**
         * Only these four section ids are accepted; any other id is ignored without error.
         */
        public void addSectionOptionById(LinkedList<Integer> buttonRows, int sectionId) {
            if (sectionId == R.id.purchase_type_section_recent) {
                buttonRows.add(R.id.purchase_type_section_recent);
            } else if (sectionId == R.id.purchase_type_limit_point_section) {
                buttonRows.add(R.id.purchase_type_limit_point_section);
            } else if (sectionId == R.id.purchase_type_other_section) {
                buttonRows.add(R.id.purchase_type_other_section);
            } else if (sectionId == R.id.purchase_type_promo) {
                buttonRows.add(R.id.purchase_type_promo);
            }
        }

    }

}
