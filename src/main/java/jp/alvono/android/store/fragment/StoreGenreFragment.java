/*
 * Shows the store's genre menu: a header with a hi-res banner button above a list of genre names
 * read from a string-array resource. Tapping a list item opens a StoreGenreTabFragment whose
 * arguments carry the title, a genre key and a display type, except the age-ranking item, which
 * opens a URL in the browser. When the fragment's arguments carry an ACTION_VIEW action,
 * onActivityCreated opens a genre tab directly from them. The banner button wraps the hi-res top
 * URL in an Intent and passes it to the activity's handleIntent.
 */
package jp.alvono.android.store.fragment;

import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.fragment.adapter.TitleAdapter;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.ExternalUrls;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.RankingGenre;
import jp.alvono.android.store.util.StoreGenre;

/**
 * ジャンルFragment.
 */
public class StoreGenreFragment extends BaseListFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

  /**
   * LayoutInflater.
   */
  private LayoutInflater layoutInflater;

  /**
   * hasTitle.
   *
   * @return boolean
   */
  @Override
  public boolean hasTitle() {
    return true;
  }

  /**
   * タイトル.
   *
   * @return String
   */
  @Override
  public String getTitle() {
    return appContext.getString(R.string.store);
  }

  /**
   * onCreateView.
   *
   * @param inflater           LayoutInflater
   * @param container          ViewGroup
   * @param savedInstanceState Bundle
   * @return View
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_store_genre, container, false);
    // The inflater is kept for createHeaderView, which onViewCreated calls after this method has
    // returned.
    layoutInflater = inflater;
    return view;
  }

  /**
   * onActivityCreated.
   *
   * @param savedInstanceState Bundle
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    Bundle bundle = getArguments();

    // Without a divider, and with a selector that has no states, tapped rows get no line or
    // highlight.
    getListView().setDivider(null);
    getListView().setSelector(new StateListDrawable());

    if (bundle != null) {
      // intent
      String action = bundle.getString("key_action");
      String mainTitle = bundle.getString("title");
      String rankingPeriod = bundle.getString("key_ranking_term");
      // getInt returns 0 when the key is missing, which selects the StoreGenre lookup in
      // openGenreTab.
      int displayType = bundle.getInt("key_display_type");
      String affiliate = bundle.getString("aff");
      // Only an ACTION_VIEW launch opens a tab automatically. Otherwise the plain list is shown.
      if (action != null && Intent.ACTION_VIEW.equals(action)) {
        openGenreTab(mainTitle, displayType, affiliate, rankingPeriod);
      }
    }
  }

  /**
   * View生成完了直後のコールバックハンドラです.
   *
   * @param view               fragmentのView
   * @param savedInstanceState
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // リスト設定＆表示
    String[] items = getResources().getStringArray(R.array.genre_list_array);
    // The header is added before setAdapter, which older ListView versions require, and it is not
    // selectable. List positions therefore start at 1 for the first genre.
    getListView().addHeaderView(createHeaderView(), null, false);
    getListView().setAdapter(new TitleAdapter(appContext, R.layout.adapter_store_genre_item, items));
    getListView().setOnItemClickListener(this);

  }

  /**
   * ヘッダーViewを生成.
   *
   * @return ヘッダーView
   */
  private View createHeaderView() {
    View view = layoutInflater.inflate(R.layout.adapter_store_genre_header, null, false);
    view.findViewById(R.id.banner_hires_top_button).setOnClickListener(this);
    return view;
  }

  /**
   * onStart.
   */
  @Override
  public void onStart() {
    super.onStart();
  }

  /**
   * onResume.
   */
  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * onDestroy.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * リスト項目クリック.
   *
   * @param parent   parent
   * @param view     view
   * @param position position
   * @param id       id
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Because of the header, parent's adapter is the header-wrapping adapter, so getItem(position)
    // returns the genre name.
    String title = (String) parent.getAdapter().getItem(position);

    if (TextUtils.equals(title, getString(R.string.store_genre_by_age_hits))) {
      String genreAgeRankingUrl = ExternalUrls.getGenreAgeRankingUrl(appContext);
      openUrl(genreAgeRankingUrl); // 年代別URL
    } else {
      // Fragment生成
      StoreGenreTabFragment fragment = new StoreGenreTabFragment();
      Bundle bundle = new Bundle();
      bundle.putString("key_title", title);

      // The StoreGenre key is tried first with display type 0. If the title has no such key, the
      // RankingGenre key is used with type 1.
      String genre = StoreGenre.getGenreKey(appContext, title);
      int displayType = 0;
      if (TextUtils.isEmpty(genre)) {
        genre = RankingGenre.getGenreKey(appContext, title);
        displayType = 1;
      }

      bundle.putInt("key_display_type", displayType);
      bundle.putString("key_genre", genre);
      // GenreTabFragment生成
      fragment.setArguments(bundle);
      addFragment(fragment);
    }
  }

  /**
   * ジャンルタブ.
   *
   * @param mainTitle mainTitle
   */
  private void openGenreTab(String mainTitle, int displayType, String affiliate, String rankingPeriod) {

    if (mainTitle != null) {
      // Fragment生成
      StoreGenreTabFragment fragment = new StoreGenreTabFragment();
      Bundle bundle = new Bundle();
      // The title argument is a string resource name, and it is resolved to its text before the
      // genre lookups, which work on displayed names.
      mainTitle = AdvertisingHelper.getStringResourceByName(this.getActivity(), mainTitle);
      bundle.putString("key_title", mainTitle);
      bundle.putString("key_aff", affiliate);
      String genreKey = null;
      // Any display type other than 0 or 1 leaves the genre key null.
      switch (displayType) {
      case 0:
        genreKey = StoreGenre.getGenreKey(appContext, mainTitle);
        break;
      case 1:
        genreKey = RankingGenre.getGenreKey(appContext, mainTitle);
        break;
      }
      bundle.putInt("key_display_type", displayType);
      bundle.putString("key_genre", genreKey);
      // The ranking term is passed on only when the launch supplied one.
      if (rankingPeriod != null) {
        bundle.putString("key_ranking_term", rankingPeriod);
      }

      // GenreTabFragment生成
      fragment.setArguments(bundle);
      addFragment(fragment);
    }
  }

  /**
   * Open the URL.
   *
   * @param url URL
   */
  protected void openUrl(String url) {
    ((BaseActivity) getActivity()).openBrowser(url);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {

    case R.id.banner_hires_top_button:
      String url = ExternalUrls.getHiresTopUrl(getActivity());
      Logger.logDebug("StoreGenreFragment", "HiresTopUrl = " + url);
      // The intent has no action, only the URL as data. handleIntent receives it with false as its
      // second argument.
      Intent intent = new Intent(null, Uri.parse(url));
      ((BaseActivity) getActivity()).handleIntent(intent, false);
      break;

    default:
      break;
    }
  }
}
