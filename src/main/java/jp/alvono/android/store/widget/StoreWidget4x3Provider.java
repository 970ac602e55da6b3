/*
 * Runs a home-screen ranking list widget. It keeps a daily alarm scheduled, watches the CMS
 * ranking content through one shared static observer, and turns taps on list items into view
 * intents for store URIs. onReceive lets the base class handle each broadcast first and then
 * branches on the action. Item clicks refresh every list and open the ranking screen or an item
 * page. The custom update action also restarts the widget service, the standard update only
 * reschedules and re-registers, and a resize only restarts the service. onDisabled cancels the
 * alarm, unregisters the observer and removes the saved ranking title.
 */
package jp.alvono.android.store.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import java.util.Arrays;

import jp.alvono.android.store.R;
import jp.alvono.android.store.provider.cms.CmsContract;
import jp.alvono.android.store.receiver.AlarmReceiver;
import jp.alvono.android.store.util.Logger;

public class StoreWidget4x3Provider extends BaseWidgetProvider {

    private static final String logTag = StoreWidget4x3Provider.class.getSimpleName();

    // CMS データ監視オブザーバ
    private static WidgetContentObserver contentObserver;

    @Override
    public void onEnabled(Context context) {
        registerCmsObserver(context);
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        Logger.logDebug(logTag, "onDisabled");

        // getAlarmPendingIntent builds the same broadcast every time, so the intent passed here
        // matches the one used when scheduling.
        cancelAlarm(context, getAlarmPendingIntent(context));
        if (contentObserver!=null){
            context.getContentResolver().unregisterContentObserver(contentObserver);
            // Clearing the static reference lets a later registerCmsObserver call register a fresh
            // observer.
            contentObserver = null;
        }
        clearRankingTitle(context);
        super.onDisabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logDebug(logTag, "onReceive");
        // The base class handles the broadcast first; the branches below only add to that
        // handling.
        super.onReceive(context, intent);
        Logger.logDebug(logTag, "onReceive : " + intent.getAction());

        if ( "jp.alvono.android.store.widget.ACTION_ITEM_CLICK".equals(intent.getAction())) {

            /*
             * 一覧アイテムクリック
             */

            scheduleDailyAlarm(context, getAlarmPendingIntent(context));
            // オブザーバの再登録
            registerCmsObserver(context);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Every instance of this widget is told to reload its list, not only the one that was
            // tapped.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, StoreWidget4x3Provider.class));

            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.list_view);

            // A position of -1 opens the ranking screen. Any other position opens the tapped item,
            // using the type and id extras carried by the click.
            if( intent.getExtras().getInt("extra_item_postion") == -1 ) {
                Intent goStoreIntent = new Intent(Intent.ACTION_VIEW, buildRankingUri(context));
                goStoreIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
                context.startActivity(goStoreIntent);
            } else {
                String itemType         = intent.getExtras().getString("extra_item_type");
                String itemTypes        = intent.getExtras().getString("extra_item_holds");
                String itemTypicalType  = intent.getExtras().getString("extra_item_typical_type");

                Uri uri = null;
                // A track URI is built only when both type extras are present, the item type is in
                // the comma list, it equals the typical type, and a track id exists. Otherwise the
                // music id is used. For example, type ALVONO with holds "SINGLE,ALBUM", typical
                // type SINGLE and track id t1 gives a track URI.
                if ( !TextUtils.isEmpty(itemTypes) && !TextUtils.isEmpty(itemTypicalType) ) {

                    if ( TextUtils.equals(itemType, "ALVONO") ) {
                        // ALVONO is treated as SINGLE, so it can match a holds list or a typical
                        // type of SINGLE.
                        itemType = "SINGLE";
                    }

                    String[] holds = itemTypes.split(",");
                    final String trackId = intent.getExtras().getString("extra_item_track_id");
                    // ホールドセットにtypeが含まれていること
                    if( holds != null && Arrays.asList(holds).contains(itemType)
                            && TextUtils.equals(itemTypicalType, itemType)
                            && !TextUtils.isEmpty(trackId) ) {
                        uri = buildMegaplusUri(context, "track", trackId);
                    }
                }
                // Example of the fallback: with holds "ALBUM", type SINGLE and typical type
                // SINGLE, SINGLE is not in the list, so the music id is used.
                if (uri == null){
                    uri = buildMegaplusUri(context, "music", intent.getExtras().getString("extra_item_music_id"));
                }

                Intent playerStartIntent = new Intent(Intent.ACTION_VIEW,uri);
                playerStartIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
                context.startActivity(playerStartIntent);
            }

        } else if ( "jp.alvono.android.store.widget.ACTION_ITEM_UPDATE".equals(intent.getAction())) {

            scheduleDailyAlarm(context, getAlarmPendingIntent(context));
            // オブザーバの再登録
            registerCmsObserver(context);
            // Unlike the standard update broadcast, this action also restarts the widget service.
            startWidgetService(context);

        } else if( AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()) ) {
            /*
             * ウィジェットアップデート
             */

            scheduleDailyAlarm(context, getAlarmPendingIntent(context));
            // オブザーバの再登録
            registerCmsObserver(context);

        } else if ( "com.sec.android.widgetapp.APPWIDGET_RESIZE".equals(intent.getAction()) ) {
            /*
             * ウィジェットリサイズ
             */

            startWidgetService(context);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        Logger.logDebug(logTag, "onAppWidgetOptionsChanged : " + appWidgetId);

        // Any options change, such as a resize, restarts the widget service, just as the resize
        // broadcast does in onReceive.
        startWidgetService(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Logger.logDebug(logTag, "onUpdate");
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * アラーム処理を行うためのペンディングイントを取得します。
     */
    private PendingIntent getAlarmPendingIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("alarm_type_key", "widget");
        intent.putExtra("key_widget_type", "ranking");
        // FLAG_CANCEL_CURRENT cancels any earlier matching pending intent with request code 11
        // before a new one is made, so the extras set here are the ones delivered.
        return PendingIntent.getBroadcast(context, 11, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * リスト内アイテムのクリック時に呼ばれる Intent のテンプレートを設定します。
     */
    public static void setItemClickTemplate(Context context, RemoteViews views) {
        Intent clickIntent = new Intent(context, StoreWidget4x3Provider.class);
        clickIntent.setAction("jp.alvono.android.store.widget.ACTION_ITEM_CLICK");
        // The template carries only the action. The extras that onReceive reads must come from
        // each row's fill-in intent, which the framework merges into this template when a row is
        // tapped.
        PendingIntent clickPendingIntent= PendingIntent.getBroadcast(context, 0, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setPendingIntentTemplate(R.id.list_view, clickPendingIntent);
    }

    /**
     * CMSコンテンツ監視オブザーバを登録します。
     */
    private void registerCmsObserver(Context context) {
        if (context!=null){
            ContentResolver resolver = context.getContentResolver();
            // The observer is static and created only once, so the repeated calls from onReceive
            // do not stack up registrations. Passing true also reports changes under URIs that
            // descend from the ranking content URI.
            if (contentObserver==null){
                Logger.logDebug(logTag,"registerCmsContentObserver");
                contentObserver = new WidgetContentObserver(context, workerHandler);
                resolver.registerContentObserver(CmsContract.RankingContract.CONTENT_URI,true,contentObserver);
            }
        }
    }

    /**
    * メガプラッスストアランキング画面を呼び出すUriを生成します。
    * @return Uri
    */
    public static Uri buildRankingUri(Context context){
        Uri.Builder builder = new Uri.Builder();
        // Parameter names come from string resources. Only the values are fixed, and they ask for
        // the daily ranking across all genres.
        builder.scheme(context.getString(R.string.scheme_megaplus));
        builder.authority(context.getString(R.string.host_megaplus_media));
        builder.appendQueryParameter(context.getString(R.string.param_category), "ranking");
        builder.appendQueryParameter(context.getString(R.string.param_key), "ALVONO");
        builder.appendQueryParameter(context.getString(R.string.param_genre), "ALL");
        builder.appendQueryParameter(context.getString(R.string.param_term), "DAILY");
        builder.appendQueryParameter(context.getString(R.string.param_affiliate), "5006040005");
        return builder.build();
    }

    /**
     * メガプラッス呼び出しURIを生成します。
     */
    public static Uri buildMegaplusUri(Context context, String categoryName, String id) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(context.getString(R.string.scheme_megaplus));
        builder.authority(context.getString(R.string.host_megaplus_store));
        // Example: category "track" with id t1 adds a type parameter of track and an id parameter
        // of t1, followed by the affiliate value.
        builder.appendQueryParameter(context.getString(R.string.param_type), categoryName);
        builder.appendQueryParameter(context.getString(R.string.param_id), id);
        builder.appendQueryParameter(context.getString(R.string.param_affiliate), "5006040006");
        Uri uri = builder.build();
        return uri;
    }

    public static RemoteViews setRemoteAdapter(RemoteViews views, Intent intent, int appWidgetId) {

        // From API 14 the list adapter is set without the widget id; older releases use the
        // overload that takes it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            views.setRemoteAdapter(R.id.list_view, intent);
        } else {
            views.setRemoteAdapter(appWidgetId, R.id.list_view, intent);
        }

        return views;
    }

    // ランキング集計情報を保存
    public static void saveRankingTitle(Context context, String title) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("widget_ranking_counting", title);
        // commit writes to storage before it returns, unlike apply.
        editor.commit();
    }

    // ランキング集計情報を取得
    public static String loadRankingTitle(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // When no title is saved, for example after clearRankingTitle, the default is the ranking
        // title resource formatted with an empty string.
        return pref.getString("widget_ranking_counting", String.format(context.getString(R.string.widget_store_ranking_title, "")));
    }

    // ランキング集計情報を削除
    public static void clearRankingTitle(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("widget_ranking_counting");
        editor.commit();
    }
}
