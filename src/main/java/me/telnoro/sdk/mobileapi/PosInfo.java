package me.telnoro.sdk.mobileapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Filled by the native side and sent to the clients as it is.
 */
public class PosInfo implements Parcelable {
  public PosInfo() {
  }

  private PosInfo(Parcel in) {
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
  }

  public static final Parcelable.Creator<PosInfo> CREATOR = new Parcelable.Creator<PosInfo>() {
    public PosInfo createFromParcel(Parcel in) {
      return new PosInfo(in);
    }

    public PosInfo[] newArray(int size) {
      return new PosInfo[size];
    }
  };
}
