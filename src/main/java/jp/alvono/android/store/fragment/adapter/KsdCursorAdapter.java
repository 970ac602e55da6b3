/*
 * Binds a two-level purchase list: each group row comes from the main cursor, and album groups
 * (type "ALBUM" or "HIRES_ALBUM") take their track rows from a map of child cursors keyed by
 * KsdAccessor.joinKey of product id and rights number. Download status is read from and written to
 * the shared DownloadStateCache, keyed by DownloadStateCache.firstNonEmpty of product id and
 * detail product id. Checkbox choices live in the shared KsdStateManager as position states,
 * per-key flags and a list of entries. The mark and reset methods change statuses and post a
 * redraw to the main looper. The getSelected methods walk the group cursor and its child cursors
 * to build DownloadInfo lists, and column indexes are cached from each incoming cursor before any
 * row is bound.
 */
package jp.alvono.android.store.fragment.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.StaleDataException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.R;
import jp.alvono.android.store.fragment.KsdFragment;
import jp.alvono.android.store.ksd.KsdStateManager;
import jp.alvono.android.store.ksd.download.DownloadInfo;
import jp.alvono.android.store.ksd.download.DownloadStateCache;
import jp.alvono.android.store.ksd.download.DownloadStateCache.DownloadStatus;
import jp.alvono.android.store.ksd.download.DownloadStateCache.Entry;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.Thumbnail;

/**
 * A CursorTreeAdapter that does not query children itself: getChildrenCursor only hands out
 * cursors already placed in childCursors. notifyDataSetChanged and onGroupCollapsed are overridden
 * so the base class does not release or deactivate those cursors.
 */
public class KsdCursorAdapter extends CursorTreeAdapter {

    private static final String TAG = "KsdCursorAdapter";

    /**
     * Group column positions, all refreshed together by cacheGroupColumns. A column absent from
     * the cursor leaves -1 here, since Cursor.getColumnIndex returns -1 for unknown names.
     */
    private int productTitleIndex = 0;
    private int albumTitleIndex = 0;
    private int artistNameIndex = 0;
    private int albumArtistIndex = 0;
    private int albumLinkPhotoIndex = 0;
    private int rightsOccursDateIndex = 0;
    private int typeIndex = 0;
    private int bitIndex = 0;
    private int rateIndex = 0;
    private int productIdIndex = 0; // product_id
    private int detailProductIdIndex = 0; // detail_product_id
    private int albumTrackNoIndex = 0;
    private int albumDiscNoIndex = 0;

    private int rightsNumIndex = 0;
    private int purchaseTypeIndex = 0;
    private int siteIndex = 0;
    private int downloadUrlIndex = 0;
    private int displayTypeIndex = 0;
    private int rightsStatusIndex = 0;
    private int priceTaxIncludeIndex = 0;
    private int productPriceTaxIncludeIndex = 0;
    private int forwardLockIndex = 0;
    private int shortSoundIndex = 0;
    private int artistIdIndex = 0;

    /**
     * Child column positions shared by every child cursor. cacheChildColumns overwrites them from
     * whichever child cursor it saw last, so all child cursors must expose the same column layout
     * for these indexes to fit.
     */
    private int childProductTitleIndex = 0;
    private int childArtistNameIndex = 0;
    private int childAlbumArtistIndex = 0;
    private int childAlbumTrackNoIndex = 0;
    private int childAlbumDiscNoIndex = 0;
    private int childAlbumDiscCountIndex = 0;
    private int childProductIdIndex = 0;
    private int childDetailProductIdIndex = 0;
    private int childRightsNumIndex = 0;
    private int childTypeIndex = 0;
    private int childAlbumTitleIndex = 0;
    private int childSiteIndex = 0;
    private int childDownloadUrlIndex = 0;
    private int childDisplayTypeIndex = 0;
    private int childRightsStatusIndex = 0;
    private int childForwardLockIndex = 0;
    private int childShortSoundIndex = 0;
    private int childPriceTaxIncludeIndex = 0;
    private int childProductPriceTaxIncludeIndex = 0;
    private int childDisplayListTypeIndex = 0;
    private int childArtistIdIndex = 0;

    /**
     * rights_occurs_date holds fourteen digits from year to second, and dateFormat prints the
     * parsed value as year/month/day without zero padding. Both use the default locale and time
     * zone. SimpleDateFormat instances are not thread-safe; these two are only touched by
     * bindGroupView.
     */
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/M/d");

    private Context context;
    private Handler handler;
    private LayoutInflater layoutInflater;
    private Thumbnail thumbnailLoader;
    /**
     * When set, its tag must be an Integer string resource id whose format takes one integer,
     * because changeCursor formats the row count with it.
     */
    private TextView countText;
    private TextView selectAllText;
    private View selectAllView;

    /**
     * Level given to the DOWNLOADING icon by updateDownloadIcon. There is one value for the whole
     * adapter, so every row in DOWNLOADING state shows the same level. markDownloadResult and
     * resetDownloadState set it back to 0.
     */
    private int downloadProgress = 0;

    /**
     * isMultiSelectMode is true only when this is set and its choice mode is CHOICE_MODE_MULTIPLE.
     * The group checkbox listener also expands groups through it.
     */
    private ExpandableListView listView;
    /**
     * Reports whether download mode and select mode are on, and is told to notify and refresh
     * after each checkbox change made outside select mode.
     */
    private KsdAccessor callback;

    /**
     * Shared status store read by every bind and written by the mark and reset methods; entries
     * are looked up by the combined product key.
     */
    private DownloadStateCache downloadStateManager;
    /**
     * Shared selection store holding per-group and per-child position states and per-key boolean
     * flags. It also holds a list of entries, added as (group product id, null) for single rows or
     * (group product id, child key) for album tracks.
     */
    private KsdStateManager selectionManager = KsdStateManager.getInstance();
    /**
     * Child cursors of album groups, keyed by KsdAccessor.joinKey(product id, rights number). The
     * adapter closes them in closeChildCursors, and setChildCursors stores a synchronized view of
     * the caller's map here.
     */
    private Map<String, Cursor> childCursors;
    /**
     * Group position that gets the guest history header; -1 matches no position. changeCursor sets
     * it from the "guest_position" extra, or resets it to -1 for a null or closed cursor.
     */
    private int guestPosition = -1;
    /**
     * When true, bindGroupView tints rows purchased after KsdAccessor.getPreviousUpdateTime; it
     * takes effect on the next bind.
     */
    private boolean highlightNew = false;
    /**
     * Product ids of album groups with at least one child row carrying a display list type.
     * findAlbumTrackDisplayType appends to it during binding, and bindGroupView reads it to pick
     * the price color.
     */
    private List<String> fpProductIds = new ArrayList<String>();

    /**
     * Builds the adapter with autoRequery off, so the base class does not requery on content
     * changes. Group columns are cached only when a cursor is given; otherwise changeCursor must
     * supply one before rows are bound. The main-looper Handler lets setDownloadProgress and
     * postNotifyDataSetChanged request a redraw from any thread. The thumbnail loader is sized to
     * the ksd_thumbnail_width dimension.
     */
    public KsdCursorAdapter(final Context context, final KsdAccessor callback, final Cursor c) {
        super(c, context, false);
        if (c != null) {
            cacheGroupColumns(c);
        }
        this.context = context;
        handler = new Handler(context.getMainLooper());
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        downloadStateManager = DownloadStateCache.getInstance();
        this.callback = callback;

        int thumbnailSize = this.context.getResources().getDimensionPixelSize(R.dimen.ksd_thumbnail_width);
        thumbnailLoader = new Thumbnail();
        thumbnailLoader.setSize(thumbnailSize);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        try {
            if (cursor != null && !cursor.isClosed()) {
                Bundle extras = cursor.getExtras();
                restoreGuestPosition(extras);
                cacheGroupColumns(cursor);
                if (countText != null) {
                    // Example: a cursor of 12 rows formats the tagged resource with 12; the null
                    // branch below formats it with 0.
                    final String countString = context.getString(((Integer)countText.getTag()).intValue(), cursor.getCount());
                    setCountText(countString);
                }
            } else {
                // A closed cursor is passed on as null, so the base class does not bind from it.
                cursor = null;
                if (countText != null) {
                    final String countString = context.getString(((Integer)countText.getTag()).intValue(), 0);
                    setCountText(countString);
                }
                guestPosition = -1;
            }
            selectionManager.clearStates();
            selectionManager.clearFlags();
            super.changeCursor(cursor);
        } catch (IllegalStateException e) {
            Logger.logWarningException(TAG, e);
        }
    }

    public void setHighlightNew(boolean newState) {
        highlightNew = newState;
    }

    /**
     * With no extras the previous guest position is kept. With extras but no such key it becomes
     * -1.
     */
    private void restoreGuestPosition(Bundle extras) {
        if (extras != null) {
            guestPosition = extras.getInt("guest_position", -1);
        }
    }

    public void setCountText(final String text) {
        if (countText != null) {
            countText.setText(text);
        }
    }

    /**
     * updateSelectAllState swaps this view's text and left drawable between the select-all and
     * deselect-all forms.
     */
    public void setSelectAllText(TextView selectAllTxt) {
        selectAllText = selectAllTxt;
    }

    /**
     * updateSelectAllState disables this view when getAllCheckState reports -1 and enables it
     * otherwise.
     */
    public void setSelectAllView(View selectAllLinearLayout) {
        selectAllView = selectAllLinearLayout;
    }

