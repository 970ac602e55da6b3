/*
 * Holds member details read from a member XML element, such as status, id, delivery setting and
 * profile strings, and can pass them through a Parcel. parse stores each text event in the field
 * named by the preceding start tag and returns at the closing member tag. The is-methods compare
 * status or undelivery against the public constants. The Parcel constructor reads strings in the
 * same order writeToParcel writes them.
 */
package jp.alvono.android.store.conn.appfront.v2.response.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 会員情報。
 */
public class Member extends BaseResponseData implements Parcelable {

    private static final String TAG = "MemberInfo";

    /**
     * These are the values that isMember, isTemporary, isNoMember and isLogout compare with
     * status.
     */
    public static final String STATUS_LOGOUT_SUCCESS = "SUCCESS";
    public static final String STATUS_NOMEMBER = "NOMEMBER";
    public static final String STATUS_TEMPORARY = "TEMPORARY";
    public static final String STATUS_MEMBER = "MEMBER";

    private static final String XML_TAG_MEMBER = "member";
    private static final String XML_TAG_SESSION_KEY = "sessionkey";
    private static final String XML_TAG_AUTHORIZED_TOKEN = "autherizedtoken";
    private static final String XML_TAG_STATUS = "status";
    private static final String XML_TAG_ID = "id";
    private static final String XML_TAG_UNDELIVERY = "undelivery";
    private static final String XML_TAG_MAIL_ADDRESS = "mailaddress";
    private static final String XML_TAG_NICKNAME = "nickname";
    private static final String XML_TAG_GENDER = "gender";
    private static final String XML_TAG_BIRTHDAY = "birthday";
    private static final String XML_TAG_STATE_CODE = "statecode";
    
    /**
     * Values of the undelivery field; isUndelivery tests only for UNDELIVERY.
     */
    public static final String UNDELIVERY_STATUS_UNDELIVERY = "UNDELIVERY";
    public static final String UNDELIVERY_STATUS_STOP = "STOP";
    public static final String UNDELIVERY_STATUS_DELIVERY = "DELIVERY";
    
    // member
    public String sessionkey;
    public String autherizedtoken;

    public String status;
    public String id;

    public String undelivery;    
    public String mailaddress;
    public String nickname;
    public String gender;
    public String birthday;
    public String statecode;

    /**
     * コンストラクタ
     */
    public Member() {
    }

    @Override
    public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Starts from the current event, so the caller must leave the parser on or before the
        // member start tag. No nested element is delegated, so every start tag simply records its
        // name.
        int type = parser.getEventType();
        String currentTagName = "";
        while (type != XmlPullParser.END_DOCUMENT) {
            switch (type) {

                case XmlPullParser.START_TAG:
                    currentTagName = parser.getName();
                    break;

                case XmlPullParser.TEXT:

                    String text = parser.getText();
                    // Example: <status>MEMBER</status> puts MEMBER in status, after which isMember
                    // returns true. Text under an unlisted tag, and whitespace after an end tag,
                    // is ignored.
                    if (XML_TAG_SESSION_KEY.equals(currentTagName)) {
                        sessionkey = text;
                    } else if (XML_TAG_AUTHORIZED_TOKEN.equals(currentTagName)) {
                        autherizedtoken = text;
                    } else if (XML_TAG_STATUS.equals(currentTagName)) {
                        this.status = text;
                    } else if (XML_TAG_ID.equals(currentTagName)) {
                        id = text;
                    } else if (XML_TAG_UNDELIVERY.equals(currentTagName)) {
                        undelivery = text;
                    } else if (XML_TAG_MAIL_ADDRESS.equals(currentTagName)) {
                        mailaddress = text;
                    } else if (XML_TAG_NICKNAME.equals(currentTagName)) {
                        nickname = text;
                    } else if (XML_TAG_GENDER.equals(currentTagName)) {
                        gender = text;
                    } else if (XML_TAG_BIRTHDAY.equals(currentTagName)) {
                        birthday = text;
                    } else if (XML_TAG_STATE_CODE.equals(currentTagName)) {
                        statecode = text;
                    }

                    break;

                case XmlPullParser.END_TAG:
                    // Returns on the closing member tag. Other end tags clear the name so that
                    // trailing text cannot overwrite the value just read.
                    currentTagName = parser.getName();
                    if (XML_TAG_MEMBER.equals(currentTagName)) {
                        return;
                    }
                    currentTagName = "";
                    break;

                default:
                    break;
            }
            type = parser.next();
        }
    }

    /**
     * The constant is the receiver of equals, so a null status (never parsed) yields false instead
     * of throwing. The same holds for the checks below.
     */
    public boolean isMember() {
        return STATUS_MEMBER.equals(status);
    }
    
    public boolean isTemporary() {
        return STATUS_TEMPORARY.equals(status);
    }
    
    public boolean isNoMember() {
        return STATUS_NOMEMBER.equals(status);
    }
    
    public boolean isLogout() {
        return STATUS_LOGOUT_SUCCESS.equals(status);
    }
    
    /**
     * Only the exact string UNDELIVERY counts; STOP, DELIVERY or null all return false.
     */
    public boolean isUndelivery() {
        return UNDELIVERY_STATUS_UNDELIVERY.equals(undelivery);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 親子間通信用のインターフェース
     */
    public static final Parcelable.Creator<Member> CREATOR = new Creator<Member>() {
        public Member createFromParcel(Parcel parcel) {
            return new Member(parcel);
        }

        public Member[] newArray(int size) {
            return new Member[size];
        }

    };

    /**
     * プライベートコンストラクタ
     * 
     * @param parcel
     *            受信データ
     */
    private Member(Parcel parcel) {
       
        // Reads eight strings, from status to statecode, in the order writeToParcel writes them.
        // Changing one side without the other shifts every later value.
        status = parcel.readString();
        id = parcel.readString();

        undelivery = parcel.readString();
        mailaddress = parcel.readString();
        nickname = parcel.readString();
        gender = parcel.readString();
        birthday = parcel.readString();
        statecode = parcel.readString();
        
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
       
        // Written in the order the Parcel constructor reads them: status, id, undelivery,
        // mailaddress, nickname, gender, birthday, statecode.
        parcel.writeString(status);
        parcel.writeString(id);

        parcel.writeString(undelivery);
        parcel.writeString(mailaddress);
        parcel.writeString(nickname);
        parcel.writeString(gender);
        parcel.writeString(birthday);
        parcel.writeString(statecode);
    }
}
