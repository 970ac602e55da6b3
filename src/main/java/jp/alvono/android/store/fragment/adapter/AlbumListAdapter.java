/*
 * Fills a list with album rows. Each row shows the title, artist, track count, quality label, type
 * tag, cover image, a privilege icon, and a purchase button priced from the album's price maps.
 * getView reuses rows through a holder stored in the view tag. Because rows are recycled, it
 * resets the per-row state on every bind. The prices decide whether the normal price is struck
 * through, hidden, or shown as it is, and whether the jacket and purchase areas are enabled.
 * Clicks on those areas are passed to the parent ListView as item clicks at the row's position.
 * The parent must therefore be a ListView, and a click listener can read the Album2 from the
 * clicked view's tag.
 */
package jp.alvono.android.store.fragment.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.Thumbnail;

/**
 * アルバムリスト表示のアダプター.
 * R.layout.adapter_my_discount_album_list_item.xmlを使う
 */
public class AlbumListAdapter extends ArrayAdapter<Album2> {
  private static final String TAG = AlbumListAdapter.class.getSimpleName();

  private Context context;
  private LayoutInflater inflater;

  /**
   * One loader, sized to the thumbnail_width dimension in pixels, serves every row.
   */
  private Thumbnail imageLoader;
  /**
   * Decoded once in the constructor and handed to the loader as the placeholder for every image
   * load.
   */
  private Bitmap noImageBitmap;

  /**
   * コンストラクタ.
   *
   * @param context コンテキスト
   * @param textViewResourceId レイアウトのリソースID
   */
  public AlbumListAdapter(Context context, int textViewResourceId) {
    super(context, textViewResourceId);
    this.context = context;
    inflater = LayoutInflater.from(this.context);

    Resources resources = context.getResources();
    int size = resources.getDimensionPixelSize(R.dimen.thumbnail_width);
    imageLoader = new Thumbnail();
    imageLoader.setSize(size);

    noImageBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.noimg_album);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    AlbumViewHolder holder = null;

    if (convertView == null) {
      // Inflated against the parent but not attached, so the parent's layout params apply and the
      // ListView can add the row itself.
      convertView = inflater.inflate(R.layout.adapter_my_discount_album_list_item, parent, false);

      holder = new AlbumViewHolder();

      // 各要素
      holder.productImage = (ImageView) convertView.findViewById(R.id.product_image);
      holder.titleIcon = (ImageView) convertView.findViewById(R.id.product_title_icon);
      holder.titleView = (TextView) convertView.findViewById(R.id.product_title);
      holder.artistView = (TextView) convertView.findViewById(R.id.product_artist);
      holder.trackCountView = (TextView) convertView.findViewById(R.id.product_track_count);
      holder.normalPriceLabel = (TextView) convertView.findViewById(R.id.product_normal_price_label);
      holder.purchaseText = (TextView) convertView.findViewById(R.id.text_purchase);
      holder.privilegeIcon = (ImageView) convertView.findViewById(R.id.product_privilege);
      holder.trialText = (TextView) convertView.findViewById(R.id.text_trial);
      holder.trialGroup = (RelativeLayout) convertView.findViewById(R.id.layout_trial_group);
      holder.purchaseGroup = (RelativeLayout) convertView.findViewById(R.id.layout_purchase_group);
      // Looks up the same id as purchaseText, so both holder fields point to one TextView.
      holder.purchaseLabel = (TextView) convertView.findViewById(R.id.text_purchase);
      holder.topDivider = (View) convertView.findViewById(R.id.item_top_divier);
      holder.bottomDivider = (View) convertView.findViewById(R.id.item_bottom_divier);
      holder.bitDepthView = (TextView) convertView.findViewById(R.id.product_bit_depth);
      holder.typeIcon = (ImageView) convertView.findViewById(R.id.product_type_icon);
      holder.jacketGroup = (RelativeLayout) convertView.findViewById(R.id.layout_cma_jacket_image);
      holder.jacketImage = (ImageView) convertView.findViewById(R.id.store_track_image_jacket);

      // まずはTrial/Cartは非表示
      holder.trialGroup.setVisibility(View.GONE);
      holder.purchaseGroup.setVisibility(View.GONE);
      holder.productImage.setVisibility(View.GONE);

      convertView.setTag(holder);
    }


    // Read back from the tag for new and recycled rows alike, so the steps below work the same in
    // both cases.
    holder = (AlbumViewHolder) convertView.getTag();

    final Album2 item = getItem(position);

    // A null item returns the row without binding, so a recycled row keeps whatever it showed
    // before.
    if (item == null) {
      return convertView;
    }

    // Every row shows the top divider, and only the last shows the bottom one. With 5 items, only
    // position 4 gets both.
    holder.topDivider.setVisibility(View.VISIBLE);
    holder.bottomDivider.setVisibility(View.GONE);
    if (position + 1 == getCount()) {
      holder.bottomDivider.setVisibility(View.VISIBLE);
    } else if (position == 0) {
      holder.topDivider.setVisibility(View.VISIBLE);
    }

