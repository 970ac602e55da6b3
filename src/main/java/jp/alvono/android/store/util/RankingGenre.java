/*
 * Maps each ranking genre among three forms: a key string, a display name read from string
 * resources, and an integer rank. Every lookup walks values() in declaration order and stops at
 * the first match, returning null (or a default rank) when nothing matches. Ranks run 0 to 14 in
 * declaration order.
 */
package jp.alvono.android.store.util;

import android.content.Context;
import android.text.TextUtils;

import jp.alvono.android.store.R;

public enum RankingGenre {

    GENRE_ALL("ALL" , R.string.store_genre_cosmetic_general_rankings , 0),
    GENRE_J_POP("J_POP" , R.string.store_genre_jpop , 1),
    GENRE_ANIME("ANIME" , R.string.store_genre_anime , 2),
    GENRE_J_HIP_HOP("J_HIP_HOP" , R.string.store_genre_hiphop_j , 3),
    GENRE_J_ROCK("J_ROCK" , R.string.store_genre_rock_j , 4),
    GENRE_J_DANCE("J_DANCE" , R.string.store_genre_dance_j , 5),
    GENRE_W_ALL("W_ALL" , R.string.store_genre_pop_music , 6),
    GENRE_W_POP("W_POP" , R.string.store_genre_pop , 7),
    GENRE_W_HIP_HOP("W_HIP_HOP" , R.string.store_genre_pop_hiphop , 8),
    GENRE_W_ROCK("W_ROCK" , R.string.store_genre_pop_rock , 9),
    GENRE_W_DANCE("W_DANCE" , R.string.store_genre_pop_dance , 10),
    GENRE_K_POP_ASIA("K_POP_ASIA" , R.string.store_genre_kpop , 11),
    GENRE_BALLAD("BALLAD" ,R.string.store_genre_popular_song , 12),
    GENRE_JAZZ("JAZZ" , R.string.store_genre_jazz , 13),
    GENRE_CLASSIC("CLASSIC" , R.string.store_genre_classic , 14);

    private final String genreKey;
    private final int nameResId;
    private final int rank;

    RankingGenre(String key , int id , int rank1) {
        genreKey = key;
        nameResId = id;
        rank = rank1;
    }

    public static String getGenreName(Context context , String key) {
        String result = null;
        for (RankingGenre value : values()) {
            if (TextUtils.equals(value.genreKey , key)) {
                result = context.getString(value.nameResId);
                break;
            }
        }
        return result;
    }

    public static String getGenreKey(Context context , String name) {
        String result = null;
        for (RankingGenre value : values()) {
            // Compares against names from the current resource configuration, so a name taken
            // under another locale finds nothing and yields null.
            if (TextUtils.equals(context.getString(value.nameResId) , name)) {
                result = value.genreKey;
                break;
            }
        }
        return result;
    }

    public static int getRankByKey(String key) {
        // An unknown or null key yields 1, which is also the rank of GENRE_J_POP, so this result
        // alone can't tell the two apart.
        int result = 1;
        for (RankingGenre value : values()) {
            if (TextUtils.equals(value.genreKey , key)) {
                result = value.rank;
                break;
            }
        }
        return result;
    }

    /**
     * Any rank outside 0 to 14 returns null.
     */
    public static String getGenreKeyByRank(int rankId) {
        String result = null;
        for (RankingGenre value : values()) {
            if (value.rank == rankId) {
                result = value.genreKey;
                break;
            }
        }
        return result;
    }
}
