/*
 * Holds what a chat message notification needs and moves it between Android components as a
 * Parcelable. writeToParcel and the private Parcel constructor handle the fields in one fixed
 * order: jid, number, name, text, group. CREATOR is what the platform calls to rebuild an instance
 * on the receiving side.
 */
package com.zalrebex.zangi.core.model.sms;

import android.os.Parcel;
import android.os.Parcelable;

/** What a new chat message notification shows and opens: the chat jid, the sender and the text. */
public class MsgNotification implements Parcelable {

    private String jid;
    private String number;
    private String name;
    private String text;
    /**
     * Has no setter, so only the Parcel constructor sets it; a notification built with the public
     * constructor stays non-group.
     */
    private boolean group;

    public MsgNotification() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; a change to one without the other shifts
     * every later field.
     */
    private MsgNotification(Parcel in) {
        jid = in.readString();
        number = in.readString();
        name = in.readString();
        text = in.readString();
        // The boolean travels as an int, and any non-zero value reads back as true.
        group = in.readInt() != 0;
    }

    public static final Creator<MsgNotification> CREATOR = new Creator<MsgNotification>() {
        @Override
        public MsgNotification createFromParcel(Parcel in) {
            return new MsgNotification(in);
        }

        @Override
        public MsgNotification[] newArray(int size) {
            return new MsgNotification[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(jid);
        dest.writeString(number);
        dest.writeString(name);
        dest.writeString(text);
        dest.writeInt(group ? 1 : 0);
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The name shown: the same value as getName. */
    public String getDisplayName() {
        return name;
    }

    /**
     * Writes name, so getName returns the same value afterwards.
     */
    public void setDisplayName(String displayName) {
        this.name = displayName;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isGroup() {
        return group;
    }
}
