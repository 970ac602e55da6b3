/*
 * Maps ten store genre keys to display names read from string resources and back, scanning
 * values() in declaration order and returning the first match or null. Several constants share
 * keys and string resources with RankingGenre, but this set carries no rank and includes DRAMA,
 * COMEDY and KIDS, which that one lacks.
 */
package jp.alvono.android.store.util;

import android.content.Context;
import android.text.TextUtils;

import jp.alvono.android.store.R;

public enum StoreGenre {


    GENRE_J_POP("J_POP" , R.string.store_genre_jpop),
    GENRE_ANIME("ANIME" , R.string.store_genre_anime),
    GENRE_DRAMA("DRAMA" , R.string.store_genre_drama_movie_cm),
    GENRE_J_HIPHOP("J_HIP_HOP" , R.string.store_genre_hiphop_j),
    GENRE_J_ROCK("J_ROCK" , R.string.store_genre_rock_j),
    GENRE_W_ALL("W_ALL" , R.string.store_genre_pop_music),
    GENRE_K_POP_ASIA("K_POP_ASIA" , R.string.store_genre_kpop),
    GENRE_BALLAD("BALLAD" , R.string.store_genre_popular_song),
    GENRE_COMEDY("COMEDY" , R.string.store_genre_comedy_se),
    GENRE_KIDS("KIDS" , R.string.store_genre_kids_family);

    private final String genreKey;
    private final int nameResId;

    StoreGenre(String key , int id) {
        genreKey = key;
        nameResId = id;
    }

    public static String getGenreName(Context context , String key) {
        String result = null;
        for (StoreGenre value : values()) {
            if (TextUtils.equals(value.genreKey , key)) {
                result = context.getString(value.nameResId);
                break;
            }
        }
        return result;
    }

    public static String getGenreKey(Context context , String name) {
        String result = null;
        for (StoreGenre value : values()) {
            // Compares against names from the current resources, so null or an unmatched name
            // returns null.
            if (TextUtils.equals(context.getString(value.nameResId) , name)) {
                result = value.genreKey;
                break;
            }
        }
        return result;
    }
}
