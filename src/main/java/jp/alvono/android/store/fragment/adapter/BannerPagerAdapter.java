/*
 * Supplies the pages of a banner ViewPager, one page per URL in bannerUrls. instantiateItem
 * inflates the banner layout, adds it to the container, and starts the image load. The loader is
 * built once with a no-image bitmap, which it is given for failed or pending loads. Each page's
 * view is also the key object the pager keeps, so isViewFromObject compares them directly and
 * destroyItem removes that same view. URLs only ever accumulate, and the page-change callbacks are
 * empty.
 */
package jp.alvono.android.store.fragment.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.alvono.android.store.R;
import jp.alvono.android.store.util.ReducedSizeImageLoader;

/**
 * ストア・メイン画面(ピックアップタブ)のビューページャーに設定する
 * バナー一覧のリストへの画像の設定アダプター
 */
public class BannerPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
   private Context context;

   /** バナーのURL一覧 */
   private ArrayList<String> bannerUrls;

   /** 画像のダウンローダー */
   private ReducedSizeImageLoader imageLoader;

   /**
    * コンストラクタ.
    *
    * @param context コンテキスト
    */
   public BannerPagerAdapter(Context context) {
      this.context = context;
      // Set here and never reassigned, so the null checks below always see a list.
      bannerUrls = new ArrayList<String>();

      initImageLoader();
   }

   /**
    * 画像のダウンローダー設定.
    */
   private void initImageLoader() {
      Bitmap noImageBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.banner_noimage_main);
      // Built once with the placeholder bitmap and shared by all pages.
      imageLoader = new ReducedSizeImageLoader(context, noImageBitmap);
   }

   /**
    * バナーのURL一覧を追加.
    *
    * @param urls 追加するバナーURLの一覧
    */
   public void addBannerUrls(ArrayList<String> urls) {
      if (bannerUrls != null) {
         // Appends without clearing. It does not call notifyDataSetChanged, which a PagerAdapter
         // needs before the pager sees the new count. A null list makes addAll throw.
         bannerUrls.addAll(urls);
      }
   }

   //---------------------------------
   /* ViewPager.OnPageChangeListener */
   //---------------------------------
   @Override
   public void onPageScrollStateChanged(int i) {
   }

   @Override
   public void onPageScrolled(int i, float v, int i2) {
   }

   @Override
   public void onPageSelected(int num) {
   }

   //-----------------------
   /* PagerAdapter */
   //-----------------------
   @Override
   public int getCount() {
      // Equals the URL count; with no URLs the pager shows no pages.
      int count = 0;

      if (bannerUrls != null) {
         count = bannerUrls.size();
      }

      return count;
   }

   @Override
   public boolean isViewFromObject(View view, Object object) {
      // instantiateItemされたオブジェクトがviewと同じかどうかを返す
      return view.equals(object);
   }

   @Override
   public Object instantiateItem(ViewGroup container, int pos) {
      // レイアウトファイルからandroid.view.Viewオブジェクト生成
      View view = LayoutInflater.from(context).inflate(R.layout.adapter_store_pickup_banner_item, null);

      ImageView bannerImage = (ImageView) view.findViewById(R.id.img_banner);

      // ViewPagerにViewを登録
      container.addView(view);

      if (bannerUrls != null) {
         // The pager asks only for positions 0 to getCount()-1, so pos is a valid index.
         String urlString = bannerUrls.get(pos);
         if (!TextUtils.isEmpty(urlString) && imageLoader != null) {
            // バナー画像のURLから取得.
            imageLoader.display(Uri.parse(urlString), bannerImage);
         }
      }

      // The returned view is the object the pager later passes to isViewFromObject and
      // destroyItem.
      return view;
   }

   @Override
   public void destroyItem(ViewGroup container, int pos, Object object) {
      // ViewPagerにViewを破棄
      if (container != null) {
         // The cast holds because each key is the View made in instantiateItem.
         container.removeView((View) object);
      }
   }
}