    String normalPrice = null;
    // Only the "include" entry of each price map is used; a missing or empty map leaves that price
    // null.
    if (item.price != null && !item.price.isEmpty()) {
      normalPrice = item.price.get("include");
    }

    String discountPrice = null;
    if (item.discountPrice != null && !item.discountPrice.isEmpty()) {
      discountPrice = item.discountPrice.get("include");
    }

    String quality = AdvertisingHelper.getQualityText(item.musicfiles, context);
    // A plain ALBUM with no quality text gets the normal-bitrate label.
    if (TextUtils.isEmpty(quality) && "ALBUM".equals(item.type)) {
      quality = context.getResources().getString(R.string.store_track_bitrate_normal);
    }
    // A HIRES_ALBUM whose first file has bit "0" gets a blank label. A non-numeric, non-empty bit
    // makes parseInt throw here, and nothing catches it.
    if (item.musicfiles != null && !item.musicfiles.isEmpty()
        && "HIRES_ALBUM".equals(item.type)
        && !TextUtils.isEmpty(item.musicfiles.get(0).bit)
        && Integer.parseInt(item.musicfiles.get(0).bit) == 0) {
      quality = "";
    }
    holder.bitDepthView.setText(quality);

    // Only ALBUM and HIRES_ALBUM set a tag icon. Any other type leaves the icon a recycled row
    // already had.
    if ((item.type != null && !item.type.isEmpty())) {
      if (item.type.equals("ALBUM")) {
        holder.typeIcon.setImageResource(R.drawable.tag_common_album);
      } else if (item.type.equals("HIRES_ALBUM")) {
        holder.typeIcon.setImageResource(R.drawable.tag_common_hires_album);
      }
    }

    if (item.title != null) {
      // Only the "ja" entry is shown; a map without it sets null text.
      holder.titleView.setText(item.title.get("ja"));
    } else {
      holder.titleView.setText("");
    }

    // The localized artist name is tried first, then the plain artistName, then blank.
    if (item.artist != null && item.artist.name != null && !item.artist.name.isEmpty()) {
      holder.artistView.setText(item.artist.name.get("ja"));
    } else if ( !TextUtils.isEmpty( item.artistName ) ) {
      holder.artistView.setText( item.artistName );
    } else {
      holder.artistView.setText("");
    }

    if ( !TextUtils.isEmpty(item.trackCount) ) {
      holder.trackCountView.setVisibility( View.VISIBLE );
      holder.trackCountView.setText( context.getString( R.string.songs, item.trackCount) );
    } else {
      holder.trackCountView.setVisibility( View.GONE );
      holder.trackCountView.setText( "" );
    }

    // The one photo URL loads into both the product image and the jacket image. With no URL, both
    // get the no-image drawable directly.
    String photoUrl = null;
    if (item.link != null) {
      photoUrl = item.link.get("photo");
    }
    if (!TextUtils.isEmpty(photoUrl)) {
      imageLoader.display(Uri.parse(photoUrl), holder.productImage, noImageBitmap);
      imageLoader.display(Uri.parse(photoUrl), holder.jacketImage, noImageBitmap);
    } else {
      holder.productImage.setImageResource(R.drawable.noimg_album);
      holder.jacketImage.setImageResource(R.drawable.noimg_album);
    }

    if (item.presents == null || item.presents.isEmpty()) {
      holder.privilegeIcon.setVisibility(View.GONE);
    } else {
      holder.privilegeIcon.setVisibility(View.VISIBLE);
    }
    // 通常リスト中当時はこの値に決定する
    holder.normalPriceLabel.setVisibility(View.VISIBLE);
    holder.purchaseLabel.setMinLines(2);
    holder.purchaseGroup.setClickable(true);

