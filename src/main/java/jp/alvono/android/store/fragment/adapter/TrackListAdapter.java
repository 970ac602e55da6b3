/*
 * Lists an album's tracks. A disc header and divider appear above the first track of each disc,
 * and a loading mode shows one progress row instead. setTracks appends the tracks to the
 * ArrayAdapter and records where each positive disc number first appears. It sets the first-seen
 * disc values and notifies once. getView reads track and disc numbers only when they are all
 * digits. It shows a header only when at least two disc starts were recorded and the row is one of
 * those starts. Rows are never enabled, and isEmpty is always false.
 */
package jp.alvono.android.store.fragment.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;

/**
 * アルバムのトラック一覧用リストビューアダプター.
 */
public class TrackListAdapter extends ArrayAdapter<Track2> {
   /**
    * While true, getCount reports 1 and getView shows only the progress view.
    */
   private boolean loading;

   /**
    * Kept so hasTracks can report whether a list was set and reloadTracks can pass it again.
    */
   private List<Track2> tracks;

   /**
    * Track2のリスト分、disc_noの最大値、2枚組以上(面以上)のディスクリストかどうか
    */
   private int maxDiscNo = 0;
   private boolean multiDisc = false;

   /**
    * Maps each disc number to the first list position of that disc.
    */
   private HashMap<Integer, Integer> discStartPositions = new HashMap<Integer, Integer>();

   private LayoutInflater inflater;

   private static class TrackViewHolder {
      TextView discView;
      ImageView divider;
      TextView numberView;
      TextView titleView;
      View progressView;
   }


   public TrackListAdapter(Context context) {
      super(context, R.layout.adapter_purchase_album_tracks, R.id.track_title);
      this.inflater = LayoutInflater.from(context);
   }

   /**
    * トラック一覧のセット.
    *
    * @param tracks 表示するトラック一覧
    */
   public void setTracks(List<Track2> tracks) {
      // Stops each add from notifying. ArrayAdapter's notifyDataSetChanged sets notify-on-change
      // back to true at the end.
      setNotifyOnChange(false);

      loading = false;
      this.tracks = tracks;

      // Existing items are not removed here. Recorded positions match adapter positions only when
      // the adapter starts empty, for example after clear().
      discStartPositions.clear();

      if (tracks != null) {
         int count = tracks.size();

         // ディスクごとの開始ポジションをセットする
         for (int i = 0; i < count; i++) {
            Track2 track = tracks.get(i);

            String discNo = track.discNo;
            if (discNo != null) {
               try {
                  int no = Integer.valueOf(discNo);

                  // Only the first numeric disc number sets these, because after that maxDiscNo is
                  // no longer 0 (unless that disc number was 0 or less). With discs "1","1","2",
                  // the first track sets multiDisc false and maxDiscNo 1, and the later tracks
                  // skip this block.
                  if (!multiDisc && 0 == maxDiscNo) {
                     multiDisc = (no > 1);

                     if (no > maxDiscNo) {
                        maxDiscNo = no;
                     }
                  }

                  putDiscStart(no, i);
               } catch (NumberFormatException e) {
                  // 数値でないディスク番号は無視する.
               }
            }

            // Added even when the disc number is missing or non-numeric; such a track just gets no
            // start entry.
            add(track);
         }
      }

      // The only notification for the whole batch.
      notifyDataSetChanged();
   }

   /**
    * ディスク番号と開始位置の関係をマップに設定する.
    *
    * @param disc_no ディスク番号
    * @param position ディスクが開始される位置
    */
   private void putDiscStart(int disc_no, int position) {
      if (null != discStartPositions) {
         // Keeps the first position per positive disc number. Discs 1,1,2,2 give {1:0, 2:2}; disc
         // 0 or below is never recorded.
         if (disc_no > 0) {
            if (!discStartPositions.containsKey(disc_no)) {
               discStartPositions.put(disc_no, position);
            }
         }
      }
   }

