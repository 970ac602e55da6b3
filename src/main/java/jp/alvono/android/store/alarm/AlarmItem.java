/*
 * Holds one list entry: a name, a time text, a repeat-setting type, a path and a checked flag,
 * with create building a filled-in entry.
 */
package jp.alvono.android.store.alarm;

import jp.alvono.android.store.util.RepeatUtil;

public class AlarmItem {

    private String path;
    private String name;
    private String time;
    private RepeatUtil.AlarmSetting type;
    private boolean checked;
    private boolean selected = false;

    /**
     * Sets the four given values through the setters, and always starts the entry unchecked.
     */
    public static AlarmItem create(String name, String time, RepeatUtil.AlarmSetting type, String path) {
        AlarmItem item = new AlarmItem();
        item.setName(name);
        item.setTime(time);
        item.setType(type);
        item.setPath(path);
        item.setChecked(false);
        return item;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public RepeatUtil.AlarmSetting getType() {
        return type;
    }

    public void setType(RepeatUtil.AlarmSetting type) {
        this.type = type;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
