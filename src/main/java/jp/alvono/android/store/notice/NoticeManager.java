/*
 * Keeps alarm, payment label, promotion and push-message settings in step with the server, caching
 * each as a JSON string in the default SharedPreferences. refresh picks one of two paths: while a
 * stored update time exists and the next 06:00 mark after it has not come, it restores alarms and
 * payment text from the cache and schedules the alarms; otherwise it requests the settings,
 * schedules the returned alarms, stores every part and records the time. The alarms and
 * paymentText fields hold whatever the latest path produced. Promotions and the push message are
 * only written in this class, never read back.
 */
package jp.alvono.android.store.notice;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.alvono.android.store.alarm.Alarm;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.SettingsRequest;
import jp.alvono.android.store.conn.appfront.v2.response.PaymentAndAdvertisementResponse;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.conn.core.RequestListener;
import jp.alvono.android.store.conn.request.HttpRequest;
import jp.alvono.android.store.conn.result.ApiResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeManager {

    private static NoticeManager instance;

    private Context context;

    private List<Alarm> alarms;

    /**
     * Payment labels from the last restore or response; null before either runs or after a
     * malformed cache, a case getPaymentText covers.
     */
    private PaymentText paymentText;

    /**
     * The first call creates the shared instance and keeps its context; the context passed to any
     * later call is ignored.
     */
    public static NoticeManager getInstance(Context context) {
        if (instance == null) {
            instance = new NoticeManager(context);
        }

        return instance;
    }

    /**
     * Public, so separate managers can also be built; each one reads and writes the same
     * preference keys.
     */
    public NoticeManager(Context context) {
        this.context = context;
    }

    /**
     * shouldUpdate returns true while the cached data is still current, so true reads the cache
     * and false (no stored time, or the 06:00 mark has passed) asks the server.
     */
    public void refresh() {
        if (shouldUpdate()) {
            restoreFromCache();
        } else {
            fetchFromServer();
        }
    }

    /**
     * Read data from cache.
     */
    private void restoreFromCache() {
        // A failure while scheduling is printed and dropped so the payment text below still loads.
        try {
            alarms = loadAlarms();
            // Nothing stored yields an empty list, which schedules nothing.
            if (alarms != null && alarms.size() > 0) {
                Alarm alarm = new Alarm();
                alarm.scheduleAll(alarms, context);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // May leave paymentText null when the stored JSON is malformed.
        paymentText = loadPaymentText();
    }

    /**
     * Check if it's time to update.
     * 
     * @return boolean value.
     */
    private boolean isDue(long lastSavedMillis) {
        Calendar now = Calendar.getInstance();

        // The mark is 06:00 on the day after the save. Saved at 23:00, it is due seven hours
        // later; saved at 01:00, it is due 29 hours later, because 06:00 of the same day is never
        // used.
        Calendar mark = Calendar.getInstance();
        mark.setTimeInMillis(lastSavedMillis);
        mark.set(Calendar.HOUR_OF_DAY, 6);
        mark.set(Calendar.MINUTE, 0);
        mark.set(Calendar.SECOND, 0);
        mark.set(Calendar.MILLISECOND, 0);
        mark.add(Calendar.DAY_OF_MONTH, 1);
        // Reaching the mark exactly also counts as due.
        return mark.before(now) || mark.equals(now);
    }

    /**
     * Save update time.
     */
    public void saveUpdateTime() {
        // Without a context no time is recorded.
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            // The key shouldUpdate reads; now() gives wall-clock milliseconds for isDue to
            // compare.
            editor.putLong("key_update_setting_time", now());
            editor.commit();
        }
    }

    /**
     * Check if we have cache or not
     */
    public boolean shouldUpdate() {
        // With no stored time (default -1) this stays false, so a first launch goes to the server.
        boolean status = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long updateSettingTime = prefs.getLong("key_update_setting_time", -1);

        if (updateSettingTime >= 0) {
            status = !isDue(updateSettingTime);
        }
        return status;
    }

    public long now() {
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Refresh data from server.
     */
    public void fetchFromServer() {
        AppFrontApiHelper client = new AppFrontApiHelper(context);

        // With no token nothing is requested and the cache is not read either, so the fields keep
        // their previous values.
        String token = PreferenceStore.getAppFront2Token(context);
        if (token != null) {
            client.execute(new SettingsRequest(context, token),
                    new RequestListener() {
                        // Start and cancel do nothing, so a cancelled request neither restores the
                        // cache nor saves a time.
                        @Override
                        public void onRequestStart(HttpRequest request) {
                        }

                        @Override
                        public void onRequestCancel(HttpRequest request) {
                        }

                        @Override
                        public void onResponse(HttpRequest request, ApiResult apiResult) {
                            if (apiResult instanceof PaymentAndAdvertisementResponse) {
                                PaymentAndAdvertisementResponse response =
                                        (PaymentAndAdvertisementResponse) apiResult;
                                try {
                                    // A null list schedules nothing; an empty one is still passed
                                    // to scheduleAll.
                                    alarms = response.getFlavors();
                                    if (alarms != null) {
                                        Alarm alarm2 = new Alarm();
                                        alarm2.scheduleAll(alarms, context);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                // Runs even if scheduling threw; saveAlarms ignores a null or
                                // empty list, so the previous cached alarms then stay.
                                saveAlarms(response.getFlavors());
                                paymentText = response.getPaymentMessage();
                                savePaymentText(response.getPaymentMessage());
                                savePromotions(response.getAdvertisements());
                                savePushMessage(response.getPushRecommend());
                                // Recorded after every part is written, so the following refresh
                                // reads this cache until the next 06:00 mark.
                                saveUpdateTime();
                            } else {
                                // Any result of another type falls back to the cached alarms and
                                // payment text.
                                restoreFromCache();
                            }
                        }
                    });
        }
    }

    /**
     * Save alarms.
     */
    public void saveAlarms(List<Alarm> alarms) {
        // A null or empty list writes nothing and leaves the stored alarms unchanged.
        if (alarms != null && alarms.size() > 0) {
            try {
                JSONArray array = new JSONArray();
                // Null entries are skipped. These keys must match the ones loadAlarms reads:
                // repeat holds the sound type and button_text the sound title.
                for (Alarm alarm : alarms) {
                    if (alarm != null) {
                        JSONObject object = new JSONObject();
                        object.put("id", alarm.getAlarmId());
                        object.put("message", alarm.getTitle());
                        object.put("time", alarm.getTime());
                        object.put("repeat", alarm.getSoundType());
                        object.put("repeat_detail", alarm.getRepeatDays());
                        object.put("button_text", alarm.getSoundTitle());
                        array.put(object);
                    }
                }

                if ("flavour_list_key" != null
                        && !TextUtils.isEmpty("flavour_list_key")) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = prefs.edit();
                    // One JSON array string replaces the whole previously stored list.
                    editor.putString("flavour_list_key", array.toString());
                    editor.commit();
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Save promotions.
     */
    public void savePromotions(List<ScreenMessages> screenMessages) {
        if (screenMessages != null && screenMessages.size() > 0) {
            try {
                JSONObject object = new JSONObject();
                for (ScreenMessages screenMessage : screenMessages) {
                    if (screenMessage != null) {
                        JSONObject mainObject = new JSONObject();
                        mainObject.put("screen_name", screenMessage.getScreenName());

                        JSONArray messagesArray = new JSONArray();
                        List<MessageItem> messageItems = screenMessage.getMessages();
                        if (messageItems == null) {
                            messageItems = new ArrayList<MessageItem>();
                        }

                        // A null message list is stored as an empty list.
                        for (MessageItem item : messageItems) {
                            JSONObject itemObject = new JSONObject();
                            itemObject.put("message_content", item.getContent());
                            itemObject.put("message_type", item.getType());
                            itemObject.put("message_link", item.getLink());
                            messagesArray.put(itemObject);

                        }
                        mainObject.put("messages_list", messagesArray);

                        // Only the ten listed names are kept, each under its own name; other names
                        // are dropped, and a later entry with a repeated name replaces the earlier
                        // one in the object.
                        switch (screenMessage.getScreenName()) {
                            case "Home":
                                object.put("Home", mainObject);
                                break;
                            case "Ranking":
                                object.put("Ranking", mainObject);
                                break;
                            case "MyPage":
                                object.put("MyPage", mainObject);
                                break;
                            case "Single":
                                object.put("Single", mainObject);
                                break;
                            case "Ringtone":
                                object.put("Ringtone", mainObject);
                                break;
                            case "IncomingVoice":
                                object.put("IncomingVoice", mainObject);
                                break;
                            case "VideoClip":
                                object.put("VideoClip", mainObject);
                                break;
                            case "Ringbacktone":
                                object.put("Ringbacktone", mainObject);
                                break;
                            case "Album":
                                object.put("Album", mainObject);
                                break;
                            case "Artist":
                                object.put("Artist", mainObject);
                                break;

                            default:
                                break;
                        }

                    }
                }

                if ("promotion_list_key" != null
                        && !TextUtils.isEmpty("promotion_list_key")) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = prefs.edit();
                    // The object maps screen name to entry, for example
                    // {"Home":{"screen_name":"Home","messages_list":[...]}}; if no name matched,
                    // an empty object is still written over the old value.
                    editor.putString("promotion_list_key", object.toString());
                    editor.commit();
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Load alarms
     * 
     * @return List of alarms
     */
    public List<Alarm> loadAlarms() {
        // Never null: nothing stored gives an empty list.
        List<Alarm> list = new ArrayList<Alarm>();
        String content;
        if ("flavour_list_key" != null
                && !TextUtils.isEmpty("flavour_list_key")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String defaultValue = "";
            content = prefs.getString("flavour_list_key", defaultValue);

            if (!TextUtils.isEmpty(content)) {
                try {
                    // On a JSONException the loop stops and the alarms parsed before it are still
                    // returned.
                    JSONArray array = new JSONArray(content);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);

                        Alarm alarm = new Alarm();
                        // optString gives the stored text of id and repeat, which is parsed back
                        // to int.
                        alarm.setAlarmId(Integer.parseInt(object.optString("id")));
                        // Every restored alarm starts with saved set to false.
                        alarm.saved = false;
                        alarm.setTitle(object.optString("message"));
                        alarm.setTime(object.optString("time"));
                        alarm.setSoundType(Integer.parseInt(object.optString("repeat")));
                        alarm.setRepeatDays(object.optString("repeat_detail"));
                        alarm.setSoundTitle(object.optString("button_text"));
                        list.add(alarm);
                    }

                } catch (JSONException ex) {
                }
            }
        }

        return list;
    }

    /**
     * Save payment text
     */
    public void savePaymentText(PaymentText paymentText) {
        // サーバから取得した支払い方法のラベル文言を永続化
        if (paymentText != null) {
            try {
                JSONObject object = new JSONObject();
                // labeltitile is also the key loadPaymentText reads, so the two must change
                // together. The getters return null for empty values, which leaves the key out,
                // and already turn a backslash followed by n into a line break, so the stored text
                // holds real newlines.
                object.put("labeltitile", paymentText.getLabelTitle());
                object.put("rakuten", paymentText.getRakuten());
                object.put("recruit", paymentText.getRecruit());
                object.put("yahoo", paymentText.getYahoo());
                object.put("webmoney", paymentText.getWebmoney());
                object.put("prepaid", paymentText.getPrepaid());

                if ("payment_text_model" != null
                        && !TextUtils.isEmpty("payment_text_model")) {
                    SharedPreferences preferences =
                            PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("payment_text_model", object.toString());
                    editor.commit();
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * read payment text from share pre-fs
     */
    public PaymentText loadPaymentText() {
        // Nothing stored gives an empty PaymentText; a stored string that fails to parse gives
        // null.
        PaymentText text = new PaymentText();
        String content;
        if ("payment_text_model" != null
                && !TextUtils.isEmpty("payment_text_model")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String defaultValue = "";
            content = prefs.getString("payment_text_model", defaultValue);

            if (!TextUtils.isEmpty(content)) {
                try {
                    JSONObject object = new JSONObject(content);
                    // optString turns a missing key into an empty string, which the PaymentText
                    // getters report as null.
                    text.setLabelTitle(object.optString("labeltitile"));
                    text.setRakuten(object.optString("rakuten"));
                    text.setRecruit(object.optString("recruit"));
                    text.setYahoo(object.optString("yahoo"));
                    text.setWebmoney(object.optString("webmoney"));
                    text.setPrepaid(object.optString("prepaid"));
                } catch (JSONException e) {
                    text = null;
                }
            }
        }
        return text;
    }

    /**
     * Getter for paymentText.
     */
    public PaymentText getPaymentText() {
        // Never returns null: without loaded labels it hands back a fresh empty PaymentText
        // without storing it in the field.
        if (paymentText == null) {
            return new PaymentText();
        }
        return paymentText;
    }

    /**
     * Save data of push message.
     */
    public void savePushMessage(PushMessage pushRecommend) {
        // A null push message writes nothing and keeps the stored one.
        if (pushRecommend != null) {

            try {
                JSONObject object = new JSONObject();
                MessageBlock message = pushRecommend.getMessage();
                TitleBlock title = pushRecommend.getTitle();

                // If either block is missing, the empty object {} is still written and replaces
                // the previous push data.
                if (title != null && message != null) {
                    object.put("title_text", title.getText());
                    object.put("title_color", title.getColor());

                    object.put("mess_text", message.getText());
                    object.put("mess_color", message.getColor());
                }

                if ("on_push_model" != null
                        && !TextUtils.isEmpty("on_push_model")) {
                    SharedPreferences preferences =
                            PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("on_push_model", object.toString());
                    editor.commit();
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

}
