/*
 * Static helpers that turn WorkManager work IDs and states into strings, ints and booleans, and
 * attach an observer to a request's status updates.
 */
package me.telnoro.work;

import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import me.telnoro.helper.TelnoroActivity;

public class Helper {
  public static void addObserver(WorkManager workManager, WorkRequest workRequest,
                                 Observer<WorkInfo> observer) {
    TelnoroActivity activity = TelnoroActivity.instance();
    // LiveData.observe must be called on the main thread, so registration is posted there; binding
    // it to the activity's lifecycle ends delivery once the activity is destroyed.
    activity.runOnUiThread(
      () -> workManager.getWorkInfoByIdLiveData(workRequest.getId())
        .observe(activity, observer));
  }

  public static void cancelWorkRequest(WorkManager workManager, WorkInfo info) {
    workManager.cancelWorkById(info.getId());
  }

  public static String getStringId(WorkRequest workRequest) {
    return workRequest.getId().toString();
  }

  public static String getStringId(WorkInfo info) {
    return info.getId().toString();
  }

  public static int getStateOrdinal(WorkInfo info) {
    return info.getState().ordinal();
  }

  public static boolean isFinished(WorkInfo info) {
    return info.getState().isFinished();
  }
}