    /**
     * Column names are matched exactly as written, including the camel-case purchaseType.
     * Child-only columns such as album_disc_count are not looked up here.
     */
    private void cacheGroupColumns(Cursor c) {
        productTitleIndex = c.getColumnIndex("product_title_lang_ja");
        albumTitleIndex = c.getColumnIndex("album_title_lang_ja");
        artistIdIndex = c.getColumnIndex("artist_id");
        artistNameIndex = c.getColumnIndex("artist_name_lang_ja");
        albumArtistIndex = c.getColumnIndex("album_artist_name");
        albumLinkPhotoIndex = c.getColumnIndex("album_link_photo");
        rightsOccursDateIndex = c.getColumnIndex("rights_occurs_date");
        typeIndex = c.getColumnIndex("type");
        bitIndex = c.getColumnIndex("bit");
        rateIndex = c.getColumnIndex("rate");
        productIdIndex = c.getColumnIndex("product_id");
        detailProductIdIndex = c.getColumnIndex("detail_product_id");
        albumTrackNoIndex = c.getColumnIndex("album_track_no");
        albumDiscNoIndex = c.getColumnIndex("album_disc_no");
        rightsNumIndex = c.getColumnIndex("rights_num");
        purchaseTypeIndex = c.getColumnIndex("purchaseType");
        siteIndex = c.getColumnIndex("site");
        downloadUrlIndex = c.getColumnIndex("download_url");
        displayTypeIndex = c.getColumnIndex("display_type");
        rightsStatusIndex = c.getColumnIndex("rights_status");
        priceTaxIncludeIndex = c.getColumnIndex("price_tax_include");
        productPriceTaxIncludeIndex = c.getColumnIndex("product_price_tax_include");
        forwardLockIndex = c.getColumnIndex("forward_lock");
        shortSoundIndex = c.getColumnIndex("short_sound");
    }

