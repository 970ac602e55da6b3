/*
 * Carries an error code, description, message and url, and can be passed between Android
 * components as a Parcelable. writeToParcel writes the four strings in a fixed order, and the
 * private parcel constructor, reached through CREATOR, reads them back in that same order, so both
 * must change together. toString prints only the fields that are set.
 */
package jp.alvono.android.store.conn.appfront.response.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Error implements Parcelable {
	/**
	 * Android looks up this static CREATOR field by name to rebuild Error objects and arrays from
	 * a parcel.
	 */
	public static final Parcelable.Creator<Error> CREATOR = new Parcelable.Creator<Error>() {

		public Error createFromParcel(Parcel parcel) {
			return toError(parcel);
		}

		public Error[] newArray(int size) {
			return toErrorArray(size);
		}

		public Error toError(Parcel parcel) {
			return new Error(parcel);
		}

		public Error[] toErrorArray(int size) {
			return new Error[size];
		}
	};

	public String code;
	public String description;
	public String message;
	public String url;

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("----").append(this.getClass().getSimpleName())
				.append("\n");
		if (null != code) {
			buffer.append("| ").append("code").append("        = ")
					.append(code).append("\n");
		}
		if (null != description) {
			buffer.append("| ").append("description").append(" = ")
					.append(description).append("\n");
		}
		if (null != message) {
			buffer.append("| ").append("message").append("     = ")
					.append(message).append("\n");
		}
		if (null != url) {
			buffer.append("| ").append("url").append("         = ")
					.append(url).append("\n");
		}
		return buffer.toString();
	}

	/**
	 * Zero means the parcel holds no file descriptors or other special objects.
	 */
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(code);
		parcel.writeString(description);
		parcel.writeString(message);
		parcel.writeString(url);
	}

	/**
	 * The read order must match writeToParcel exactly, or the fields would be filled with each
	 * other's values.
	 */
	private Error(Parcel parcel) {
		code = parcel.readString();
		description = parcel.readString();
		message = parcel.readString();
		url = parcel.readString();
	}

	public Error() {

	}
}
