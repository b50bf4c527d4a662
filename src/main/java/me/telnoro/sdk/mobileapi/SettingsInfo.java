/*
 * Carries the device settings (two switches and five integer values) between processes as a
 * Parcelable. writeToParcel writes the seven fields as ints, the private Parcel constructor reads
 * them back in the same order, and CREATOR is how Android rebuilds an instance from a parcel.
 */
package me.telnoro.sdk.mobileapi;

import android.os.Parcel;
import android.os.Parcelable;

public class SettingsInfo implements Parcelable {
  public boolean autoConnect = false;
  public boolean autoScan = false;
  public int cineLength = 0;
  public int autoFreeze = 0;
  public int keepAwake = 0;
  public int buttonUp = 0;
  public int buttonDown = 0;

  public SettingsInfo() {
  }

  /**
   * Reads the fields in exactly the order writeToParcel writes them; reordering either side shifts
   * every later value into the wrong field.
   */
  private SettingsInfo(Parcel in) {
    // Booleans travel as ints, written as 1 or 0; on reading, any value other than 0 counts as
    // true.
    autoConnect = in.readInt() != 0;
    autoScan = in.readInt() != 0;
    cineLength = in.readInt();
    autoFreeze = in.readInt();
    keepAwake = in.readInt();
    buttonUp = in.readInt();
    buttonDown = in.readInt();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeInt(this.autoConnect ? 1 : 0);
    out.writeInt(this.autoScan ? 1 : 0);
    out.writeInt(this.cineLength);
    out.writeInt(this.autoFreeze);
    out.writeInt(this.keepAwake);
    out.writeInt(this.buttonUp);
    out.writeInt(this.buttonDown);
  }

  public static final Parcelable.Creator<SettingsInfo> CREATOR = new Parcelable.Creator<SettingsInfo>() {
    public SettingsInfo createFromParcel(Parcel in) {
      return new SettingsInfo(in);
    }

    public SettingsInfo[] newArray(int size) {
      return new SettingsInfo[size];
    }
  };
}
