/*
 * Carries one sync message, a kind and a payload plus an error flag, across processes in a Parcel.
 * writeToParcel writes the flag as an int, then kind, then payload, and the Parcel constructor
 * reads them back in that same order, which both must keep in step.
 */
package uk.org.galrivio.sync;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Message object for signs sync
 */
public class SyncMessage implements android.os.Parcelable {
    public String kind;
    public String payload;
    public boolean isError  = false;

    public SyncMessage()
    {

    }

    public SyncMessage(Parcel parcel)
    {
        this.isError = (parcel.readInt() == 1);
        this.kind = parcel.readString();
        this.payload =  parcel.readString();
    }

    public SyncMessage(String kind, String payload)
    {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public String toString() {
        // For example, kind "PING" with payload "42" and no error gives "[SUCCESS]PING/42".
        return ((isError) ? "[ERROR]" : "[SUCCESS]") + kind + "/" + payload;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt((isError) ? 1 : 0);
        dest.writeString(kind);
        dest.writeString(payload);
    }

    public static final Parcelable.Creator<SyncMessage> CREATOR = new Parcelable.Creator<SyncMessage>() {
        @Override
        public SyncMessage createFromParcel(Parcel source) {
            return new SyncMessage(source);
        }

        @Override
        public SyncMessage[] newArray(int size) {
            return new SyncMessage[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written into the parcel.
        return 0;
    }
}
