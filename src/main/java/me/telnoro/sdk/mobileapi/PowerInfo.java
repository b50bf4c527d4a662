package me.telnoro.sdk.mobileapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Filled by the native side and sent to the clients as it is.
 */
public class PowerInfo implements Parcelable {
  public PowerInfo() {
  }

  private PowerInfo(Parcel in) {
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
  }

  public static final Parcelable.Creator<PowerInfo> CREATOR = new Parcelable.Creator<PowerInfo>() {
    public PowerInfo createFromParcel(Parcel in) {
      return new PowerInfo(in);
    }

    public PowerInfo[] newArray(int size) {
      return new PowerInfo[size];
    }
  };
}
