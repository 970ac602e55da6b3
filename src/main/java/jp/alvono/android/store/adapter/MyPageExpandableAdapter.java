/*
 * Shows the my-page menu as an expandable list whose group names come from setGroups. Only the
 * group whose name equals the mypage_group_account_settings string has children, and those are the
 * names from setChildren. The group row's right-hand icon depends on that group: it shows an open
 * or close arrow for the account-settings group, and for other groups it is chosen by looking the
 * name up in the mypage_internal and mypage_ignore string arrays. Those arrays are loaded once, in
 * the constructor. Group and child ids are their positions.
 */
package jp.alvono.android.store.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import jp.alvono.android.store.R;

public class MyPageExpandableAdapter extends BaseExpandableListAdapter {

    private Context context;

    private String[] groupNames;

    private String[] childNames;

    private List<String> internalItems;

    private List<String> ignoredItems;

    private LayoutInflater inflater;

    public MyPageExpandableAdapter(Context context) {
        super();
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The lookup lists must exist before getGroupView runs, since it checks group names
        // against them.
        loadStringLists();
    }

    private void loadStringLists() {
        // Arrays.asList gives fixed-size lists; they are only read, through contains.
        internalItems = Arrays.asList(context.getResources().getStringArray(R.array.mypage_internal));
        ignoredItems = Arrays.asList(context.getResources().getStringArray(R.array.mypage_ignore));
    }

    /**
     * A null argument is ignored and the earlier array stays in place. This setter does not notify
     * observers itself.
     */
    public void setGroups(String[] groupNames) {
        if (groupNames != null) {
            this.groupNames = groupNames;
        }
    }

    public void setChildren(String[] childNames) {
        if (childNames != null) {
            this.childNames = childNames;
        }
    }

    @Override
    public int getGroupCount() {
        return groupNames != null ? groupNames.length : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The child count is nonzero only for the account-settings group, and only when children
        // have been set. For example, with groups {A, account settings} and three child names,
        // group 1 reports 3 and group 0 reports 0.
        return groupNames != null
                && TextUtils.equals(groupNames[groupPosition], context.getString(R.string.mypage_group_account_settings))
                && childNames != null ? childNames.length
                : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupNames[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Groups other than account settings return null here.
        return TextUtils.equals(groupNames[groupPosition], context.getString(R.string.mypage_group_account_settings)) ? childNames[childPosition]
                : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(R.layout.adapter_mypage_expandable_list_item, null, false);
        }

        TextView title = (TextView) row.findViewById(R.id.title);
        title.setText(groupNames[groupPosition]);
        if (TextUtils.equals(groupNames[groupPosition], context.getString(R.string.mypage_group_account_settings))) {
            // The icon flips with isExpanded, showing the close arrow while the group is open and
            // the open arrow while it is collapsed.
            title.setCompoundDrawablesWithIntrinsicBounds(0, 0, isExpanded ? R.drawable.icon_common_arrow_bl_close : R.drawable.icon_common_arrow_bl_open, 0);
        } else {
            // The internal list is checked before the ignore list, so a name found in both gets
            // the plain arrow. A name in neither list gets the outlink icon.
            if (internalItems.contains(groupNames[groupPosition])) {
                title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_common_arrow_bl, 0);
            } else if (ignoredItems.contains(groupNames[groupPosition])) {
                title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_prd_outlink_bl, 0);
            }
        }

        return row;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(R.layout.adapter_mypage_expandable_list_child_item, null, false);
        }

        TextView title = (TextView) row.findViewById(R.id.title);
        // The list requests child views only under the account-settings group, since every other
        // group reports 0 children, so the condition holds for each call.
        if (TextUtils.equals(groupNames[groupPosition], context.getString(R.string.mypage_group_account_settings))) {
            title.setText(childNames[childPosition]);
            title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_prd_outlink_bl, 0);
        }

        return row;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