    /**
     * Called from getChildrenCursor, setChildrenCursor and setChildCursors. The display list type
     * column is matched by the exact name album_track_diplay_list_type.
     */
    private void cacheChildColumns(Cursor c) {
        childProductTitleIndex = c.getColumnIndex("product_title_lang_ja");
        childArtistIdIndex = c.getColumnIndex("artist_id");
        childArtistNameIndex = c.getColumnIndex("artist_name_lang_ja");
        childAlbumDiscNoIndex = c.getColumnIndex("album_disc_no");
        childAlbumDiscCountIndex = c.getColumnIndex("album_disc_count");
        childAlbumTrackNoIndex = c.getColumnIndex("album_track_no");
        childAlbumArtistIndex = c.getColumnIndex("album_artist_name");
        childProductIdIndex = c.getColumnIndex("product_id");
        childDetailProductIdIndex = c.getColumnIndex("detail_product_id");
        childRightsNumIndex = c.getColumnIndex("rights_num");
        childTypeIndex = c.getColumnIndex("type");
        childAlbumTitleIndex = c.getColumnIndex("album_title_lang_ja");
        childSiteIndex = c.getColumnIndex("site");
        childDownloadUrlIndex = c.getColumnIndex("download_url");
        childDisplayTypeIndex = c.getColumnIndex("display_type");
        childRightsStatusIndex = c.getColumnIndex("rights_status");
        childForwardLockIndex = c.getColumnIndex("forward_lock");
        childShortSoundIndex = c.getColumnIndex("short_sound");
        childPriceTaxIncludeIndex = c.getColumnIndex("price_tax_include");
        childProductPriceTaxIncludeIndex = c.getColumnIndex("product_price_tax_include");
        childDisplayListTypeIndex = c.getColumnIndex("album_track_diplay_list_type");
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        // Views come from newGroupView, which stores this holder as the tag.
        GroupViewHolder holder = (GroupViewHolder)view.getTag();

        final String trackTitle = cursor.getString(productTitleIndex);

        final String artist = cursor.getString(artistNameIndex);

        final String albumTitle = cursor.getString(albumTitleIndex);
        final String albumArtist = cursor.getString(albumArtistIndex);
        final String purchaseDate = cursor.getString(rightsOccursDateIndex);

        final String type = cursor.getString(typeIndex);
        final String bit = cursor.getString(bitIndex);
        final String rate = cursor.getString(rateIndex);

        final String albumPhotoUrl = cursor.getString(albumLinkPhotoIndex);

        final String productId = cursor.getString(productIdIndex);
        final String detailProductId = cursor.getString(detailProductIdIndex);

        final String purchaseType = cursor.getString(purchaseTypeIndex);
        final String site = cursor.getString(siteIndex);
        final String rightsStatus = cursor.getString(rightsStatusIndex);
        final String priceTaxInclude = cursor.getString(priceTaxIncludeIndex);
        int displayType = cursor.getInt(displayTypeIndex);
        // Boolean.valueOf(String) is true only for "true" in any letter case; null or any other
        // text gives false. The rights_status checks below follow the same rule.
        final boolean isShortSound = Boolean.valueOf(cursor.getString(shortSoundIndex));

        // Hidden first so a recycled row does not keep a checkbox; only the multi-select branches
        // below reveal it again.
        holder.checkBox.setVisibility(View.GONE);

        // The download-select header sits above the first row only, and only while the callback
        // reports download mode.
        if ((cursor.getPosition() == 0) && callback.isInDownloadMode()) {
            holder.downloadSelectHeader.setVisibility(View.VISIBLE);
        } else {
            holder.downloadSelectHeader.setVisibility(View.GONE);
        }
        // Example: guestPosition 5 puts the guest history header above the sixth row; -1 shows it
        // nowhere.
        if (cursor.getPosition() == guestPosition) {
            holder.guestHistoryHeader.setVisibility(View.VISIBLE);
        } else {
            holder.guestHistoryHeader.setVisibility(View.GONE);
        }

        // An empty photo URL sets the placeholder at once. Otherwise the loader is given the URI
        // and a placeholder bitmap that is decoded anew on each bind.
        if (TextUtils.isEmpty(albumPhotoUrl)) {
            setPlaceholderImage(holder.jacketImage, type);
        } else {
            Uri uri = Uri.parse(albumPhotoUrl);
            thumbnailLoader.display(uri, holder.jacketImage, getPlaceholderBitmap(type));
        }

        // Album rows are titled with the album title and other rows with the track title. Both
        // kinds show the artist name column, not the album artist.
        if (TextUtils.equals(type, "ALBUM")
                || TextUtils.equals(type, "HIRES_ALBUM")) {
            holder.titleText.setText(albumTitle);
            holder.albumArtistText.setText(artist);
        } else {
            holder.titleText.setText(trackTitle);
            holder.albumArtistText.setText(artist);
        }

        Date date;
        // The date parse, the price and the new-row background all sit in this try. A null or
        // malformed date throws, which clears the date text and skips the price and background
        // updates for this bind.
        try {
            date = dateTimeFormat.parse(purchaseDate);
            // Gift purchases use their own date text and leave the price view untouched.
            if ("UTAGIFT".equals(purchaseType)) {
                holder.purchaseDateText.setText(String.format(context.getString(R.string.ksd_purchase_date_utagift),
                        dateFormat.format(date)));
            } else {
                holder.purchaseDateText.setText(String.format(context.getString(R.string.ksd_purchase_date_text),
                        dateFormat.format(date)));
                // findAlbumTrackDisplayType runs first because it adds this product id to
                // fpProductIds as a side effect. The price turns pink when a child row has a
                // display list type or the id is already in the list, and takes the not-downloaded
                // color otherwise. Single rows have no child cursor, so only the list decides for
                // them.
                if (TextUtils.isEmpty(findAlbumTrackDisplayType(cursor))
                        && (fpProductIds == null || !fpProductIds.contains(productId))) {
                    holder.priceText.setText(context.getString(R.string.yen_mark, priceTaxInclude));
                    holder.priceText.setTextColor(context.getResources().getColor(R.color.ksd_list_not_download));
                } else {
                    holder.priceText.setText(context.getString(R.string.yen_mark, priceTaxInclude));
                    holder.priceText.setTextColor(context.getResources().getColor(R.color.alvono_pink));
                }
            }
            if (highlightNew) {
                // The stored update time is read as epoch milliseconds. A purchase timestamp
                // strictly after it gets the pressed background; the same instant does not.
                final Date previousDate = new Date(KsdAccessor.getPreviousUpdateTime(context));
                if (date.after(previousDate)) {
                    view.setBackgroundColor(context.getResources().getColor(
                            R.color.list_selector_wh_bg_press));
                } else {
                    view.setBackgroundResource(0);
                }
            } else {
                view.setBackgroundResource(0);
            }
        } catch (Exception e) {
            holder.purchaseDateText.setText("");
        }

        // The badge follows the site column and is shown only when it equals "FP".
        if (isFpProductType(site)) {
            holder.fpIcon.setVisibility(View.VISIBLE);
        } else {
            holder.fpIcon.setVisibility(View.GONE);
        }

        // When rights_status is true, the limit2 tag appears only for display type 2. When it is
        // false, the plain limit tag is shown whatever the display type.
        if (Boolean.valueOf(rightsStatus)) {
            if (displayType == 2) {
                holder.rightsStatusIcon.setVisibility(View.VISIBLE);
                holder.rightsStatusIcon.setImageResource(R.drawable.tag_common_dl_limit2);
            } else {
                holder.rightsStatusIcon.setVisibility(View.GONE);
            }
        } else {
            holder.rightsStatusIcon.setVisibility(View.VISIBLE);
            holder.rightsStatusIcon.setImageResource(R.drawable.tag_common_dl_limit);
        }

        // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift.
        holder.shortSoundIcon.setVisibility(View.INVISIBLE);
        if (isShortSound) {
            holder.shortSoundIcon.setVisibility(View.VISIBLE);
        }

        // Picks the type badge. The two hi-res branches set their icon and show a quality line,
        // while every other branch hides that line. Unknown or null types clear and hide the
        // badge.
        if (TextUtils.equals(type, "SINGLE")) {
            holder.productTypeIcon.setImageResource(R.drawable.singlemark);
            holder.productTypeIcon.setVisibility(View.VISIBLE);
            holder.hiresQualityText.setVisibility(View.GONE);
        } else if (TextUtils.equals(type, "ALBUM")) {
            holder.productTypeIcon.setImageResource(R.drawable.albummark);
            holder.productTypeIcon.setVisibility(View.VISIBLE);
            holder.hiresQualityText.setVisibility(View.GONE);
        } else if (TextUtils.equals(type, "RINGTONE")
                || TextUtils.equals(type, "VOICE")) {
            holder.productTypeIcon.setImageResource(R.drawable.songmark);
            holder.productTypeIcon.setVisibility(View.VISIBLE);
            holder.hiresQualityText.setVisibility(View.GONE);
        } else if (TextUtils.equals(type, "VIDEO")) {
            holder.productTypeIcon.setImageResource(R.drawable.videomark);
            holder.productTypeIcon.setVisibility(View.VISIBLE);
            holder.hiresQualityText.setVisibility(View.GONE);
        } else if (TextUtils.equals(type, "HIRES_SINGLE")) {
            // Example: rate "96" and bit "24" fill format_khz and format_bits, which
            // store_track_bitrate_hires then joins. A null rate or bit contributes an empty
            // string.
            String khz = rate!=null ?context.getString(R.string.format_khz, rate):"";
            String bitStr=bit!=null ?context.getString(R.string.format_bits, bit):"";
            String bitrate = context.getString(R.string.store_track_bitrate_hires,
                    khz,bitStr);
            holder.hiresQualityText.setText(bitrate);
            holder.hiresQualityText.setVisibility(View.VISIBLE);
            holder.productTypeIcon.setImageResource(R.drawable.icon_hires_single);
            holder.hiresQualityText.setTextColor(context.getResources().getColor(R.color.ksd_list_downloaded_detail));
        } else if (TextUtils.equals(type, "HIRES_ALBUM")) {
            String khz = rate!=null ?context.getString(R.string.format_khz, rate):"";
            String bitStr=bit!=null ?context.getString(R.string.format_bits, bit):"";
            String bitrate = context.getString(R.string.store_track_bitrate_hires,
                    khz,bitStr);
            holder.hiresQualityText.setText(bitrate);
            holder.hiresQualityText.setVisibility(View.VISIBLE);
            holder.productTypeIcon.setImageResource(R.drawable.icon_hires_album);
            holder.hiresQualityText.setTextColor(context.getResources().getColor(R.color.ksd_list_downloaded_detail));
        } else {
            holder.productTypeIcon.setImageDrawable(null);
            holder.productTypeIcon.setVisibility(View.GONE);
        }

        if (isMultiSelectMode()
                && (!TextUtils.equals(type, "ALBUM") && !TextUtils
                        .equals(type, "HIRES_ALBUM"))) {
            holder.productTypeIcon.setPadding(0, 0, 0, 0);
        } else {
            holder.productTypeIcon.setPadding(0, 0, 0, 0);
        }

        // Status key of this row, used by the single-row branch below.
        final String key = DownloadStateCache.firstNonEmpty(productId, detailProductId);
        // Single rows carry their own download state and checkbox; album rows are handled in the
        // else branch.
        if (!TextUtils.equals(type, "ALBUM")
                && !TextUtils.equals(type, "HIRES_ALBUM")) {
            // In multi-select the status icon is blanked with resource 0 but stays VISIBLE, and
            // the downloading view is hidden.
            if (isMultiSelectMode()) {
                holder.downloadStateIcon.setImageResource(0);
                holder.downloadStateIcon.setVisibility(View.VISIBLE);
                holder.downloadingIcon.setVisibility(View.GONE);
                boolean checkedBox = Boolean.valueOf(rightsStatus);
                // A checkbox appears only for downloadable, non-FP rows whose status is one of the
                // four pending values. Other statuses leave it INVISIBLE, holding its space.
                if (checkedBox && !isFpProductType(site)) {
                    Entry entry = downloadStateManager.getEntry(key);
                    DownloadStatus status = entry.status;
                    switch (status) {
                    case NOT_DOWNLOAD:
                    case FAIL_DOWNLOAD:
                    case DOWNLOADING:
                    case WAIT_DOWNLOAD:
                        holder.checkBox.setVisibility(View.VISIBLE);
                        break;
                    default:
                        holder.checkBox.setVisibility(View.INVISIBLE);
                        break;
                    }
                } else {
                    holder.checkBox.setVisibility(View.INVISIBLE);
                }
                setDownloadedTextColors(key, holder.titleText, holder.albumArtistText, holder.purchaseDateText);
            } else {
                // Once KsdFragment.isDownloadStarted is set, a row not held in the selection list
                // under (productId, null) is drawn as NOT_CHECKED. As a result, only rows in the
                // current run show a status.
                if (Boolean.valueOf(rightsStatus)) {
                    final boolean groupAvailable = !KsdFragment.isDownloadStarted || selectionManager.containsEntry(productId, null);
                    updateDownloadIcon(holder.downloadStateIcon, holder.downloadingIcon, holder.waitingIcon, key, groupAvailable);
                } else {
                    holder.downloadStateIcon.setVisibility(View.INVISIBLE);
                    holder.downloadingIcon.setVisibility(View.GONE);
                }
                setDownloadedTextColors(key, holder.titleText, holder.albumArtistText, holder.purchaseDateText);
            }
        } else {
            // Album rows show an open or close arrow in place of a status icon, chosen by
            // isExpanded, and only when downloadable.
            if (Boolean.valueOf(rightsStatus)) {
                holder.downloadStateIcon.setVisibility(View.VISIBLE);
                holder.downloadStateIcon.setScaleType(ScaleType.CENTER_INSIDE);
                if (isExpanded) {
                    holder.downloadStateIcon.setImageResource(R.drawable.icon_common_arrow_bl_close);
                } else {
                    holder.downloadStateIcon.setImageResource(R.drawable.icon_common_arrow_bl_open);
                }
            } else {
                holder.downloadStateIcon.setVisibility(View.INVISIBLE);
            }
            holder.downloadingIcon.setVisibility(View.GONE);

            // Album rows use the downloaded colors whatever their tracks' statuses are.
            holder.titleText.setTextColor(context.getResources().getColor(R.color.ksd_list_downloaded_title));
            holder.albumArtistText.setTextColor(context.getResources().getColor(R.color.ksd_list_downloaded_detail));
            holder.purchaseDateText.setTextColor(context.getResources().getColor(R.color.ksd_list_downloaded_detail));
            holder.hiresQualityText.setTextColor(context.getResources().getColor(R.color.ksd_list_downloaded_detail));

            if (isMultiSelectMode()) {
                // The album checkbox needs rights, at least one non-FP track still NOT_DOWNLOAD or
                // FAIL_DOWNLOAD, and a non-FP site. Outside multi-select it is GONE.
                if (Boolean.valueOf(rightsStatus) && !areAllChildrenDownloaded(cursor) && !isFpProductType(site)) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                } else {
                    holder.checkBox.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
        }
        // The waiting icon needs a started download, a (productId, null) selection entry, and
        // WAIT_DOWNLOAD status, looked up by the raw product id rather than the combined key.
        if (KsdFragment.isDownloadStarted) {
            if (selectionManager.containsEntry(productId, null)
                    && downloadStateManager.getEntry(productId).status == DownloadStatus.WAIT_DOWNLOAD) {
                holder.waitingIcon.setVisibility(View.VISIBLE);
            } else {
                holder.waitingIcon.setVisibility(View.GONE);
            }
        } else {
            holder.waitingIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView,
            ViewGroup parent) {
        convertView = super.getGroupView(groupPosition, isExpanded, convertView, parent);
        final GroupViewHolder holder = (GroupViewHolder)convertView.getTag();

        // Cleared before setChecked, because a recycled view still carries a listener bound to
        // another group position and would fire for it.
        holder.checkBox.setOnCheckedChangeListener(null);

        final Cursor cursor = getGroup(groupPosition);
        final String key = DownloadStateCache.firstNonEmpty(cursor.getString(productIdIndex), null);

        if (isMultiSelectMode()) {
            holder.checkBox.setChecked(selectionManager.isEnabled(groupPosition));
            // Tapping the surrounding layout performs a click on the box, which toggles it and
            // fires the listener below.
            holder.checkLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.checkBox.performClick();
                }
            });
            holder.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Logger.logDebug(TAG, "onCheckedChanged isExpanded = " + isExpanded);
                    if (!callback.isSelectMode()) {
                        if (!isExpanded) {
                            // listView is non-null here, because this listener is only installed
                            // when isMultiSelectMode found it set.
                            listView.expandGroup(groupPosition);
                        }
                        setGroupChecked(groupPosition, isChecked, true);
                        callback.notifyAdapterChanged();
                        callback.refreshAdapter();
                    } else {
                        // In select mode the change is undone. CompoundButton does not notify
                        // again while it is already dispatching, so this inner setChecked does not
                        // call the listener a second time.
                        buttonView.setChecked(isChecked ? false : true);
                    }
                }
            });
        } else {
            holder.checkBox.setChecked(false);
        }

        return convertView;
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        ChildViewHolder holder = (ChildViewHolder)view.getTag();

        holder.checkBox.setVisibility(View.GONE);
        if (!cursor.isClosed()) {
            String displayListType =cursor.getString(childDisplayListTypeIndex);
            if (TextUtils.isEmpty(displayListType)) {

                holder.discNumberText.setVisibility(View.GONE);

                final int trackNum = cursor.getInt(childAlbumTrackNoIndex);

                final int discNum = cursor.getInt(childAlbumDiscNoIndex);

                final Bundle extras = cursor.getExtras();

                // Disc headers come from the "disc_number_positions" extra, which maps a disc
                // number to the cursor position of its first track. Example: {1 to 0, 2 to 12}
                // shows the ksd_disc_number text for 2 above the row at position 12. A map with a
                // single entry shows no header. A failure reading the extra, such as a wrong type,
                // is ignored and the header stays hidden.
                if (extras != null) {
                    try {
                        HashMap<Integer, Integer> disc_number_positions = (HashMap<Integer, Integer>)extras
                                .getSerializable("disc_number_positions");
                        if ((disc_number_positions != null) && (disc_number_positions.size() > 1)) {
                            if ((discNum > 0) && (disc_number_positions.get(discNum) != null)) {
                                if (disc_number_positions.get(discNum) == cursor.getPosition()) {
                                    holder.discNumberText.setVisibility(View.VISIBLE);
                                    holder.discNumberText.setText(context.getString(R.string.ksd_disc_number,
                                            discNum));
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                final StringBuilder builder = new StringBuilder();

                // Example: track 3 gets its title prefixed with "3."; a track number of 0 or less
                // gets no prefix.
                if (trackNum > 0) {
                    builder.append(trackNum).append(".");
                }
                builder.append(cursor.getString(childProductTitleIndex));
                holder.titleText.setText(builder);

                final String artist =cursor.getString(childArtistNameIndex);
                final String albumArtist = cursor.getString(childAlbumArtistIndex);

                // The artist line is shown only when both names are present and differ.
                if (!TextUtils.isEmpty(artist) && !TextUtils.isEmpty(albumArtist)
                        && !TextUtils.equals(artist, albumArtist)) {
                    holder.artistText.setText(artist);
                    holder.artistText.setVisibility(View.VISIBLE);
                } else {
                    holder.artistText.setVisibility(View.GONE);
                }

                final String productId = cursor.getString(childProductIdIndex);
                final String detailProductId = cursor.getString(childDetailProductIdIndex);
                final String key = DownloadStateCache.firstNonEmpty(productId, detailProductId);
                // Same rule as single group rows: FP tracks get an INVISIBLE box, and others a
                // visible one only while their status is one of the four pending values.
                if (isMultiSelectMode()) {
                    holder.downloadStateIcon.setVisibility(View.GONE);
                    holder.downloadingIcon.setVisibility(View.GONE);

                    String site = cursor.getString(childSiteIndex);
                    if (isFpProductType(site)) {
                        holder.checkBox.setVisibility(View.INVISIBLE);
                    } else {
                        Entry entry = downloadStateManager.getEntry(key);
                        DownloadStatus status = entry.status;
                        switch (status) {
                        case NOT_DOWNLOAD:
                        case FAIL_DOWNLOAD:
                        case DOWNLOADING:
                        case WAIT_DOWNLOAD:
                            holder.checkBox.setVisibility(View.VISIBLE);
                            break;
                        default:
                            holder.checkBox.setVisibility(View.INVISIBLE);
                            break;
                        }
                    }
                    setDownloadedTextColors(key, holder.titleText, holder.artistText, null);
                } else {
                    // As for groups, once a download has started, a track not found in the
                    // selection list under its product id and detail product id is drawn as
                    // NOT_CHECKED.
                    boolean available = !KsdFragment.isDownloadStarted
                            || selectionManager.containsEntry(productId, detailProductId);
                    updateDownloadIcon(holder.downloadStateIcon, holder.downloadingIcon, holder.waitingIcon, key, available);
                    setDownloadedTextColors(key, holder.titleText, holder.artistText, null);
                }
            } else {// CMA Data
                holder.discNumberText.setVisibility(View.GONE);
                holder.titleText.setText(R.string.ksd_cma_list_title);
                holder.titleText.setTextColor(context.getResources().getColor(R.color.ksd_list_not_download));
                holder.downloadStateIcon.setVisibility(View.GONE);
                holder.downloadingIcon.setVisibility(View.GONE);
                holder.artistText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {

        convertView = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        final ChildViewHolder holder = (ChildViewHolder)convertView.getTag();
        // Cleared first so setChecked below does not fire a listener left by the row's previous
        // position.
        holder.checkBox.setOnCheckedChangeListener(null);

        final Cursor cursor = getChild(groupPosition, childPosition);

        final String productId = cursor.getString(childProductIdIndex);
        final String detail_product_id = cursor.getString(childDetailProductIdIndex);

        final String key = DownloadStateCache.firstNonEmpty(productId, detail_product_id);
        if (isMultiSelectMode()) {
            holder.checkBox.setChecked(
                    selectionManager.isEnabledFor(groupPosition, childPosition));

            holder.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (!callback.isSelectMode()) {
                        setChildChecked(groupPosition, childPosition, isChecked, true);
                        callback.notifyAdapterChanged();
                        callback.refreshAdapter();
                    } else {
                        // Undoes the change in select mode; the nested setChecked does not
                        // re-enter this listener.
                        buttonView.setChecked(isChecked ? false : true);
                    }
                }
            });
        } else {
            holder.checkBox.setChecked(false);
        }
        return convertView;
    }

    /**
     * Placeholder by type: VIDEO, RINGTONE or VOICE, the two album types, and music for everything
     * else including null. Must stay in step with getPlaceholderBitmap.
     */
    private void setPlaceholderImage(ImageView imageView, String type) {
        if (TextUtils.equals(type, "VIDEO")) {
            imageView.setImageResource(R.drawable.noimg_video);
        } else if (TextUtils.equals(type, "RINGTONE")
                || TextUtils.equals(type, "VOICE")) {
            imageView.setImageResource(R.drawable.noimg_ringtone);
        } else if (TextUtils.equals(type, "ALBUM")
                || TextUtils.equals(type, "HIRES_ALBUM")) {
            imageView.setImageResource(R.drawable.noimg_album);
        } else {
            imageView.setImageResource(R.drawable.noimg_music);
        }
    }

    /**
     * Same mapping as setPlaceholderImage, returned as a bitmap for the thumbnail loader; each
     * call decodes the resource again.
     */
    private Bitmap getPlaceholderBitmap(String type) {
        if (TextUtils.equals(type, "VIDEO")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.noimg_video);
        } else if (TextUtils.equals(type, "RINGTONE")
                || TextUtils.equals(type, "VOICE")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.noimg_ringtone);
        } else if (TextUtils.equals(type, "ALBUM")
                || TextUtils.equals(type, "HIRES_ALBUM")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.noimg_album);
        } else {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.noimg_music);
        }
    }

    /**
     * Draws a status for one row, and an unavailable row is treated as NOT_CHECKED. NOT_DOWNLOAD,
     * DOWNLOADED and NOT_CHECKED clear the icon. FAIL_DOWNLOAD and DOWNLOADING set their images,
     * the latter at level downloadProgress. WAIT_DOWNLOAD hides the icon and shows progressBg,
     * which callers pass as the waiting view. The progress view is changed only by the default
     * branch.
     */
    private void updateDownloadIcon(ImageView icon, View progress, View progressBg, String key,
            boolean available) {
        Entry entry = downloadStateManager.getEntry(key);
        DownloadStatus status = entry.status;
        if (!available) {
            status = DownloadStatus.NOT_CHECKED;
        }
        icon.setScaleType(ScaleType.CENTER_INSIDE);
        switch (status) {
        case NOT_DOWNLOAD:
        case DOWNLOADED:
        case NOT_CHECKED:
            icon.setImageResource(0);
            icon.setVisibility(View.VISIBLE);
            if (progressBg != null) {
                progressBg.setVisibility(View.GONE);
            }
            break;
        case FAIL_DOWNLOAD:
            icon.setImageResource(R.drawable.oazukari_fail_def);
            icon.setVisibility(View.VISIBLE);
            if (progressBg != null) {
                progressBg.setVisibility(View.GONE);
            }
            break;
        case DOWNLOADING:
            icon.setImageResource(R.drawable.oazukari_progress_with_cancel);
            icon.setImageLevel(downloadProgress);
            icon.setVisibility(View.VISIBLE);
            if (progressBg != null) {
                progressBg.setVisibility(View.GONE);
            }
            break;
        case WAIT_DOWNLOAD:
            if (progressBg != null) {
                progressBg.setVisibility(View.VISIBLE);
            }
            icon.setVisibility(View.GONE);
            break;
        default:
            icon.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.GONE);
            if (progressBg != null) {
                progressBg.setVisibility(View.GONE);
            }
            break;
        }
    }

    /**
     * The title gets the downloaded-title color and the other two get the downloaded-detail color.
     * Null views are skipped, which is how child rows use it: they pass null for the date.
     */
    private void setDownloadedTextColors(String key, TextView title, TextView detail,
            TextView purchaseDate) {
        if (title != null) {
            title.setTextColor(context.getResources().getColor(
                    R.color.ksd_list_downloaded_title));
        }
        if (detail != null) {
            detail.setTextColor(context.getResources().getColor(
                    R.color.ksd_list_downloaded_detail));
        }
        if (purchaseDate != null) {
            purchaseDate.setTextColor(context.getResources().getColor(
                    R.color.ksd_list_downloaded_detail));
        }
    }

    @Override
    public void notifyDataSetChanged() {
        notifyDataSetChanged(false);
    }

    @Override
    public View newGroupView(final Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
        final View view = layoutInflater.inflate(R.layout.fragment_oazukari_list_item1, parent,
                false);
        final GroupViewHolder holder = new GroupViewHolder();
        holder.root = view;
        holder.checkLayout = (LinearLayout)view.findViewById(R.id.layout_check);
        holder.hiresQualityText = (TextView)view.findViewById(R.id.textHiresQuality);
        holder.downloadSelectHeader = (TextView)view.findViewById(R.id.download_select_header);
        holder.guestHistoryHeader = (TextView)view.findViewById(R.id.guest_history_header);
        holder.titleText = (TextView)view.findViewById(R.id.textTitle);
        holder.albumArtistText = (TextView)view.findViewById(R.id.textAlbumAndArtist);
        holder.purchaseDateText = (TextView)view.findViewById(R.id.textPurchaseDate);
        holder.priceText = (TextView)view.findViewById(R.id.textPurchaseDiscountPrice);
        holder.jacketImage = (ImageView)view.findViewById(R.id.imgJacket);
        holder.downloadStateIcon = (ImageView)view.findViewById(R.id.icon_download_state);
        holder.shortSoundIcon = (ImageView)view.findViewById(R.id.imgShortSoundIcon);
        holder.productTypeIcon = (ImageView)view.findViewById(R.id.imgProductTypeIcon);
        holder.downloadingIcon = view.findViewById(R.id.icon_downloading);
        holder.waitingIcon = view.findViewById(R.id.icon_waiting);
        holder.fpIcon = (ImageView)view.findViewById(R.id.imgFpIcon);
        holder.rightsStatusIcon = (ImageView)view.findViewById(R.id.imgRightsStatus);
        holder.checkBox = (CheckBox)view.findViewById(R.id.check);
        view.setTag(holder);
        return view;
    }

    @Override
    public View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        final View view = layoutInflater.inflate(R.layout.fragment_oazukari_list_child_item, parent, false);
        final ChildViewHolder holder = new ChildViewHolder();
        holder.root = view;
        holder.discNumberText = (TextView)view.findViewById(R.id.textDiscNumber);
        holder.titleText = (TextView)view.findViewById(R.id.textTitle);
        holder.artistText = (TextView)view.findViewById(R.id.textAlbumAndArtist);
        holder.downloadStateIcon = (ImageView)view.findViewById(R.id.icon_download_state);
        holder.downloadingIcon = (View)view.findViewById(R.id.icon_downloading);
        holder.checkBox = (CheckBox)view.findViewById(R.id.check);
        holder.waitingIcon = (View)view.findViewById(R.id.icon_waiting);
        view.setTag(holder);
        return view;
    }

    /**
     * Stores the new level and posts a redraw to the main looper, so it may be called from a
     * worker thread. Rows in DOWNLOADING pick up the level when rebound.
     */
    public void setDownloadProgress(final int progress) {
        downloadProgress = progress;

        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged(false);
            }
        });
    }

    /**
     * Sets WAIT_DOWNLOAD on the cache entry of each queued item, keyed like the rows, then posts a
     * single redraw for the batch.
     */
    public void markWaitDownload(final List<DownloadInfo> downloads) {
        for (DownloadInfo info : downloads) {
            String id =DownloadStateCache.firstNonEmpty(info.productId, info.detailProductId);
            Entry entry = downloadStateManager.getEntry(id);
            entry.status = DownloadStatus.WAIT_DOWNLOAD;
        }
        postNotifyDataSetChanged();
    }

    /**
     * Calls finishDownloading on the cache before marking the new item DOWNLOADING, then posts a
     * redraw.
     */
    public void markDownloading(final String productId, final String detailProductId) {
        clearDownloadStates();
        final String key = DownloadStateCache.firstNonEmpty(productId, detailProductId);
        Entry entry = downloadStateManager.getEntry(key);
        entry.status = DownloadStatus.DOWNLOADING;
        postNotifyDataSetChanged();
    }

    private void clearDownloadStates() {
        downloadStateManager.finishDownloading();
    }

    /**
     * Records DOWNLOADED on success or FAIL_DOWNLOAD on failure, posts a redraw, and resets the
     * shared progress level to 0 for the next item.
     */
    public void markDownloadResult(final String productId, final String detailProductId, final boolean result) {
        String key = DownloadStateCache.firstNonEmpty(productId, detailProductId);
        if (result) {
            Entry entry = downloadStateManager.getEntry(key);
            entry.status = DownloadStatus.DOWNLOADED;
        } else {
            Entry entry = downloadStateManager.getEntry(key);
            entry.status = DownloadStatus.FAIL_DOWNLOAD;
        }
        postNotifyDataSetChanged();
        downloadProgress = 0;
    }

    /**
     * Puts the item back to NOT_CHECKED, which updateDownloadIcon draws as a blank icon. It then
     * posts a redraw and resets the progress level.
     */
    public void resetDownloadState(final String productId, final String detailProductId) {
        String key = DownloadStateCache.firstNonEmpty(productId, detailProductId);
        Entry entry = downloadStateManager.getEntry(key);
        entry.status = DownloadStatus.NOT_CHECKED;
        postNotifyDataSetChanged();
        downloadProgress = 0;
    }

    /**
     * Builds the selection payload for a group position. Single rows yield a SelectionItem with
     * the cached status, the file path when the entry has a file, selected taken from
     * rights_status, and a full DownloadInfo. Downloadable album rows yield null; other album rows
     * yield a SelectionItem marked not selected whose info carries only the type and isCloud and
     * whose state stays null.
     */
    public Object getGroupSelectionItem(final int groupPosition) {
        Cursor cursor = getGroup(groupPosition);
        String type = cursor.getString(typeIndex);
        int displayType = cursor.getInt(displayTypeIndex);
        if (!TextUtils.equals(type, "ALBUM")
                && !TextUtils.equals(type, "HIRES_ALBUM")) {
            final SelectionItem item = new SelectionItem();

            final String productId = cursor.getString(productIdIndex);
            final String detailProductId = cursor.getString(detailProductIdIndex);

            String key = DownloadStateCache.firstNonEmpty(productId, detailProductId);
            Entry entry = downloadStateManager.getEntry(key);
            item.state = entry.status;
            item.selected = Boolean.valueOf(cursor.getString(rightsStatusIndex));
            item.path = (entry.file != null) ? entry.file.getAbsolutePath() : null;
            DownloadInfo info = new DownloadInfo();
            info.productId = productId;
            info.detailProductId = detailProductId;
            info.rightNumber = cursor.getString(rightsNumIndex);
            info.productType = cursor.getString(typeIndex);
            info.artistId = cursor.getString(artistIdIndex);
            info.artistName = cursor.getString(artistNameIndex);
            info.albumName = cursor.getString(albumTitleIndex);
            info.discNumber = cursor.getString(albumDiscNoIndex);
            info.trackName = cursor.getString(productTitleIndex);
            info.trackNumber = cursor.getString(albumTrackNoIndex);
            info.site = cursor.getString(siteIndex);
            info.downloadUrl = cursor.getString(downloadUrlIndex);
            info.forwardLock = Boolean.parseBoolean(cursor.getString(forwardLockIndex));
            // isCloud is true for display_type 0 or 1 and false for any other value, such as 2.
            info.isCloud = (displayType == 0) || (displayType == 1);
            item.info = info;
            return item;
        } else {
            boolean rights_status = Boolean.valueOf(cursor.getString(rightsStatusIndex));
            if (!rights_status) {
                SelectionItem item = new SelectionItem();
                item.selected = false;
                DownloadInfo info = new DownloadInfo();
                info.productType = type;
                info.isCloud = (displayType == 0) || (displayType == 1);
                item.info = info;
                return item;
            } else {
                return null;
            }
        }
    }

    /**
     * Builds the payload for a child position. Track rows, those with an empty display list type,
     * yield a SelectionItem like the single-row case. Other rows yield a DownloadInfoHolder with
     * only ids, rights number, type, artist and album. In both branches artistName comes from the
     * album artist column.
     */
    public Object getChildSelectionItem(final int groupPosition, final int childPosition) {
        final Cursor cursor = getChild(groupPosition, childPosition);
        String childDisplayListTypeStr = cursor.getString(childDisplayListTypeIndex);
        if (TextUtils.isEmpty(childDisplayListTypeStr)) {
            final SelectionItem item = new SelectionItem();

            String productId = cursor.getString(childProductIdIndex);
            String detailProductId = cursor.getString(childDetailProductIdIndex);

            Entry entry = downloadStateManager.getEntry(DownloadStateCache.firstNonEmpty(productId,detailProductId));
            item.state = entry.status;
            item.selected = Boolean.valueOf(cursor.getString(childRightsStatusIndex));
            item.path = (entry.file != null) ? entry.file.getAbsolutePath() : null;

            DownloadInfo info = new DownloadInfo();
            info.productId = productId;
            info.detailProductId = detailProductId;
            info.rightNumber = cursor.getString(childRightsNumIndex);
            info.productType = cursor.getString(childTypeIndex);
            info.artistId = cursor.getString(childArtistIdIndex);
            info.artistName = cursor.getString(childAlbumArtistIndex);
            info.albumName = cursor.getString(childAlbumTitleIndex);
            info.discNumber = cursor.getString(childAlbumDiscNoIndex);
            info.trackName = cursor.getString(childProductTitleIndex);
            info.trackNumber = cursor.getString(childAlbumTrackNoIndex);
            info.site = cursor.getString(childSiteIndex);
            info.downloadUrl = cursor.getString(childDownloadUrlIndex);
            info.forwardLock = Boolean.parseBoolean(cursor.getString(childForwardLockIndex));
            info.isCloud = (cursor.getInt(childDisplayTypeIndex) == 0)
                    || (cursor.getInt(childDisplayTypeIndex) == 1);
            item.info = info;
            return item;
        } else {
            final DownloadInfoHolder holder = new DownloadInfoHolder();
            String productId = cursor.getString(childProductIdIndex);
            String detailProductId = cursor.getString(childDetailProductIdIndex);
            DownloadInfo info = new DownloadInfo();
            info.productId = productId;
            info.detailProductId = detailProductId;
            info.rightNumber = cursor.getString(childRightsNumIndex);
            info.productType = cursor.getString(childTypeIndex);
            info.artistId = cursor.getString(childArtistIdIndex);
            info.artistName = cursor.getString(childAlbumArtistIndex);
            info.albumName = cursor.getString(childAlbumTitleIndex);
            holder.info = info;
            return holder;
        }
    }

    /**
     * Value returned by getGroupSelectionItem and getChildSelectionItem. It carries the download
     * request, the cached status, the downloaded file path if any, and the rights flag in
     * selected.
     */
    public static class SelectionItem {

        public DownloadInfo info;

        public DownloadStatus state;

        public String path;

        public boolean selected;

    }

    /**
     * Returned by getChildSelectionItem for child rows carrying a display list type, so callers
     * can tell such rows from SelectionItem by class.
     */
    public static class DownloadInfoHolder {
        public DownloadInfo info;
    }

    /**
     * View references found once in newGroupView and reused by every later bind of that row.
     */
    private static class GroupViewHolder {
        View root;
        TextView hiresQualityText;
        TextView downloadSelectHeader;
        TextView guestHistoryHeader;
        TextView titleText;
        TextView albumArtistText;
        TextView purchaseDateText;
        TextView priceText;
        ImageView jacketImage;
        ImageView downloadStateIcon;
        ImageView shortSoundIcon;
        ImageView productTypeIcon;
        ImageView fpIcon;
        ImageView rightsStatusIcon;
        View downloadingIcon;
        View waitingIcon;
        CheckBox checkBox;
        LinearLayout checkLayout;
    }

    /**
     * Child-row counterpart, filled in newChildView.
     */
    private static class ChildViewHolder {
        View root;
        TextView discNumberText;
        TextView titleText;
        TextView artistText;
        ImageView downloadStateIcon;

        View downloadingIcon;

        View waitingIcon;

        CheckBox checkBox;
    }

    /**
     * Lists everything downloadable but not yet downloaded, ignoring selection. Groups without
     * rights are skipped. Album groups contribute each track that has an empty display list type
     * and a status of NOT_DOWNLOAD or FAIL_DOWNLOAD; other groups contribute themselves on the
     * same statuses. FP items are dropped via DownloadInfo.isFp.
     */
    public ArrayList<DownloadInfo> getSelectedNotDownloaded() {
        ArrayList<DownloadInfo> notDownloaded = new ArrayList<DownloadInfo>();

        Cursor cursor = getCursor();
        if (cursor == null || cursor.isClosed()) {
            return notDownloaded;
        }

        final int groupCount = cursor.getCount();

        // The do-while reads a row before testing, so an empty cursor must return here.
        if (groupCount <= 0) {
            return notDownloaded;
        }

        // This walks the adapter's own group cursor and leaves it past its last row; getGroup
        // moves it back to a position before later reads.
        cursor.moveToFirst();
        do {
            final String type = cursor.getString(typeIndex);
            final String productId = cursor.getString(productIdIndex);
            final boolean groupAvailable = Boolean.valueOf(cursor
                    .getString(rightsStatusIndex));
            final String rightsNum = cursor.getString(rightsNumIndex);

            if (!groupAvailable) {
                // In a do-while, continue jumps to the moveToNext test, so skipped groups still
                // advance the cursor.
                continue;
            }

            if (TextUtils.equals(type, "ALBUM")
                    || TextUtils.equals(type, "HIRES_ALBUM")) {
                if (childCursors != null) {
                    Cursor childCursor = childCursors.get(KsdAccessor.joinKey(productId, rightsNum));
                    // The count check guards the inner do-while in the same way; a missing or
                    // closed child cursor contributes nothing.
                    if (childCursor != null && !childCursor.isClosed() && childCursor.getCount() > 0) {
                        childCursor.moveToFirst();
                        do {
                            String childProductId = childCursor.getString(childProductIdIndex);
                            String childDetailProductId = childCursor.getString(childDetailProductIdIndex);
                            String childDisplayListType = childCursor.getString(childDisplayListTypeIndex);
                            if (TextUtils.isEmpty(childDisplayListType)) {
                                String key =DownloadStateCache.firstNonEmpty(childProductId,childDetailProductId);
                                Entry entry = downloadStateManager.getEntry(key);
                                if (entry == null) {
                                    continue;
                                }
                                switch (entry.status) {
                                case NOT_DOWNLOAD:
                                case FAIL_DOWNLOAD:
                                    DownloadInfo info = buildChildDownloadInfo(childCursor);
                                    if (!info.isFp()) {
                                        notDownloaded.add(info);
                                    }
                                    break;
                                default:
                                    break;
                                }
                            }
                        } while (childCursor.moveToNext());
                    }
                }
            } else {
                final String detailProductId = cursor.getString(detailProductIdIndex);
                String key =DownloadStateCache.firstNonEmpty(productId, detailProductId);
                switch (downloadStateManager.getEntry(key).status) {
                case NOT_DOWNLOAD:
                case FAIL_DOWNLOAD:
                    DownloadInfo info = buildGroupDownloadInfo(cursor);
                    if (!info.isFp()) {
                        notDownloaded.add(info);
                    }
                    break;
                default:
                    break;
                }

            }

        } while (cursor.moveToNext());

        return notDownloaded;
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        String type = groupCursor.getString(typeIndex);
        if (TextUtils.equals(type, "ALBUM")
                || TextUtils.equals(type, "HIRES_ALBUM")) {
            String productId = groupCursor.getString(productIdIndex);
            String rightNum = groupCursor.getString(rightsNumIndex);
            if (childCursors != null) {
                Cursor childCursor = childCursors.get(KsdAccessor.joinKey(productId, rightNum));
                if (childCursor != null) {
                    if (childCursor.isClosed()) {
                        return null;
                    } else {
                        cacheChildColumns(childCursor);
                        return childCursor;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void setChildrenCursor(int groupPosition, Cursor childrenCursor) {
        if (childrenCursor != null) {
            cacheChildColumns(childrenCursor);
        }
        super.setChildrenCursor(groupPosition, childrenCursor);
    }

    /**
     * Closes and clears the previous child cursors, then keeps a synchronized view of the given
     * map, so changes through either reference reach the same map. Child columns are cached from
     * the first non-null cursor the iteration meets. HashMap order is unspecified, which is why
     * all child cursors need one layout. Passing null leaves the old, now empty, map in place.
     */
    public void setChildCursors(HashMap<String, Cursor> childCursors) {
        closeChildCursors();
        if (childCursors != null) {
            this.childCursors = Collections.synchronizedMap(childCursors);
            if (!this.childCursors.isEmpty()) {
                for (Map.Entry<String, Cursor> entry : this.childCursors.entrySet()) {
                    if (entry.getValue() != null) {
                        cacheChildColumns(entry.getValue());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns the synchronized view itself, not a copy.
     */
    public Map<String, Cursor> getChildCursors() {
        return childCursors;
    }

    /**
     * Closes every open child cursor and then empties the map. StaleDataException and
     * IllegalStateException from close are caught, and the loop goes on. Clearing the synchronized
     * view also clears the map originally passed to setChildCursors.
     */
    void closeChildCursors() {
        if (childCursors != null) {
            for (Map.Entry<String, Cursor> entry : childCursors.entrySet()) {
                if (entry.getValue() != null) {
                    Logger.logDebug(TAG, "isclosed:" + entry.getValue().isClosed());
                }
                if (entry.getValue() != null && !entry.getValue().isClosed()) {
                    try {
                        entry.getValue().close();
                    } catch (StaleDataException ex) {

                    } catch (IllegalStateException ex) {

                    }

                }
            }
            childCursors.clear();
        }
    }

    /**
     * Same walk as getSelectedNotDownloaded, with the same cursor movement and skip rules, but a
     * row counts only when it has been selected. Single rows need their key flag and a (productId,
     * null) list entry; setGroupChecked writes both for pending rows.
     */
    public ArrayList<DownloadInfo> getSelectedDownloadTargets() {
        ArrayList<DownloadInfo> targets = new ArrayList<DownloadInfo>();

        Cursor cursor = getCursor();
        if (cursor == null || cursor.isClosed()) {
            return targets;
        }

        final int groupCount = cursor.getCount();

        if (groupCount <= 0) {
            return targets;
        }

        cursor.moveToFirst();
        do {
            final String type = cursor.getString(typeIndex);
            final String productId = cursor.getString(productIdIndex);
            final boolean groupAvailable = Boolean.valueOf(cursor
                    .getString(rightsStatusIndex));
            final String rightsNum = cursor.getString(rightsNumIndex);

            if (!groupAvailable) {
                continue;
            }

            if (TextUtils.equals(type, "ALBUM")
                    || TextUtils.equals(type, "HIRES_ALBUM")) {
                if (childCursors != null) {
                    Cursor childCursor = childCursors.get(KsdAccessor.joinKey(productId, rightsNum));
                    if (childCursor != null && !childCursor.isClosed() && childCursor.getCount() > 0) {
                        childCursor.moveToFirst();
                        do {
                            String childProductId = childCursor.getString(childProductIdIndex);
                            String childDetailProductId = childCursor.getString(childDetailProductIdIndex);
                            String childDisplayListType = childCursor.getString(childDisplayListTypeIndex);
                            String key = DownloadStateCache.firstNonEmpty(childProductId,childDetailProductId);
                            if (TextUtils.isEmpty(childDisplayListType)) {
                                switch (downloadStateManager.getEntry(key).status) {
                                case NOT_DOWNLOAD:
                                case FAIL_DOWNLOAD:
                                    // A child counts as a target only when its own flag is set and
                                    // the selection list holds it under this group's product id
                                    // with the child key. setChildChecked writes both.
                                    if (selectionManager.isFlagSet(key)
                                            && selectionManager.containsEntry(productId, key)) {
                                        DownloadInfo info = buildChildDownloadInfo(childCursor);
                                        if (!info.isFp()) {
                                            targets.add(info);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                                }
                            }
                        } while (childCursor.moveToNext());
                    }
                }

            } else {
                final String detailProductId = cursor.getString(detailProductIdIndex);
                String key = DownloadStateCache.firstNonEmpty(productId, detailProductId);
                switch (downloadStateManager.getEntry(key).status) {
                case NOT_DOWNLOAD:
                case FAIL_DOWNLOAD:
                    if (selectionManager.isFlagSet(key)
                            && selectionManager.containsEntry(productId, null)) {
                        DownloadInfo info = buildGroupDownloadInfo(cursor);
                        if (!info.isFp()) {
                            targets.add(info);
                        }
                    }
                    break;
                default:
                    break;
                }

            }

        } while (cursor.moveToNext());

        return targets;
    }

    /**
     * Copies the group cursor's current row into a DownloadInfo; isCloud follows display_type 0 or
     * 1.
     */
    private DownloadInfo buildGroupDownloadInfo(Cursor cursor) {
        DownloadInfo info = new DownloadInfo();
        info.productId = cursor.getString(productIdIndex);
        info.detailProductId = cursor.getString(detailProductIdIndex);
        info.rightNumber = cursor.getString(rightsNumIndex);
        info.productType = cursor.getString(typeIndex);
        info.artistId = cursor.getString(artistIdIndex);
        info.artistName = cursor.getString(artistNameIndex);
        info.albumName = cursor.getString(albumTitleIndex);
        info.discNumber = cursor.getString(albumDiscNoIndex);
        info.trackName = cursor.getString(productTitleIndex);
        info.trackNumber = cursor.getString(albumTrackNoIndex);
        info.site = cursor.getString(siteIndex);
        info.downloadUrl = cursor.getString(downloadUrlIndex);
        info.forwardLock = Boolean.parseBoolean(cursor.getString(forwardLockIndex));
        int displayType = cursor.getInt(displayTypeIndex);
        info.isCloud = (displayType == 0) || (displayType == 1);
        return info;
    }

    /**
     * Same for a child cursor's current row, with artistName taken from the track artist column.
     */
    private DownloadInfo buildChildDownloadInfo(Cursor cursor) {
        DownloadInfo info = new DownloadInfo();
        info.productId = cursor.getString(childProductIdIndex);
        info.detailProductId = cursor.getString(childDetailProductIdIndex);
        info.rightNumber = cursor.getString(childRightsNumIndex);
        info.productType = cursor.getString(childTypeIndex);
        info.artistId = cursor.getString(childArtistIdIndex);
        info.artistName = cursor.getString(childArtistNameIndex);
        info.albumName = cursor.getString(childAlbumTitleIndex);
        info.discNumber = cursor.getString(childAlbumDiscNoIndex);
        info.trackName = cursor.getString(childProductTitleIndex);
        info.trackNumber = cursor.getString(childAlbumTrackNoIndex);
        info.site = cursor.getString(childSiteIndex);
        info.downloadUrl = cursor.getString(childDownloadUrlIndex);
        info.forwardLock = Boolean.parseBoolean(cursor.getString(childForwardLockIndex));
        int displayType = cursor.getInt(childDisplayTypeIndex);
        info.isCloud = (displayType == 0) || (displayType == 1);
        return info;
    }

    /**
     * Decides whether an album still has work left. It returns false at the first non-FP track
     * whose status is NOT_DOWNLOAD or FAIL_DOWNLOAD. DOWNLOADING and WAIT_DOWNLOAD count as done,
     * and a group without a child cursor returns true. Example: tracks FP, DOWNLOADED,
     * FAIL_DOWNLOAD give false on the third. The child cursor's position is moved.
     */
    private boolean areAllChildrenDownloaded(Cursor groupCursor) {

        Cursor children = getChildrenCursor(groupCursor);
        if (children != null && children.moveToFirst()) {
            do {
                String siteStr = children.getString(childSiteIndex);
                if (isFpProductType(siteStr)) {
                    continue;
                }
                String productId = children.getString(childProductIdIndex);
                String detailProductId = children.getString(childDetailProductIdIndex);
                String key = DownloadStateCache.firstNonEmpty(productId, detailProductId);
                Entry entry = downloadStateManager.getEntry(key);
                if (entry == null) {
                    continue;
                }
                switch (entry.status) {
                case NOT_DOWNLOAD:
                case FAIL_DOWNLOAD:
                    return false;
                default:
                    break;
                }
            } while (children.moveToNext());
        }

        return true;
    }

    /**
     * Posts notifyDataSetChanged(false) to the main looper, so status changes made on any thread
     * redraw on the UI thread.
     */
    public void postNotifyDataSetChanged() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged(false);
            }
        });
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {

    }

    /**
     * Called with site column values; true only for exactly "FP", and false for null.
     */
    public static final boolean isFpProductType(String productType) {
        return "FP".equals(productType);
    }

    /**
     * Needed for multi-select, because isMultiSelectMode reads this view's choice mode.
     */
    public void setListView(ExpandableListView listView) {
        this.listView = listView;
    }

    private boolean isMultiSelectMode() {
        return listView != null && listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE;
    }

    /**
     * Applies a check to a whole group; FP groups and groups without rights are ignored. Album
     * groups set the position state, check every track through setChildChecked, and set the group
     * flag. Single rows always set the position state, but set the flag and the (productId, null)
     * list entry only while the status is one of the four pending values. notAllOption refreshes
     * the select-all control; bulk callers pass false and refresh once.
     */
    public void setGroupChecked(int groupPosition, boolean isChecked, boolean notAllOption) {
        final Cursor cursor = getGroup(groupPosition);
        final String productId = cursor.getString(productIdIndex);
        final String groupId = DownloadStateCache.firstNonEmpty(productId, null);

        final String site = cursor.getString(siteIndex);
        final String rightsStatus = cursor.getString(rightsStatusIndex);

        if (isFpProductType(site) || !Boolean.valueOf(rightsStatus)) {
            return;
        }
        selectionManager.setState(groupPosition, isChecked);
        if (isAlbumGroup(groupPosition) || isHiresAlbumGroup(groupPosition)) {
            setAllChildrenChecked(groupPosition, isChecked);
            selectionManager.setBooleanFlag(groupId, isChecked);
            if (notAllOption) {
                updateSelectAllState();
            }
        } else {
            // Comparing enum names without case here matches the four constants just as an enum
            // comparison would.
            String groupState = downloadStateManager.getEntry(groupId).status.name();
            if (groupState.equalsIgnoreCase(DownloadStatus.NOT_DOWNLOAD.name())
                    || groupState.equalsIgnoreCase(DownloadStatus.FAIL_DOWNLOAD.name())
                    || groupState.equalsIgnoreCase(DownloadStatus.DOWNLOADING.name())
                    || groupState.equalsIgnoreCase(DownloadStatus.WAIT_DOWNLOAD.name())) {

                selectionManager.setBooleanFlag(groupId, isChecked);
                selectionManager.updateList(groupId, null, isChecked);
                if (notAllOption) {
                    updateSelectAllState();
                }
            }
        }
    }

    /**
     * Applies a check to one track. It does nothing for FP tracks, for groups without rights, or
     * for tracks whose status is not pending; otherwise it writes the child state, the key flag
     * and the list entry. With notAllOption it re-derives the group, which is checked only when
     * getGroupCheckState returns 1. Example: an album with 4 pending tracks and 3 selected gives
     * 0, so the group stays unchecked; selecting the fourth gives 1 and checks it.
     */
    public void setChildChecked(int groupPosition, int childPosition, boolean isChecked, boolean notAllOption) {
        final Cursor cursor = getChild(groupPosition, childPosition);
        final String siteStr = cursor.getString(childSiteIndex);
        if (isFpProductType(siteStr)) {
            return;
        }

        if (!isGroupDownloadable(groupPosition)) {
            return;
        }

        final String productId = cursor.getString(childProductIdIndex);
        final String detailProductId = cursor.getString(childDetailProductIdIndex);

        final String key = DownloadStateCache.firstNonEmpty(productId, detailProductId);

        String entryState = downloadStateManager.getEntry(key).status.name();
        if (entryState.equalsIgnoreCase(DownloadStatus.NOT_DOWNLOAD.name())
                || entryState.equalsIgnoreCase(DownloadStatus.FAIL_DOWNLOAD.name())
                || entryState.equalsIgnoreCase(DownloadStatus.DOWNLOADING.name())
                || entryState.equalsIgnoreCase(DownloadStatus.WAIT_DOWNLOAD.name())) {

            selectionManager.setStateFor(groupPosition, childPosition, isChecked);
            selectionManager.setBooleanFlag(key, isChecked);
            final String groupProductId = getGroup(groupPosition).getString(productIdIndex);
            // The child is listed under the group's product id with its combined key, as
            // getSelectedDownloadTargets looks it up.
            selectionManager.updateList(groupProductId, key, isChecked);

            if (notAllOption) {
                final String groupKey = DownloadStateCache.firstNonEmpty(groupProductId, null);

                selectionManager.setBooleanFlag(groupKey, getGroupCheckState(groupPosition) == 1 ? true : false);

                selectionManager.setState(groupPosition, getGroupCheckState(groupPosition) == 1 ? true : false);

                updateSelectAllState();
            }
        }
    }

    /**
     * Reflects getAllCheckState in the select-all controls: -1 disables the view and any other
     * value enables it. A result of 1 shows the deselect-all text with checkbox_wh; anything else
     * shows the select-all text with checkbox_select_wh.
     */
    void updateSelectAllState() {

        final int all = getAllCheckState();
        if (selectAllView != null) {
            if (all == -1) {
                selectAllView.setEnabled(false);
            } else {
                selectAllView.setEnabled(true);
            }
        }
        if (selectAllText != null) {
            if (all == 1) {
                selectAllText.setText(R.string.ksd_download_deselect_all);
                selectAllText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox_wh, 0, 0,
                        0);
            } else {
                selectAllText.setText(R.string.ksd_download_select_all);
                selectAllText.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.checkbox_select_wh, 0, 0, 0);
            }
        }
    }

    /**
     * Reads the type of the group at this position; getGroup moves the group cursor there first.
     */
    private boolean isAlbumGroup(int groupPosition) {
        final String type = getGroup(groupPosition).getString(typeIndex);
        return isAlbumType(type);
    }

    private boolean isHiresAlbumGroup(int groupPosition) {
        final String type = getGroup(groupPosition).getString(typeIndex);
        return isHiresAlbumType(type);
    }

    private boolean isAlbumType(String type) {
        return TextUtils.equals(type, "ALBUM");
    }
    private boolean isHiresAlbumType(String type) {
        return TextUtils.equals(type, "HIRES_ALBUM");
    }

    /**
     * True only when the group's rights_status reads "true" in any letter case.
     */
    private boolean isGroupDownloadable(int groupPosition) {
        final String rightsStatus = getGroup(groupPosition).getString(rightsStatusIndex);
        return Boolean.valueOf(rightsStatus);
    }

    /**
     * Flips the group from its stored position state and applies the result with the select-all
     * refresh.
     */
    public void toggleGroup(int groupPosition) {
        final String productId = getGroup(groupPosition).getString(productIdIndex);
        final String groupId = DownloadStateCache.firstNonEmpty(productId, null);
        final boolean isGroupEnabled = selectionManager.isEnabled(groupPosition);

        setGroupChecked(groupPosition, !isGroupEnabled, true);
    }

    /**
     * Flips the track from its stored state; setChildChecked then recounts the group and
     * select-all.
     */
    public void toggleChild(int groupPosition, int childPosition) {
        Cursor cursor = getChild(groupPosition, childPosition);
        String productId = cursor.getString(childProductIdIndex);
        String detailProductId = cursor.getString(childDetailProductIdIndex);
        String key = DownloadStateCache.firstNonEmpty(productId, detailProductId);
        boolean isChildEnabled = selectionManager.isEnabledFor(groupPosition, childPosition);
        setChildChecked(groupPosition, childPosition, !isChildEnabled, true);
    }

    /**
     * Drops all position states and flags, then updates the select-all control to match.
     */
    void refreshSelection() {
        selectionManager.clearStates();
        selectionManager.clearFlags();
        updateSelectAllState();
    }

    /**
     * Passes false, so each track skips the group recount and select-all refresh; the caller does
     * those once.
     */
    private void setAllChildrenChecked(int groupPosition, boolean checked) {
        final int childCount = getChildrenCount(groupPosition);
        for (int i = 0; i < childCount; i++) {
            setChildChecked(groupPosition, i, checked, false);
        }
    }

    // -2: nothing selectable, -1: none selected, 1: all selected, 0: mixed
    private int getGroupCheckState(int groupPosition) {
        // Counts only non-FP tracks in a pending status, and if the group has no rights every
        // track is skipped. It stops early once both a selected and an unselected pending track
        // are seen. Example: one selected and one unselected gives 0, all unselected gives -1, and
        // no pending tracks gives -2.
        final int childCount = getChildrenCount(groupPosition);
        boolean allEnable = true;
        boolean allDisable = true;
        boolean allAvailable = true;
        for (int i = 0; i < childCount; i++) {
            Cursor cursor = getChild(groupPosition, i);
            final String siteStr = cursor.getString(childSiteIndex);

            if (isFpProductType(siteStr)) {
                continue;
            }
            if (!isGroupDownloadable(groupPosition)) {
                continue;
            }
            final String productId = cursor.getString(childProductIdIndex);
            final String detailProductId = cursor.getString(childDetailProductIdIndex);
            final String key = DownloadStateCache.firstNonEmpty(productId, detailProductId);
            String entryState = downloadStateManager.getEntry(key).status.name();
            if (entryState.equalsIgnoreCase(DownloadStatus.NOT_DOWNLOAD.name())
                    || entryState.equalsIgnoreCase(DownloadStatus.FAIL_DOWNLOAD.name())
                    || entryState.equalsIgnoreCase(DownloadStatus.DOWNLOADING.name())
                    || entryState.equalsIgnoreCase(DownloadStatus.WAIT_DOWNLOAD.name())) {
                allAvailable = false;
                if (selectionManager.isEnabledFor(groupPosition, i)) {
                    allDisable = false;
                } else {
                    allEnable = false;
                }
                if (!allEnable && !allDisable) {
                    break;
                }
            }
        }
        if (allAvailable) {
            return -2;
        }
        return allDisable ? -1 : (allEnable ? 1 : 0);
    }

    /**
     * Applies setGroupChecked to every group without the per-group refresh. For album groups it
     * then applies the check to every track and sets the group flag directly, and it refreshes
     * select-all once at the end.
     */
    public void setAllChecked(boolean checked) {
        final int groupCount = getGroupCount();
        for (int i = 0; i < groupCount; i++) {

            setGroupChecked(i, checked, false);

            if (isAlbumGroup(i) || isHiresAlbumGroup(i)) {
                setAllChildrenChecked(i, checked);
                final String productId = getGroup(i).getString(productIdIndex);
                selectionManager.setBooleanFlag(DownloadStateCache.firstNonEmpty(productId, null),
                        checked);
            }
        }
        updateSelectAllState();
    }

    // -1: none selected, 1: all selected, 0: mixed
    public int getAllCheckState() {
        // Combines every downloadable non-FP group. Album groups count through getGroupCheckState,
        // where -2 is ignored and 0 returns 0 at once. Single groups in a pending status count
        // through their position state. The break in that branch leaves the loop, not a switch,
        // and the result is then 0. With nothing counted, allDisable stays true and the result is
        // -1.
        final int groupCount = getGroupCount();
        boolean allEnable = true;
        boolean allDisable = true;

        for (int i = 0; i < groupCount; i++) {
            final Cursor cursor = getGroup(i);
            final String productType = cursor.getString(typeIndex);
            final String siteStr = cursor.getString(siteIndex);
            final String rightsStatus = cursor.getString(rightsStatusIndex);

            if (isAlbumType(productType) || isHiresAlbumType(productType)) {
                if (isFpProductType(siteStr) || !Boolean.valueOf(rightsStatus)) {
                    continue;
                }
                final int status = getGroupCheckState(i);
                switch (status) {
                case -2:
                    break;
                case -1:
                    allEnable = false;
                    break;
                case 1:
                    allDisable = false;
                    break;
                default:
                    return 0;
                }

            } else {
                if (isFpProductType(siteStr) || !Boolean.valueOf(rightsStatus)) {
                    continue;
                }
                final String productId = cursor.getString(productIdIndex);
                final String key = DownloadStateCache.firstNonEmpty(productId, null);
                String groupState = downloadStateManager.getEntry(key).status.name();
                if (groupState.equalsIgnoreCase(DownloadStatus.NOT_DOWNLOAD.name())
                        || groupState.equalsIgnoreCase(DownloadStatus.FAIL_DOWNLOAD.name())
                        || groupState.equalsIgnoreCase(DownloadStatus.DOWNLOADING.name())
                        || groupState.equalsIgnoreCase(DownloadStatus.WAIT_DOWNLOAD.name())) {
                    if (selectionManager.isEnabled(i)) {
                        allDisable = false;
                    } else {
                        allEnable = false;
                    }
                    if (!allEnable && !allDisable) {
                        break;
                    }
                }
            }
        }
        return allDisable ? -1 : (allEnable ? 1 : 0);
    }

    /**
     * Returns the last non-empty display list type among the group's children, or null when there
     * is no child cursor or no row has one. Each such child appends the group's product id to
     * fpProductIds, so an album may be added more than once. The child cursor's position is moved.
     */
    private String findAlbumTrackDisplayType(Cursor groupCursor) {
        Cursor children = getChildrenCursor(groupCursor);
        String childDisplayListType = null;
        if (children != null) {
            children.moveToFirst();
            do {
                if (!TextUtils.isEmpty(children.getString(childDisplayListTypeIndex))) {
                    childDisplayListType = children.getString(childDisplayListTypeIndex);
                    fpProductIds.add(groupCursor.getString(productIdIndex));
                }

            } while (children.moveToNext());
        }
        return childDisplayListType;
    }

}
