/*
 * Parcelable description of a probe, sent in MobileApiService's 107 reply; all eight fields are
 * copied through a Parcel.
 */
package me.telnoro.sdk.mobileapi;

import android.os.Parcel;
import android.os.Parcelable;

public class ProbeInfo implements Parcelable {
  public String model = "";
  public String serial = "";
  public int battery = 0;
  public int temperature = 0;
  public int version = 0;
  public int elements = 0;
  public int pitch = 0;
  public int radius = 0;

  public ProbeInfo() {
  }

  /**
   * Reads in writeToParcel's order (version, elements, pitch, radius, temperature, battery,
   * serial, model), not declaration order; changing one side without the other shifts every later
   * field.
   */
  private ProbeInfo(Parcel in) {
    version = in.readInt();
    elements = in.readInt();
    pitch = in.readInt();
    radius = in.readInt();
    temperature = in.readInt();
    battery = in.readInt();
    serial = in.readString();
    model = in.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeInt(this.version);
    out.writeInt(this.elements);
    out.writeInt(this.pitch);
    out.writeInt(this.radius);
    out.writeInt(this.temperature);
    out.writeInt(this.battery);
    out.writeString(this.serial);
    out.writeString(this.model);
  }

  public static final Parcelable.Creator<ProbeInfo> CREATOR = new Parcelable.Creator<ProbeInfo>() {
    public ProbeInfo createFromParcel(Parcel in) {
      return new ProbeInfo(in);
    }

    public ProbeInfo[] newArray(int size) {
      return new ProbeInfo[size];
    }
  };
}
