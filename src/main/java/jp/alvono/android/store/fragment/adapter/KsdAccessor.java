/*
 * Connects a fragment's expandable list of purchased rights to a cursor adapter and drives the
 * list's header, empty view and download-selection mode. Rows come from a content provider through
 * a background CursorLoader, which also builds one child cursor per qualifying album. Each child
 * cursor is keyed by product id and rights number. In download mode a DownloadFileSearchTask
 * filters those cursors, and onSearchFinished rebinds the adapter on the main thread. Login state
 * decides which inflate-once header and empty-view stubs are shown. Update timestamps and display
 * flags are kept in the default shared preferences.
 */
package jp.alvono.android.store.fragment.adapter;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.ProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.alvono.android.lib.recometalibrary.provider.MediaLibrary;
import jp.alvono.android.store.R;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.fragment.KsdFragment;
import jp.alvono.android.store.ksd.KsdFilterDialogFragment;
import jp.alvono.android.store.ksd.KsdStateManager;
import jp.alvono.android.store.ksd.database.KsdContract;
import jp.alvono.android.store.ksd.download.DownloadFileSearchTask;
import jp.alvono.android.store.ksd.download.DownloadInfo;
import jp.alvono.android.store.ksd.download.DownloadStateCache;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.util.Logger;

/**
 * Acts as loader callback, click handler for the header buttons, filter-dialog listener and
 * file-search listener, so every list refresh path goes through this one object.
 */
