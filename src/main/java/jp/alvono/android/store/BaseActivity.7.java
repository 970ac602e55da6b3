package jp.alvono.android.store;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import java.util.List;
import jp.alvono.android.store.fragment.MyArtistRegisterDialogFragment;
import jp.alvono.android.store.fragment.StoreAlbumFragment;
import jp.alvono.android.store.fragment.StoreGenrePushFragment;
import jp.alvono.android.store.fragment.StoreGenreRankingFragment;
import jp.alvono.android.store.fragment.StoreTrackFragment;

// Maps store page URIs to the codes and labels used for screen and tracking reporting.
public class BaseActivity extends SherlockFragmentActivity implements View.OnClickListener,
		MyArtistRegisterDialogFragment.MyArtistRegisterListener {
	protected boolean stateFlag = false;

	/**
	 * Builds the screen category as "view_" plus a page name. Example: a music host gives "view_"
	 * + StoreTrackFragment.TAG. A host or path that matches no branch still returns "view_".
	 */
	private String getEventCategory(Uri uri) {
		String host = uri.getHost();
		List<String> segments = uri.getPathSegments();
		String query = uri.getQuery();
		StringBuilder target = new StringBuilder();
		target.append("_");
		// The URI must have a host. A null host throws here before any branch is tried.
		if (host.equals(getString(R.string.host_megaplus_artist))) {
			if (segments.size() > 0) {
				if (segments.contains(getString(R.string.external_artist_music))) {
					target.append("StoreArtistMusicFragment");
				} else if (segments.contains(getString(R.string.external_artist_album))) {
					target.append("StoreArtistAlbumFragment");
				} else if (segments.contains(getString(R.string.external_artist_relation))) {
					target.append("StoreRelatedArtistFragment");
				} else {
					target.append("StoreArtistPickupFragment");
				}
			}
		} else if (host.equals(getString(R.string.host_megaplus_genre))) {
			if (segments.size() > 0) {
				target.append(StoreGenrePushFragment.TAG);
				target.append("_");
				target.append(segments.get(0));
			} else {
				target.append("StoreGenreFragment");
			}
		} else if (host.equals(getString(R.string.host_megaplus_genreranking))) {
			if (segments.size() > 0) {
				// Once any segment is present, at least two are expected; the result is
				// "view_<TAG>_<first>_<second>".
				target.append(StoreGenreRankingFragment.TAG);
				target.append("_");
				target.append(segments.get(0));
				target.append("_");
				target.append(segments.get(1));
			}
		} else if (host.equals(getString(R.string.host_megaplus_music))) {
			target.append(StoreTrackFragment.TAG);
		} else if (host.equals(getString(R.string.host_megaplus_album))) {
			target.append(StoreAlbumFragment.TAG);
		} else if (host.equals(getString(R.string.host_megaplus_special))) {
			// Only the first segment is tested. An empty path, or a first segment equal to one of
			// the five listed special strings, goes to StorePushFragment. Any other first segment
			// goes to StoreSpecialFragment. getEventLabel gives those same five strings fixed
			// labels.
			if (segments.size() > 0 && (!getString(R.string.special_1001).equals(segments.get(0))) && (!getString(R.string.special_1005).equals(segments.get(0)))
					&& (!getString(R.string.special_1136).equals(segments.get(0))) && (!getString(R.string.special_11207827).equals(segments.get(0)))
					&& (!getString(R.string.special_1002).equals(segments.get(0)))) {
				target.append("StoreSpecialFragment");
			} else {
				target.append("StorePushFragment");
			}
		} else if (host.equals(getString(R.string.host_megaplus_ranking))) {
			if (segments.size() > 0) {
				target.append("StoreRankingFragment");
				target.append("_");
				// The second segment, not the first, names the ranking, so a non-empty path is
				// expected to have two or more segments.
				target.append(segments.get(1));
			}
		} else if (host.equals(getString(R.string.host_megaplus_search))) {
			if (segments.size() > 0) {
				if (segments.get(0).equals(getString(R.string.external_search_music_type)) && !TextUtils.isEmpty(query)) {
					target.append("StoreSearchFragment");
					target.append("_");
					// This is a substring test on the raw query string, not a check for a
					// parameter name. When it fails, the lowercased free-word condition string
					// stands in for the target value.
					if (!query.contains(getString(R.string.external_search_target_param))) {
						target.append(getString(R.string.external_search_freeword_condition).toLowerCase());
					} else {
						target.append(uri.getQueryParameter(getString(R.string.external_search_target_param)).toLowerCase());
					}
				} else if (segments.get(0).equals(getString(R.string.external_search_artist_type))) {
					target.append("StoreSearchFragment");
					target.append("_");
					target.append(segments.get(0));
				} else if (segments.get(0).equals(getString(R.string.external_search_album_type))) {
					target.append("StoreSearchFragment");
					target.append("_");
					target.append(segments.get(0));
				}
			}
		} else if (host.equals(getString(R.string.host_megaplus_top))) {
			target.append("StorePickUpWebFragment");
		}
		// The "view" prefix is added last; every target already begins with "_", so the two join
		// as "view_<name>".
		StringBuilder sb = new StringBuilder();
		sb.append("view");
		sb.append(target.toString());
		return sb.toString();
	}

	/**
	 * アクションラベルを取得します。<br>
	 * 
	 * @param uri
	 *            URI
	 * @return ラベル
	 */
	private String getEventLabel(Uri uri) {
		String host = uri.getHost();
		List<String> segments = uri.getPathSegments();
		String query = uri.getQuery();
		StringBuilder sb = new StringBuilder();
		if (host.equals(getString(R.string.host_megaplus_artist))) {
			if (segments.size() > 0) {
				sb.append(segments.get(0));
				if (segments.contains(getString(R.string.external_artist_music))) {
					sb.append("_");
					// A null query gives "<first>_all_new". With a query, the first matching type
					// wins in the order single, video, chaku uta, voice, ringer. Example: a single
					// type with no sort gives "<first>_single_none_new".
					if (query != null) {
						if (query.contains(getString(R.string.external_artist_music_single_type))) {
							sb.append("single");
							sb.append("_");
							sb.append("none");
						} else if (query.contains(getString(R.string.external_artist_music_video_type))) {
							sb.append("video");
							sb.append("_");
							sb.append("none");
						} else if (query.contains(getString(R.string.external_artist_music_chaku_uta_type))) {
							sb.append("ringtone");
							sb.append("_");
							sb.append("none");
						} else if (query.contains(getString(R.string.external_artist_music_voice_type))) {
							sb.append("voice");
							sb.append("_");
							sb.append("none");
						} else if (query.contains(getString(R.string.external_artist_music_ringer_type))) {
							sb.append("rbt");
							sb.append("_");
							sb.append("none");
						} else {
							sb.append("all");
						}
						sb.append("_");
						// Sort is appended after the type part; popular is checked before
						// alphabet, and anything else counts as new.
						if (query.contains(getString(R.string.external_artist_music_popular_sort))) {
							sb.append("favorite");
						} else if (query.contains(getString(R.string.external_artist_music_alphabet_sort))) {
							sb.append("sgasc");
						} else {
							sb.append("new");
						}
					} else {
						sb.append("all");
						sb.append("_");
						sb.append("new");
					}

				} else if (segments.contains(getString(R.string.external_artist_album))) {
					sb.append("_");
					if (query != null && query.contains(getString(R.string.external_artist_album_alphabet_sort))) {
						sb.append("asc");
					} else {
						sb.append("new");
					}
				} else if (segments.contains(getString(R.string.external_artist_relation))) {
					return "";
				}
			}
		} else if (host.equals(getString(R.string.host_megaplus_genre))) {
			return "";
		} else if (host.equals(getString(R.string.host_megaplus_genreranking))) {
			return "";
		} else if (host.equals(getString(R.string.host_megaplus_music))) {
			if (segments.size() > 0) {
				sb.append(segments.get(0));
				sb.append("_");
				// One segment gives "<first>_all". Any segment equal to "uta" gives "ringtone"
				// ahead of the raw second segment.
				if (segments.size() < 2) {
					sb.append("all");
				} else if (segments.contains("uta")) {
					sb.append("ringtone");
				} else {
					sb.append(segments.get(1));
				}
			}
		} else if (host.equals(getString(R.string.host_megaplus_album))) {
			if (segments.size() > 0) {
				sb.append(segments.get(0));
				sb.append("_");
				sb.append(getString(R.string.external_artist_album));
			}
		} else if (host.equals(getString(R.string.host_megaplus_special))) {
			if (segments.size() > 0) {
				// Unlike getEventCategory, which looks only at the first segment, these checks
				// match the special strings anywhere in the path. An unmatched path falls back to
				// the first segment itself.
				if (segments.contains(getString(R.string.special_1001))) {
					sb.append("single");
				} else if (segments.contains(getString(R.string.special_1005))) {
					sb.append("album");
				} else if (segments.contains(getString(R.string.special_1136))) {
					sb.append("video");
				} else if (segments.contains(getString(R.string.special_11207827))) {
					sb.append("ringtone");
				} else if (segments.contains(getString(R.string.special_1002))) {
					sb.append("rbt");
				} else {
					sb.append(segments.get(0));
				}
			}
		} else if (host.equals(getString(R.string.host_megaplus_ranking))) {
			if (segments.size() > 0) {
				// "uta" anywhere in the path overrides the first segment as the label.
				if (segments.contains("uta")) {
					sb.append("ringtone");
				} else {
					sb.append(segments.get(0));
				}
			}
		} else if (host.equals(getString(R.string.host_megaplus_search))) {
			if (segments.size() > 0) {
				if (segments.get(0).equals(getString(R.string.external_search_music_type)) && !TextUtils.isEmpty(query)) {
					// The type label is the lowercased query value. Without the type parameter it
					// is "all".
					if (query.contains(getString(R.string.external_search_type_param))) {
						sb.append(uri.getQueryParameter(getString(R.string.external_search_type_param)).toLowerCase());
					} else {
						sb.append("all");
					}
				} else if (segments.get(0).equals(getString(R.string.external_search_artist_type))) {
					sb.append("all");
				} else if (segments.get(0).equals(getString(R.string.external_search_album_type))) {
					sb.append("all");
				}
				// The "_" is appended even when no search type matched, so such a label starts
				// with "_".
				sb.append("_");
				// No sort parameter gives "relation". A sort parameter gives "favorite" only when
				// the seller string also appears, otherwise "new".
				if (query != null && query.contains(getString(R.string.external_search_sort_param))) {
					if (query.contains(getString(R.string.external_search_seller_param))) {
						sb.append("favorite");
					} else {
						sb.append("new");
					}
				} else {
					sb.append("relation");
				}
			}
		} else if (host.equals(getString(R.string.host_megaplus_top))) {
			return "";
		}
		return sb.toString();
	}

	/**
	 * ページコードを取得する<br>
	 * 
	 * @param uri
	 *            URI
	 * @return ページコード
	 */
	public String getPageCode(Uri uri) {
		String host = uri.getHost();
		List<String> segments = uri.getPathSegments();
		String query = uri.getQuery();
		String result = null;

		if (host.equals(getResources().getString(R.string.host_megaplus_artist))) {
			result = getArtistCode(segments, query);
		} else if (host.equals(getResources().getString(R.string.host_megaplus_genre))) {
			result = getGenreCode(segments);
		} else if (host.equals(getResources().getString(R.string.host_megaplus_genreranking))) {
			result = getGenreRankingCode(segments);
		} else if (host.equals(getResources().getString(R.string.host_megaplus_music))) {
			result = resolveMusicCategoryCode(segments);
		} else if (host.equals(getResources().getString(R.string.host_megaplus_album))) {
			result = "5006136002";
		} else if (host.equals(getResources().getString(R.string.host_megaplus_special))) {
			result = resolveSpecialCode(segments);
		} else if (host.equals(getResources().getString(R.string.host_megaplus_ranking))) {
			result = resolveRankingCode(segments);
		} else if (host.equals(getResources().getString(R.string.host_megaplus_search))) {
			result = resolveSearchCode(uri, query);
		} else if (host.equals(getResources().getString(R.string.host_megaplus_top))) {
			result = "5006130001";
		}
		return result;
	}

	/**
	 * アーティスト関連のページコードを求めます。<br>
	 * 
	 * @param pathSegments
	 *            リクエストURLのパス
	 * @param query
	 *            リクエストパラメータ
	 * @return アーティスト関連のページコード
	 */
	private String getArtistCode(List<String> pathSegments, String query) {
		String result;
		// A null query gets the same code as a query with neither sort nor type, 5006131002. Sort
		// is decided before type; within a sort, the first matching type wins in the order single,
		// video, chaku uta, voice, ringer.
		if (pathSegments.contains(getResources().getString(R.string.external_artist_music))) {// アーティスト
			if (query == null) {
				result = "5006131002";
			} else if (query.contains(getResources().getString(R.string.external_artist_music_popular_sort))) {
				if (query.contains(getResources().getString(R.string.external_artist_music_single_type))) {// シングル
					result = "5006131006";
				} else if (query.contains(getResources().getString(R.string.external_artist_music_video_type))) {// 着ビデオ
					result = "5006131009";
				} else if (query.contains(getResources().getString(R.string.external_artist_music_chaku_uta_type))) {// 着うた
					result = "5006131012";
				} else if (query.contains(getResources().getString(R.string.external_artist_music_voice_type))) {// 着ボイス
					result = "5006131015";
				} else if (query.contains(getResources().getString(R.string.external_artist_music_ringer_type))) {// 着リンガー
					result = "5006131018";
				} else {// 全て
					result = "5006131003";
				}
			} else if (query.contains(getResources().getString(R.string.external_artist_music_alphabet_sort))) {
				if (query.contains(getResources().getString(R.string.external_artist_music_single_type))) {
					result = "5006131007";
				} else if (query.contains(getResources().getString(R.string.external_artist_music_video_type))) {
					result = "5006131010";
				} else if (query.contains(getResources().getString(R.string.external_artist_music_chaku_uta_type))) {
					result = "5006131013";
				} else if (query.contains(getResources().getString(R.string.external_artist_music_voice_type))) {
					result = "5006131016";
				} else if (query.contains(getResources().getString(R.string.external_artist_music_ringer_type))) {
					result = "5006131019";
				} else {
					result = "5006131004";
				}
			} else {
				if (query.contains(getResources().getString(R.string.external_artist_music_single_type))) {
					result = "5006131005";
				} else if (query.contains(getResources().getString(R.string.external_artist_music_video_type))) {
					result = "5006131008";
				} else if (query.contains(getResources().getString(R.string.external_artist_music_chaku_uta_type))) {
					result = "5006131011";
				} else if (query.contains(getResources().getString(R.string.external_artist_music_voice_type))) {
					result = "5006131014";
				} else if (query.contains(getResources().getString(R.string.external_artist_music_ringer_type))) {
					result = "5006131017";
				} else {
					result = "5006131002";
				}
			}
		} else if (pathSegments.contains(getResources().getString(R.string.external_artist_album))) {// アルバム
			// Only the alphabet sort string changes the album code; a null query or any other
			// query counts as newest first.
			if (query != null && query.contains(getResources().getString(R.string.external_artist_album_alphabet_sort))) {// あいうえお順
				result = "5006131021";
			} else {// 新着順
				result = "5006131020";
			}
		} else if (pathSegments.contains(getResources().getString(R.string.external_artist_relation))) {
			result = "5006132001";
		} else {// ピックアップ
			result = "5006131001";
		}
		return result;
	}

	/**
	 * ジャンル関連のページコードを求めます。<br>
	 * 
	 * @param pathSegments
	 *            リクエストURLのパス
	 * @return ジャンル関連のページコード
	 */
	private String getGenreCode(List<String> pathSegments) {
		String result;
		if (pathSegments.contains(getResources().getString(R.string.external_genre_j_pop))) {// J-POP
			result = "5006134001";
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_anime))) {// アニメ.
			result = "5006134002";
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_tv))) {// TV主題歌
			result = "5006134003";
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_j_hiphop))) {// J-ヒップホップ
			result = "5006134004";
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_j_rock))) {// J-ロック
			result = "5006134005";
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_yougaku))) {// 洋楽
			result = "5006134006";
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_pop))) {// ポップス
			result = "5006134007";
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_hiphop_r_b))) {// ヒップホップ/R&B
			result = "5006134008";
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_rock))) {// ロック/ オルタナティヴ
			result = "5006134009";
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_dance))) {// ダンス/テクノ
			result = "5006134010";
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_k_pop))) {// 韓国語
			result = "5006134011";
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_kayoukyoku_enka))) {// J-演歌/歌謡曲
			result = "5006134012";
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_owarai_koukaon))) {// お笑い/効果音
			result = "5006134013";
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_kids_family))) {// 子ども/教養/ファミリー
			result = "5006134014";
		} else {
			result = "5006133001";
		}
		return result;
	}

	/**
	 * ジャンルランキング関連のページコードを求めます。
	 */
	private String getGenreRankingCode(List<String> pathSegments) {
		String result = null;
		if (pathSegments.contains(getResources().getString(R.string.external_genre_j_pop))) {// J-POP
			if (pathSegments.contains(getString(R.string.external_gen_ranking_daily))) {// デイリー
				result = "5006135001";
			} else if (pathSegments.contains(getString(R.string.external_gen_ranking_weekly))) {// ウィークリー
				result = "5006135002";
			} else {
				result = "5006135003";
			}
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_anime))) {// アニメ.
			if (pathSegments.contains(getString(R.string.external_gen_ranking_daily))) {// デイリー
				result = "5006135004";
			} else if (pathSegments.contains(getString(R.string.external_gen_ranking_weekly))) {// ウィークリー
				result = "5006135005";
			} else {
				result = "5006135006";
			}
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_j_hiphop))) {// J-ヒップホップ
			if (pathSegments.contains(getString(R.string.external_gen_ranking_daily))) {// デイリー
				result = "5006135007";
			} else if (pathSegments.contains(getString(R.string.external_gen_ranking_weekly))) {// ウィークリー
				result = "5006135008";
			} else {
				result = "5006135009";
			}
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_j_rock))) {// J-ロック
			if (pathSegments.contains(getString(R.string.external_gen_ranking_daily))) {// デイリー
				result = "5006135010";
			} else if (pathSegments.contains(getString(R.string.external_gen_ranking_weekly))) {// ウィークリー
				result = "5006135011";
			} else {
				result = "5006135012";
			}
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_yougaku))) {// 洋楽
			if (pathSegments.contains(getString(R.string.external_gen_ranking_daily))) {// デイリー
				result = "5006135016";
			} else if (pathSegments.contains(getString(R.string.external_gen_ranking_weekly))) {// ウィークリー
				result = "5006135017";
			} else {
				result = "5006135018";
			}
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_pop))) {// ポップス
			if (pathSegments.contains(getString(R.string.external_gen_ranking_daily))) {// デイリー
				result = "5006135019";
			} else if (pathSegments.contains(getString(R.string.external_gen_ranking_weekly))) {// ウィークリー
				result = "5006135020";
			} else {
				result = "5006135021";
			}
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_hiphop_r_b))) {// ヒップホップ/R&B
			if (pathSegments.contains(getString(R.string.external_gen_ranking_daily))) {// デイリー
				result = "5006135022";
			} else if (pathSegments.contains(getString(R.string.external_gen_ranking_weekly))) {// ウィークリー
				result = "5006135023";
			} else {
				result = "5006135024";
			}
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_rock))) {// ロック/ オルタナティヴ
			if (pathSegments.contains(getString(R.string.external_gen_ranking_daily))) {// デイリー
				result = "5006135025";
			} else if (pathSegments.contains(getString(R.string.external_gen_ranking_weekly))) {// ウィークリー
				result = "5006135026";
			} else {
				result = "5006135027";
			}
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_dance))) {// ダンス/テクノ
			if (pathSegments.contains(getString(R.string.external_gen_ranking_daily))) {// デイリー
				result = "5006135028";
			} else if (pathSegments.contains(getString(R.string.external_gen_ranking_weekly))) {// ウィークリー
				result = "5006135029";
			} else {
				result = "5006135030";
			}
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_k_pop))) {// 韓国語
			if (pathSegments.contains(getString(R.string.external_gen_ranking_daily))) {// デイリー
				result = "5006135031";
			} else if (pathSegments.contains(getString(R.string.external_gen_ranking_weekly))) {// ウィークリー
				result = "5006135032";
			} else {
				result = "5006135033";
			}
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_kayoukyoku_enka))) {// J-演歌/歌謡曲
			if (pathSegments.contains(getString(R.string.external_gen_ranking_daily))) {// デイリー
				result = "5006135034";
			} else if (pathSegments.contains(getString(R.string.external_gen_ranking_weekly))) {// ウィークリー
				result = "5006135035";
			} else {
				result = "5006135036";
			}
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_jazz))) {// JAZZ
			if (pathSegments.contains(getString(R.string.external_gen_ranking_daily))) {// デイリー
				result = "5006135037";
			} else if (pathSegments.contains(getString(R.string.external_gen_ranking_weekly))) {// ウィークリー
				result = "5006135038";
			} else {
				result = "5006135039";
			}
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_classic))) {// CLASSIC
			if (pathSegments.contains(getString(R.string.external_gen_ranking_daily))) {// デイリー
				result = "5006135040";
			} else if (pathSegments.contains(getString(R.string.external_gen_ranking_weekly))) {// ウィークリー
				result = "5006135041";
			} else {
				result = "5006135042";
			}
		} else if (pathSegments.contains(getResources().getString(R.string.external_genre_j_dance))) {// J-ダンス
			// J-ダンス is checked last, yet its codes 5006135013 to 015 fall between J-ロック (010 to
			// 012) and 洋楽 (016 to 018).
			if (pathSegments.contains(getString(R.string.external_gen_ranking_daily))) {// デイリー
				result = "5006135013";
			} else if (pathSegments.contains(getString(R.string.external_gen_ranking_weekly))) {// ウィークリー
				result = "5006135014";
			} else {
				result = "5006135015";
			}
		}
		return result;
	}
}
