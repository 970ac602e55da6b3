package jp.alvono.android.store.util;

/**
 * ホームのマイアーティスト情報キーを定義する
 * 
 */
public interface HomeMyArtistKeys {
    /** マイアーティスト情報キー一覧 */
    String[] HOME_MYARTIST_KEYS = {
        "key_home_myartist_info_1",
        "key_home_myartist_info_2",
        "key_home_myartist_info_3",
        "key_home_myartist_info_4",
        "key_home_myartist_info_5",
        "key_home_myartist_info_6",
        "key_home_myartist_info_7",
        "key_home_myartist_info_8",
    };
  }
