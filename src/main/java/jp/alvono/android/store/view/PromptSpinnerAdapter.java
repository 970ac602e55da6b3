/*
 * Wraps another SpinnerAdapter and puts a prompt row at position 0 in front of its items; every
 * other position is shifted down by one when passed to the wrapped adapter. The prompt row uses
 * its own layout, or an empty View in the drop-down when the drop-down layout is -1, and isEnabled
 * never reports it as selectable. An optional list of enabled labels disables any drop-down row
 * whose text is not in the list, which needs the wrapped adapter's drop-down views to be
 * TextViews. Observers, ids and the stable-id flag are delegated to the wrapped adapter.
 */
package jp.alvono.android.store.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter用Spinner.
 */
public class PromptSpinnerAdapter implements ListAdapter, SpinnerAdapter {

    /** Spinner設定項目 */
    protected SpinnerAdapter adapter;

    /** Contextオブジェクト */
    protected Context context;

    /** Spinnerレイアウト */
    protected int layoutRes;

    /** Spinner選択リストレイアウト */
    protected int dropDownLayoutRes;

    /** LayoutInflaterオブジェクト */
    protected LayoutInflater inflater;

    /** 選択可能な項目 */
    protected ArrayList<String> enabledItems = null;

    /**
     * コンストラクタ.
     * 
     * @param myAdapter
     *            アダプタオジェクト
     * @param nothingSelectedLayout
     *            未選択時レイアウト
     * @param nothingSelectedDropDownLayout
     *            未選択時選択リストレイアウト
     * @param myContext
     *            Contextオブジェクト
     */
    public PromptSpinnerAdapter(SpinnerAdapter myAdapter, int nothingSelectedLayout,
            int nothingSelectedDropDownLayout, Context myContext) {
        adapter = myAdapter;
        context = myContext;
        layoutRes = nothingSelectedLayout;
        dropDownLayoutRes = nothingSelectedDropDownLayout;
        inflater = LayoutInflater.from(context);
    }

    /**
     * コンストラクタ.
     * 
     * @param myAdapter
     *            アダプタオジェクト
     * @param nothingSelectedLayout
     *            未選択時レイアウト
     * @param nothingSelectedDropDownLayout
     *            未選択時選択リストレイアウト
     * @param myContext
     *            Contextオブジェクト
     */
    public PromptSpinnerAdapter(SpinnerAdapter myAdapter, int nothingSelectedLayout,
            int nothingSelectedDropDownLayout, Context myContext, ArrayList enabledItems) {
        adapter = myAdapter;
        context = myContext;
        layoutRes = nothingSelectedLayout;
        dropDownLayoutRes = nothingSelectedDropDownLayout;
        inflater = LayoutInflater.from(context);
        this.enabledItems = enabledItems;
    }

    /**
     * コンストラクタ.
     * 
     * @param spinnerAdapter
     *            Spinner設定項目
     * @param nothingSelectedLayout
     *            未選択時レイアウト
     * @param context
     *            Contextオブジェクト
     */
    public PromptSpinnerAdapter(SpinnerAdapter spinnerAdapter, int nothingSelectedLayout, Context context) {
        // -1 marks that no drop-down layout is given; getDropDownView then shows an empty View for
        // the prompt row.
        this(spinnerAdapter, nothingSelectedLayout, -1, context);
    }

    /**
     * コンストラクタ.
     * 
     * @param spinnerAdapter
     *            Spinner設定項目
     * @param nothingSelectedLayout
     *            未選択時レイアウト
     * @param context
     *            Contextオブジェクト
     * 
     */
    public PromptSpinnerAdapter(SpinnerAdapter spinnerAdapter, int nothingSelectedLayout, Context context,
            ArrayList enabledItems) {
        this(spinnerAdapter, nothingSelectedLayout, -1, context, enabledItems);
    }

    /**
     * {@inheritDoc}
     */
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Ignores convertView. Position 0 shows a freshly inflated prompt layout, and other
        // positions show the wrapped adapter's view.
        if (position == 0) {
            return createView(parent);
        }
        // A null convertView makes the wrapped adapter build a new view every time.
        return adapter.getView(position - 1, null, parent);
    }

    /**
     * ビューを作成します.
     * 
     * @param parent
     *            親ビュー
     * @return 作成ビュー
     */
    protected View createView(ViewGroup parent) {
        View view = inflater.inflate(layoutRes, parent, false);
        return view;
    }

    /**
     * {@inheritDoc}
     */
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;
        if (position == 0) {
            if (dropDownLayoutRes == -1) {
                view = new View(context);
            } else {
                view = createDropDownView(parent);
            }
        } else {
            // Drop-down rows are matched to enabledItems by their exact text. Example:
            // enabledItems A and B with a row reading C leave that row disabled.
            view = adapter.getDropDownView(position - 1, null, parent);

            // acquire whether the drop down is enabled or not.
            if (enabledItems != null) {
                TextView t = (TextView) view;
                String txt = t.getText().toString();
                if (!enabledItems.contains(txt)) {
                    // setEnabled only changes how the row looks; whether it can be chosen is
                    // decided by isEnabled.
                    view.setEnabled(false);
                }
            }
        }
        return view;
    }

    /**
     * Spinnerの選択時レイアウトを作成.
     * 
     * @param parent
     *            親ビュー
     * @return 作成ビュー
     */
    protected View createDropDownView(ViewGroup parent) {
        View view = inflater.inflate(dropDownLayoutRes, parent, false);
        return view;
    }

    /**
     * {@inheritDoc}
     */
    public int getCount() {
        int count = adapter.getCount();
        // An empty wrapped adapter stays at 0 rows, so no lone prompt is shown; otherwise 3 items
        // become 4 rows.
        return count == 0 ? 0 : count + 1;
    }

    /**
     * {@inheritDoc}
     */
    public Object getItem(int position) {
        // The prompt row has no item, so callers get null for position 0.
        return position == 0 ? null : adapter.getItem(position - 1);
    }

    /**
     * {@inheritDoc}
     */
    public int getItemViewType(int position) {
        // With one view type, position 0 gets type 0.
        return position == 0 ? getViewTypeCount() - 1 : adapter.getItemViewType(position - 1);
    }

    /**
     * {@inheritDoc}
     */
    public int getViewTypeCount() {
        // 常に1を戻します.
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    public long getItemId(int position) {
        // Position 0 passes -1 to the wrapped adapter.
        return adapter.getItemId(position - 1);
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEmpty() {
        // Delegates to the wrapped adapter, which agrees with getCount returning 0 only when that
        // adapter has no items.
        return adapter.isEmpty();
    }

    /**
     * {@inheritDoc}
     */
    public void registerDataSetObserver(DataSetObserver observer) {
        adapter.registerDataSetObserver(observer);
    }

    /**
     * {@inheritDoc}
     */
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    /**
     * {@inheritDoc}
     */
    public boolean areAllItemsEnabled() {
        // ALWAYS FALSE
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEnabled(int position) {
        // With enabledItems set, each call builds a fresh drop-down view with a null parent just
        // to read its text. Without the list, every row except the prompt is enabled.
        boolean ret = false;
        if (enabledItems != null) {
            if (position != 0) {
                TextView t = (TextView) adapter.getDropDownView(position - 1, null, null);
                String txt = t.getText().toString();
                ret = enabledItems.contains(txt);
            } else {
                ret = false;
            }
        } else {
            ret = position != 0;
        }
        return ret;
    }

}
