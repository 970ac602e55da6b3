/*
 * Shows a list of recommended tracks passed in through the fragment arguments, and lets the user
 * open a track or preview several tracks. onViewCreated builds the list from the "recommend_key"
 * and "recommend_data" arguments. A row tap opens StoreTrackArtistActivity. A tap on a jacket
 * image goes through onClick to showTrialDialog, which gathers the previewable tracks of one media
 * kind into a playlist for PlayerLauncher. The host activity saved in onAttach supplies the
 * intents, strings and adapter context, so it must be attached first.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.conn.appfront.v2.response.data.Music2;
import jp.alvono.android.store.fragment.adapter.TrackListAdapter2;
import jp.alvono.android.store.media.TrialParcelable;
import jp.alvono.android.store.trial.PlayerLauncher;

public class StoreRecommendFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private TextView titleView;

    private ListView listView;

    private View footerView;

    private TrackListAdapter2 adapter;

    private BaseActivity baseActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BaseActivity; any other activity makes this cast throw
        // ClassCastException.
        baseActivity = (BaseActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_store_recommend_list, container, false);
        titleView = (TextView) view.findViewById(R.id.store_recommend_title);
        listView = (ListView) view.findViewById(R.id.store_recommend_list);
        // Inflated without a parent so it can be added as a list footer in onViewCreated.
        footerView = inflater.inflate(R.layout.adapter_footer_lmark_item, null, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A missing key yields null and, like "music" and "artist", gets the music title; only
        // "sessionkey" selects the member title.
        String recommend_key = getArguments().getString("recommend_key");
        if ("music".equals(recommend_key) || "artist".equals(recommend_key)) {
            titleView.setText(R.string.store_recommend_title_music);
        } else if ("sessionkey".equals(recommend_key)) {
            titleView.setText(R.string.store_recommend_title_member);
        } else {
            titleView.setText(R.string.store_recommend_title_music);
        }

        // An empty view as tall as the margin_circuit dimension, used as a non-selectable spacer
        // above the first row.
        LinearLayout layout = new LinearLayout(appContext);
        int margin = getResources().getDimensionPixelSize(R.dimen.margin_circuit);
        layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, margin));

        // Header and footer are added before setAdapter, which older ListView versions require;
        // passing false keeps them from being selected.
        listView.addHeaderView(layout, null, false);
        listView.addFooterView(footerView, null, false);

        ArrayList<Music2> datas = getArguments().getParcelableArrayList("recommend_data");
        adapter = new TrackListAdapter2(baseActivity, datas);
        adapter.setClickListener(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public boolean hasTitle() {
        return true;
    }

    @Override
    public String getTitle() {
        return baseActivity.getString(R.string.fragment_store_recommend_title);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position counts the spacer header, so the item comes from the wrapped adapter.
        // Header and footer rows give no Music2 and are ignored by the instanceof check.
        Object item = parent.getAdapter().getItem(position);
        if (item instanceof Music2) {
            Music2 music2 = (Music2) item;
            String musicId = music2.id;

            Intent intent = new Intent(baseActivity, StoreTrackArtistActivity.class);
            intent.putExtra("key_value_music_id", musicId);
            baseActivity.startActivity(intent);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_cma_jacket_image: {
                // The jacket view's tag is read as an index into the adapter's items; a tag that
                // is not an Integer does nothing.
                Object tag_obj = view.getTag();
                if (tag_obj instanceof Integer) {
                    int pos = (Integer) tag_obj;
                    if (adapter != null) {
                        List<Music2> items = adapter.getItems();
                        showTrialDialog(items, pos);
                    }
                }
                break;
            }
        }
    }

    public void showTrialDialog(List<Music2> items, int pos) {
        if (items == null) {
            return;
        }

        // max also bounds both playlist loops below.
        int max = items.size();

        // ポジションが異常値の場合
        if (max <= pos) {
            pos = 0;
        }
        ArrayList<TrialParcelable> parcelables = new ArrayList<TrialParcelable>();
        // A null track, or one with no holds list, opens no player.
        Music2 item = items.get(pos);
        if (item == null || item.holds == null) {
            return;
        }

        // Audio wins. The track counts as audio if it holds SINGLE or HIRES_SINGLE with a trial of
        // the same type, and video is used only when audio is not available. If neither applies,
        // no player opens.
        boolean mp3Enabled = (item.holds.contains("SINGLE") && StoreTrackFragment.hasTrialOfType(item.trials, "SINGLE"))
                || (item.holds.contains("HIRES_SINGLE") && StoreTrackFragment.hasTrialOfType(item.trials, "HIRES_SINGLE"));
        boolean mp4Enabled = (item.holds.contains("VIDEO") && StoreTrackFragment.hasTrialOfType(item.trials, "VIDEO")) && !mp3Enabled;

        if (mp4Enabled) {
            // tmp becomes pos minus the number of skipped tracks before pos, so it points at the
            // tapped track inside the filtered playlist. Example: items [video A, no-video B,
            // video C] with pos 2 give playlist [A, C] and tmp 1, which is C.
            int tmp = pos;
            for (int i = 0; i < max; i++) {
                Music2 music2 = items.get(i);
                if (music2.holds != null && music2.holds.contains("VIDEO") && StoreTrackFragment.hasTrialOfType(music2.trials, "VIDEO")) {
                    parcelables.add(PlayerLauncher.musicToTrial(music2));
                } else {
                    if (pos > i) {
                        tmp--;
                    }
                }
            }
            PlayerLauncher.showTrialVideoList(getFragmentManager(), baseActivity.getString(R.string.store_recommend_trial_video_title), parcelables, tmp);
        } else if (mp3Enabled) {
            int tmp = pos;
            // Same index shift as the video branch. A track holding both audio types is added once
            // through the regular SINGLE conversion, and hi-res-only tracks go through
            // musicToTrialHires.
            for (int i = 0; i < max; i++) {
                Music2 music2 = items.get(i);
                if (music2.holds != null) {
                    if (music2.holds.contains("SINGLE") && StoreTrackFragment.hasTrialOfType(music2.trials, "SINGLE")) {
                        parcelables.add(PlayerLauncher.musicToTrial(music2));
                    } else if (music2.holds.contains("HIRES_SINGLE") && StoreTrackFragment.hasTrialOfType(music2.trials, "HIRES_SINGLE")) {
                        parcelables.add(PlayerLauncher.musicToTrialHires(music2, true));
                    } else {
                        if (pos > i) {
                            tmp--;
                        }
                    }
                } else {
                    if (pos > i) {
                        tmp--;
                    }
                }
            }
            PlayerLauncher.showTrialPlayerList(getFragmentManager(), baseActivity.getString(R.string.store_recommend_trial_music_title), parcelables, tmp);
        }
    }
}