public class KsdAccessor
    implements LoaderManager.LoaderCallbacks, View.OnClickListener,
    KsdFilterDialogFragment.OnFilterChangeListener,
    DownloadFileSearchTask.SearchListener {
  private static final String TAG = "KsdAccessor";
  /**
   * Input interface
   */
  private KsdFragment fragment = null;
  /**
   * Receives clicks this class does not handle itself, such as the update button, the
   * selected-download button, login links and the download-all button, which onClick forwards.
   */
  private View.OnClickListener clickListener = null;
  /**
   * Called from the filter popup's item clicks before the popup is dismissed.
   */
  private AdapterView.OnItemClickListener itemClickListener = null;
  private ExpandableListView.OnGroupClickListener groupClickListener;
  private ExpandableListView.OnChildClickListener childClickListener;
  /**
   * Common variables
   */
  private Context context;
  /**
   * Created with no cursor in the constructor; every later load or search swaps cursors in with
   * changeCursor.
   */
  private KsdCursorAdapter adapter;
  private KsdViewHolder viewHolder;
  /**
   * Bound to the main looper, so the runnables posted by the set and notify methods touch views on
   * the UI thread whatever thread calls them.
   */
  private Handler handler;
  /**
   * Reused from the fragment manager by its tag when one already exists, so it is not shown twice.
   */
  private KsdFilterDialogFragment filterDialog;
  private PopupWindow filterPopup;
  /**
   * Remembered so that leaving select mode re-enables the update button only when it was allowed
   * before.
   */
  private boolean updateEnabled = true;
  /**
   * When true, a non-empty search result is all checked and the fragment's download-all is started
   * straight away.
   */
  private boolean selectMode = false;
  /**
   * Read by initViews so rebuilt views show the update or cancel state that was last set.
   */
  private boolean updating = false;
  /**
   * Set by beginDownloadMode(true); resumePendingDownload starts the search only while this is set
   * and the list is in download mode.
   */
  private boolean pendingDownload = false;
  /**
   * Non-null only between beginDownloadMode and endDownloadMode; onSearchFinished uses results
   * only if this task is present and not cancelled.
   */
  private DownloadFileSearchTask downloadTask;
  private LayoutInflater inflater;
  /**
   * View and filter codes start at 100, which is the all-items choice in both updateHeaderText and
   * KsdCursorLoader.
   */
  private int viewType = 100;
  private int filterType = 100;
  /**
   * Stamped in onCreateLoader and subtracted in handleLoadFinished to report the display time.
   */
  private long loadStartTime = 0;

  /**
   * Constructor
   *
   * @param frag The Fragment with which this class supports.
   */
  public KsdAccessor(KsdFragment frag) {
    // The context is the fragment's activity, so the fragment must already be attached when this
    // is constructed.
    fragment = frag;
    context = fragment.getActivity();
    handler = new Handler(context.getMainLooper());
    // The adapter gets this accessor back and starts with a null cursor until the first load
    // finishes.
    adapter = new KsdCursorAdapter(context, this, null);
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Needs the fragment's fragment manager to look up an existing filter dialog by tag.
    restoreFilterDialog();
    resetPaging();
  }

  /**
   * Constructor
   *
   * @param frag        The Fragment with which this class supports.
   * @param break_type  The OnGroupClickListener of ExkandableListView
   * @param cma_type    The OnChildClickListener of ExkandableListView
   * @param clk_type    The OnClickListener of UI components
   * @param item_type   The OnItemClickListener of ListView
   */
  public KsdAccessor(KsdFragment frag,
                     ExpandableListView.OnGroupClickListener break_type,
                     ExpandableListView.OnChildClickListener cma_type,
                     View.OnClickListener clk_type,
                     AdapterView.OnItemClickListener item_type) {
    // Only this constructor builds the filter popup; with the single-argument constructor
    // filterPopup stays null.
    this(frag);
    groupClickListener = break_type;
    childClickListener = cma_type;
    clickListener = clk_type;
    itemClickListener = item_type;
    setupFilterPopup();
  }

  /**
   * Return KsdCursorAdapter's privite member.
   *
   * @return The KsdCursorAdapter of this class.
   */
  public KsdCursorAdapter getAdapter() {
    return adapter;
  }

  /**
   * Reset the all parameters of KsdCursorAdapter.
   */
  public void resetList() {
    // Detaches the group cursor, then asks the adapter to close its per-album child cursors.
    adapter.changeCursor(null);
    adapter.closeChildCursors();
  }

  /**
   * Notify data set changed to KsdCursorAdapter
   */
  public void notifyAdapterChanged() {
    // Posted to the main looper so callers on worker threads can trigger a redraw.
    handler.post(new Runnable() {
      @Override
      public void run() {
        adapter.notifyDataSetChanged();
      }
    });
  }

  /**
   * Update the select all state of KsdCursorAdapter
   */
  public void refreshAdapter() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        adapter.updateSelectAllState();
      }
    });
  }

  /**
   * Set null for change Cursor on the UIThread
   */
  public void clearCursorAsync() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        adapter.changeCursor(null);
      }
    });
  }

  /**
   * Set the download result to KsdCursorAdapter
   *
   * @param key    The unique product id of target item
   * @param status Download result ( Successful -> true, otherwise -> false )
   */
  public void setItemStatus(String key, String rightsNum, boolean status) {
    // Passes the product id, rights number and result straight to the adapter's
    // markDownloadResult.
    adapter.markDownloadResult(key, rightsNum, status);
  }

  /**
   * Forwards to the adapter's resetDownloadState for this product and rights number pair.
   */
  public void setItemSelected(String productId, String rightsNum) {
    adapter.resetDownloadState(productId, rightsNum);
  }

  /**
   * Set the download list to KsdCursorAdapter
   *
   * @param itemList List of product ids of target items
   */
  public void setDownloadList(List<DownloadInfo> itemList) {
    adapter.markWaitDownload(itemList);
  }

  /**
   * Set download available configuration to KsdCursorAdapter
   *
   * @param productId The unique id of target item
   */
  public void setItemAvailable(String productId, String rightsNum) {
    adapter.markDownloading(productId, rightsNum);
  }

  /**
   * The type argument is ignored; only the count reaches the adapter as download progress.
   */
  public void setDisplayCount(String type, int count) {
    adapter.setDownloadProgress(count);
  }

  /**
   * Set views to this class
   *
   * @param cont The container View of all UI components for this Fragment.
   */
  public void initViews(View cont) {
    // Builds the holder locally and publishes it to viewHolder only near the end, so posted
    // runnables that find viewHolder null do nothing until then.
    KsdViewHolder holder = new KsdViewHolder();

    // get ExpandableListView of this Fragment
    ExpandableListView list = (ExpandableListView) cont.findViewById(R.id.list);
    adapter.setListView(list);

    // Header
    holder.titleText = (TextView) cont.findViewById(R.id.ksd_titlebar);
    // The title shows a count of 0 until a load or search reports the real row count.
    holder.titleText.setText(context.getString(R.string.ksd_header_title, 0));

    // empty view of list
    View empty = cont.findViewById(R.id.empty);
    TextView noItem = (TextView) empty.findViewById(R.id.text_empty);
    View open = empty.findViewById(R.id.ksd_web_guest_outlink);
    open.setOnClickListener(clickListener);
    // The list shows the empty container while the adapter has no groups, which is also where the
    // loading spinner lives.
    list.setEmptyView(empty);

    View hd = cont.findViewById(R.id.header);
    TextView count = (TextView) hd.findViewById(R.id.ksd_summary);

    holder.root = cont;
    holder.list = list;
    holder.summaryText = count;
    holder.downloadHeader = hd.findViewById(R.id.download_header);
    holder.downloadSelector = hd.findViewById(R.id.download_selector);
    holder.loadingEmpty = (ProgressBar) empty.findViewById(R.id.loading_empty);
    holder.emptyText = noItem;
    holder.emptyAccountContainer = empty.findViewById(R.id.ksd_empty_account_container);
    holder.emptyAccountStub = empty.findViewById(R.id.login_account_stub);
    holder.emptyGuestStub = empty.findViewById(R.id.login_guest_stub);
    holder.emptyUndeliveryStub = empty.findViewById(R.id.ksd_undelivery_stub);
    holder.closeButton = (Button) empty.findViewById(R.id.btn_empty_close);
    holder.belowSpace = empty.findViewById(R.id.btn_below_space);
    holder.updateButton = hd.findViewById(R.id.ksd_update_btn);
    holder.updateIcon = (ImageView) hd.findViewById(R.id.ksd_update);
    holder.updateText = (TextView) hd.findViewById(R.id.ksd_update_text);
    holder.updateCancel = hd.findViewById(R.id.ksd_update_cancel);
    holder.downloadAllIcon = (ImageView) hd.findViewById(R.id.ksd_download_all);
    holder.downloadAllCancel = hd.findViewById(R.id.ksd_download_all_cancel);
    holder.downloadAllButton = hd.findViewById(R.id.ksd_download_all_btn);
    holder.downloadAllText = (TextView) hd.findViewById(R.id.ksd_download_all_text);
    holder.checkAllText = (TextView) hd.findViewById(R.id.btn_check_all);
    holder.updateButton.setOnClickListener(clickListener);
    holder.downloadAllButton.setOnClickListener(this);
    holder.downloadAllButton.setClickable(true);
    holder.checkAllText.setOnClickListener(this);
    holder.closeButton.setOnClickListener(this);
    hd.findViewById(R.id.ksd_filter).setOnClickListener(this);
    hd.findViewById(R.id.download_selecter_close).setOnClickListener(this);
    holder.downloadSelectedButton = hd.findViewById(R.id.btn_download_selected);
    holder.downloadSelectedButton.setOnClickListener(clickListener);

    // Inflate Header View of List
    holder.scrollHeader =
        inflater.inflate(R.layout.include_header_list_ksd_within_scroll, null, false);

    holder.scrollAccountStub = holder.scrollHeader.findViewById(R.id.login_account_stub);
    holder.scrollGuestStub = holder.scrollHeader.findViewById(R.id.login_guest_stub);
    holder.scrollUndeliveryStub = holder.scrollHeader.findViewById(R.id.ksd_undelivery_stub);
    holder.emptyTextNotLogin =
        (TextView) holder.scrollHeader.findViewById(R.id.ksd_empty_text_not_login);

    // The footer has its own login link, wired to the external click listener like the empty-view
    // link.
    View footer = inflater.inflate(R.layout.footer_list_ksd, null, false);
    View memberLogin = footer.findViewById(R.id.ksd_web_guest_outlink);
    memberLogin.setOnClickListener(clickListener);
    list.addFooterView(footer);

    list.addHeaderView(holder.scrollHeader, null, false);
    // The stubs are switched before the adapter is attached so the first layout already shows the
    // right login state.
    if (LoginHelper.isLoggedIn(context)) {
      applyMemberState(holder);
    } else {
      showLoggedOutState(holder);
      holder.emptyText.setText(R.string.ksd_music_count_empty_not_login);
    }

    if (adapter != null) {
      list.setAdapter(adapter);
      adapter.setSelectAllText(holder.checkAllText);
      adapter.setSelectAllView(holder.downloadSelectedButton);
    }

    // set listeners
    if (groupClickListener != null) {
      list.setOnGroupClickListener(groupClickListener);
    }
    if (childClickListener != null) {
      list.setOnChildClickListener(childClickListener);
    }

    // set visibilities
    setUpdateViews(holder, updating);
    setUpdateEnabledView(holder, selectMode);
    setDownloadModeView(holder, selectMode);
    setDownloadAllView(holder, updating);
    holder.updateButton.setEnabled(updateEnabled);

    // Must be assigned before updateHeaderText, which reads viewHolder.summaryText.
    viewHolder = holder;

    updateHeaderText();

    // Keeps these controls from taking focus so taps reach their click listeners directly.
    list.setFocusable(false);
    holder.updateButton.setFocusable(false);
    holder.updateCancel.setFocusable(false);
    holder.downloadAllIcon.setFocusable(false);
    holder.downloadAllCancel.setFocusable(false);
  }

  /**
   * Apply member view.
   */
  private void applyMemberState(KsdViewHolder holder) {
    // Undelivered members get the undelivered stubs; other logged-in members get the account stubs
    // and the purchase update time.
    if (holder == null) {
      return;
    }
    if (LoginHelper.isUndelivered(context)) {
      showUndeliveredState(holder);
    } else {
      showLoggedInState(holder);
      showPurchaseUpdatedTime(holder);
    }
  }

  /**
   * Show undelivered state
   */
  private void showUndeliveredState(KsdViewHolder holder) {
    // The first call finds a ViewStub, inflates it and replaces the holder field with the inflated
    // view, attaching listeners once; later calls find a plain view and only make it visible
    // again.
    if (holder.scrollUndeliveryStub instanceof ViewStub) {
      holder.scrollUndeliveryStub = ((ViewStub) holder.scrollUndeliveryStub).inflate();
      holder.scrollUndeliveryStub.findViewById(R.id.undelivery_password_change)
          .setOnClickListener(clickListener);
      holder.scrollUndeliveryStub.findViewById(R.id.undelivery_mail_settings_change)
          .setOnClickListener(clickListener);
      holder.scrollUndeliveryStub.findViewById(R.id.undelivery_help)
          .setOnClickListener(clickListener);
    } else {
      holder.scrollUndeliveryStub.setVisibility(View.VISIBLE);
    }

    TextView address = (TextView) holder.scrollUndeliveryStub
        .findViewById(R.id.undelivery_mail_address);
    // Shows the stored member mail address, which is an empty string when none has been saved.
    address.setText(getMemberMailAddress());

    // Hide guest state
    holder.scrollGuestStub.setVisibility(View.GONE);

    // Hide account state
    holder.scrollAccountStub.setVisibility(View.GONE);
    holder.emptyTextNotLogin.setVisibility(View.GONE);

    // Empty view
    if (holder.emptyUndeliveryStub instanceof ViewStub) {
      holder.emptyUndeliveryStub = ((ViewStub) holder.emptyUndeliveryStub).inflate();
      holder.emptyUndeliveryStub.findViewById(R.id.undelivery_password_change)
          .setOnClickListener(clickListener);
      holder.emptyUndeliveryStub.findViewById(R.id.undelivery_mail_settings_change)
          .setOnClickListener(clickListener);
      holder.emptyUndeliveryStub.findViewById(R.id.undelivery_help)
          .setOnClickListener(clickListener);
    } else {
      holder.emptyUndeliveryStub.setVisibility(View.VISIBLE);
    }

    address = (TextView) holder.emptyUndeliveryStub
        .findViewById(R.id.undelivery_mail_address);
    address.setText(getMemberMailAddress());

    // Hide account state for empty
    holder.emptyAccountStub.setVisibility(View.GONE);
    holder.emptyGuestStub.setVisibility(View.GONE);
  }

  /**
   * Show logged in state
   */
  private void showLoggedInState(KsdViewHolder holder) {
    // Same inflate-once pattern for the account stub; showPurchaseUpdatedTime relies on this
    // having run first.
    if (holder.scrollAccountStub instanceof ViewStub) {
      holder.scrollAccountStub = ((ViewStub) holder.scrollAccountStub).inflate();
    } else {
      holder.scrollAccountStub.setVisibility(View.VISIBLE);
    }

    TextView address = (TextView) holder.scrollAccountStub.findViewById(R.id.login_account);
    // The stored address is shown with a localized suffix appended.
    address.setText(getMemberMailAddress() + context.getString(R.string.login_suffix));

    // Hide guest state
    holder.scrollUndeliveryStub.setVisibility(View.GONE);
    holder.scrollGuestStub.setVisibility(View.GONE);
    holder.emptyTextNotLogin.setVisibility(View.GONE);

    // Empty account view
    if (holder.emptyAccountStub instanceof ViewStub) {
      holder.emptyAccountStub = ((ViewStub) holder.emptyAccountStub).inflate();
    } else {
      holder.emptyAccountStub.setVisibility(View.VISIBLE);
    }
    address = (TextView) holder.emptyAccountStub.findViewById(R.id.login_account);
    address.setText(getMemberMailAddress() + context.getString(R.string.login_suffix));

    // Hide undelivery state for empty
    holder.emptyUndeliveryStub.setVisibility(View.GONE);
    holder.emptyGuestStub.setVisibility(View.GONE);
  }

  /**
   * Show logged out state
   */
  private void showLoggedOutState(KsdViewHolder holder) {
    if (holder == null) {
      return;
    }

    // The guest stub gets its login button listener only on the inflating call.
    if (holder.scrollGuestStub instanceof ViewStub) {
      holder.scrollGuestStub = ((ViewStub) holder.scrollGuestStub).inflate();
      View login2 = holder.scrollGuestStub.findViewById(R.id.btn_login_state);
      login2.setOnClickListener(clickListener);
    } else {
      holder.scrollGuestStub.setVisibility(View.VISIBLE);
    }

    // Hide navigation to settings
    holder.scrollUndeliveryStub.setVisibility(View.GONE);
    holder.scrollAccountStub.setVisibility(View.GONE);
    // The not-logged-in text is visible only in this state; the other two login states hide it.
    holder.emptyTextNotLogin.setVisibility(View.VISIBLE);

    // Set login button
    if (holder.emptyGuestStub instanceof ViewStub) {
      holder.emptyGuestStub = ((ViewStub) holder.emptyGuestStub).inflate();
      View login2 = holder.emptyGuestStub.findViewById(R.id.btn_login_state);
      login2.setOnClickListener(clickListener);
    } else {
      holder.emptyGuestStub.setVisibility(View.VISIBLE);
    }

    // Hide account state for empty
    holder.emptyAccountStub.setVisibility(View.GONE);
    holder.emptyUndeliveryStub.setVisibility(View.GONE);

  }

  /**
   * Get member mail address
   */
  private String getMemberMailAddress() {
    // Returns an empty string when no address has been stored under this key.
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    return preferences.getString("key_alvono_member_mail_address", "");
  }

  /**
   * Callback to implement the View.OnClickListener interface.
   *
   * @param view The View that has been clicked.
   */
  @Override
  public void onClick(View view) {
    // Only the ids below are handled; clicks on any other id are ignored.
    int id = view.getId();
    switch (id) {
      case R.id.ksd_download_all_btn:
        clickListener.onClick(view);
        break;
      case R.id.btn_check_all:
        // A check state of 1 unchecks every item; any other state checks every item. Both posted
        // runnables then run in order on the main thread, redrawing first and then updating the
        // select-all view.
        if (adapter.getAllCheckState() == 1) {
          adapter.setAllChecked(false);
        } else {
          adapter.setAllChecked(true);
        }
        notifyAdapterChanged();
        refreshAdapter();
        break;
      case R.id.ksd_filter:
        // The shared argument bundle is updated before showing, so the dialog opens on the current
        // view and filter codes.
        Bundle args = filterDialog.getArguments();
        args.putInt("view", viewType);
        args.putInt("site", filterType);
        // The dialog is shown only while the fragment is resumed and the dialog is not already
        // added; an IllegalStateException from show is logged instead of thrown.
        if (fragment.isResumed() && fragment.getFragmentManager() != null && filterDialog != null
            && !filterDialog.isAdded()) {
          try {
            filterDialog.show(fragment.getFragmentManager(), "filter_dialog");
          } catch (IllegalStateException e) {
            Logger.logWarningException(TAG, e);
          }
        }
        break;
      // The selector close button and the empty-view close button both leave download mode.
      case R.id.download_selecter_close:
        endDownloadMode();
        break;
      case R.id.btn_empty_close:
        endDownloadMode();
        break;
    }
  }

  /**
   * Sends the current codes under the keys onCreateLoader reads; restartLoader with id 0 throws
   * away any load in progress and starts a new one.
   */
  public void reloadCursor() {
    Bundle args = new Bundle();
    args.putInt("view", viewType);
    args.putInt("filter", filterType);

    // Does nothing when the fragment is detached, since its loader manager cannot be used then.
    if (fragment == null || !fragment.isAdded()) {
      return;
    }

    fragment.getLoaderManager().restartLoader(0, args, this);
  }

  /**
   * Maps the view code to a tab label and the filter code to a count label, then formats both into
   * the summary. For example viewType 104 and filterType 300 give the album tab label and the
   * not-FP count label; unknown codes fall back to the all labels.
   */
  private void updateHeaderText() {
    int view = R.string.ksd_tab_all;
    int filter = R.string.ksd_header_music_count_all;
    switch (viewType) {
      case 101:
        view = R.string.ksd_tab_music;
        break;
      case 102:
        view = R.string.ksd_tab_video;
        break;
      case 103:
        view = R.string.ksd_tab_chakuuta;
        break;
      case 104:
        view = R.string.ksd_tab_album;
        break;
      case 105:
        view = R.string.type_hires_album;
        break;
      case 106:
        view = R.string.type_hires_single;
        break;
    }

    switch (filterType) {
      case 200:
        filter = R.string.ksd_header_music_count_fp;
        break;
      case 300:
        filter = R.string.ksd_header_music_count_not_fp;
        break;
    }
    String label = context.getString(R.string.ksd_header_filter_message,
        context.getString(view),
        context.getString(filter));
    viewHolder.summaryText.setText(label);
  }

  /**
   * Unlike the posted setters this changes views on the calling thread, and it skips the views
   * while the holder is not yet built.
   */
  public void setUpdating(boolean update) {
    updating = update;
    if (update) {
      if (viewHolder != null) {
        viewHolder.updateIcon.setVisibility(View.GONE);
        viewHolder.updateCancel.setVisibility(View.VISIBLE);
        viewHolder.updateText.setText(R.string.ksd_cancel);
      }
    } else {
      if (viewHolder != null) {
        viewHolder.updateIcon.setVisibility(View.VISIBLE);
        viewHolder.updateCancel.setVisibility(View.GONE);
        viewHolder.updateText.setText(R.string.ksd_update);
      }
    }
  }

  /**
   * Same look as setUpdating, applied to a holder that is not yet published to viewHolder.
   */
  private void setUpdateViews(KsdViewHolder holder, boolean update) {
    if (update) {
      holder.updateIcon.setVisibility(View.GONE);
      holder.updateCancel.setVisibility(View.VISIBLE);
      holder.updateText.setText(R.string.ksd_cancel);
    } else {
      holder.updateIcon.setVisibility(View.VISIBLE);
      holder.updateCancel.setVisibility(View.GONE);
      holder.updateText.setText(R.string.ksd_update);
    }
  }

  /**
   * Here enabled means select mode is on, so the update button is disabled when it is true and
   * enabled when it is false.
   */
  private void setUpdateEnabledView(KsdViewHolder holder, boolean enabled) {
    if (enabled) {
      holder.updateButton.setEnabled(false);
    } else {
      holder.updateButton.setEnabled(true);
    }
  }

  /**
   * The flag is stored at once so onSearchFinished sees it, while the view changes are posted to
   * the main thread.
   */
  public void setSelectMode(final boolean enabled) {
    selectMode = enabled;
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (enabled) {
          if (viewHolder != null) {
            viewHolder.downloadAllIcon.setVisibility(View.GONE);
            viewHolder.downloadAllCancel.setVisibility(View.VISIBLE);
            viewHolder.downloadAllText.setText(R.string.ksd_cancel);
            viewHolder.updateButton.setEnabled(false);
          }
        } else {
          if (viewHolder != null) {
            viewHolder.downloadAllIcon.setVisibility(View.VISIBLE);
            viewHolder.downloadAllCancel.setVisibility(View.GONE);
            viewHolder.downloadAllText.setText(R.string.ksd_download_select_mode);
            // Leaving select mode restores the update button only if setUpdateButtonEnabled has
            // not turned it off.
            if (updateEnabled) {
              viewHolder.updateButton.setEnabled(true);
            }
          }
        }
      }
    });
  }

  /**
   * Posted, so it is safe to call from a worker thread; it has no effect before initViews.
   */
  public void setDownloadAllEnabled(final boolean enabled) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (viewHolder != null) {
          viewHolder.downloadAllButton.setEnabled(enabled);
        }
      }
    });
  }

  /**
   * Leaves the download-all button disabled; handleLoadFinished and onSearchFinished enable it
   * once rows have been counted.
   */
  private void setDownloadAllView(KsdViewHolder holder, boolean enabled) {
    if (enabled) {
      holder.downloadAllButton.setEnabled(false);
    } else {
      holder.downloadAllButton.setEnabled(false);
    }
  }

  /**
   * Swaps the download-all icon and label between their normal and cancel looks.
   */
  private void setDownloadModeView(KsdViewHolder holder, boolean enabled) {
    if (enabled) {
      holder.downloadAllIcon.setVisibility(View.GONE);
      holder.downloadAllCancel.setVisibility(View.VISIBLE);
      holder.downloadAllText.setText(R.string.ksd_cancel);
    } else {
      holder.downloadAllIcon.setVisibility(View.VISIBLE);
      holder.downloadAllCancel.setVisibility(View.GONE);
      holder.downloadAllText.setText(R.string.ksd_download_select_mode);
    }
  }

  /**
   * Enables download-all only when the adapter has at least one group.
   */
  public void updateDownloadAllEnabled() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (viewHolder != null && adapter != null) {
          viewHolder.downloadAllButton.setEnabled(adapter.getGroupCount() > 0);
        }
      }
    });
  }

  /**
   * The posted runnable reads the field when it runs, so after several quick calls the last value
   * is the one applied.
   */
  public void setUpdateButtonEnabled(boolean enabled) {
    updateEnabled = enabled;
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (viewHolder != null) {
          Logger.logDebug(TAG, "update button : " + updateEnabled);
          viewHolder.updateButton.setEnabled(updateEnabled);
        }
      }
    });
  }

  public void setLoading(boolean loading) {
    if (viewHolder != null) {
      setLoadingView(viewHolder, loading);
    }
  }

  /**
   * The empty text becomes INVISIBLE rather than GONE while loading, so it keeps its space next to
   * the spinner.
   */
  private void setLoadingView(KsdViewHolder holder, boolean loading) {
    if (loading) {
      holder.loadingEmpty.setVisibility(View.VISIBLE);
      holder.emptyText.setVisibility(View.INVISIBLE);
    } else {
      holder.loadingEmpty.setVisibility(View.GONE);
      holder.emptyText.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Skipped in download mode, where the login stubs are hidden on purpose; endDownloadMode leaves
   * that mode before calling this.
   */
  public synchronized void refreshLoginState() {
    if (viewHolder == null || isInDownloadMode()) {
      return;
    }
    if (LoginHelper.isLoggedIn(context)) {
      applyMemberState(viewHolder);
    } else {
      showLoggedOutState(viewHolder);
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Codes missing from the arguments, or a null bundle, default to 100.
    Logger.logDebug(TAG, "onCreateLoader");
    int filter = 100;
    int view = 100;
    if (args != null) {
      filter = args.getInt("filter", 100);
      view = args.getInt("view", 100);
    }
    // Shows the spinner and drops the old cursor before the background query starts, and stamps
    // the start time for the display-time report.
    setLoadingView(viewHolder, true);
    adapter.changeCursor(null);
    loadStartTime = System.currentTimeMillis();
    return new KsdCursorLoader(context, view, filter);
  }

  @Override
  public void onLoadFinished(Loader loader, Object cursor) {
    handleLoadFinished(loader, (Cursor) cursor);
  }

  /**
   * Child cursors are handed over before changeCursor so groups bind with their album tracks
   * available. The display time is the gap since onCreateLoader: started at 1000 and finished at
   * 1350 gives 350 ms.
   */
  public void handleLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    if (cursor != null) {
      KsdCursorLoader kloader = (KsdCursorLoader) loader;
      Logger.logDebug(TAG, "onLoadFinished(" + kloader.getViewType() + ")");
      adapter.setChildCursors(kloader.getCursorsByProduct());

      // Highlighting of new items follows the flag stored by setShowUpdateContents.
      adapter.setHighlightNew(isShowUpdateContents(context));

      int count = cursor.getCount();
      viewHolder.titleText.setText(context.getString(R.string.ksd_header_title, count));

      adapter.changeCursor(cursor);

      setLoadingView(viewHolder, false);
      if (viewHolder != null) {
        viewHolder.downloadAllButton.setEnabled(count > 0);
      }

      long time = System.currentTimeMillis();
      long spanTime = time - loadStartTime;
      Logger.logDebug(TAG, "display time: " + spanTime + "ms");
      AnalyticsTracker.getInstance()
          .trackTiming("DisplayTime", spanTime, "Display_Ksd_All", null);
    } else {
      if (viewHolder != null) {
        viewHolder.downloadAllButton.setEnabled(false);
      }
      viewHolder.titleText.setText(context.getString(R.string.ksd_header_title, 0));
    }
  }

  @Override
  public void onLoaderReset(Loader loader) {
    // Detaches the adapter from a cursor the loader is about to release.
    Logger.logDebug(TAG, "onLoaderReset");
    adapter.changeCursor(null);
  }

  /**
   * Uses the same "filter_dialog" tag that onClick shows the dialog under, so a dialog that is
   * already attached keeps receiving filter changes through this listener.
   */
  private void restoreFilterDialog() {
    Fragment f = fragment.getFragmentManager().findFragmentByTag("filter_dialog");
    if (f instanceof KsdFilterDialogFragment) {
      filterDialog = (KsdFilterDialogFragment) f;
    } else {
      filterDialog = new KsdFilterDialogFragment();
    }
    Bundle arg = new Bundle();
    arg.putInt("view", viewType);
    arg.putInt("site", filterType);
    filterDialog.setArguments(arg);
    filterDialog.setOnFilterChangeListener(this);
  }

  /**
   * Each entry of the string array becomes a row; picking one forwards the click to
   * itemClickListener and closes the popup.
   */
  private void setupFilterPopup() {
    ArrayAdapter<String> adpout = new ArrayAdapter<String>(
        context,
        R.layout.popup_ksd_download_list_item,
        R.id.text,
        context.getResources().getStringArray(R.array.ksd_download_select_values));
    View cont = LayoutInflater.from(context).inflate(R.layout.popup_ksd_filter_list, null, false);

    ListView list = (ListView) cont.findViewById(R.id.filter_list);
    // The last argument makes the popup focusable, so it takes touches and key events while open.
    filterPopup = new PopupWindow(cont,
        context.getResources().getDimensionPixelSize(R.dimen.ksd_filter_popup_width),
        ViewGroup.LayoutParams.WRAP_CONTENT,
        true);
    // A background drawable is set so touches outside the popup can dismiss it.
    ColorDrawable transDrawable = new ColorDrawable(Color.TRANSPARENT);
    filterPopup.setBackgroundDrawable(transDrawable);
    // The custom animation is skipped only on API level 10.
    if (Build.VERSION.SDK_INT != Build.VERSION_CODES.GINGERBREAD_MR1) {
      filterPopup.setAnimationStyle(R.style.KsdFilterPopupAnimation);
    }
    filterPopup.setOutsideTouchable(true);

    list.setAdapter(adpout);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        itemClickListener.onItemClick(parent, view, position, id);
        filterPopup.dismiss();
      }
    });
  }

  /**
   * Enters download mode and starts the file search at once.
   */
  public void reloadList() {
    beginDownloadMode(false);
  }

  /**
   * Clears the shared state manager, switches the list to multiple choice, hides the login views
   * and animates the selector in. The search task is built from the adapter's current cursors
   * before the adapter is detached from them, and then runs now or waits for
   * resumePendingDownload.
   */
  public void beginDownloadMode(boolean pendingMode) {
    KsdStateManager.getInstance().clearFlags();
    KsdStateManager.getInstance().clearStates();
    if (viewHolder != null) {
      // Multiple choice mode is the marker that isInDownloadMode reads.
      viewHolder.list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

      viewHolder.scrollAccountStub.setVisibility(View.GONE);
      viewHolder.scrollGuestStub.setVisibility(View.GONE);
      viewHolder.scrollUndeliveryStub.setVisibility(View.GONE);
      viewHolder.emptyTextNotLogin.setVisibility(View.GONE);
      viewHolder.emptyAccountContainer.setVisibility(View.GONE);

      viewHolder.downloadHeader.startAnimation(
          AnimationUtils.loadAnimation(context, R.anim.anim_ksd_header_up_exit));
      viewHolder.downloadSelector.startAnimation(
          AnimationUtils.loadAnimation(context, R.anim.anim_ksd_header_bottom_enter));
      viewHolder.downloadHeader.setVisibility(View.GONE);
      viewHolder.downloadSelector.setVisibility(View.VISIBLE);
      // Download-selected and check-all stay disabled until a non-empty search result arrives.
      viewHolder.downloadSelectedButton.setEnabled(false);
      viewHolder.titleText.setText(null);
      viewHolder.checkAllText.setEnabled(false);
      downloadTask =
          new DownloadFileSearchTask(context, adapter.getCursor(), adapter.getChildCursors());
      setLoadingView(viewHolder, true);

      adapter.notifyDataSetChanged();

      adapter.changeCursor(null);
      if (!pendingMode) {
        startDownloadTask();
      } else {
        pendingDownload = pendingMode;
      }
    }
  }

  /**
   * The listener is set just before start, so results are delivered to onSearchFinished.
   */
  private void startDownloadTask() {
    if (downloadTask != null) {
      downloadTask.setListener(this);
      downloadTask.start();
    }
  }

  /**
   * Does nothing unless download mode is active and a start was deferred; the flag is cleared
   * before starting so the task starts only once.
   */
  public void resumePendingDownload() {
    if (!isInDownloadMode() || !pendingDownload) {
      return;
    }
    pendingDownload = false;
    startDownloadTask();
  }

  /**
   * The list's choice mode is the only record of download mode; beginDownloadMode and
   * endDownloadMode set it.
   */
  public boolean isInDownloadMode() {
    return viewHolder.list.getChoiceMode() == ExpandableListView.CHOICE_MODE_MULTIPLE;
  }

  /**
   * Clears shared state and any deferred start, restores the normal header, cancels the search and
   * reloads through the loader.
   */
  public void endDownloadMode() {
    KsdStateManager.getInstance().clearFlags();
    KsdStateManager.getInstance().clearStates();
    pendingDownload = false;
    if (viewHolder != null) {
      // Must run before refreshLoginState, which returns early while the list is still in multiple
      // choice mode.
      viewHolder.list.setChoiceMode(ListView.CHOICE_MODE_NONE);

      Animation anim = AnimationUtils.loadAnimation(context, R.anim.anim_ksd_header_up_enter);
      viewHolder.downloadHeader.startAnimation(anim);
      viewHolder.downloadSelector.startAnimation(
          AnimationUtils.loadAnimation(context, R.anim.anim_ksd_header_bottom_exit));
      viewHolder.downloadHeader.setVisibility(View.VISIBLE);
      viewHolder.downloadSelector.setVisibility(View.GONE);

      // Cancelling and dropping the task makes a late onSearchFinished close its cursors instead
      // of binding them.
      if (downloadTask != null) {
        downloadTask.cancel();
        downloadTask = null;
      }

      adapter.changeCursor(null);
      viewHolder.emptyAccountContainer.setVisibility(View.VISIBLE);
      refreshLoginState();
      viewHolder.emptyText.setText(LoginHelper.isLoggedIn(context) ?
          R.string.ksd_music_count_empty : R.string.ksd_music_count_empty_not_login);
      viewHolder.closeButton.setVisibility(View.GONE);
      viewHolder.belowSpace.setVisibility(View.GONE);
      setLoadingView(viewHolder, true);
      // The loader restart shows the normal list again with the current view and filter codes.
      reloadCursor();
    }
  }

  /**
   * A non-negative child selects one child row; a negative child with a non-negative group selects
   * the whole group; a negative group is ignored.
   */
  public void setSelectionState(int group, int child, boolean checked, boolean notify) {
    if (group >= 0 && child >= 0) {
      adapter.setChildChecked(group, child, checked, notify);
    } else if (group >= 0) {
      adapter.setGroupChecked(group, checked, notify);
    }
  }

  @Override
  public void onFilterSelected(int view, int filter) {
    // Reloads only when either code changes, so picking the current choice again does nothing.
    if (viewType != view || filterType != filter) {
      viewType = view;
      filterType = filter;
      updateHeaderText();
      reloadCursor();
    }
  }

  /**
   * Copies the last time into the previous key before writing the new one. If the stored last time
   * is 5000 and now is 9000, previous becomes 5000 and last becomes 9000.
   */
  public static void recordUpdateTime(Context con) {
    savePreviousUpdateTime(con);
    long current = System.currentTimeMillis();
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(con);
    // commit writes synchronously on the calling thread.
    p.edit().putLong("ksd_last_udpate_time", current).commit();
  }

  /**
   * Returns 0 when no update has been recorded yet.
   */
  public static long getLastUpdateTime(Context con) {
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(con);
    return p.getLong("ksd_last_udpate_time", 0);
  }

  private static void savePreviousUpdateTime(Context con) {
    long last = getLastUpdateTime(con);
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(con);
    p.edit().putLong("ksd_last_update_time_previous", last).commit();
  }

  public static long getPreviousUpdateTime(Context con) {
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(con);
    return p.getLong("ksd_last_update_time_previous", 0);
  }

  /**
   * Read by handleLoadFinished to decide whether the adapter highlights new items.
   */
  public static void setShowUpdateContents(Context con, boolean enabled) {
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(con);
    p.edit().putBoolean("ksd_show_update_contents", enabled).commit();
  }

  public static boolean isShowUpdateContents(Context con) {
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(con);
    // Defaults to false, so nothing is highlighted until it is set.
    return p.getBoolean("ksd_show_update_contents", false);
  }

  /**
   * Called from the constructor so the view and filter codes start at their all values.
   */
  private void resetPaging() {
    viewType = 100;
    filterType = 100;
  }

  /**
   * Resets the codes and refreshes the header text on the main thread, but does not restart the
   * loader.
   */
  public void resetAndRefresh() {
    viewType = 100;
    filterType = 100;
    handler.post(new Runnable() {
      @Override
      public void run() {
        updateHeaderText();
      }
    });
  }

  /**
   * May be called off the main thread, so the result is handled in a posted runnable. A result is
   * used only while the task is still current and not cancelled; a stale result has its cursors
   * closed.
   */
  @Override
  public void onSearchFinished(final Cursor cursor,
                               final HashMap<String, Cursor> childCursors) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (downloadTask != null && !downloadTask.isCancelled()) {
          if (cursor != null && cursor.getCount() > 0) {

            adapter.setChildCursors(childCursors);

            int count = cursor.getCount();
            viewHolder.titleText
                .setText(context.getString(R.string.ksd_header_title, count));
            viewHolder.checkAllText.setEnabled(true);
            adapter.changeCursor(cursor);
            if (viewHolder != null) {
              viewHolder.downloadAllButton.setEnabled(count > 0);
            }

            // In select mode a found result is fully checked and the fragment starts downloading
            // all of it.
            if (selectMode) {
              setDownloadModeView(viewHolder, selectMode);
              adapter.setAllChecked(true);
              fragment.startDownloadAll();
            }
          } else {
            // An empty or null result is closed at once, and the empty view switches to the
            // downloaded-all message with its close button.
            closeSearchResult(cursor, childCursors);
            viewHolder.titleText.setText(context.getString(R.string.ksd_header_title, 0));
            viewHolder.emptyText.setText(R.string.ksd_downloaded_all);
            viewHolder.closeButton.setVisibility(View.VISIBLE);
            viewHolder.belowSpace.setVisibility(View.VISIBLE);
          }
          setLoadingView(viewHolder, false);
        } else {
          Logger.logDebug(TAG, "file search canceled.");
          closeSearchResult(cursor, childCursors);
        }
      }
    });
  }

  /**
   * Closes the group cursor and every non-null child cursor; either argument may be null.
   */
  private void closeSearchResult(Cursor cursor, HashMap<String, Cursor> childCursors) {
    if (cursor != null) {
      cursor.close();
    }
    if (childCursors != null) {
      for (Cursor child : childCursors.values()) {
        if (child != null) {
          child.close();
        }
      }
    }
  }

  public boolean isSelectMode() {
    return selectMode;
  }

  /**
   * Runs the provider query on the calling thread. It returns false for a null cursor or no rows,
   * otherwise true only when the _COUNT column holds a value above 0.
   */
  public boolean hasMediaContent() {
    ContentResolver resolver = context.getContentResolver();
    Cursor cursor = null;
    int count = 0;

    long start = System.currentTimeMillis();
    try {
      cursor = resolver.query(MediaLibrary.MediaContent.CONTENT_URI,
          new String[] { BaseColumns._COUNT }, null, null, null);
      if (cursor == null) {
        return false;
      }
      if (!cursor.moveToFirst()) {
        return false;
      }
      Logger.logDebug(TAG, "cursor count:" + cursor.getCount());
      count = cursor.getInt(cursor.getColumnIndex(BaseColumns._COUNT));
      Logger.logDebug(TAG, "count:" + count);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      Logger.logDebug(TAG, "count check time:" + (System.currentTimeMillis() - start));
    }
    return (count > 0);
  }

  /**
   * A non-empty local item number is looked up in preference to the given one. The first matching
   * row's _data path marks the item downloaded when that file exists; otherwise it is marked not
   * downloaded. Either result is cached under the same key, and the cursor is closed in finally
   * even on the early return.
   */
  public DownloadStateCache.Entry getDownloadStatus(String cpItemNumber,
                                                    String localCpItemNumber) {
    String target = TextUtils.isEmpty(localCpItemNumber) ? cpItemNumber : localCpItemNumber;
    ContentResolver resolver = context.getContentResolver();
    Cursor cursor = null;
    DownloadStateCache.Entry entry = null;
    try {
      cursor = resolver.query(MediaLibrary.MediaContent.CONTENT_URI,
          new String[] { "_data" },
          "cp_item_number = ?",
          new String[] { target }, null);
      if (cursor != null && cursor.moveToFirst()) {
        Logger.logDebug(TAG, "cursor count:" + cursor.getCount());
        String path = cursor.getString(cursor.getColumnIndex("_data"));
        if (!TextUtils.isEmpty(path)) {
          File file = new File(path);
          if (file.exists()) {
            entry = DownloadStateCache.Entry.create(
                DownloadStateCache.DownloadStatus.DOWNLOADED,
                file);
            DownloadStateCache.getInstance().putEntry(target, entry);
            return entry;
          }
        }
      }
      entry = DownloadStateCache.Entry.create(
          DownloadStateCache.DownloadStatus.NOT_DOWNLOAD,
          null);
      DownloadStateCache.getInstance().putEntry(target, entry);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return entry;
  }

  /**
   * Builds the child-cursor map key, for example ("P1", "3") gives "P1_3".
   */
  public static String joinKey(String parentId, String childId) {
    return parentId + '_' + childId;
  }

  /**
   * Expects the account stub to be inflated already, which applyMemberState ensures by calling
   * showLoggedInState first; an empty stored date leaves the label as it is.
   */
  public void showPurchaseUpdatedTime(KsdViewHolder holder) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    String time = preferences.getString("ksd_purchase_updated_date", null);
    if (!TextUtils.isEmpty(time)) {
      ((TextView) holder.scrollAccountStub.findViewById(R.id.ksd_purchase_updated_time))
          .setVisibility(View.VISIBLE);
      ((TextView) holder.scrollAccountStub.findViewById(R.id.ksd_purchase_updated_time))
          .setText(context.getString(R.string.ksd_updated_time) + " : " + time);
    }
  }

  /**
   * The date is always stored; the label is updated only when the inflated account view holds it
   * and the date is non-empty, so before inflation only the preference changes.
   */
  public void setPurchaseUpdatedDate(String updatedDate) {
    if (context != null) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString("ksd_purchase_updated_date", updatedDate);
      editor.commit();
    }
    if (viewHolder.scrollAccountStub != null
        && viewHolder.scrollAccountStub.findViewById(R.id.ksd_purchase_updated_time) != null
        && !TextUtils.isEmpty(updatedDate)) {
      ((TextView) viewHolder.scrollAccountStub.findViewById(R.id.ksd_purchase_updated_time))
          .setVisibility(View.VISIBLE);
      ((TextView) viewHolder.scrollAccountStub.findViewById(R.id.ksd_purchase_updated_time))
          .setText(context.getString(R.string.ksd_updated_time) + " : " + updatedDate);
    }
  }

  /**
   * For display database data into View.
   */
  private static class KsdCursorLoader extends CursorLoader {
    /**
     * Static, so album-track scans of all loader instances run one at a time.
     */
    private static Object lock = new Object();
    /**
     * Used for the top-level query; unlike PROJECTION it includes the album photo and
     * rights_occurs_date, which is the sort key.
     */
    private static final String[] FULL_PROJECTION = {
        "_id",
        "display_type",
        "product_title_lang_ja",
        "album_title_lang_ja",
        "artist_id",
        "artist_name_lang_ja",
        "album_artist_name",
        "album_link_photo",
        "ksd_flag",
        "rights_occurs_date",
        "type",
        "bit",
        "rate",
        "product_id",
        "detail_product_id",
        "artist_name_lang_en",
        "album_track_no",
        "album_disc_no",
        "rights_num",
        "purchaseType",
        "site",
        "download_url",
        "rights_status",
        "price_tax_include",
        "product_price_tax_include",
        "album_disc_count",
        "forward_lock",
        "short_sound",
    };

    /**
     * Used for album track rows, whose columns are copied one by one into the child MatrixCursor.
     */
    public static final String[] PROJECTION = {
        "_id",
        "display_type",
        "product_title_lang_ja",
        "album_title_lang_ja",
        "artist_id",
        "artist_name_lang_ja",
        "album_artist_name",
        "ksd_flag",
        "type",
        "bit",
        "rate",
        "product_id",
        "detail_product_id",
        "artist_name_lang_en",
        "album_track_no",
        "album_disc_no",
        "album_disc_count",
        "rights_num",
        "purchaseType",
        "site",
        "download_url",
        "rights_status",
        "forward_lock",
        "short_sound",
        "price_tax_include",
        "product_price_tax_include",
    };

    private int viewType;
    private int filterType;

    private Context context;
    /**
     * Stays null until the first qualifying album row is processed, so handleLoadFinished can pass
     * null to the adapter.
     */
    private HashMap<String, Cursor> cursorsByProduct;

    public KsdCursorLoader(Context con, int targetType, int targetFilter) {
      super(con);
      context = con;
      viewType = targetType;
      filterType = targetFilter;
    }

    public int getViewType() {
      return viewType;
    }

    /**
     * Builds a selection with bound arguments from the two codes, queries the rights table, builds
     * child cursors for albums and wraps the result with extras. For view 104 and filter 200 the
     * selection is display_type IN(?,?) AND type IN(?) AND site IN(?) AND rights_status=? with
     * arguments 0, 2, ALBUM, FP, true.
     */
    @Override
    public Cursor loadInBackground() {
      Logger.logDebug(TAG, "loadInBackground(" + viewType + ")");
      StringBuilder selection = new StringBuilder();
      List<String> selectionArgs = new ArrayList<String>();
      // View 100 filters on display type only; each other code also restricts the type column, and
      // unknown codes fall back to SINGLE.
      if (viewType == 100) {
        selection.append("display_type")
            .append(" IN(")
            .append("?,?)");
        selectionArgs.add(String.valueOf(0));
        selectionArgs.add(String.valueOf(2));
      } else if (viewType == 103) {
        selection.append("display_type")
            .append(" IN(")
            .append("?,?) AND ")
            .append("type")
            .append(" IN(")
            .append("?,?)");
        selectionArgs.add(String.valueOf(0));
        selectionArgs.add(String.valueOf(2));
        selectionArgs.add("RINGTONE");
        selectionArgs.add("VOICE");
      } else if (viewType == 102) {
        selection.append("display_type")
            .append(" IN(")
            .append("?,?) AND ")
            .append("type")
            .append(" IN(")
            .append("?)");
        selectionArgs.add(String.valueOf(0));
        selectionArgs.add(String.valueOf(2));
        selectionArgs.add("VIDEO");
      } else if (viewType == 104) {
        selection.append("display_type")
            .append(" IN(")
            .append("?,?) AND ")
            .append("type")
            .append(" IN(")
            .append("?)");
        selectionArgs.add(String.valueOf(0));
        selectionArgs.add(String.valueOf(2));
        selectionArgs.add("ALBUM");
      } else if (viewType == 106) {
        selection.append("display_type")
            .append(" IN(")
            .append("?,?) AND ")
            .append("type")
            .append(" IN(")
            .append("?)");
        selectionArgs.add(String.valueOf(0));
        selectionArgs.add(String.valueOf(2));
        selectionArgs.add("HIRES_SINGLE");
      } else if (viewType == 105) {
        selection.append("display_type")
            .append(" IN(")
            .append("?,?) AND ")
            .append("type")
            .append(" IN(")
            .append("?)");
        selectionArgs.add(String.valueOf(0));
        selectionArgs.add(String.valueOf(2));
        selectionArgs.add("HIRES_ALBUM");
      } else { // MUSIC and others
        selection.append("display_type")
            .append(" IN(")
            .append("?,?) AND ")
            .append("type")
            .append(" IN(")
            .append("?)");
        selectionArgs.add(String.valueOf(0));
        selectionArgs.add(String.valueOf(2));
        selectionArgs.add("SINGLE");
      }

      // Filter 200 keeps FP sites whose rights_status is "true", 300 drops FP sites, and any other
      // code keeps non-FP sites plus FP sites whose rights_status is "true".
      switch (filterType) {
        case 200:
          selection.append(" AND ")
              .append("site")
              .append(" IN(")
              .append("?)");
          selectionArgs.add("FP");
          selection.append(" AND ")
              .append("rights_status")
              .append("=?");
          selectionArgs.add("true");
          break;
        case 300:
          selection.append(" AND ")
              .append("site")
              .append(" NOT IN(")
              .append("?)");
          selectionArgs.add("FP");
          break;
        default:
          selection.append(" AND (")
              .append("site")
              .append(" NOT IN(")
              .append("?) OR (")
              .append("site")
              .append(" IN(")
              .append("?) AND ")
              .append("rights_status")
              .append("=?))");
          selectionArgs.add("FP");
          selectionArgs.add("FP");
          selectionArgs.add("true");
          break;
      }

      // Sorted by display type ascending, then newest rights date first.
      Cursor cursor = context.getContentResolver().query(KsdContract.RightTable.rightUri,
          FULL_PROJECTION,
          selection.toString(),
          selectionArgs.toArray(new String[selectionArgs.size()]),
          "display_type" + " ASC"
              + "," + "rights_occurs_date" + " DESC");

      Logger.logDebug(TAG, "check download status(" + viewType + ")");
      // With display type sorted ascending, the first row of type 2 follows every row of type 0;
      // -1 means no such row.
      int guestPosition = -1;
      if (cursor != null) {
        int typeIndex = cursor.getColumnIndex("type");
        int productIdIndex = cursor.getColumnIndex("product_id");
        int statusIndex = cursor.getColumnIndex("rights_status");
        int displayTypeIndex = cursor.getColumnIndex("display_type");
        int rightsNumIndex = cursor.getColumnIndex("rights_num");
        int albumDiscCount = cursor.getColumnIndex("album_disc_count");
        int productPriceTaxIncludeIndex = cursor.getColumnIndex("product_price_tax_include");
        int priceTaxIncludeIndex = cursor.getColumnIndex("price_tax_include");
        synchronized (lock) {
          try {
            if (cursor.moveToFirst()) {
              do {
                if (guestPosition < 0 && cursor.getInt(displayTypeIndex) == 2) {
                  guestPosition = cursor.getPosition();
                }
                String type = cursor.getString(typeIndex);
                String status = cursor.getString(statusIndex);
                String productId = cursor.getString(productIdIndex);
                String productPriceTaxInclude = cursor.getString(productPriceTaxIncludeIndex);
                String priceTaxInclude = cursor.getString(priceTaxIncludeIndex);
                // Only album rows whose rights_status parses as true (case-insensitively) get a
                // child cursor of their tracks.
                if ("ALBUM".equals(type)
                    || "HIRES_ALBUM".equals(type)) {
                  if (Boolean.valueOf(status)) {
                    String couponPrice = null;
                    // A coupon price is kept only when both prices parse and the row price is
                    // below a positive product price. 2000 and 1500 give coupon "1500" with
                    // product "2000"; 2000 and 2000, or non-numeric text, clear both.
                    if (!TextUtils.isEmpty(productPriceTaxInclude) && !TextUtils.isEmpty(
                        priceTaxInclude)) {
                      try {
                        int productPrice = Integer.parseInt(productPriceTaxInclude);
                        int price = Integer.parseInt(priceTaxInclude);
                        if (productPrice > 0 && price < productPrice) {
                          couponPrice = String.valueOf(price);
                        } else {
                          couponPrice = null;
                          productPriceTaxInclude = null;
                        }
                      } catch (NumberFormatException e) {
                        Logger.logErrorException(TAG, e);
                        couponPrice = null;
                        productPriceTaxInclude = null;
                      }
                    }
                    loadAlbumTracks(productId, cursor.getString(rightsNumIndex),
                        cursor.getString(albumDiscCount), couponPrice, productPriceTaxInclude);
                  }
                }
              } while (cursor.moveToNext());
            }
          } catch (IllegalStateException e) {
            Logger.logWarningException(TAG, e);
          }
        }
        // The scan leaves the cursor past its last row; rewinding to -1 lets the adapter start
        // from the beginning.
        cursor.moveToPosition(-1);
      }
      // The wrapper passes all calls to the cursor but exposes the guest position through
      // getExtras.
      if (cursor != null) {
        final Bundle extra = new Bundle();
        extra.putInt("guest_position", guestPosition);
        cursor = new CursorWrapper(cursor) {
          @Override
          public Bundle getExtras() {
            return extra;
          }
        };
      }
      return cursor;
    }

    /**
     * Queries rows of display type 1 or 3 with the same product id and rights number, copies them
     * into a MatrixCursor with one extra column, records where each disc starts and may append a
     * price detail row.
     */
    @SuppressLint("UseSparseArrays")
    private void loadAlbumTracks(String productId, String rightsNum,
                                 String albumDiscCount, String price, String productPriceTaxInclude) {
      StringBuilder selection = new StringBuilder();
      selection.append("display_type")
          .append(" IN(")
          .append("?,?) AND ")
          .append("product_id")
          .append(" = ? AND ")
          .append("rights_num")
          .append(" = ?");
      String[] selectionArgs = new String[] { String.valueOf(1),
          String.valueOf(3), productId, rightsNum };
      Cursor cursor = null;
      cursor = context.getContentResolver()
          .query(KsdContract.RightTable.rightUri, PROJECTION, selection.toString(), selectionArgs,
              null);
      if (cursor != null) {
        int typeIndex = cursor.getColumnIndex("type");
        int discNoIndex = cursor.getColumnIndex("album_disc_no");

        MatrixCursor newCursor = null;
        // Track rows get an empty string in the added column, because getColumnString finds no
        // such column in the source cursor.
        List<String> columns = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
        columns.add("album_track_diplay_list_type");
        newCursor = new MatrixCursor(columns.toArray(new String[columns.size()]));
        // Maps each disc number to the position of its first track. newRow is called for every
        // source row, including album-type rows that get no values added, so source positions
        // match the new cursor's. For disc values "1", "1", "2" the map is {1:0, 2:2}.
        HashMap<Integer, Integer> discNumberPositions = new HashMap<Integer, Integer>();
        try {
          if (cursor.moveToFirst()) {
            String type = null;
            do {
              MatrixCursor.RowBuilder row = newCursor.newRow();
              type = cursor.getString(typeIndex);
              if (!"ALBUM".equals(type)
                  && !"HIRES_ALBUM".equals(type)) {
                for (String key : newCursor.getColumnNames()) {
                  row.add(getColumnString(cursor, key));
                }
                String number = cursor.getString(discNoIndex);
                // Digit-only text can still overflow an int, which the catch absorbs; disc 0 and
                // repeated discs are not recorded.
                if (!TextUtils.isEmpty(number) && TextUtils.isDigitsOnly(number)) {
                  try {
                    int disc = Integer.valueOf(number);
                    if (disc > 0 && !discNumberPositions.containsKey(disc)) {
                      discNumberPositions.put(disc, cursor.getPosition());
                    }
                  } catch (NumberFormatException e) {
                    // do nothing
                  }
                }
              }
            } while (cursor.moveToNext());

            // type now holds the last row's type, so the price row is added only when a price
            // exists and the final row is not an album type.
            cursor.moveToLast();
            // Append a price detail row after the tracks
            if (!TextUtils.isEmpty(price)
                && !"ALBUM".equals(type)
                && !"HIRES_ALBUM".equals(type)) {
              MatrixCursor.RowBuilder row = newCursor.newRow();
              for (String key : newCursor.getColumnNames()) {
                if (TextUtils.equals(key, "album_track_diplay_list_type")) {
                  // The marker value in the added column tells this price row apart from track
                  // rows; the two price columns are filled and every other column is null.
                  row.add("album_track_diplay_list_type_cma_detail");
                } else if (TextUtils.equals(key, "price_tax_include")) {
                  row.add(price);
                } else if (TextUtils.equals(key, "product_price_tax_include")) {
                  row.add(productPriceTaxInclude);
                } else {
                  row.add(null);
                }
              }
            }
          }
        } catch (IllegalStateException e) {
          Logger.logWarningException(TAG, e);
        }
        // The source cursor is closed here; the child cursor keeps its own copy of the values.
        cursor.close();
        newCursor.moveToPosition(-1);
        if (cursorsByProduct == null) {
          cursorsByProduct = new HashMap<String, Cursor>();
        }
        final Bundle bundle = new Bundle();
        // The disc map travels in the wrapper's extras under this key, since HashMap is
        // Serializable.
        bundle.putSerializable("disc_number_positions", discNumberPositions);
        CursorWrapper wrapper = new CursorWrapper(newCursor) {
          @Override
          public Bundle getExtras() {
            return bundle;
          }
        };
        // Keyed by joinKey, so a product bought under several rights numbers gets a child cursor
        // for each.
        cursorsByProduct.put(joinKey(productId, rightsNum), wrapper);
      }
    }

    /**
     * Returns an empty string when the column is absent, otherwise the cursor's value for that
     * column.
     */
    protected String getColumnString(Cursor cursor, String columnName) {
      int index = cursor.getColumnIndex(columnName);
      String column = "";
      if (index != -1) {
        column = cursor.getString(index);
      }
      return column;
    }

    /**
     * Null when no qualifying album row was found.
     */
    public HashMap<String, Cursor> getCursorsByProduct() {
      return cursorsByProduct;
    }
  }

  /**
   * UI holder for this fragment
   */
  private static class KsdViewHolder {
    /**
     * Filled once by initViews and published through viewHolder; the posted setters skip their
     * work while that is null.
     */
    public View root;
    public TextView titleText;
    public ExpandableListView list;
    public TextView summaryText;
    public ProgressBar loadingEmpty;
    public TextView emptyText;
    public Button closeButton;
    public View belowSpace;
    public View updateButton;
    public ImageView updateIcon;
    public View updateCancel;
    public TextView updateText;
    public ImageView downloadAllIcon;
    public View downloadAllCancel;
    public TextView downloadAllText;
    public View downloadHeader;
    public View downloadSelector;
    public TextView checkAllText;
    public View downloadSelectedButton;
    public View downloadAllButton;
    public View scrollHeader;
    /**
     * Each stub field holds its ViewStub until the matching show method inflates it, and from then
     * on the inflated view; the instanceof checks tell the two apart.
     */
    public View scrollGuestStub;
    public View scrollAccountStub;
    public View scrollUndeliveryStub;
    public View emptyGuestStub;
    public View emptyAccountStub;
    public View emptyUndeliveryStub;
    public View emptyAccountContainer;
    public TextView emptyTextNotLogin;
  }
}
