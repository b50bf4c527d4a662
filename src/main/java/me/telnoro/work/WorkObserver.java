/*
 * Forwards each WorkInfo update to native code, together with the pointer given at construction.
 */
package me.telnoro.work;

import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;

public class WorkObserver implements Observer<WorkInfo> {
  public WorkObserver(long nativePtr) {
    nativePtr_ = nativePtr;
  }

  /**
   * Later updates still reach sendChange, but carry a pointer of 0.
   */
  public void clearNativePtr() {
    nativePtr_ = 0;
  }

  @Override
  public void onChanged(WorkInfo info) {
    sendChange(nativePtr_, info);
  }

  native void sendChange(long nativePtr, WorkInfo info);

  private long nativePtr_;
}