    // 視聴・購入用.
    if (TextUtils.isEmpty(normalPrice) || TextUtils.isEmpty(discountPrice)) {
      holder.normalPriceLabel.setVisibility(View.INVISIBLE);
      holder.jacketGroup.setEnabled(false);
      holder.trialGroup.setEnabled(false);
      holder.purchaseGroup.setEnabled(false);
      holder.purchaseText.setText(context.getString(R.string.album));
    } else {
      // -1 marks a price that failed to parse. A literal "-1" price is therefore treated like an
      // unparsable one.
      int nIntNormalPrice = -1;
      int nIntDiscountPrice = -1;
      try {
        nIntNormalPrice = Integer.parseInt(normalPrice);
      } catch (NumberFormatException ee) {
        // 値エラーはすべて-1とする.
      }

      try {
        nIntDiscountPrice = Integer.parseInt(discountPrice);
      } catch (NumberFormatException ee) {
        // 値エラーはすべて-1とする.
      }

      // When both prices parse, the button always shows the discount price. If they differ, the
      // label strikes the normal price; if they are equal, the label is hidden.
      if (-1 != nIntNormalPrice && -1 != nIntDiscountPrice) {
        if (nIntDiscountPrice < nIntNormalPrice) {
          SpannableStringBuilder sp = new SpannableStringBuilder(context.getString(R.string.cma_discount_price,
              normalPrice, discountPrice));
          // The span offsets assume the formatted cma_discount_price string puts the normal price
          // at index 5. For normalPrice "1500" the span covers characters 5 to 9.
          sp.setSpan(new StrikethroughSpan(), 5, 6 + normalPrice.length(), 0);
          holder.normalPriceLabel.setText(sp);

          setupPurchaseClick(holder, item, discountPrice, position, parent);
          setupJacketClick(holder, item, position, parent);
        } else if (nIntDiscountPrice > nIntNormalPrice) {
          SpannableStringBuilder sp = new SpannableStringBuilder(context.getString(R.string.cma_discount_price,
              normalPrice, discountPrice));
          sp.setSpan(new StrikethroughSpan(), 5, 6 + normalPrice.length(), 0);
          holder.normalPriceLabel.setText(sp);

          setupJacketClick(holder, item, position, parent);
          setupPurchaseClick(holder, item, discountPrice, position, parent);
        } else { // nIntDiscountPrice == nIntNormalPrice
          holder.normalPriceLabel.setVisibility(View.INVISIBLE);

          setupJacketClick(holder, item, position, parent);
          setupPurchaseClick(holder, item, discountPrice, position, parent);
        }
      } else {
        holder.normalPriceLabel.setVisibility(View.INVISIBLE);
        // When only one price parses, the button uses that one. Any parsed value other than -1
        // below 0 does not count here and lands in the disabled branch.
        if (-1 == nIntNormalPrice && -1 < nIntDiscountPrice) {
          setupJacketClick(holder, item, position, parent);
          setupPurchaseClick(holder, item, discountPrice, position, parent);
        } else if (-1 < nIntNormalPrice && -1 == nIntDiscountPrice) {
          setupJacketClick(holder, item, position, parent);
          setupPurchaseClick(holder, item, normalPrice, position, parent);
        } else {
          holder.jacketGroup.setEnabled(false);
          holder.trialGroup.setEnabled(false);
          holder.purchaseGroup.setEnabled(false);
          holder.purchaseText.setText(context.getString(R.string.album));
        }
      }
    }

    return convertView;
  }

  /**
   * 視聴ジャケットのクリック処理.
   *
   * @param holder ビューホルダー
   * @param position リストで選択されたアイテムの位置
   * @param parent 親View
   */
  private void setupJacketClick(final AlbumViewHolder holder, Album2 item, final int position,
                                final ViewGroup parent) {
    // The tag lets the list's click handler find the album that belongs to the clicked view.
    holder.jacketGroup.setTag(item);
    holder.jacketGroup.setEnabled(true);
    // focusableの解除.
    holder.jacketGroup.setFocusable(false);
    holder.jacketGroup.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((ListView) parent).performItemClick(v, position, v.getId());
      }
    });
  }

  /**
   * 購入ボタン種別によるラベル設定, リスナー設定.
   *
   * @param holder ビューホルダ
   * @param item アルバム
   * @param discountPrice ボタンに表示する価格
   * @param position リストで選択されたアイテムの位置
   * @param parent 親ビュー
   */
  private void setupPurchaseClick(final AlbumViewHolder holder, Album2 item, final String discountPrice,
                                  final int position, final ViewGroup parent) {
    // Tags the album for the click handler, just as setupJacketClick does.
    holder.purchaseGroup.setTag(item);
    // Puts two lines on the button, the album label and then the given price with the yen mark.
    // The caller picks discount or normal price.
    holder.purchaseText.setText(this.context.getString(R.string.album)
        + "\n" + this.context.getString(R.string.yen_mark, discountPrice));
    holder.purchaseGroup.setEnabled(true);
    holder.purchaseGroup.setFocusable(false);
    holder.purchaseGroup.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((ListView) parent).performItemClick(v, position, v.getId());
      }
    });

    // Applied on every bind that enables the button.
    AdvertisingHelper.setPinkButtonStyle(holder.purchaseGroup);
  }

  // リスト要素の各画面部品へのハンドラ持ち回し
  private static class AlbumViewHolder {
    ImageView productImage;
    ImageView titleIcon;
    TextView titleView;
    TextView artistView;
    TextView trackCountView;
    TextView normalPriceLabel;
    ImageView privilegeIcon;
    TextView purchaseText;
    TextView trialText;
    RelativeLayout trialGroup;
    RelativeLayout purchaseGroup;
    RelativeLayout jacketGroup;
    ImageView jacketImage;
    TextView purchaseLabel;
    TextView bitDepthView;
    ImageView typeIcon;
    View topDivider;
    View bottomDivider;
  }
}
