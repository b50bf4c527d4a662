/*
 * Marks an event that the native side sends to its clients but that carries no data: the parcel
 * constructor reads nothing and writeToParcel writes nothing, so an unparcelled instance is as
 * empty as a new one.
 */
package me.telnoro.sdk.mobileapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Filled by the native side and sent to the clients as it is.
 */
public class ProcessedImageInfo implements Parcelable {
  public ProcessedImageInfo() {
  }

  private ProcessedImageInfo(Parcel in) {
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
  }

  public static final Parcelable.Creator<ProcessedImageInfo> CREATOR = new Parcelable.Creator<ProcessedImageInfo>() {
    public ProcessedImageInfo createFromParcel(Parcel in) {
      return new ProcessedImageInfo(in);
    }

    public ProcessedImageInfo[] newArray(int size) {
      return new ProcessedImageInfo[size];
    }
  };
}
