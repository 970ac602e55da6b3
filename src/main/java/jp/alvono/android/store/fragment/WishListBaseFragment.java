package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import jp.alvono.android.store.R;
import jp.alvono.android.store.adapter.WishListGridAdapter;

/**
 * WishList base fragment
 */
public abstract class WishListBaseFragment extends BaseListFragment implements
        View.OnClickListener {

    /**
     * Base for the wish list tabs. A subclass creates adapter in onCreateView, and onViewCreated
     * binds it to the list view.
     */
    private static final String tag = WishListBaseFragment.class
            .getSimpleName();

    /**
     * WishList item
     */
    public static class WishListItem {
        /**
         * value of key
         */
        public String key;

        /**
         * title
         */
        public String title;

        /**
         * artist
         */
        public String artist;

        /**
         * album
         */
        public String album;

        /**
         * cp_item_number
         */
        public String cpItemNumber;
    }

    /**
     * Grid adapter
     */
    protected WishListGridAdapter adapter;

    /**
     * Edit button
     */
    protected Button editButton;

    /**
     * Popup window
     */
    protected PopupWindow popupWindow;

    @Override
    public boolean isChecked() {
        return false;
    }

    @Override
    public String getMemberId() {
        return appContext.getString(R.string.wishlist);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps the application context so resources and the popup can be loaded without holding
        // the activity.
        appContext = activity.getApplicationContext();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Update button
        view.findViewById(R.id.btn_update).setOnClickListener(this);

        // Edit button
        editButton = (Button) view.findViewById(R.id.btn_edit);
        // The layout must contain btn_update and btn_edit. A missing view makes these lines throw.
        editButton.setOnClickListener(this);

        // Popup window
        setupPopup();

        // Set adapter with list view
        getListView().setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        switch (v.getId()) {
            case R.id.layout_trial_group:
                // The popup opens as a drop-down anchored below the tapped trial group.
                popupWindow.showAsDropDown(v);
                break;

            case R.id.btn_img_delete:
                // Subclasses decide what delete means. The album tab removes the row from the
                // adapter.
                onDeleteItem(l, v, position, id);
                break;
        }
    }

    /**
     * Called when the update button is clicked.
     */
    public abstract void onUpdateClick();

    /**
     * Called when the delete button of a row is clicked.
     *
     * @param l
     * @param v
     * @param position
     * @param id
     */
    public abstract void onDeleteItem(ListView l, View v, int position,
            long id);

    /**
     * Get column strings from index
     *
     * @param newCursor
     * @param column
     * @return
     */
    protected String getColumnString(Cursor newCursor, String column) {
        // Only a missing column gives the empty string. A present column's value is returned as
        // the cursor gives it.
        String str = "";
        int columnIndex;

        columnIndex = newCursor.getColumnIndex(column);
        if (columnIndex != -1) {
            str = newCursor.getString(columnIndex);
        }

        return str;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_update:
                onUpdateClick();
                break;

            case R.id.btn_edit:
                // Toggles edit mode. The button label switches at the same time as the mode, so
                // each tap shows the opposite label.
                if (!adapter.isEditMode()) {
                    editButton.setText(appContext
                            .getText(R.string.wishlist_edit_finish));
                    adapter.setEditMode(true);
                } else {
                    editButton.setText(appContext
                            .getText(R.string.wishlist_edit));
                    adapter.setEditMode(false);
                }
                // Redraws so every visible row picks up the new edit mode.
                adapter.notifyDataSetChanged();
                break;

            default:
                break;
        }
    }

    /**
     * Setup popup window properties
     */
    private void setupPopup() {
        String[] string = appContext.getResources().getStringArray(
                R.array.wishlist_trial_type_array);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.popup_wishlist_trial_select_item,
                R.id.text, string);
        View contentView = LayoutInflater.from(appContext).inflate(
                R.layout.popup_ksd_filter_list, null, false);
        ListView listView = (ListView) contentView.findViewById(R.id.filter_list);
        // Created focusable, so the popup takes key events while it is shown.
        popupWindow = new PopupWindow(contentView,
                appContext.getResources().getDimensionPixelSize(
                        R.dimen.ksd_filter_popup_width),
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // 0x000000 has zero alpha, so this is a fully transparent background. PopupWindow needs a
        // background drawable for outside touches to dismiss it.
        ColorDrawable cd = new ColorDrawable(0x000000);
        popupWindow.setBackgroundDrawable(cd);
        // The animation style is set on every API level except GINGERBREAD_MR1.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.GINGERBREAD_MR1) {
            popupWindow.setAnimationStyle(R.style.KsdFilterPopupAnimation);
        }
        popupWindow.setOutsideTouchable(true);
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Choosing any entry closes the popup. The chosen position is not read.
                popupWindow.dismiss();
            }
        });
    }
}
