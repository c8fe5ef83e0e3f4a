/*
 * One picked image or video: its content Uri (or file path) as a string, MIME type, size and
 * duration. Parcelable so the picker can hand a list back in an Activity result.
 */
package cn.lanrivio.sdk.pictureselector.entity;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LocalMedia implements Parcelable {
    // content:// Uri string for MediaStore rows, a file path otherwise
    private String path;
    private String mimeType;
    private int width;
    private int height;
    // bytes
    private long size;
    // milliseconds, videos only
    private long duration;

    public LocalMedia() {
    }

    protected LocalMedia(Parcel in) {
        path = in.readString();
        mimeType = in.readString();
        width = in.readInt();
        height = in.readInt();
        size = in.readLong();
        duration = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(mimeType);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeLong(size);
        dest.writeLong(duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LocalMedia> CREATOR = new Creator<LocalMedia>() {
        @Override
        public LocalMedia createFromParcel(Parcel in) {
            return new LocalMedia(in);
        }

        @Override
        public LocalMedia[] newArray(int size) {
            return new LocalMedia[size];
        }
    };
}
