package jp.alvono.android.store.widget;

/**
 * Home-screen player widget. BaseWidgetProvider starts MediaService with WIDGET_INIT on every
 * update; MediaService then draws the widget_player views with the playing song and its buttons.
 */
public class PlayerWidgetProvider extends BaseWidgetProvider {
}