   /**
    * 2枚組以上のフラグ、最大面番号のセット.
    *
    * @param sMaxDiscNo 最大ディスク番号の文字列
    */
   public void setDiscCount(String sMaxDiscNo) {
      // An empty string changes nothing. An unparsable one keeps maxDiscNo, but multiDisc is
      // recomputed from it.
      if (!TextUtils.isEmpty(sMaxDiscNo)) {
         try {
            maxDiscNo = Integer.valueOf(sMaxDiscNo);
         } catch (Exception e) {
            // 変換できない場合は現在の値のまま.
         }

         multiDisc = (maxDiscNo > 1);
      }
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      TrackViewHolder holder;

      if (convertView == null) {
         convertView = inflater.inflate(R.layout.adapter_purchase_album_tracks, null);

         holder = new TrackViewHolder();
         holder.discView = (TextView) convertView.findViewById(R.id.album_disc);
         holder.divider = (ImageView) convertView.findViewById(R.id.divider);
         holder.numberView = (TextView) convertView.findViewById(R.id.track_number);
         holder.titleView = (TextView) convertView.findViewById(R.id.track_title);
         holder.progressView = convertView.findViewById(R.id.progress);

         convertView.setTag(holder);
      } else {
         holder = (TrackViewHolder) convertView.getTag();
      }

      // The single loading row hides every label and shows only the progress view.
      if (loading) {
         holder.discView.setVisibility(View.GONE);
         holder.divider.setVisibility(View.GONE);
         holder.numberView.setVisibility(View.GONE);
         holder.titleView.setVisibility(View.GONE);
         holder.progressView.setVisibility(View.VISIBLE);
      } else {
         holder.numberView.setVisibility(View.VISIBLE);
         holder.titleView.setVisibility(View.VISIBLE);
         holder.progressView.setVisibility(View.GONE);

         Track2 track = getItem(position);

         int trackNumber = 0;
         int discNo = 0;

         if (!TextUtils.isEmpty(track.trackNo)) {
            // 数字のみの場合.
            if (TextUtils.isDigitsOnly(track.trackNo)) {
               trackNumber = Integer.valueOf(track.trackNo);
            }
         }

         if (!TextUtils.isEmpty(track.discNo)) {
            // 数字のみの場合.
            if (TextUtils.isDigitsOnly(track.discNo)) {
               discNo = Integer.valueOf(track.discNo);
            }
         }

         // ラベルの表示.
         if (null != discStartPositions && discStartPositions.size() > 1) {
            // 表示を消すべき場合.
            if (discNo <= 0 || null == discStartPositions.get(discNo)
                || (discStartPositions.get(discNo)).intValue() != position) {
               holder.discView.setVisibility(View.GONE);
               holder.divider.setVisibility(View.GONE);
            }
            // 該当ポジションにあった場合.
            else {
               holder.discView.setVisibility(View.VISIBLE);
               holder.discView.setText(getContext().getString(R.string.purchase_select_album_disc, discNo));

               holder.divider.setVisibility(View.VISIBLE);
            }
         } else {
            holder.discView.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
         }

         // Numbers 0 or below hide the number view. The title's "ja" entry is read in both
         // branches, so title must not be null.
         if (trackNumber > 0) {
            holder.numberView.setText(new StringBuilder().append(trackNumber).toString());
            holder.numberView.setVisibility(View.VISIBLE);
            holder.titleView.setText(track.title.get("ja"));
         } else {
            holder.numberView.setVisibility(View.GONE);
            holder.titleView.setText(track.title.get("ja"));
         }
      }
      return convertView;
   }

   public void setLoading(boolean loading) {
      this.loading = loading;
      // Notifies so the list switches between one progress row and the real item count.
      this.notifyDataSetChanged();
   }

   public boolean isLoading() {
      return loading;
   }

   @Override
   public boolean isEmpty() {
      // Always false, so a ListView never shows its empty view, even with no tracks.
      return false;
   }

   @Override
   public int getCount() {
      return loading ? 1 : super.getCount();
   }

   @Override
   public void clear() {
      super.clear();
      // Reset after super.clear, which has already notified while loading may still be true.
      loading = false;
   }

   @Override
   public boolean isEnabled(int position) {
      // 項目は選択不可.
      return false;
   }

   /**
    * トラック一覧がセット済みかどうかのチェック.
    *
    * @return tracksがnullかどうか
    */
   public boolean hasTracks() {
      return (tracks != null);
   }

   /**
    * トラック一覧のリロード.
    */
   public void reloadTracks() {
      // Sends the same stored list back through setTracks, which appends it to the items already
      // in the adapter.
      setTracks(this.tracks);
   }

}
