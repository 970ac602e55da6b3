/*
 * Shows a single placeholder row that cannot be clicked, for a search list in one of three states:
 * loading (state 0), no results for a keyword (state 1), or error (any other value, set as 2).
 * showLoading, updateKeyword and showError set the state and the message, then request a refresh;
 * getView reads the state to choose which child views are visible. The message reaches the row
 * through getItem, which the base ArrayAdapter uses to fill the search_result_empty_error text
 * view.
 */
package jp.alvono.android.store.fragment.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import jp.alvono.android.store.R;

public class SearchEmptyAdapter extends ArrayAdapter {
    private Context context;
    /**
     * Starts at 1, the no-results state.
     */
    private int state = 1;

    private Handler mainHandler;
    /**
     * Defaults shown until updateKeyword supplies real values.
     */
    private String keyword = "Keyword";
    private String typeLabel = "Type";
    /**
     * Static flag shared by all instances; showError consumes it and resets it, so only the first
     * error after it is set shows the hi-res message.
     */
    public static boolean hiresUnsupported = false;
    private String message;

    public SearchEmptyAdapter(Context context) {
        super(context, R.layout.adapter_store_search_empty_error, R.id.search_result_empty_error);
        this.context = context;
        message = context.getString(R.string.search_result_nothing);
        mainHandler = new Handler(context.getMainLooper());
    }

    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }

    public void showLoading() {
        state = 0;
        // An empty message leaves the text view blank while the progress view shows.
        message = "";
        notifyDataSetChanged();
    }

    public void showError() {
        state = 2;
        if (hiresUnsupported) {
            message = getContext().getString(R.string.search_result_error_unsupport_hires);
            hiresUnsupported = false;
        } else {
            message = getContext().getString(R.string.search_result_error);
        }
        notifyDataSetChanged();
    }

    public void updateKeyword(String keyword, String type) {
        state = 1;
        message = getContext().getString(R.string.search_result_nothing);
        this.keyword = keyword;
        // Builds the type label: an empty or null type falls back to the music string, a type
        // containing the all-store tab label yields no label, and any other type gets "の"
        // appended, so "Album" becomes "Albumの".
        if (TextUtils.isEmpty(type)) {
            typeLabel = context.getString(R.string.music) + "の";
        } else if (type.contains(context.getString(R.string.search_tab_all_store))) {
            typeLabel = "";
        } else {
            typeLabel = type + "の";
        }
        notifyDataSetChanged();
    }

    /**
     * Always posted to the main looper, even when called on the main thread, so observers hear of
     * the change on a later pass of the loop.
     */
    @Override
    public void notifyDataSetChanged() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                SearchEmptyAdapter.super.notifyDataSetChanged();
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rootView = super.getView(position, convertView, parent);

        if (state == 0) {
            rootView.findViewById(R.id.search_progress).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.search_result_empty_error).setVisibility(View.GONE);
            rootView.findViewById(R.id.search_result_keyword_type).setVisibility(View.GONE);
            rootView.findViewById(R.id.search_result_type).setVisibility(View.GONE);
        } else if (state == 1) {
            rootView.findViewById(R.id.search_progress).setVisibility(View.GONE);
            rootView.findViewById(R.id.search_result_empty_error).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.search_result_keyword_type).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.search_result_type).setVisibility(View.VISIBLE);

            // Keyword and type label are formatted into string resources as arguments, only in the
            // no-results state.
            String keywordText1 = context.getString(R.string.search_keyword_txt_left, keyword);
            String keywordText2 = context.getString(R.string.search_type_content, typeLabel);

            ((TextView) rootView.findViewById(R.id.search_keyword_left)).setText(keywordText1);
            ((TextView) rootView.findViewById(R.id.search_result_type)).setText(keywordText2);
        } else {
            rootView.findViewById(R.id.search_progress).setVisibility(View.GONE);
            rootView.findViewById(R.id.search_result_empty_error).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.search_result_keyword_type).setVisibility(View.GONE);
            rootView.findViewById(R.id.search_result_type).setVisibility(View.GONE);
        }
        return rootView;
    }

    /**
     * One row regardless of what the underlying array holds.
     */
    @Override
    public int getCount() {
        return 1;
    }

    public String getMessage(int position) {
        return message;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * A null observer is ignored rather than handed to the base class.
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }
}
