/*
 * Binds a cursor of notices to list rows showing a read marker, a title and a send date. The index
 * of each column is looked up once per cursor, in the constructor and in swapCursor. bindView and
 * getItem then read fields through those indices. getItem builds a new Information from the row at
 * the position, instead of returning the cursor. One date format and one Date instance are reused
 * on every bind, so formatting a row makes no new objects.
 */
package jp.alvono.android.store.fragment.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.alvono.android.store.R;
import jp.alvono.android.store.information.Information;

/**
 * お知らせ一覧表示用のリストビューアダプター.
 */
public class InformationListAdapter extends ResourceCursorAdapter {
   // レイアウト上のViewのホルダー.
   private static class InformationViewHolder {
      /**
       * Stored as the row's tag so the three lookups run only once per row view.
       */
      public ImageView readStateIcon;
      public TextView titleView;
      public TextView dateView;
   }

   // カーソルの各カラムのindex.
   private int markedAsReadColumn;
   private int titleColumn;
   private int sendDateColumn;
   private int typeColumn;
   private int bodyKindColumn;
   private int bodyColumn;
   private int endDateColumn;
   private int informationIdColumn;

   /**
    * Formats the year, then the month and day without zero padding, separated by slashes.
    */
   private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy/M/d");
   /**
    * Reused by setTime on each bind instead of making a new Date per row.
    */
   private Date mDate = new Date();

   /**
    * コンストラクタ.
    *
    * @param context コンテキスト
    * @param c       お知らせ情報を取得したカーソルオブジェクト
    */
   public InformationListAdapter(Context context, Cursor c) {
      // A cursor given here does not go through swapCursor, so its column indices are cached here.
      super(context, R.layout.fragment_information_list_item, c, true);
      cacheColumnIndices(c);
   }

   @Override
   public void bindView(View view, Context context, Cursor cursor) {
      InformationViewHolder viewHolder = null;
      // ViewHolderパターン適用.
      if (view.getTag() == null) {
         // Tagが設定されていない場合に1度だけfindViewById()を実行する.
         // Tagが設定されている場合はViewHolderから取得する.
         viewHolder = new InformationViewHolder();
         viewHolder.readStateIcon = (ImageView) view.findViewById(R.id.read_state);
         viewHolder.titleView = (TextView) view.findViewById(R.id.information_title);
         viewHolder.dateView = (TextView) view.findViewById(R.id.information_date);
         view.setTag(viewHolder);
      } else {
         viewHolder = (InformationViewHolder) view.getTag();
      }

      // 未読リソースの設定.
      if (cursor.getInt(markedAsReadColumn) == 0) {
         viewHolder.readStateIcon.setImageResource(R.drawable.information_unread);
      } else {
         viewHolder.readStateIcon.setImageDrawable(null);
      }

      String title = cursor.getString(titleColumn);
      // Fallback for an empty title: text-kind notices show their body, others show the fixed
      // no-title string.
      if (TextUtils.isEmpty(title)) {
         if (TextUtils.equals(cursor.getString(bodyKindColumn), "text")) {
            title = cursor.getString(bodyColumn);
         } else {
            title = mContext.getString(R.string.information_no_title);
         }
      }
      viewHolder.titleView.setText(title);

      // sendDateタイムスタンプ値を人が読みやすい日付形式へ変換.
      mDate.setTime(cursor.getLong(sendDateColumn));
      viewHolder.dateView.setText(mDateFormat.format(mDate));
   }

   @Override
   public Cursor swapCursor(Cursor cursor) {
      // カラムインデックスのキャッシュ.
      cacheColumnIndices(cursor);
      return super.swapCursor(cursor);
   }

   @Override
   public Object getItem(int position) {
      Information information = new Information();
      Cursor cursor = getCursor();
      // Moves the adapter's own cursor, so the cursor's position changes as a side effect of this
      // call.
      cursor.moveToPosition(position);
      information.markedAsRead = cursor.getInt(markedAsReadColumn);
      information.title = cursor.getString(titleColumn);
      information.sendDate = cursor.getLong(sendDateColumn);
      information.type = cursor.getInt(typeColumn);
      information.kind = cursor.getString(bodyKindColumn);
      information.body = cursor.getString(bodyColumn);
      information.endDate = cursor.getLong(endDateColumn);
      information.informationId = cursor.getString(informationIdColumn);
      return information;
   }

   /**
    * カラムインデックスのキャッシュ.
    *
    * @param cursor インデックスキャッシュ対象のCursor
    */
   private void cacheColumnIndices(Cursor cursor) {
      // A null cursor leaves the previous indices in place.
      if (null != cursor) {
         this.markedAsReadColumn = cursor.getColumnIndex("marked_as_read");
         this.titleColumn = cursor.getColumnIndex("title");
         this.sendDateColumn = cursor.getColumnIndex("send_date");
         this.typeColumn = cursor.getColumnIndex("type");
         this.bodyKindColumn = cursor.getColumnIndex("body_kind");
         this.bodyColumn = cursor.getColumnIndex("body");
         this.endDateColumn = cursor.getColumnIndex("end_date");
         this.informationIdColumn = cursor.getColumnIndex("information_id");
      }
   }
}
