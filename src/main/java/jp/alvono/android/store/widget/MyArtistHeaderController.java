/*
 * Builds a header that lists albums, tracks and news in three sections under a given view, using
 * content queried off the main thread. load() runs run() on a new thread, which snapshots the
 * artist list, reads three cursors from NewsQuery into album, track and news item lists, then
 * posts a refresh to the main looper that rebuilds each section and notifies the listener. Album
 * and track rows are kept only for ids in the artist list, at most five per artist; news rows are
 * not compared with that list. Each section shows three rows and a "more" row, which
 * showMoreItems() swaps for the rest. clear() drops the image cache, the artist list and the item
 * lists; a refresh posted after it hides every section.
 */
package jp.alvono.android.store.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.provider.news.NewsQuery;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.util.Thumbnail;

public class MyArtistHeaderController implements Runnable {

    /**
     * Written by the worker thread in run() and read on the main thread by the bind methods; null
     * means there is nothing to show for that section.
     */
    private ArrayList<AlbumItem> albumItems;
    private ArrayList<MusicItem> musicItems;
    private ArrayList<NewsItem> newsItems;
    /**
     * Indexed by section type: 0 albums, 1 tracks, 2 news, in the order the constructor looks them
     * up; an entry is null when the layout lacks that id.
     */
    private LinearLayout[] groupLayouts;
    private LinearLayout[] containerLayouts;
    /**
     * Section types visited by refreshSections(); each value indexes groupLayouts and
     * containerLayouts.
     */
    private final Integer[] sectionIndices = new Integer[] {
            0, 1, 2
    };
    private View.OnClickListener clickListener;
    /**
     * Parses the raw news timestamp; displayFormat renders it for the news row's title line.
     */
    private SimpleDateFormat dateParser = new SimpleDateFormat("yyyyMMddHHmmss");
    private SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy/M/d H:mm");
    /**
     * Loads row photos; set to null by clear(), after which the posted refresh in run() drops the
     * item lists so no row asks it for a photo.
     */
    private Thumbnail imageLoader;
    private Context context;
    /**
     * Bound to the main looper so the refresh posted from the worker thread touches views on the
     * UI thread.
     */
    private Handler handler;
    /**
     * Artist list whose ids filter album and track rows; guarded by this object's lock in run()
     * and clear().
     */
    private List<MediaParcelable> mediaList = new ArrayList<MediaParcelable>();
    private LayoutInflater inflater;
    private OnDataLoadedListener listener;
    private View rootView;

    /**
     * Looks up the three group and container layouts from rootView and sizes the thumbnail loader
     * to the jacket dimension; nothing is queried until load() is called.
     */
    public MyArtistHeaderController(View rootView) {
        this.rootView = rootView;
        context = rootView.getContext();
        handler = new Handler(context.getMainLooper());
        inflater = LayoutInflater.from(context);
        ArrayList<LinearLayout> linearLayoutList = new ArrayList<LinearLayout>();

        linearLayoutList.add((LinearLayout) rootView.findViewById(R.id.album_group));
        linearLayoutList.add((LinearLayout) rootView.findViewById(R.id.music_group));
        linearLayoutList.add((LinearLayout) rootView.findViewById(R.id.news_group));
        groupLayouts = linearLayoutList.toArray(new LinearLayout[linearLayoutList.size()]);
        linearLayoutList.clear();

        linearLayoutList.add((LinearLayout) rootView.findViewById(R.id.album_container));
        linearLayoutList.add((LinearLayout) rootView.findViewById(R.id.music_container));
        linearLayoutList.add((LinearLayout) rootView.findViewById(R.id.news_container));
        containerLayouts = linearLayoutList.toArray(new LinearLayout[linearLayoutList.size()]);
        linearLayoutList.clear();

        imageLoader = new Thumbnail();
        imageLoader.setSize(context.getResources().getDimensionPixelSize(R.dimen.search_jacket_size));

    }

    public void setListener(OnDataLoadedListener listener) {
        this.listener = listener;
    }

    /**
     * Each call starts a new thread running run(); set the click listener, data listener and
     * artist list first, since the posted refresh reads them.
     */
    public void load() {
        new Thread(this).start();
    }

