package jp.alvono.android.store.ksd;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 購入履歴一覧のダウンロード選択状態を保持するクラス
 * <p>
 * Three independent records, shared by the list adapter, the fragment and the download task:
 * the checked rows by list position (groups, and children within a group), the checked keys
 * (product or detail product ids), and the download list of (product id, detail product id)
 * entries, where a null detail id stands for a whole single.
 */
public final class KsdStateManager {

    private static final KsdStateManager instance = new KsdStateManager();

    private final Set<Integer> checkedGroups = new HashSet<>();
    private final Set<List<Integer>> checkedChildren = new HashSet<>();
    private final Set<String> flags = new HashSet<>();
    private final Set<List<String>> entries = new HashSet<>();

    private KsdStateManager() {
    }

    public static KsdStateManager getInstance() {
        return instance;
    }

    // ---- rows by position

    public synchronized void setState(int groupPosition, boolean checked) {
        if (checked) {
            checkedGroups.add(groupPosition);
        } else {
            checkedGroups.remove(groupPosition);
        }
    }

    public synchronized boolean isEnabled(int groupPosition) {
        return checkedGroups.contains(groupPosition);
    }

    public synchronized void setStateFor(int groupPosition, int childPosition, boolean checked) {
        if (checked) {
            checkedChildren.add(Arrays.asList(groupPosition, childPosition));
        } else {
            checkedChildren.remove(Arrays.asList(groupPosition, childPosition));
        }
    }

    public synchronized boolean isEnabledFor(int groupPosition, int childPosition) {
        return checkedChildren.contains(Arrays.asList(groupPosition, childPosition));
    }

    /** Clears the checked groups and children; the keys and the download list stay. */
    public synchronized void clearStates() {
        checkedGroups.clear();
        checkedChildren.clear();
    }

    // ---- keys

    public synchronized void setBooleanFlag(String key, boolean checked) {
        if (checked) {
            flags.add(key);
        } else {
            flags.remove(key);
        }
    }

    public synchronized boolean isFlagSet(String key) {
        return flags.contains(key);
    }

    public synchronized void clearFlags() {
        flags.clear();
    }

    // ---- download list

    /** Adds the entry when add is true, otherwise removes it. */
    public synchronized void updateList(String productId, String detailProductId, boolean add) {
        if (add) {
            entries.add(Arrays.asList(productId, detailProductId));
        } else {
            entries.remove(Arrays.asList(productId, detailProductId));
        }
    }

    /** True when exactly this entry is listed: a null detail id matches only an entry without one. */
    public synchronized boolean containsEntry(String productId, String detailProductId) {
        return entries.contains(Arrays.asList(productId, detailProductId));
    }

    public boolean hasEntry(String productId, String detailProductId) {
        return containsEntry(productId, detailProductId);
    }

    public void removeEntry(String productId, String detailProductId) {
        updateList(productId, detailProductId, false);
    }

    public synchronized int countEntries() {
        return entries.size();
    }

    public synchronized void clearEntries() {
        entries.clear();
    }
}
