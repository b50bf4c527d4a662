package me.telnoro.sdk.mobileapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Filled by the native side and sent to the clients as it is.
 */
public class ButtonInfo implements Parcelable {
  public ButtonInfo() {
  }

  private ButtonInfo(Parcel in) {
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
  }

  public static final Parcelable.Creator<ButtonInfo> CREATOR = new Parcelable.Creator<ButtonInfo>() {
    public ButtonInfo createFromParcel(Parcel in) {
      return new ButtonInfo(in);
    }

    public ButtonInfo[] newArray(int size) {
      return new ButtonInfo[size];
    }
  };
}
