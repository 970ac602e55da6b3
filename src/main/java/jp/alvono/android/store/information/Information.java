/*
 * Parcelable value object for one in-app notice, filled from a database row by the loader and
 * passed between Android components; the private constructor reads fields in exactly the order
 * writeToParcel writes them.
 */
package jp.alvono.android.store.information;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * アプリ内お知らせ情報
 */
public class Information implements Parcelable {
	public String informationId;
	public String title;
	public String body;
	public int type;
	public String kind;
	public long sendDate;
	public long endDate;
	public int markedAsRead;

	public Information() {
	}

	private Information(Parcel in) {
		// @see writeToParcel
		informationId = in.readString();
		title = in.readString();
		type = in.readInt();
		kind = in.readString();
		body = in.readString();
		sendDate = in.readLong();
		endDate = in.readLong();
		markedAsRead = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Keep this order identical to the reads in the Parcel constructor (type before kind, kind
		// before body); any mismatch silently shifts values into the wrong fields instead of
		// failing.
		dest.writeString(informationId);
		dest.writeString(title);
		dest.writeInt(type);
		dest.writeString(kind);
		dest.writeString(body);
		dest.writeLong(sendDate);
		dest.writeLong(endDate);
		dest.writeInt(markedAsRead);
	}

	public static final Parcelable.Creator<Information> CREATOR = new Parcelable.Creator<Information>() {
		@Override
		public Information createFromParcel(Parcel source) {
			return new Information(source);
		}

		@Override
		public Information[] newArray(int size) {
			return new Information[size];
		}
	};
}
