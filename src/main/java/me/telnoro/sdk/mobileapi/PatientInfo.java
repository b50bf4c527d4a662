/*
 * Parcelable carrier for a patient id and name, written and read as two strings in that order;
 * MobileApiService reads it from request 14 and sends it in reply 120.
 */
package me.telnoro.sdk.mobileapi;

import android.os.Parcel;
import android.os.Parcelable;

public class PatientInfo implements Parcelable {
  public String id = "";
  public String name = "";

  public PatientInfo() {
  }

  public PatientInfo(String id, String name) {
    this.id = id;
    this.name = name;
  }

  /**
   * Must read in the order writeToParcel writes; a string written as null comes back null,
   * replacing the empty default.
   */
  private PatientInfo(Parcel in) {
    this.id = in.readString();
    this.name = in.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(this.id);
    out.writeString(this.name);
  }

  public static final Parcelable.Creator<PatientInfo> CREATOR = new Parcelable.Creator<PatientInfo>() {
    public PatientInfo createFromParcel(Parcel in) {
      return new PatientInfo(in);
    }

    public PatientInfo[] newArray(int size) {
      return new PatientInfo[size];
    }
  };
}
