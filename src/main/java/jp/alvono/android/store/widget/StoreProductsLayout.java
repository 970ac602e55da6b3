/*
 * Builds the purchasable rows for tracks or albums inside a given ViewGroup, fetching the data on
 * background threads and posting every view change to the main looper. loadTracksForTrack and
 * loadAlbums reset shared state and start a TrackLoader or AlbumLoader thread. The loader calls
 * the API, filters the result and posts it to showTracks or showAlbums, which sort, clear the
 * container and rebuild each row through addTrackItem or addAlbumItem and bindItemView. The tracks
 * list, trackOffset, presents and pendingAlbums persist between pages, and a shared read-more row
 * either requests the next track page or re-shows the pending albums. Row clicks are forwarded to
 * StoreProductsListener, and AlbumLoader also writes static fields of StoreAlbumFragment.
 */
package jp.alvono.android.store.widget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.ProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.MusicTracksRequest;
import jp.alvono.android.store.conn.appfront.v2.request.ParentAlbumDetailRequest;
import jp.alvono.android.store.conn.appfront.v2.request.RecommendDiscountRequest;
import jp.alvono.android.store.conn.appfront.v2.response.AlbumListResponse4;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.ParentAlbumDetailResponse;
import jp.alvono.android.store.conn.appfront.v2.response.TrackListResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.BaseResponseData;
import jp.alvono.android.store.conn.appfront.v2.response.data.MusicFile;
import jp.alvono.android.store.conn.appfront.v2.response.data.ParentAlbum2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Present;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;
import jp.alvono.android.store.fragment.StoreAlbumFragment;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.ItemComparator;
import jp.alvono.android.store.util.Logger;

public class StoreProductsLayout {
  /**
   * Static, so it is shared by every instance: a loadAlbums call on any instance replaces it, and
   * cancelAlbumLoad and isAlbumLoading on any instance act on the most recently started album
   * thread.
   */
  private static AlbumLoader albumLoader;
  private Context context;
  private ViewGroup container;
  /**
   * Loader threads post all view work through this handler, because views may only be touched on
   * the main thread.
   */
  private Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Tracks accumulated across pages since the last loadTracksForTrack; showTracks merges each page
   * into it without duplicates and re-sorts it, and addTrackItem draws rows only from this list.
   */
  private List<Track2> tracks = new ArrayList<Track2>();
  private Activity activity;
  private TrackLoader trackLoader;
  /**
   * The album list last passed to showAlbums; it is the same list object, not a copy.
   */
  private List<Album2> albums = new ArrayList<Album2>();
  /**
   * Priced albums from the latest album load, set on the main thread; the album read-more row
   * re-shows this list.
   */
  public List<Album2> pendingAlbums = new ArrayList<Album2>();
  /**
   * Every album returned by the parent-album request, priced or not; cleared only by loadAlbums,
   * and getAllAlbums hands out this list itself.
   */
  private List<Album2> allAlbums = new ArrayList<Album2>();
  private ArrayList<View> viewList = new ArrayList<View>();
  private String musicId;
  private String albumId, albumTitle;
  /**
   * Created lazily by whichever of showTracks or showAlbums first needs it, then reused, so its
   * click action comes from the create method that built it.
   */
  private View readMoreView;
  /**
   * Number of tracks consumed so far; TrackLoader sends it as the request offset, and showTracks
   * uses it to choose 9 or 10 items per page.
   */
  private int trackOffset = 0;
  /**
   * Requested page size; showTracks adds the read-more row only when a page returns at least 11
   * tracks, i.e. a full page.
   */
  private int trackPageSize = 11;
  private String productId;
  /**
   * Counts non-empty track pages since the last reset; empty or failed responses redraw the saved
   * tracks only while it is zero. Atomic because the loader thread increments it and the main
   * thread reads it.
   */
  private AtomicInteger trackLoadCount = new AtomicInteger(0);
  /**
   * Same role as trackLoadCount for album responses.
   */
  private AtomicInteger albumLoadCount = new AtomicInteger(0);
  /**
   * When true, every track row whose type is not "RBT" shows the privilege icon, even without
   * presents.
   */
  private boolean forcePresents = false;
  /**
   * Presents gathered from every loaded track page; it only grows until clearPresents, and
   * getPresents returns this list itself.
   */
  private List<Present> presents = new ArrayList<Present>();

  /**
   * onItemSelected receives the Album2 or Track2 bound to the clicked row; onPresentsChanged runs
   * on the main thread after a track page whenever the accumulated presents are non-empty.
   */
  public interface StoreProductsListener {
    public void onItemSelected(BaseResponseData item);

    public void onPresentsChanged();
  }

  private StoreProductsListener listener;

  /**
   * The container must be non-null before rows are added: addAlbumItem and showTracks throw when
   * it is missing.
   */
  public StoreProductsLayout(Activity activity, Context context, ViewGroup container) {
    this.activity = activity;
    this.context = context;
    this.container = container;
  }

