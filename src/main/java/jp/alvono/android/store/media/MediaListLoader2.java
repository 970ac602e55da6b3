/*
 * Loads a list of MediaParcelable items for one artist on a loader thread. The items come either
 * from a JSON cache in the default SharedPreferences or from AppFront API requests. The
 * constructor copies the Bundle arguments into fields. loadMediaList then uses the cache when an
 * entry exists under buildCacheKey; otherwise loadArtistMedia searches artists, picks the first
 * qualifying one that yields results, and fetches its albums (flag 20) or two music listings (flag
 * 21). It converts those, drops items already owned, and saves them to the cache. setResult keeps
 * the last delivered list in cachedList so onStartLoading can redeliver it without reloading, and
 * onReset clears it.
 */
package jp.alvono.android.store.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.ArtistListRequest;
import jp.alvono.android.store.conn.appfront.v2.request.ArtistAlbumsRequest;
import jp.alvono.android.store.conn.appfront.v2.request.ArtistMusicsRequest;
import jp.alvono.android.store.conn.appfront.v2.response.AlbumListResponse3;
import jp.alvono.android.store.conn.appfront.v2.response.ArtistSearchResponse;
import jp.alvono.android.store.conn.appfront.v2.response.MusicSearchResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Music2;
import jp.alvono.android.store.util.MediaUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaListLoader2 extends AsyncTaskLoader<List<MediaParcelable>> {
	private static final String TAG = MediaListLoader2.class.getSimpleName();
	/**
	 * Name used as the search query and matched against artist names; also part of the cache key.
	 */
	private String keyParam1;
	/**
	 * When set, the artist search uses it alone and every qualifying artist counts as matched
	 * without comparing names.
	 */
	private String keyParam2;
	/**
	 * Read only by buildCacheKey, so it only separates cache entries.
	 */
	private String keyParam3;
	/**
	 * Passed to MediaFileRemover.findOwnedMedia to list owned media for filterOutOwned.
	 */
	private String keyParam4;
	/**
	 * 20 loads albums, 21 loads music; any other value, including the default -1, makes
	 * loadMediaList return null.
	 */
	private int targetFlag;
	/**
	 * Fallback owned list from the Bundle, used by filterOutOwned when the lookup through
	 * keyParam4 yields nothing.
	 */
	private ArrayList<MediaParcelable> loadedMusicData;
	/**
	 * Last result accepted by setResult, redelivered by onStartLoading and cleared on reset.
	 */
	private List<MediaParcelable> cachedList;
	private Context context;

	@Override
	public void deliverResult(List<MediaParcelable> result) {
		// Routing through setResult stores each background result in cachedList before delivering
		// it.
		setResult(result);
	}

	@Override
	public List<MediaParcelable> loadInBackground() {
		return loadMediaList();
	}

	@Override
	public void onCanceled(List<MediaParcelable> result) {
		cancelResult(result);
	}

	public MediaListLoader2(Context context, Bundle args) {
		super(context);
		targetFlag = args.getInt("target_flag", -1);
		keyParam1 = args.getString("key_param_1");
		keyParam2 = args.getString("key_param_2");
		keyParam3 = args.getString("key_param_3");
		keyParam4 = args.getString("key_param_4");
		loadedMusicData = args.getParcelableArrayList("key_load_music_data");
		this.context = context;
	}

	/**
	 * Returns null when both keyParam1 and keyParam2 are empty or targetFlag is neither 20 nor 21.
	 * A stored cache entry takes priority over any network request.
	 */
	public List<MediaParcelable> loadMediaList() {
		List<MediaParcelable> mediaList = null;
		Context context = getContext();
		if (!TextUtils.isEmpty(keyParam1) || !TextUtils.isEmpty(keyParam2)) {
			switch (targetFlag) {
				case 20:
				case 21:
					if (hasCachedMedia()) {
						mediaList = loadCachedMedia();
					} else {
						mediaList = loadArtistMedia(context);
					}
					break;
			}
		}
		return mediaList;
	}

	/**
	 * Returns null when no artist qualifies. It may instead return an empty list when the last
	 * album conversion left nothing after filtering.
	 */
	private List<MediaParcelable> loadArtistMedia(Context context){
		List<MediaParcelable> fetchedSellersList = null;
		List<MediaParcelable> fetchedList = null;
		ArtistListRequest mRequestEvent;
		if (!TextUtils.isEmpty(keyParam2)) {
			mRequestEvent = new ArtistListRequest(context, keyParam2);
			mRequestEvent.setTarget(this.context.getString(R.string.target_alvono));
		} else {
			mRequestEvent = new ArtistListRequest(context, keyParam1, 0, 1);
			mRequestEvent.setTarget(this.context.getString(R.string.target_alvono));
		}
		// The response type is checked rather than assumed, so an error result simply leaves
		// fetchedList null.
		ApiResult result = AppFrontApiHelper.request(context, mRequestEvent);
		if (result instanceof ArtistSearchResponse) {
			ArtistSearchResponse response = (ArtistSearchResponse)result;
			List<Artist2> artistList = response.getArtists();
			if (artistList != null && artistList.size() > 0) {
				boolean isArtistMatched = false;
				for (Artist2 artist2 : artistList) {
					// Reset for each artist so that a match from an earlier artist never carries
					// over.
					isArtistMatched = false;
					// An artist qualifies only if its exceptionalArtistFlag is the text "false" in
					// any case and its holds include "SINGLE" or "HIRES_SINGLE".
					if("false".equalsIgnoreCase(artist2.exceptionalArtistFlag) && artist2.holds != null && (Arrays.asList(artist2.holds.toArray()).contains("SINGLE") || Arrays.asList(artist2.holds.toArray()).contains("HIRES_SINGLE"))){
						String artistNameQuery = keyParam1;
						// Without an artist id, the artist must match the queried name in one of its spellings
						if (TextUtils.isEmpty(keyParam2)) {
							if (artist2.name != null) {
								String artistNameJa = artist2.name.get("ja");
								String artistNameEn = artist2.name.get("en");
								String artistNameKana = artist2.name.get("kana");
								String artistNameJaNorm = MediaUtils.normalizeKey(artistNameJa, false);
								String artistNameEnNorm = MediaUtils.normalizeKey(artistNameEn, false);
								String artistNameKanaNorm = MediaUtils.normalizeKey(artistNameKana, false);
								// The query is normalized both ways normalizeKey offers, and the
								// artist's ja, en and kana names are each compared with both
								// forms. Any exact equality counts as a match.
								String[] keySetToCheck = new String[]{
									MediaUtils.normalizeKey(artistNameQuery, false),
									MediaUtils.normalizeKey(artistNameQuery, true)
								};
								for (String key : keySetToCheck) {
									if (TextUtils.equals(artistNameJaNorm, key)) {
										isArtistMatched = true;
										break;
									}
									if (TextUtils.equals(artistNameEnNorm, key)) {
										isArtistMatched = true;
										break;
									}
									if (TextUtils.equals(artistNameKanaNorm, key)) {
										isArtistMatched = true;
										break;
									}
								}
							}
						} else {
							isArtistMatched = true;
						}
						if (isArtistMatched && !TextUtils.isEmpty(artist2.id)) {
							// Flag 20 requests albums. Any other flag reaching here (only 21,
							// given loadMediaList) requests music.
							if(targetFlag == 20) {
								ArtistAlbumsRequest r = new ArtistAlbumsRequest(context, artist2.id, null, 0, 100);
								r.addAffiliate("5099010086");
								ApiResult result1 = AppFrontApiHelper.request(context, r);
								if (result1 instanceof AlbumListResponse3) {
									AlbumListResponse3 response1 = (AlbumListResponse3)result1;
									List<Album2> data = response1.getAlbums();
									if (data != null) {
										fetchedList = convertAlbums(data, artist2.id);
										if(fetchedList.size()>0) {
											saveCachedMedia(fetchedList);
											// Leaves the artist loop at the first artist whose
											// albums survive filtering. If nothing survives, the
											// next qualifying artist is tried.
											break;
										}
									}
								}
							} else {
								// Starts empty so that the size checks below still work when the
								// first request fails.
								List<MediaParcelable> freeMusicList = new ArrayList<MediaParcelable>();
								ArtistMusicsRequest r = new ArtistMusicsRequest(context, artist2.id, null, null, 0, 100);
								r.addAffiliate("5099010087");
								ApiResult result1 = AppFrontApiHelper.request(context, r);
								if (result1 instanceof MusicSearchResponse) {
									MusicSearchResponse response1 = (MusicSearchResponse)result1;
									List<Music2> data = response1.getMusics();
									if (data != null) {
										// The final true marks these as promotion items, giving
										// them the -3/-4 types and no DRM flag in filtering.
										freeMusicList = convertMusic(data, artist2.id, artist2.name != null ? artist2.name.get("ja") : "", true);
									}
								}
								fetchedSellersList = new ArrayList<MediaParcelable>();
								// The second listing passes "seller" and is converted without the
								// promotion flag, so its items get -6/-7.
								ArtistMusicsRequest r2 = new ArtistMusicsRequest(context, artist2.id, null, "seller", 0, 100);
								r2.addAffiliate("5099010087");
								ApiResult result2 = AppFrontApiHelper.request(context, r2);
								if (result2 instanceof MusicSearchResponse) {
									MusicSearchResponse response2 = (MusicSearchResponse)result2;
									List<Music2> data2 = response2.getMusics();
									if (data2 != null) {
										fetchedSellersList = convertMusic(data2, artist2.id, artist2.name != null ? artist2.name.get("ja") : "");
									}
								}
								// Both lists are merged only when both are non-empty; otherwise
								// the non-empty one is cached alone. When both are empty, the loop
								// moves on to the next artist.
								if (freeMusicList.size() > 0 && fetchedSellersList.size() > 0) {
									fetchedList = mergeMedia(freeMusicList, fetchedSellersList);
									if(fetchedList.size()>0) {
										saveCachedMedia(fetchedList);
										break;
									}
								} else if (freeMusicList.size() > 0 && fetchedSellersList.size() == 0) {
									saveCachedMedia(freeMusicList);
									fetchedList = freeMusicList;
									break;
								} else if (fetchedSellersList.size() > 0 && freeMusicList.size() == 0) {
									saveCachedMedia(fetchedSellersList);
									fetchedList = fetchedSellersList;
									break;
								}
							}
						}
					}
				}
			}
		}
		return fetchedList;
	}

	/**
	 * Matches by title only: an item is dropped when its title equals, ignoring case, the album
	 * name or the title of any owned item. For example, a title "Blue" is dropped by an owned
	 * album named "blue". When either list is empty, the input list is returned unchanged and
	 * keeps its types.
	 */
	public List<MediaParcelable> filterOutOwned(List<MediaParcelable> mediaList, boolean isIncludeDrm) {
		List<MediaParcelable> mediaListUnowned = mediaList;
		List<MediaParcelable> ownedMediaList = new ArrayList<MediaParcelable>();
		
		if (keyParam4 != null && !TextUtils.isEmpty(keyParam4)) {
			ownedMediaList.addAll(MediaFileRemover.findOwnedMedia(getContext(), keyParam4));
		}
		if (ownedMediaList.size() == 0) {
			// The Bundle list is used only when the keyParam4 lookup found nothing or was skipped.
			ownedMediaList.addAll(loadedMusicData);
		}
		if (mediaListUnowned != null && mediaListUnowned.size() > 0 && ownedMediaList != null && ownedMediaList.size() > 0) {
			List<MediaParcelable> mediaListUnownedTemp = new ArrayList<MediaParcelable>();

			for (MediaParcelable media : mediaListUnowned) {
				boolean isOwned = false;
				for (MediaParcelable ownedMedia : ownedMediaList) {
					if (media.getTitle().equalsIgnoreCase(ownedMedia.getAlbumName()) || media.getTitle().equalsIgnoreCase(ownedMedia.getTitle())) {
						isOwned = true;
						break;
					}
				}
				if (isOwned == false) {
					mediaListUnownedTemp.add(media);
				}
			}

			if (mediaListUnownedTemp.size() > 0) {
				// Reapplies the first-item and later-item types so that the first surviving item
				// gets the first-item type.
				assignMediaTypes(mediaListUnownedTemp, isIncludeDrm); 
			}
			mediaListUnowned = mediaListUnownedTemp;
		}
		return mediaListUnowned;
	}

	/**
	 * Removes from fetchedSellersList every item matching one of the first three free items on
	 * artist id, title and music id, all ignoring case. For example, with 5 free items, only free
	 * items 0 to 2 are checked. Free items come first in the result.
	 */
	public List<MediaParcelable> mergeMedia(List<MediaParcelable> freeMusicList, List<MediaParcelable> fetchedSellersList) {
		List<MediaParcelable> mergedList = new ArrayList<MediaParcelable>();
		
		for (int i = 0; i < (freeMusicList.size() < 3 ? freeMusicList.size() : 3); i++) {
			MediaParcelable mediaParcelableFree = freeMusicList.get(i);
			Iterator<MediaParcelable> iterator = fetchedSellersList.iterator();
			while (iterator.hasNext()) {
				MediaParcelable mediaParcelableSeller = iterator.next();
				if (mediaParcelableFree.getRcArtistId().equalsIgnoreCase(mediaParcelableSeller.getRcArtistId()) && mediaParcelableFree.getTitle().equalsIgnoreCase(mediaParcelableSeller.getTitle())) {
					if (mediaParcelableFree.getRcMusicId().equalsIgnoreCase(mediaParcelableSeller.getRcMusicId())) {
						iterator.remove();
					}
				}
			}
		}
		
		// Types are reassigned after removal so that each list again has exactly one first-item
		// type at index 0.
		assignMediaTypes(freeMusicList, false);
		mergedList.addAll(freeMusicList);
		assignMediaTypes(fetchedSellersList, true);
		mergedList.addAll(fetchedSellersList);
		
		return mergedList;
	}
	
	/**
	 * The first element gets -3, or -6 when isMixed, and every later element gets -4, or -7 when
	 * isMixed. An empty or null list is left alone.
	 */
	public void assignMediaTypes(List<MediaParcelable> list, boolean isMixed) {
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				MediaParcelable mediaParcelable = list.get(i);
				if (i == 0) { 
					mediaParcelable.setMediaype(isMixed ? -6 : -3);
				} else {
					mediaParcelable.setMediaype(isMixed ? -7 : -4);
				}
			}
		}
	}

	private List<MediaParcelable> convertAlbums(List<Album2> response, String artistId) {
		List<MediaParcelable> list = new ArrayList<MediaParcelable>();
		MediaParcelable mediaParcerable;
		for (int i = 0; i < response.size(); i ++) {
			Album2 album = response.get(i);
			if (album != null) {
				mediaParcerable = new MediaParcelable();
				
				// The type follows the index in the response, so it is set even for entries
				// skipped below for lacking a title.
				if (i == 0) { 
					mediaParcerable.setMediaype(-3);
				} else {
					mediaParcerable.setMediaype(-4);
				}
				
				if (album.title != null) {
					// Only the "ja" title is taken. An album with no title map is skipped
					// entirely.
					mediaParcerable.setTitle(album.title.get("ja"));
				} else {
					continue;
				}
					mediaParcerable.setArtistName(album.artistName);
					mediaParcerable.setRcAlbumId(album.id);
					if (album.artist != null) {
						mediaParcerable.setRcArtistId(album.artist.id);
					} else {
						// Falls back to the artist that was searched when the album carries no
						// artist object.
						mediaParcerable.setRcArtistId(artistId);
					}
					if (album.link != null) {
						mediaParcerable.setImageUrl(album.link.get("photo"));
					}
					if (album.type != null) {
						mediaParcerable.setHires(album.type.equals("HIRES_ALBUM"));
					}
					list.add(mediaParcerable);
			}
		}
		// Passing false gives any survivors the -3/-4 types.
		return filterOutOwned(list, false);
	}

	private List<MediaParcelable> convertMusic(List<Music2> response, String artistId, String artistName) {
		// Defaults to non-promotion, so items get -6/-7 and filtering runs with DRM included.
		return convertMusic(response, artistId, artistName, false);
	}
	
	private List<MediaParcelable> convertMusic(List<Music2> response, String artistId, String artistName, boolean isPromotion) {
		List<MediaParcelable> list = new ArrayList<MediaParcelable>();
		MediaParcelable mediaParcerable;

		for (int i = 0; i < response.size(); i ++) {
			Music2 music = response.get(i);
			if (music != null) {
				mediaParcerable = new MediaParcelable();
				
				if (i == 0) { 
					mediaParcerable.setMediaype(isPromotion ? -3 : -6);
				} else {
					mediaParcerable.setMediaype(isPromotion ? -4 : -7);
				}
				
				if (music.title != null) {
					mediaParcerable.setTitle(music.title.get("ja"));
				} else {
					continue;
				}
					mediaParcerable.setRcMusicId(music.id);
					if (music.artist != null) {
						mediaParcerable.setRcArtistId(music.artist.id);
						mediaParcerable.setArtistName(music.artist.name != null ? music.artist.name.get("ja") : "");
					} else {
						mediaParcerable.setRcArtistId(artistId);
						mediaParcerable.setArtistName(artistName);
					}
					if (music.link != null) {
						mediaParcerable.setImageUrl(music.link.get("photo"));
					}
					// Hi-res is decided by the first holds entry alone being "HIRES_SINGLE".
					if (music.holds != null && music.holds.size() > 0 && music.holds.get(0) != null) {
						mediaParcerable.setHires(music.holds.get(0).equals("HIRES_SINGLE"));
					}
					list.add(mediaParcerable);
			}
		}
		// Promotion items are filtered with DRM excluded (types -3/-4), and all other items with
		// DRM included (-6/-7), matching the types set above.
		return filterOutOwned(list, !isPromotion);
	}

	/**
	 * An entry counts as present when the stored string under the key is non-empty.
	 */
	public boolean hasCachedMedia() {
		String key = this.buildCacheKey();
		if (key == null || TextUtils.isEmpty(key)) {
			return false;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		return !TextUtils.isEmpty(prefs.getString(key, ""));
	}

	/**
	 * Returns an empty list when there is no key or entry. A JSONException stops parsing and keeps
	 * the items read so far. Cached items were filtered for ownership when saved and are not
	 * filtered again here.
	 */
	public List<MediaParcelable> loadCachedMedia() {
		List<MediaParcelable> fetchedList = new ArrayList<MediaParcelable>();
		String key = this.buildCacheKey();
		if(key == null || TextUtils.isEmpty(key)) {
			return fetchedList;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		String cachedData = prefs.getString(key, "");
		if(!TextUtils.isEmpty(cachedData)) {
			try {
				JSONArray arr = new JSONArray(cachedData);
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);
					MediaParcelable mediaParcelable = new MediaParcelable();
					// media_type is stored as an int, and optString returns it as text, for
					// example "-3", before parsing.
					mediaParcelable.setMediaype(Integer.parseInt(obj.optString("media_type")));
					mediaParcelable.setTitle(obj.optString("title"));
					mediaParcelable.setArtistName(obj.optString("artist_name"));
					mediaParcelable.setRcTrackId(obj.optString("track_id"));
					mediaParcelable.setRcArtistId(obj.optString("artist_id"));
					mediaParcelable.setRcAlbumId(obj.optString("album_id"));
					mediaParcelable.setRcMusicId(obj.optString("music_id"));
					mediaParcelable.setImageUrl(obj.optString("image_url"));
					mediaParcelable.setHires(obj.optBoolean("is_hires"));
					fetchedList.add(mediaParcelable);
				}
			} catch (JSONException e) {
				/* do nothing */
			}
		}
		return fetchedList;
	}

	/**
	 * Null items are skipped, and empty text fields are stored as "". The write is skipped when
	 * the key cannot be built, and an empty or null list writes nothing.
	 */
	public void saveCachedMedia(List<MediaParcelable> fetchedList) {
		if(fetchedList != null && fetchedList.size() > 0) {
			try {
				JSONArray jsonArray = new JSONArray();
				for (MediaParcelable m : fetchedList) {
					if(m != null) {
						JSONObject obj = new JSONObject();
						obj.put("media_type", m.getMediaType());
						obj.put("title", !TextUtils.isEmpty(m.getTitle()) ? m.getTitle(): "");
						obj.put("artist_name", !TextUtils.isEmpty(m.getArtistName()) ? m.getArtistName(): "");
						obj.put("track_id", !TextUtils.isEmpty(m.getRcTrackId()) ? m.getRcTrackId(): "");
						obj.put("album_id", !TextUtils.isEmpty(m.getRcAlbumId()) ? m.getRcAlbumId(): "");
						obj.put("music_id", !TextUtils.isEmpty(m.getRcMusicId()) ? m.getRcMusicId(): "");
						// Stored as is, so a null id leaves the key out and loadCachedMedia reads
						// it back as "".
						obj.put("artist_id", m.getRcArtistId());
						obj.put("image_url", !TextUtils.isEmpty(m.getImageUrl()) ? m.getImageUrl(): "");
						obj.put("is_hires", m.isHires());

						jsonArray.put(obj);
					}
				}
				String key = this.buildCacheKey();
				if(key != null && !TextUtils.isEmpty(key)) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(key, jsonArray.toString());
					// commit writes synchronously, which this loader thread can afford.
					editor.commit();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds prefix_param1_param2_param3 with each part URL-encoded and null treated as "". For
	 * example, flag 21 with keyParam1 "A B" and the rest null gives "album_A+B__". The result is
	 * null only if encoding throws.
	 */
	public String buildCacheKey() {
		String prefix = "album";
		String cacheKey = null;
		try {
			if(targetFlag == 20) {
				prefix = "artist";
			}
			cacheKey = String.format("%s_%s_%s_%s",
					prefix,
					URLEncoder.encode(keyParam1 != null ? keyParam1 : "", "UTF-8"),
					URLEncoder.encode(keyParam2 != null ? keyParam2 : "", "UTF-8"),
					URLEncoder.encode(keyParam3 != null ? keyParam3 : "", "UTF-8"));
		} catch (Exception e) {
			/* do nothing */
		}
		return cacheKey;
	}
	
	/**
	 * After a reset the data is dropped and nothing is delivered. Otherwise it is kept, and
	 * delivered only while the loader is started.
	 */
	public void setResult(List<MediaParcelable> data) {
		if (isReset()) {
            if (cachedList != null) {
            	cachedList = null;
            }
            return;
        }
		cachedList = data;
		if (isStarted()) {
			super.deliverResult(data);
        }
	}

	@Override
	protected void onStartLoading() {
		// A kept result is redelivered at once; a new load runs only when nothing is kept.
		if (cachedList != null) {
        	setResult(cachedList);
        } else {
        	forceLoad();
        }
	}
	
	@Override
	protected void onStopLoading() {
		super.onStopLoading();
		// Cancels any running background load when the loader stops.
		cancelLoad();
	}
	
	public void cancelResult(List<MediaParcelable> mediaParcels) {
		super.onCanceled(mediaParcels);
	}
	
	@Override
	protected void onReset() {
		super.onReset();
		// Stops any running load before the kept result is dropped.
		onStopLoading();
		if (cachedList != null) {
			cachedList = null;
		}
	}
}
