/*
 * Shows a list of Relation entries as related-artist rows: the artist photo in the jacket image,
 * the Japanese name as the title, and the relation's description as promotion text, with artist,
 * tie-up, trial and product-image views hidden. setRelations and clear replace the list and call
 * notifyDataSetChanged themselves, so the caller does not have to. The artist placeholder image is
 * used both as the loader's default and when an entry has no photo.
 */
package jp.alvono.android.store.artist;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.appfront.v2.response.data.Relation;
import jp.alvono.android.store.util.Thumbnail;

public class RelatedArtistAdapter extends BaseAdapter {
	/**
	 * コンテキスト
	 */
	private Context context;

	/**
	 * 関連アーティストリスト
	 */
	private ArrayList<Relation> relations;

	/**
	 * ImageLoader
	 */
	private Thumbnail imageLoader;

	/**
	 * LayoutInflater
	 */
	private LayoutInflater inflater;

	/**
	 * ホルダークラス
	 */
	private static class RelatedArtistHolder {
		public ImageView productImage;
		public ImageView titleIcon;
		public TextView title;
		public ImageView artistIcon;
		public TextView artist;
		public TextView tieup;
		public TextView promotion;
		public ImageView topLine;
		public ImageView bottomLine;
		RelativeLayout jacketLayout;	//! 画像のレイアウト
		ImageView jacketImage;			//! 画像
		ImageView trialImage;			//! トライアル
	}

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public RelatedArtistAdapter(final Context context) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		// The placeholder bitmap is handed to the loader here, so the display call in getView
		// passes no fallback image.
		imageLoader = new Thumbnail(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.noimg_artist));
		imageLoader.setSize(this.context.getResources().getDimensionPixelSize(R.dimen.thumbnail_width));
	}

	/**
	 * 関連アーティスト数を取得
	 * @return 関連アーティスト数
	 */
	@Override
	public int getCount() {
		// A null list counts as zero rows, which is the state after construction and after clear.
		return relations != null ? relations.size() : 0;
	}

	/**
	 * 関連アーティストを取得
	 * @param position ポジション
	 * @return 関連アーティスト
	 */
	@Override
	public Object getItem(final int position) {
		return getRelation(position);
	}

	/**
	 * 関連アーティストを取得
	 * @param position ポジション
	 * @return 関連アーティスト
	 */
	public Relation getRelation(final int position) {
		// Returns null only when no list is set; an out-of-range position throws from
		// ArrayList.get.
		return relations != null ? relations.get(position) : null;
	}

	/**
	 * アイテムIDを取得
	 * @param position ポジション
	 * @return アイテムID
	 */
	@Override
	public long getItemId(final int position) {
		// The position doubles as the row id.
		return position;
	}

	/**
	 * リスト項目のビューを構築して返却
	 * @param position ポジション
	 * @param convertView コンバートビュー
	 * @param parent 親ViewGroup
	 * @return 項目のビュー
	 */
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final RelatedArtistHolder holder;
		if (convertView == null) {
			// Inflated with attachToRoot false; the list view attaches the row itself.
			convertView = inflater.inflate(R.layout.adapter_store_related_artist, null, false);
			holder = new RelatedArtistHolder();
			holder.productImage = (ImageView) convertView.findViewById(R.id.product_image);
			holder.titleIcon = (ImageView) convertView.findViewById(R.id.product_title_icon);
			holder.title = (TextView) convertView.findViewById(R.id.product_title);
			holder.artistIcon = (ImageView) convertView.findViewById(R.id.product_artist_icon);
			holder.artist = (TextView) convertView.findViewById(R.id.product_artist);
			holder.tieup = (TextView) convertView.findViewById(R.id.product_tieup);
			holder.promotion = (TextView) convertView.findViewById(R.id.product_promotion);
			holder.topLine = (ImageView) convertView.findViewById(R.id.store_related_artist_top_line);
			holder.bottomLine = (ImageView) convertView.findViewById(R.id.store_related_artist_bottom_line);
			holder.jacketLayout = (RelativeLayout)convertView.findViewById(R.id.layout_cma_jacket_image);
			holder.jacketImage = (ImageView)convertView.findViewById(R.id.layout_track_image_jacket);
			holder.trialImage = (ImageView)convertView.findViewById(R.id.store_track_image_trial);
			// The trial and product images are hidden once at inflation and never touched while
			// binding, so recycled rows keep them hidden.
			holder.trialImage.setVisibility(View.GONE);
			holder.productImage.setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (RelatedArtistHolder) convertView.getTag();
		}
		// Relies on getCount having bounded position, so the list is non-null here.
		final Relation relation = getRelation(position);
		// A photo is loaded only when the artist, its link map and the "photo" entry all exist;
		// otherwise the placeholder is set directly, which also clears a recycled row's old image.
		if (relation.artist != null && relation.artist.link != null && relation.artist.link.get("photo") != null){
			imageLoader.display(Uri.parse(relation.artist.link.get("photo")),holder.jacketImage);
		} else {
			holder.jacketImage.setImageResource(R.drawable.noimg_artist);
		}
		if (relation.artist != null && relation.artist.name != null) {
			// Only the "ja" entry of the localized name is shown; a missing name clears the title.
			holder.title.setText(relation.artist.name.get("ja"));
		} else {
			holder.title.setText("");
		}
		// The artist line, its icon and the tie-up are hidden because the title already holds the
		// artist name.
		holder.artistIcon.setVisibility(View.GONE);
		holder.artist.setVisibility(View.GONE);
		holder.tieup.setVisibility(View.GONE);
		holder.promotion.setVisibility(View.VISIBLE);
		// The promotion line is always visible and shows the relation's description.
		holder.promotion.setText(relation.description);
		// Only the first row shows the top line; every row shows the bottom line.
		holder.topLine.setVisibility((position == 0) ? View.VISIBLE : View.GONE);
		holder.bottomLine.setVisibility(View.VISIBLE);
		return convertView;
	}

	/**
	 * アーティストをセット
	 * @param relations 関連アーティストリスト
	 */
	public void setRelations(final ArrayList<Relation> relations) {
		// Keeps the caller's list object itself and redraws at once.
		this.relations = relations;
		notifyDataSetChanged();
	}

	/**
	 * クリア
	 */
	public void clear() {
		// Dropping the list makes getCount return 0, so the redraw shows an empty list.
		relations = null;
		notifyDataSetChanged();
	}
}