  /**
   * Fills one row and appends it only if it is purchasable. A non-null price with
   * enableClickEffect gives an enabled row with the selector background and price text; otherwise
   * the row is disabled, shows the empty-price string and is never added. Each added row is
   * followed by a separator as tall as list_line_size. The container is made visible first, so the
   * unpriced branch can hide it again.
   */
  private void bindItemView(final View itemView, String title, String subTitle,
      SpannableStringBuilder priceText, boolean enableClickEffect, boolean hasPrivilege, boolean hasOnlineLimits) {
    container.setVisibility(View.VISIBLE);

    // Track and album rows never show the image or artist views.
    itemView.findViewById(R.id.product_image).setVisibility(View.GONE);
    itemView.findViewById(R.id.product_artist).setVisibility(View.GONE);
    LinearLayout layoutCommon = (LinearLayout) itemView.findViewById(R.id.layout_common_store_item);
    RelativeLayout layoutBuyGroup = (RelativeLayout) itemView.findViewById(R.id.layout_purchase_group);

    TextView text_purchase = (TextView) itemView.findViewById(R.id.text_purchase);
    TextView tViewTitle = (TextView) itemView.findViewById(R.id.product_title);
    TextView tViewSubTitle = (TextView) itemView.findViewById(R.id.product_quality);
    ImageView imgPrivilege = (ImageView) itemView.findViewById(R.id.product_privilege);
    ImageView imgOnlineLimits = (ImageView) itemView.findViewById(R.id.product_online_limits);

    // A null or empty title still resets the text, so a recycled view cannot keep an old title.
    if (!TextUtils.isEmpty(title)) {
      tViewTitle.setText(title);
    } else {
      tViewTitle.setText("");
    }
    // An empty subtitle is hidden rather than left blank, so the row collapses to the title line.
    if (!TextUtils.isEmpty(subTitle)) {
      tViewSubTitle.setText(subTitle);
      tViewSubTitle.setVisibility(View.VISIBLE);
    } else {
      tViewSubTitle.setText("");
      tViewSubTitle.setVisibility(View.GONE);
    }

    if (priceText != null && enableClickEffect) {
      layoutCommon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.store_expand_selector));
      layoutCommon.setEnabled(true);
      layoutBuyGroup.setEnabled(true);
      text_purchase.setText(priceText);
    } else {
      layoutCommon.setBackgroundColor(context.getResources().getColor(R.color.bg_color_white));
      layoutCommon.setEnabled(false);
      layoutBuyGroup.setEnabled(false);
      text_purchase.setText(context.getString(R.string.empty_price));
    }

    if (hasPrivilege) {
      imgPrivilege.setVisibility(View.VISIBLE);
    } else {
      imgPrivilege.setVisibility(View.GONE);
    }

    if (hasOnlineLimits) {
      imgOnlineLimits.setVisibility(View.VISIBLE);
    } else {
      imgOnlineLimits.setVisibility(View.GONE);
    }

    // The enabled state set above acts as the "has a price" flag here: only priced rows reach the
    // container.
    if (layoutBuyGroup.isEnabled()) {
      View separator = new View(context);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
          context.getResources().getDimensionPixelSize(R.dimen.list_line_size));
      separator.setLayoutParams(params);
      separator.setBackgroundColor(context.getResources().getColor(R.color.base_color_dark_gray));

      container.addView(itemView);
      container.addView(separator);
    } else {
      // For example, when a single selected track has no price, tracks has size 1, so the
      // container is hidden. The check reads the track list, so it also applies to album rows when
      // no tracks are loaded.
      if (tracks.size() < 2) {
        setContainerVisibility(View.GONE);
      }
    }
  }

  /**
   * Always enables the click effect and never shows the online-limits icon; used only for album
   * rows.
   */
  private void bindItemViewCompact(final View itemView, String title, String quality, SpannableStringBuilder buyPrice,
      boolean hasPrivilege) {
    bindItemView(itemView, title, quality, buyPrice, true, hasPrivilege, false);
  }

  /**
   * A null album adds nothing. When discounted and both "include" prices exist, the price text
   * shows the base price struck through next to the discount price. When discounted but the
   * discount price is missing, the discount badge is shown, priceText stays null, and bindItemView
   * drops the row. Otherwise the row shows the plain yen price.
   */
  public void addAlbumItem(Album2 album, boolean discounted) {
    if (container == null) {
      throw new NullPointerException("Container is null");
    }
    if (album != null) {
      LayoutInflater lInflated = LayoutInflater.from(context);
      View view = lInflated.inflate(R.layout.adapter_common_store_track_item, null);
      LinearLayout layoutCommon = (LinearLayout) view.findViewById(R.id.layout_common_store_item);
      layoutCommon.setOnClickListener(createClickListener(album));

      RelativeLayout layoutBuyGroup = (RelativeLayout) view.findViewById(R.id.layout_purchase_group);
      layoutBuyGroup.setOnClickListener(createClickListener(album));

      SpannableStringBuilder priceText = null;
      // Only include price
      if (context != null && album != null && album.price != null && !album.price.isEmpty()
          && album.price.containsKey("include") && !TextUtils.isEmpty(album.price.get("include"))) {
        if (discounted) {
          view.findViewById(R.id.product_discount).setVisibility(View.VISIBLE);
          if ((album.discountPrice != null) && !album.discountPrice.isEmpty()
              && album.discountPrice.containsKey("include") && !TextUtils.isEmpty(album.discountPrice.get("include"))) {
            String discountPrice = album.discountPrice.get("include");
            String album_price = album.price.get("include");
            String priceDraw = context.getString(R.string.album_purchase_discount_price_header, album_price,
                discountPrice);
            priceText = new SpannableStringBuilder(priceDraw);
            // The span covers the base price plus one character; for a base price of "2000" that
            // is characters 0 to 4 of the formatted header.
            priceText.setSpan(new StrikethroughSpan(), 0, album_price.length() + 1, 0);
          }
        } else {
          String yenMark = context.getString(R.string.yen_mark, album.price.get("include"));
          priceText = new SpannableStringBuilder(yenMark);
        }
      }

      // The privilege icon is shown whenever the album carries at least one present.
      boolean hasPrivilege = album.presents != null && !album.presents.isEmpty();

      String albumName = context.getString(R.string.album);
      // A null type keeps the plain album label; any other non-"ALBUM" type is labelled as a
      // hi-res album.
      if (album.type != null && !album.type.equals("ALBUM")) {
        albumName = context.getString(R.string.type_hires_album);
      }

      String quality = AdvertisingHelper.getQualityText(album.musicfiles, context);
      // Plain albums fall back to the normal bitrate text when the helper gives no quality.
      if (TextUtils.isEmpty(quality) && "ALBUM".equals(album.type)) {
        quality = context.getResources().getString(R.string.store_track_bitrate_normal);
      }
      // A hi-res album whose first music file has a bit value of 0 shows no quality text; a
      // non-numeric bit value throws NumberFormatException out of this method.
      if (album.musicfiles != null && !album.musicfiles.isEmpty() && "HIRES_ALBUM".equals(album.type)
          && !TextUtils.isEmpty(album.musicfiles.get(0).bit) && Integer.parseInt(album.musicfiles.get(0).bit) == 0) {
        quality = "";
      }
      String extra;
      // With no positive play time only the quality is shown; otherwise the quality, a space if it
      // is non-empty, then the formatted duration. For example, a quality of "FLAC" with playTime
      // "3600" gives "FLAC " followed by the rate string built from formatDuration("3600").
      if (TextUtils.isEmpty(album.playTime) || !(Double.parseDouble(album.playTime) > 0)) {
        extra = quality;
      } else {
        extra = !TextUtils.isEmpty(quality) ? quality + " " : quality;
        extra += context.getString(R.string.store_track_rate2, AdvertisingHelper.formatDuration(album.playTime));
      }

      bindItemViewCompact(view, albumName, extra, priceText, hasPrivilege);
    }
  }

  /**
   * Builds one track row; a track with no "include" price gets a null price, so bindItemView
   * leaves it out of the container.
   */
  private void addTrackItem(Track2 track) {
    LayoutInflater lInflated = LayoutInflater.from(context);
    View view = lInflated.inflate(R.layout.adapter_common_store_track_item, null);
    LinearLayout layoutCommon = (LinearLayout) view.findViewById(R.id.layout_common_store_item);
    layoutCommon.setOnClickListener(createClickListener(track));

    RelativeLayout layoutBuyGroup = (RelativeLayout) view.findViewById(R.id.layout_purchase_group);
    layoutBuyGroup.setOnClickListener(createClickListener(track));

    String priceText = null;
    // Only include price
    if ((track.price != null) && !track.price.isEmpty() && track.price.containsKey("include")) {
      priceText = track.price.get("include");
    }

    String quality = AdvertisingHelper.getQualityText(track.musicfiles, context);

    // The short-sound label is appended after the type label when the flag is true.
    String shortSound = Boolean.valueOf(track.shortSound) ? context.getString(R.string.type_short_sound) : "";

    // "RBT" tracks never show the privilege icon; other tracks show it when the track or its music
    // has presents, or when forcePresents is set.
    boolean hasPrivilege = !TextUtils.equals("RBT", track.type)
        && ((track.presents != null && !track.presents.isEmpty()) || (track.music != null
            && track.music.presents != null && !track.music.presents.isEmpty()) || forcePresents);

    SpannableStringBuilder text = null;
    if (priceText != null) {
      String yenMark = context.getString(R.string.yen_mark, priceText);
      text = new SpannableStringBuilder(yenMark);
    }
    // The duration is taken only from the first music file and appended after a space.
    if (track.musicfiles != null && track.musicfiles.size() > 0) {
      MusicFile muziq = track.musicfiles.get(0);
      if (muziq != null && !TextUtils.isEmpty(muziq.playTime) && Double.parseDouble(muziq.playTime) > 0) {
        quality += " ";
        quality += context.getString(R.string.store_track_rate2, AdvertisingHelper.formatDuration(muziq.playTime));
      }
    }

    boolean hasOnlineLimits = false;
    // onlineLimits is a string; the icon shows only when Boolean.valueOf reads it as true, i.e.
    // "true" in any case.
    if (!TextUtils.isEmpty(track.onlineLimits)) {
      hasOnlineLimits = Boolean.valueOf(track.onlineLimits);
    }

    // Unknown types give a null label, which is replaced by an empty string so only the
    // short-sound text remains.
    String label = typeLabel(track.type);
    bindItemView(view, (label != null ? label : "") + shortSound, quality, text, true, hasPrivilege, hasOnlineLimits);
  }

  /**
   * Maps the four known type codes to label strings and returns null for anything else; type must
   * be non-null.
   */
  private String typeLabel(String type) {
    String typeStr = null;
    if (type.equals("SINGLE")) {
      typeStr = context.getString(R.string.type_single);
    } else if (type.equals("ALBUM")) {
      typeStr = context.getString(R.string.type_album);
    } else if (type.equals("HIRES_SINGLE")) {
      typeStr = context.getString(R.string.type_hires_single);
    } else if (type.equals("HIRES_ALBUM")) {
      typeStr = context.getString(R.string.type_hires_album);
    }
    return typeStr;
  }

  /**
   * Merges one page into this.tracks and redraws every row. It proceeds when the page is
   * non-empty, the container already has rows, or earlier tracks exist; otherwise it logs and
   * hides the container. When the loader passes this.tracks back in, the duplicate check adds
   * nothing and the call only redraws.
   */
  private void showTracks(List<Track2> tracks) {
    if (container == null) {
      setContainerVisibility(View.GONE);
      throw new NullPointerException("Container is null");
    }
    if ((tracks != null && tracks.size() > 0) || container.getChildCount() != 0 || this.tracks.size() > 0) {
      if (tracks == null) {
        Logger.logError("StoreProductsLayout", "List track is empty!!!");
      } else {
        setContainerVisibility(View.VISIBLE);
        int step;
        // For example, the first page of 11 gives step 9, trackOffset 9 and the read-more row; the
        // next request starts at offset 9, and a full page then gives step 10 and offset 19.
        if (trackOffset < 2) {
          step = 9; // 9 items at first time
        } else {
          step = 10;
        }
        if (tracks.size() < step) {
          step = tracks.size();
        }

        trackOffset += step;
        for (int i = 0; i < step; i++) {
          // Duplicates are detected with contains, i.e. Track2.equals, so the selected single
          // pre-added by loadTracksForTrack is not added twice when the page returns an equal
          // track.
          if (!this.tracks.contains(tracks.get(i))) {
            this.tracks.add(tracks.get(i));
          }
        }
        // Sorted after every merge, so rows follow comparator order rather than arrival order.
        Collections.sort(this.tracks, new ItemComparator(1, -1));

        // Every call rebuilds all rows, which also detaches the read-more row before it is
        // re-added below.
        container.removeAllViews();
        for (int i = 0; i < this.tracks.size(); i++) {
          addTrackItem(this.tracks.get(i));
        }

        // The check uses the size of the received page, not the number of tracks taken from it.
        if (tracks.size() < 11) {
          container.removeView(readMoreView);
        } else {
          if (readMoreView == null) {
            readMoreView = createTrackReloadView();
          }
          container.addView(readMoreView);
        }
      }
    } else {
      Logger.logError("StoreProductsLayout", "List track is empty!!!");
      setContainerVisibility(View.GONE);
    }
  }

  /**
   * Shows the given albums in place of the previous ones. On the first display
   * (StoreAlbumFragment.isFirstTime), at most 10 rows are drawn and the read-more row is added
   * when there are 11 or more; later calls draw every album. For example, 15 priced albums first
   * show 10 rows plus read-more, and a click re-shows all 15 without it.
   */
  private void showAlbums(List<Album2> albums) {
    if (container == null) {
      setContainerVisibility(View.GONE);
      throw new NullPointerException("Container is null");
    }
    if ((albums != null && albums.size() > 0) || container.getChildCount() != 0 || this.albums.size() > 0) {
      if (albums == null) {
        Logger.logError("StoreProductsLayout", "List album is empty!!!");
      } else {
        setContainerVisibility(View.VISIBLE);

        this.albums = albums;
        // Sorts the passed list in place, so the caller's list (for example pendingAlbums) is
        // reordered too.
        Collections.sort(this.albums, new ItemComparator(0, -1));

        container.removeAllViews();
        int readMoreMin = 10;
        int loaded = this.albums.size();
        if (StoreAlbumFragment.isFirstTime && loaded > readMoreMin) {
          loaded = readMoreMin;
        }
        for (int i = 0; i < loaded; i++) {
          Album2 album = this.albums.get(i);
          boolean discounted = isDiscounted(album);
          addAlbumItem(album, discounted);
        }

        if (StoreAlbumFragment.isFirstTime) {
          if (albums.size() < 11) {
            container.removeView(readMoreView);
          } else {
            if (readMoreView == null) {
              readMoreView = createAlbumReloadView();
            }
            container.addView(readMoreView);
          }
          // The flag is static on the fragment, so once it is cleared every later showAlbums call
          // draws the full list.
          StoreAlbumFragment.isFirstTime = false;
        } else {
          container.removeView(readMoreView);
        }

        // Clears the spinner set when the album read-more row was clicked.
        setReadMoreLoading(false);
      }
    } else {
      Logger.logError("StoreProductsLayout", "List album is empty!!!");
      setContainerVisibility(View.GONE);
    }
  }

  /**
   * Clicking requests the next page through loadTracks with the saved musicId and albumId, and
   * with the current loader's subtype or "HIRES_SINGLE". loadTracks leaves albumTitle untouched,
   * so same-album filtering stays in effect for later pages.
   */
  protected View createTrackReloadView() {
    LayoutInflater lInflater = LayoutInflater.from(context);
    View view = lInflater.inflate(R.layout.adapter_store_track_reload, null, false);
    view.setPadding(0, 0, 0, 0);

    View.OnClickListener listener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        setReadMoreLoading(true);
        loadTracks(musicId, trackLoader != null ? trackLoader.subType : "HIRES_SINGLE", albumId);
      }
    };

    view.setOnClickListener(listener);
    // The outer padding is cleared, and the inner reload view gets minimum_dp of bottom padding
    // instead.
    view.findViewById(R.id.store_track_reload).setPadding(
        0,
        0,
        0,
        context.getResources().getDimensionPixelSize(
            R.dimen.minimum_dp));

    return view;
  }

  /**
   * Clicking does no network work: it shows the spinner and re-posts showAlbums with
   * pendingAlbums, and by then isFirstTime is false, so every pending album is drawn.
   */
  protected View createAlbumReloadView() {
    LayoutInflater lInflater = LayoutInflater.from(context);
    View view = lInflater.inflate(R.layout.adapter_store_track_reload, null, false);
    view.setPadding(0, 0, 0, 0);
    View.OnClickListener listener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        setReadMoreLoading(true);
        mainHandler.post(new Runnable() {
          public void run() {
            try {
              showAlbums(pendingAlbums);
            } catch (Exception e) {
              Logger.logError("StoreProductsLayout", Log.getStackTraceString(e));
            }
          }
        });
      }
    };

    view.setOnClickListener(listener);
    view.findViewById(R.id.store_track_reload).setPadding(
        0,
        0,
        0,
        context.getResources().getDimensionPixelSize(
            R.dimen.minimum_dp));

    return view;
  }

  /**
   * Swaps the read-more text and spinner with INVISIBLE rather than GONE, so the row keeps its
   * height; it does nothing before the row exists.
   */
  protected void setReadMoreLoading(boolean loading) {
    if (readMoreView != null) {
      TextView text = (TextView) readMoreView.findViewById(R.id.read_more_text);
      ProgressBar progress = (ProgressBar) readMoreView.findViewById(R.id.read_more_progress);
      if (loading) {
        text.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.VISIBLE);
      } else {
        text.setVisibility(View.VISIBLE);
        progress.setVisibility(View.INVISIBLE);
      }
    }
  }

  /**
   * The listener field is read at click time, so setListener also affects rows that are already
   * built.
   */
  private View.OnClickListener createClickListener(final BaseResponseData item) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onItemSelected(item);
        }
      }
    };
  }

  /**
   * Stores the ids that TrackLoader reads from the outer fields while it runs, then flags any
   * previous loader as cancelled before starting a new thread. The old thread's request still
   * completes, but its results are dropped.
   */
  private void loadTracks(String musicId, String subtype, String albumId) {
    this.albumId = albumId;
    this.musicId = musicId;

    cancelTrackLoad();

    if (!TextUtils.isEmpty(musicId)) {
      setContainerVisibility(View.VISIBLE);
      trackLoader = new TrackLoader(musicId);
      if (!TextUtils.isEmpty(subtype)) {
        trackLoader.setSubType(subtype);
      }
      trackLoader.start();
    } else {
      setContainerVisibility(View.GONE);
      Logger.logError("StoreProductsLayout", "Empty music id");
    }
  }

  /**
   * Same as loadTracks, but it also stores albumTitle, which turns on the same-album filtering in
   * TrackLoader.
   */
  private void loadTracksWithAlbum(String musicId, String subtype, String albumId, String albumTitle) {
    this.albumId = albumId;
    this.albumTitle = albumTitle;
    this.musicId = musicId;

    cancelTrackLoad();

    if (!TextUtils.isEmpty(musicId)) {
      setContainerVisibility(View.VISIBLE);
      trackLoader = new TrackLoader(musicId);
      if (!TextUtils.isEmpty(subtype)) {
        trackLoader.setSubType(subtype);
      }
      trackLoader.start();
    } else {
      setContainerVisibility(View.GONE);
      Logger.logError("StoreProductsLayout", "Empty music id");
    }
  }

  /**
   * Starts a fresh track list by clearing tracks, offset and page count; presents and albumTitle
   * are not reset. A "SINGLE" selection is shown immediately and its id is sent with a
   * "HIRES_SINGLE" request. Any other type requests "ALL_SINGLE" filtered by the album's "ja"
   * title, and a null selection requests "HIRES_SINGLE" with no id.
   */
  public void loadTracksForTrack(String musicId, Track2 selectedTrack) {
    this.tracks.clear();
    this.trackOffset = 0;
    trackLoadCount.set(0);

    if (selectedTrack != null) {
      if (selectedTrack.type.equals("SINGLE")) {
        this.tracks.add(selectedTrack);
        loadTracks(musicId, "HIRES_SINGLE", selectedTrack != null ? selectedTrack.id : null);
      } else {
        loadTracksWithAlbum(musicId, "ALL_SINGLE", selectedTrack.id, selectedTrack.album != null ? selectedTrack.album.title.get("ja") : null);
      }
    } else {
      loadTracks(musicId, "HIRES_SINGLE", selectedTrack != null ? selectedTrack.id : null);
    }
  }

  /**
   * Clears the album state and starts the static album loader; an empty id hides the container
   * instead of loading.
   */
  public void loadAlbums(String musicId) {
    this.albums.clear();
    this.allAlbums.clear();
    albumLoadCount.set(0);

    this.productId = musicId;

    cancelAlbumLoad();
    if (!TextUtils.isEmpty(musicId)) {
      setContainerVisibility(View.VISIBLE);
      albumLoader = new AlbumLoader(musicId);
      albumLoader.start();
    } else {
      setContainerVisibility(View.GONE);
      Logger.logError("StoreProductsLayout", "Empty music id");
    }
  }

  public void setContainerVisibility(int visibility) {
    if (container != null) {
      container.setVisibility(visibility);
    }
  }

  public void setForcePresents(boolean force) {
    this.forcePresents = force;
  }

  public List<Present> getPresents() {
    return this.presents;
  }

  /**
   * Clears the list in place, so lists obtained from getPresents become empty as well.
   */
  public void clearPresents() {
    if (presents != null && presents.size() > 0) {
      presents.clear();
    }
  }

  /**
   * Only sets the loader's flag; the thread is not interrupted, and its posted work checks the
   * flag before drawing.
   */
  public void cancelTrackLoad() {
    if (trackLoader != null) {
      trackLoader.cancel();
    }
  }

  public void cancelAlbumLoad() {
    if (albumLoader != null) {
      albumLoader.cancel();
    }
  }

  /**
   * Makes one track request per thread. The cancelled flag is checked after the request returns
   * and again inside each posted runnable, so a loader replaced while waiting draws nothing.
   */
  private class TrackLoader extends Thread {
    private String musicId;
    private String subType;
    private boolean cancelled;

    public TrackLoader(String musicId) {
      this.musicId = musicId;
    }

    public void run() {
      // trackOffset, albumId and albumTitle are read from the outer fields when the thread runs,
      // so showTracks must already have advanced trackOffset before the next read-more request.
      final MusicTracksRequest request = new MusicTracksRequest(context, musicId, trackOffset, trackPageSize);
      if (!TextUtils.isEmpty(albumId)) {
        request.setTrackId(albumId);
      }

      if (!TextUtils.isEmpty(subType)) {
        request.setType(subType);
      }

      ApiResult result = AppFrontApiHelper.request(context, request);

      if (!cancelled) {
        if (result instanceof TrackListResponse) {
          TrackListResponse response = (TrackListResponse) result;
          final List<Track2> tracks = response.getTracks();
          if (tracks != null && tracks.size() > 0) {
            if (!TextUtils.isEmpty(albumTitle)) {
              // Drop singles from other albums, then trim extra singles of the same album
              int sameAlbum = 0;
              // Walks down from the end and never looks at index 0. SINGLE tracks from another
              // album are removed, same-album ones are counted, and singles with no album are
              // kept. For example, [A, S-same, S-other, S-same] becomes [A, S-same, S-same] with
              // sameAlbum at 2.
              for (int i = tracks.size() - 1; i > 0; i--) {
                if (tracks.get(i).type.equals("SINGLE")) {
                  if (tracks.get(i).album != null && tracks.get(i).album.title.get("ja").equals(albumTitle)) {
                    sameAlbum++;
                  } else if (tracks.get(i).album != null && !tracks.get(i).album.title.get("ja").equals(albumTitle)) {
                    tracks.remove(i);
                  }
                }
              }
              if (sameAlbum > 1) {
                // Removes same-album singles from the end until one remains; continuing the
                // example, [A, S-same, S-same] becomes [A, S-same].
                for (int i = tracks.size() - 1; i > 0; i--) {
                  if (tracks.get(i).type.equals("SINGLE") && tracks.get(i).album != null
                      && tracks.get(i).album.title.get("ja").equals(albumTitle)) {
                    if (sameAlbum > 1) {
                      tracks.remove(i);
                      sameAlbum--;
                    }
                  }
                }
              }
            }
            // Incremented before posting, so a later empty page knows that data has already been
            // drawn.
            trackLoadCount.getAndIncrement();

            mainHandler.post(new Runnable() {

              @Override
              public void run() {
                // Presents from every page are appended, and the callback fires whenever the
                // accumulated list is non-empty, not only when this page added presents.
                for (Track2 track : tracks)
                  if (track.presents != null && track.presents.size() > 0) {
                    presents.addAll(track.presents);
                  }
                if (presents.size() > 0 && listener != null) {
                  listener.onPresentsChanged();
                }
                // The spinner is cleared even for a cancelled loader, but drawing happens only
                // when the loader has not been cancelled.
                setReadMoreLoading(false);
                if (!cancelled) {
                  showTracks(tracks);
                }
              }
            });
          } else {
            // An empty page means there is nothing more to load: if no page has arrived since the
            // reset, the saved tracks (such as a pre-added single) are drawn. The read-more row is
            // removed, and the container is hidden when it has no rows.
            mainHandler.post(new Runnable() {

              @Override
              public void run() {
                if (cancelled) {
                  return;
                }
                if (trackLoadCount.get() == 0) {
                  showTracks(StoreProductsLayout.this.tracks);
                }
                container.removeView(readMoreView);
                if (container.getChildCount() < 1) {
                  setContainerVisibility(View.GONE);
                }
              }
            });
          }
        } else {
          // A result that is not a track list is handled like an empty page, except that the
          // read-more row is left in place.
          mainHandler.post(new Runnable() {

            @Override
            public void run() {
              if (cancelled) {
                return;
              }
              if (trackLoadCount.get() == 0) {
                showTracks(StoreProductsLayout.this.tracks);
              }
              if (container.getChildCount() < 1) {
                setContainerVisibility(View.GONE);
              }
            }
          });
        }
      }
    }

    public void cancel() {
      cancelled = true;
    }

    public void setSubType(String subType) {
      this.subType = subType;
    }
  }

  /**
   * Makes one parent-album request and, besides drawing, records the selected album and any error
   * in static fields of StoreAlbumFragment.
   */
  private class AlbumLoader extends Thread {
    private String productId;
    private boolean cancelled;

    public AlbumLoader(String productId) {
      this.productId = productId;
    }

    /**
     * Any exception on this thread is logged, and the loading state is cleared on the main thread.
     */
    public void run() {
      try {
        ParentAlbumDetailRequest request = new ParentAlbumDetailRequest(context, productId);
        ApiResult result = AppFrontApiHelper.request(context, request);
        if (!cancelled) {
          if (result instanceof ParentAlbumDetailResponse) {
            ParentAlbumDetailResponse response = (ParentAlbumDetailResponse) result;
            final ParentAlbum2 albumDetails = response.getParentAlbum();
            List<Album2> albumList = albumDetails != null ? albumDetails.getAlbumList() : null;
            if (albumDetails != null) {
              // Set whenever details arrive, even when the album list turns out to be empty.
              StoreAlbumFragment.selectedAlbumId = albumDetails.id;
              StoreAlbumFragment.albumR = albumDetails.getTypicalAlbum();
            }
            if (albumList != null && albumList.size() > 0) {
              albumLoadCount.getAndIncrement();
              final List<Album2> pendingAlbums = new ArrayList<Album2>();

              // Every album is kept in allAlbums, but only albums with a non-empty price map
              // become rows.
              for (int i = 0; i < albumList.size(); i++) {
                Album2 album = albumList.get(i);
                allAlbums.add(album);
                if (album.price != null && !album.price.isEmpty()) {
                  pendingAlbums.add(album);
                }
              }

              // Runs on this background thread because it makes a second network request that may
              // replace entries in both lists before they are shown.
              mergeAlbumDetails(pendingAlbums, allAlbums);
              // When no album has a price, the container is hidden without drawing anything.
              if (pendingAlbums.size() > 0) {
                mainHandler.post(new Runnable() {

                  @Override
                  public void run() {
                    try {
                      setReadMoreLoading(false);
                      if (!cancelled) {
                        // Published only on the main thread, where the album read-more click reads
                        // it.
                        StoreProductsLayout.this.pendingAlbums = pendingAlbums;
                        showAlbums(pendingAlbums);
                      }
                    } catch (Exception e) {
                      Logger.logError("StoreProductsLayout", Log.getStackTraceString(e));
                    }
                  }
                });
              } else {
                mainHandler.post(new Runnable() {

                  @Override
                  public void run() {
                    try {
                      container.setVisibility(View.GONE);
                    } catch (Exception e) {
                      Logger.logError("StoreProductsLayout", e.getStackTrace().toString());
                    }
                  }
                });
              }
            } else {
              // With no album list, the previous albums are redrawn only if nothing has been
              // loaded since the reset; the read-more row is removed, and the container is hidden
              // when it is empty.
              mainHandler.post(new Runnable() {

                @Override
                public void run() {
                  if (albumLoadCount.get() == 0) {
                    showAlbums(albums);
                  }
                  container.removeView(readMoreView);
                  if (container.getChildCount() < 1) {
                    setContainerVisibility(View.GONE);
                  }
                }
              });
            }
          } else if (result == null || result instanceof FailureResponse || result instanceof ApiError) {
            // A null, failure or error result is stored in the fragment's static fields, and the
            // loader cancels itself; nothing is posted, so the container visibility is left
            // unchanged.
            StoreAlbumFragment.isErrorR = true;
            StoreAlbumFragment.response = result;
            cancel();
          } else {
            // Any other result type redraws the previous albums only if none have been loaded, and
            // hides an empty container.
            mainHandler.post(new Runnable() {

              @Override
              public void run() {
                if (albumLoadCount.get() == 0) {
                  showAlbums(albums);
                }
                if (container.getChildCount() < 1) {
                  setContainerVisibility(View.GONE);
                }
              }
            });
          }
        }
      } catch (Exception e) {
        Logger.logError("StoreProductsLayout", Log.getStackTraceString(e));
        mainHandler.post(new Runnable() {

          @Override
          public void run() {
            if (!cancelled) {
              setReadMoreLoading(false);
              if (container.getChildCount() < 1) {
                setContainerVisibility(View.GONE);
              }
            }
          }
        });
      }
    }

    public void cancel() {
      cancelled = true;
    }
  }

  /**
   * Works only when logged in with a stored auth token. It sends every pending album id in one
   * discount request (type "ALBUM", offset 0, limit 25), then puts each returned album in place of
   * the matching entry in both lists and, when it matches, in StoreAlbumFragment.albumR. An
   * exception stops the merge silently, leaving the replacements made so far.
   */
  private void mergeAlbumDetails(List<Album2> pendingAlbums, List<Album2> allAlbums) {
    if (context != null) {
      if (LoginHelper.isLoggedIn(context)) {
        try {
          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
          String token = prefs.getString("key_recocoku_member_auth_token", null);
          ArrayList<String> step = new ArrayList<String>();
          for (int j = 0; j < pendingAlbums.size(); j++) {
            Album2 album = pendingAlbums.get(j);
            step.add(album.id);
          }

          if (!TextUtils.isEmpty(token)) {
            RecommendDiscountRequest request = new RecommendDiscountRequest(context, token, "ALBUM", step, 0, 25);
            request.setEp(true);
            ApiResult result = AppFrontApiHelper.request(context, request);
            if (result instanceof AlbumListResponse4) {
              AlbumListResponse4 response = (AlbumListResponse4) result;
              List<Album2> detailedAlbumList = response.getAlbums();
              if (detailedAlbumList != null) {
                for (Album2 detailedAlbum : detailedAlbumList) {
                  for (int i = 0; i < pendingAlbums.size(); i++) {
                    // Matching uses String.contains, so a returned id matches a pending id that is
                    // any substring of it; only the first such entry in list order is replaced.
                    if (detailedAlbum.id.contains(pendingAlbums.get(i).id)) {
                      pendingAlbums.set(i, detailedAlbum);
                      break;
                    }
                  }
                  for (int i = 0; i < allAlbums.size(); i++) {
                    if (detailedAlbum.id.contains(allAlbums.get(i).id)) {
                      allAlbums.set(i, detailedAlbum);
                      break;
                    }
                  }
                  if (detailedAlbum.id.contains(StoreAlbumFragment.albumR.id)) {
                    StoreAlbumFragment.albumR = detailedAlbum;
                  }
                }
              }
            }
          }
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Can be set at any time, because click listeners read the field when they fire.
   */
  public void setListener(StoreProductsListener listener) {
    this.listener = listener;
  }

  /**
   * True when both "include" prices parse and the discount price is lower. For example, 2000
   * against 1500 gives true, and 1500 against 1500 gives false. A missing or unparsable price
   * gives false.
   */
  private boolean isDiscounted(Album2 album) {
    if (album != null && album.price != null && album.discountPrice != null) {
      String priceBill = album.price.get("include");
      String discountPrice = album.discountPrice.get("include");

      int priceAlbum = -1;
      int price = -1;

      try {
        if (!TextUtils.isEmpty(priceBill)) {
          priceAlbum = Integer.parseInt(album.price.get("include"));
        }
        if (!TextUtils.isEmpty(discountPrice)) {
          price = Integer.parseInt(album.discountPrice.get("include"));
        }

        if (-1 < priceAlbum && -1 < price && price < priceAlbum) {
          return true;
        } else {
          return false;
        }
      } catch (NumberFormatException e) {
        return false;
      }
    }
    return false;
  }

  /**
   * Returns the live list, which loadAlbums clears and AlbumLoader fills from its own thread.
   */
  public List<Album2> getAllAlbums() {
    return this.allAlbums;
  }

  /**
   * Reports whether the album thread started most recently by any instance is still running;
   * loadAlbums must have run at least once, or albumLoader is null.
   */
  public static boolean isAlbumLoading() {
    return albumLoader.isAlive();
  }
}