    @Override
    public void run() {
        // Declared outside the try so the finally block can close any cursor still open if a query
        // or row read throws.
        Cursor albumCursor = null;
        Cursor musicCursor = null;
        Cursor newsCursor = null;

        try {
            List<MediaParcelable> artists;
            // Copies the artist list under the lock so clear() on another thread cannot empty it
            // mid-iteration; after clear() it is null and no query runs.
            synchronized (this) {
                artists = mediaList != null ? new ArrayList<MediaParcelable>(mediaList) : null;
            }
            // When skipped, the posted refresh still runs and binds whatever the item lists hold,
            // which after clear() is nothing, so all groups are hidden.
            if (artists != null) {
                albumCursor = NewsQuery.queryAlbumsWithArgs(context,
                        new String[] {
                                "artist_id", "album_id",
                                "album_artist", "album_title_ja",
                                "album_photo"
                        },
                        null, null, null);
                albumItems = null;
                // An empty or missing cursor leaves albumItems null, and bindSection then hides
                // the album group.
                if (albumCursor != null && albumCursor.getCount() > 0 && albumCursor.moveToFirst()) {
                    albumItems = new ArrayList<AlbumItem>();
                    // Scans the whole cursor once per artist, so items come out grouped by artist
                    // in artist-list order; with artists A and B having 7 and 2 valid albums the
                    // list holds A's first 5 then B's 2.
                    for (MediaParcelable mediaParcelable : artists) {
                        int count = 0;
                        // Rewinds for each artist because the previous artist's scan left the
                        // cursor at the end or at its fifth match.
                        albumCursor.moveToFirst();
                        do {
                            if (TextUtils.equals(mediaParcelable.getMyArtistId(),
                                    albumCursor.getString(
                                            albumCursor
                                                    .getColumnIndex("artist_id")))) {
                                String artistId = albumCursor.getString(albumCursor
                                        .getColumnIndex("artist_id"));
                                String albumId = albumCursor.getString(albumCursor
                                        .getColumnIndex("album_id"));
                                String artistName = albumCursor.getString(albumCursor
                                        .getColumnIndex("album_artist"));
                                String album = albumCursor.getString(albumCursor
                                        .getColumnIndex("album_title_ja"));
                                String photoUrl = albumCursor.getString(albumCursor
                                        .getColumnIndex("album_photo"));
                                // A row missing any of id, album id, artist or title is skipped
                                // and does not count toward the five; the photo may be empty.
                                if (!TextUtils.isEmpty(artistId) && !TextUtils.isEmpty(albumId) &&
                                        !TextUtils.isEmpty(artistName) && !TextUtils.isEmpty(album)) {
                                    AlbumItem albumItem = new AlbumItem();
                                    albumItem.artistId = artistId;
                                    albumItem.albumId = albumId;
                                    albumItem.artistName = artistName;
                                    albumItem.title = album;
                                    albumItem.photoUrl = photoUrl;
                                    albumItems.add(albumItem);
                                    // at most five albums per artist
                                    if (5 == ++count) {
                                        break;
                                    }
                                }
                            }
                        } while (albumCursor.moveToNext());
                    }

                }
                // Closed as soon as its rows are read, before the next query opens.
                if (albumCursor != null) {
                    albumCursor.close();
                }

                musicCursor = NewsQuery.queryMusicsWithArgs(context,
                        new String[] {
                                "artist_id", "music_id",
                                "artist",
                                "music_title_ja", "music_photo"
                        },
                        null, null, null);
                musicItems = null;
                // Same per-artist scan and five-item limit as the albums, over the track cursor.
                if (musicCursor != null && musicCursor.getCount() > 0 && musicCursor.moveToFirst()) {
                    musicItems = new ArrayList<MusicItem>();
                    for (MediaParcelable mediaParcelable : artists) {
                        int count = 0;
                        musicCursor.moveToFirst();
                        do {
                            if (TextUtils.equals(mediaParcelable.getMyArtistId(),
                                    musicCursor.getString(
                                            musicCursor
                                                    .getColumnIndex("artist_id")))) {
                                String artistId = musicCursor.getString(musicCursor
                                        .getColumnIndex("artist_id"));
                                String musicId = musicCursor.getString(musicCursor
                                        .getColumnIndex("music_id"));
                                String title = musicCursor.getString(musicCursor
                                        .getColumnIndex("music_title_ja"));
                                String artistName = musicCursor.getString(musicCursor
                                        .getColumnIndex("artist"));
                                String photoUrl = musicCursor.getString(musicCursor
                                        .getColumnIndex("music_photo"));
                                // Rows need artist id, track id, title and artist name; a missing
                                // photo falls back to the placeholder when bound.
                                if (!TextUtils.isEmpty(artistId) && !TextUtils.isEmpty(musicId) &&
                                        !TextUtils.isEmpty(title) && !TextUtils.isEmpty(artistName)) {
                                    MusicItem musicItem = new MusicItem();
                                    musicItem.artistId = artistId;
                                    musicItem.musicId = musicId;
                                    musicItem.artistName = artistName;
                                    musicItem.title = title;
                                    musicItem.photoUrl = photoUrl;
                                    musicItems.add(musicItem);
                                    // at most five tracks per artist
                                    if (5 == ++count) {
                                        break;
                                    }
                                }
                            }
                        } while (musicCursor.moveToNext());
                    }

                }
                if (musicCursor != null) {
                    musicCursor.close();
                }

                // News rows are all collected in cursor order, with no match against the artist
                // list and no per-artist limit.
                newsCursor = NewsQuery.queryNewsWithArgs(context,
                        new String[] {
                                "artist_id", "news_id",
                                "news_title", "artist_name",
                                "news_description", "news_datetime",
                                "news_photo"
                        },
                        null, null, null);
                newsItems = null;
                if (newsCursor != null && newsCursor.getCount() > 0 && newsCursor.moveToFirst()) {
                    newsItems = new ArrayList<NewsItem>();
                    do {
                        String artistId = newsCursor.getString(newsCursor
                                .getColumnIndex("artist_id"));
                        String news_id = newsCursor.getString(newsCursor
                                .getColumnIndex("news_id"));
                        String news_title = newsCursor.getString(newsCursor
                                .getColumnIndex("news_title"));
                        String artist_name = newsCursor.getString(newsCursor
                                .getColumnIndex("artist_name"));
                        String description = newsCursor.getString(newsCursor
                                .getColumnIndex("news_description"));
                        String photo_url = newsCursor.getString(newsCursor
                                .getColumnIndex("news_photo"));
                        String dateTime = newsCursor.getString(newsCursor
                                .getColumnIndex("news_datetime"));
                        // Only artist id, news id and title are required; a null date later hides
                        // the date line.
                        if (!TextUtils.isEmpty(artistId) && !TextUtils.isEmpty(news_id) &&
                                !TextUtils.isEmpty(news_title)) {
                            NewsItem newsItem = new NewsItem();
                            newsItem.artistId = artistId;
                            newsItem.newsId = news_id;
                            newsItem.title = news_title;
                            // Html.fromHtml turns the stored markup into plain text for the
                            // description.
                            newsItem.description = description != null
                                    ? Html.fromHtml(description).toString() : null;
                            newsItem.artistName = artist_name;
                            newsItem.photoUrl = photo_url;
                            newsItem.dateTime = dateTime;
                            if (newsItems != null) {
                                newsItems.add(newsItem);
                            }
                        }
                    } while (newsCursor.moveToNext());
                }
                if (newsCursor != null) {
                    newsCursor.close();
                }

            }

            // The lists are handed to the main thread here; the refresh runs later, after the
            // cursors are closed.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // A null loader means clear() ran while the queries were in flight; dropping
                    // the lists makes refreshSections() hide every group instead of filling rows
                    // with photos.
                    if (imageLoader == null) {
                        albumItems = null;
                        musicItems = null;
                        newsItems = null;
                    }
                    refreshSections();
                    if (listener != null) {
                        listener.onDataLoaded();
                    }

                }
            });
        } finally {
            // Covers the paths where an exception skips the inline close calls above.
            if (albumCursor != null) {
                albumCursor.close();
            }
            if (musicCursor != null) {
                musicCursor.close();
            }
            if (newsCursor != null) {
                newsCursor.close();
            }

        }
    }

    /**
     * Shares the lock held while run() copies the artist list.
     */
    private synchronized void refreshSections() {
        for (int sectionType : sectionIndices) {
            bindSection(groupLayouts[sectionType],
                    containerLayouts[sectionType],
                    sectionType);
        }
    }

    /**
     * Rebuilds one section from scratch: with 7 items it adds rows for items 0 to 2, then a "more"
     * row; with 2 items it adds two rows and no "more" row; with none it hides the group.
     */
    private void bindSection(LinearLayout groupLayout, LinearLayout containerLayout,
            int sectionType) {

        if (groupLayout != null && containerLayout != null) {
            int listSize = 0;
            switch (sectionType) {
                case 0:
                    listSize = albumItems != null ? albumItems.size() : 0;
                    break;
                case 1:
                    listSize = musicItems != null ? musicItems.size() : 0;
                    break;
                case 2:
                    listSize = newsItems != null ? newsItems.size() : 0;
                    break;
            }

            // The group's existing params are edited and reapplied so only its margins change.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) groupLayout
                    .getLayoutParams();
            // Clearing first keeps a repeated refresh from stacking rows.
            containerLayout.removeAllViews();
            if (listSize > 0) {
                groupLayout.setVisibility(View.VISIBLE);
                // show up to three items, followed by a "more" row if there are more
                int listMaxSize = 3 < listSize ?
                        3 : listSize;
                for (int i = 0; i < listMaxSize; i++) {
                    View view = inflater.inflate(
                            R.layout.include_myartist_list_header_news_item, null, false);
                    // Every row shares one click listener; item rows carry their item object as
                    // tag, so the listener can tell the kinds apart.
                    view.setOnClickListener(clickListener);
                    if (sectionType == 0) {
                        fillAlbumItem(view, albumItems.get(i));
                    } else if (sectionType == 1) {
                        fillMusicItem(view, musicItems.get(i));
                    } else if (sectionType == 2) {
                        fillNewsItem(view, newsItems.get(i));
                    }
                    containerLayout.addView(view);
                }
                // Only lists longer than three get the "more" row, which always lands at child
                // index 3, the index showMoreItems() removes.
                if (3 < listSize) {
                    View view = inflater.inflate(
                            R.layout.include_myartist_list_header_news_item_more, null, false);
                    view.setOnClickListener(clickListener);
                    // Tagged with the section type as an Integer, so a click can be passed on to
                    // showMoreItems().
                    view.setTag(sectionType);
                    containerLayout.addView(view);
                }
                // Side margins stay margin_circuit; the bottom margin is margin_block while the
                // container holds rows.
                int margin = context.getResources().getDimensionPixelSize(R.dimen.margin_circuit);
                if (containerLayout.getChildCount() > 0) {
                    lp.setMargins(margin, 0, margin, context.getResources()
                            .getDimensionPixelSize(R.dimen.margin_block));
                } else {
                    lp.setMargins(margin, 0, margin, 0);
                }
                groupLayout.setLayoutParams(lp);
            } else {
                groupLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Appends one album row to the container and reapplies the group's visibility and margins;
     * showMoreItems() calls it once per remaining album.
     */
    private void bindAlbum(LinearLayout groupLayout, LinearLayout containerLayout, AlbumItem album) {
        if (groupLayout != null && containerLayout != null) {
            groupLayout.setVisibility(View.VISIBLE);
            View view = inflater.inflate(R.layout.include_myartist_list_header_news_item, null,
                    false);
            view.setOnClickListener(clickListener);
            fillAlbumItem(view, album);
            containerLayout.addView(view);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) groupLayout
                    .getLayoutParams();
            int margin = context.getResources().getDimensionPixelSize(R.dimen.margin_circuit);
            if (containerLayout.getChildCount() > 0) {
                lp.setMargins(margin, 0, margin, context.getResources()
                        .getDimensionPixelSize(R.dimen.margin_block));
            } else {
                lp.setMargins(margin, 0, margin, 0);
            }
            groupLayout.setLayoutParams(lp);
        } else {
            groupLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Track counterpart of bindAlbum(), appending one row per call.
     */
    private void bindMusic(LinearLayout groupLayout, LinearLayout containerLayout, MusicItem music) {
        if (groupLayout != null && containerLayout != null) {
            groupLayout.setVisibility(View.VISIBLE);
            View view = inflater.inflate(R.layout.include_myartist_list_header_news_item, null,
                    false);
            view.setOnClickListener(clickListener);
            fillMusicItem(view, music);
            containerLayout.addView(view);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) groupLayout
                    .getLayoutParams();
            int margin = context.getResources().getDimensionPixelSize(R.dimen.margin_circuit);
            if (containerLayout.getChildCount() > 0) {
                lp.setMargins(margin, 0, margin, context.getResources()
                        .getDimensionPixelSize(R.dimen.margin_block));
            } else {
                lp.setMargins(margin, 0, margin, 0);
            }
            groupLayout.setLayoutParams(lp);
        } else {
            groupLayout.setVisibility(View.GONE);
        }

    }

    /**
     * News counterpart of bindAlbum(), appending one row per call.
     */
    private void bindNews(LinearLayout groupLayout, LinearLayout containerLayout, NewsItem news) {
        if (groupLayout != null && containerLayout != null) {
            groupLayout.setVisibility(View.VISIBLE);
            View view = inflater.inflate(R.layout.include_myartist_list_header_news_item, null,
                    false);
            view.setOnClickListener(clickListener);
            fillNewsItem(view, news);
            containerLayout.addView(view);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) groupLayout
                    .getLayoutParams();
            int margin = context.getResources().getDimensionPixelSize(R.dimen.margin_circuit);
            if (containerLayout.getChildCount() > 0) {
                lp.setMargins(margin, 0, margin, context.getResources()
                        .getDimensionPixelSize(R.dimen.margin_block));
            } else {
                lp.setMargins(margin, 0, margin, 0);
            }
            groupLayout.setLayoutParams(lp);
        } else {
            groupLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Fills one row for an album: jacket photo, title, then artist name in the message line, and
     * tags the view with the item.
     */
    private void fillAlbumItem(View view, AlbumItem item) {
        ImageView holig = (ImageView) view.findViewById(R.id.img_photo);
        // The placeholder shows while the photo loads; the decoded placeholder bitmap is also
        // passed to the loader.
        holig.setImageResource(R.drawable.noimg_album);
        if (!TextUtils.isEmpty(item.photoUrl)) {
            imageLoader.display(Uri.parse(item.photoUrl), holig, BitmapFactory.decodeResource(
                    context
                            .getResources(), R.drawable.noimg_album));
        } else {
            holig.setImageResource(R.drawable.noimg_album);
        }
        holig.setBackgroundColor(view.getResources().getColor(R.color.white));
        // Title and artist lines are each held to one line, ending with an ellipsis when too long.
        TextView rig = (TextView) view.findViewById(R.id.text_title);
        rig.setSingleLine(true);
        rig.setMaxLines(1);
        rig.setEllipsize(TruncateAt.END);
        rig.setTextColor(view.getResources().getColor(R.color.font_color_black_selector));
        rig.setText(item.title);
        rig = (TextView) view.findViewById(R.id.text_message);
        rig.setSingleLine(true);
        rig.setMaxLines(1);
        rig.setEllipsize(TruncateAt.END);
        rig.setTextColor(view.getResources().getColor(R.color.font_color_artist_pink));
        rig.setText(item.artistName);
        view.setTag(item);
    }

    /**
     * Same as fillAlbumItem() with the track placeholder; the title line gets no single-line limit
     * here.
     */
    private void fillMusicItem(View view, MusicItem item) {
        ImageView holig = (ImageView) view.findViewById(R.id.img_photo);
        holig.setImageResource(R.drawable.noimg_music);
        if (!TextUtils.isEmpty(item.photoUrl)) {
            imageLoader.display(Uri.parse(item.photoUrl), holig, BitmapFactory.decodeResource(
                    context
                            .getResources(), R.drawable.noimg_music));
        } else {
            holig.setImageResource(R.drawable.noimg_music);
        }
        holig.setBackgroundColor(view.getResources().getColor(R.color.white));
        TextView rig = (TextView) view.findViewById(R.id.text_title);
        rig.setText(item.title);
        rig.setTextColor(view.getResources().getColor(R.color.font_color_black_selector));
        rig = (TextView) view.findViewById(R.id.text_message);
        rig.setSingleLine(true);
        rig.setMaxLines(1);
        rig.setEllipsize(TruncateAt.END);
        rig.setTextColor(view.getResources().getColor(R.color.font_color_artist_pink));
        rig.setText(item.artistName);
        view.setTag(item);
    }

    /**
     * News rows show the timestamp in the title line and the headline in the two-line message
     * line; the loader gets no placeholder bitmap.
     */
    private void fillNewsItem(View view, NewsItem item) {
        ImageView holig = (ImageView) view.findViewById(R.id.img_photo);
        holig.setImageResource(R.drawable.noimg_music);
        if (!TextUtils.isEmpty(item.photoUrl)) {
            imageLoader.display(Uri.parse(item.photoUrl), holig);
        } else {
            holig.setImageResource(R.drawable.noimg_music);
        }

        TextView tempRig = (TextView) view.findViewById(R.id.text_title);
        tempRig.setVisibility(View.VISIBLE);
        tempRig.setTextColor(view.getResources().getColor(R.color.font_color_black_selector));
        // A null timestamp is parsed as an empty string, which throws ParseException and so hides
        // the date line.
        try {
            // Stored as yyyyMMddHHmmss and shown as yyyy/M/d H:mm. For example, "20140305211500"
            // becomes "2014/3/5 21:15". If the value cannot be
            // parsed, the date line is hidden.
            Date date = dateParser.parse(item.dateTime != null ? item.dateTime : "");
            String displayDate = displayFormat.format(date);
            tempRig.setText(displayDate);
        } catch (ParseException e) {
            tempRig.setVisibility(View.GONE);
        }

        // Final so the layout listener below can reach it.
        final TextView rig = (TextView) view.findViewById(R.id.text_message);
        rig.setMaxLines(2);
        rig.setEllipsize(TruncateAt.END);
        rig.setText(item.title);
        // cut the text after the second line and append an ellipsis
        rig.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Before the first layout there are no line offsets; returning keeps the listener
                // registered for the next pass.
                if (rig.getLayout() == null) {
                    return;
                }
                // Removed before setText so the relayout that setText causes does not run this
                // check again.
                rig.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (rig.getLineCount() > 2) {
                    // Offset where the second line ends; if it is 40, characters 0 to 38 are kept
                    // and the ellipsis appended, dropping the second line's last character.
                    int lineEndIndex = rig.getLayout().getLineEnd(1);
                    String text = rig.getText().subSequence(0, lineEndIndex - 1) + "\u2026";
                    rig.setText(text);
                }
            }
        });
        view.setTag(item);
    }

    /**
     * Precondition: bindSection() has added the "more" row for this section, so the container has
     * more than three children and index 3 is that row.
     */
    public void showMoreItems(int sectionType) {

        // replaces the "more" row (index 3) with the remaining items
        switch (sectionType) {
            case 0:
                if (albumItems != null && containerLayouts[sectionType] != null) {
                    containerLayouts[sectionType].removeViewAt(3);
                    // Items 0 to 2 are already shown, so binding starts at index 3; with 7 albums
                    // it appends 4 rows, for 7 in all.
                    for (int i = 3; i < albumItems.size(); i++) {
                        bindAlbum(groupLayouts[sectionType], containerLayouts[sectionType],
                                albumItems.get(i));
                    }
                }
                break;
            case 1:
                if (musicItems != null && containerLayouts[sectionType] != null) {
                    containerLayouts[sectionType].removeViewAt(3);
                    for (int i = 3; i < musicItems.size(); i++) {
                        bindMusic(groupLayouts[sectionType], containerLayouts[sectionType],
                                musicItems.get(i));
                    }
                }
                break;
            case 2:
                if (newsItems != null && containerLayouts[sectionType] != null) {
                    containerLayouts[sectionType].removeViewAt(3);
                    for (int i = 3; i < newsItems.size(); i++) {
                        bindNews(groupLayouts[sectionType], containerLayouts[sectionType],
                                newsItems.get(i));
                    }
                }
                break;
        }
    }

    /**
     * Read when rows are inflated, so set it before load() for it to reach every row.
     */
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Keeps the caller's list itself, so clear() later empties that same list.
     */
    public void setMediaList(List<MediaParcelable> mediaList) {
        this.mediaList = mediaList;
    }

    /**
     * Drops the image cache and all data; a refresh already posted by run() then hides every
     * section.
     */
    public void clear() {
        if (imageLoader != null) {
            imageLoader.clearCache();
        }
        imageLoader = null;
        // Same lock as the snapshot in run(), so a load in flight either copies the full list or
        // sees null.
        synchronized (this) {
            if (mediaList != null) {
                mediaList.clear();
            }
            mediaList = null;
        }
        if (albumItems != null) {
            albumItems.clear();
        }
        if (musicItems != null) {
            musicItems.clear();
        }
        if (newsItems != null) {
            newsItems.clear();
        }
        albumItems = null;
        musicItems = null;
        newsItems = null;
    }

    /**
     * Called on the main thread after every section has been rebuilt.
     */
    public static interface OnDataLoadedListener {

        public void onDataLoaded();
    }

    /**
     * One news row read from the news cursor; description is plain text and dateTime the raw
     * yyyyMMddHHmmss string.
     */
    public static class NewsItem {
        public String artistId;

        public String newsId;

        public String title;

        public String description;

        public String artistName;

        public String photoUrl;

        public String dateTime;
    }

    /**
     * One track row; at most five per artist are collected.
     */
    public static class MusicItem {
        public String artistId;

        public String musicId;

        public String title;

        public String artistName;

        public String photoUrl;
    }

    /**
     * One album row; at most five per artist are collected.
     */
    public static class AlbumItem {
        public String artistId;

        public String albumId;

        public String title;

        public String artistName;

        public String photoUrl;
    }
}
