/*
 * Acts as a bound Android service that relays between client apps, which talk to it through
 * Messenger messages, and a native library reached through the native methods at the end of the
 * class. Clients register a reply Messenger, and native hooks such as sendImage or
 * sendDepthChanged then broadcast to every registered client through sendToAll. Requests arrive in
 * IncomingHandler on the main looper. Registration is always handled; any other request first
 * needs the license flag. A licensed request then either calls native directly and answers with a
 * 101 result, or stores a Query under a fresh UUID that native later passes back to a replyX hook.
 * Binding is refused unless onCreate reached native successfully.
 */
package me.telnoro.sdk.mobileapi;

import android.app.Service;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;
import android.util.Size;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class MobileApiService extends Service {

  private static final String TAG = "MobileApi";

  /**
   * Set once the native side has started; binding is only allowed when the Telnoro App is running.
   */
  private boolean mAppRunningOnServiceStart = false;
  /**
   * Created in onBind; its binder is what bound clients send their requests to.
   */
  private Messenger mMessenger;
  /**
   * Gates every request except register and unregister; set from checkLicense in onCreate and
   * afterwards changed only through updateLicense.
   */
  private boolean mHasLicense = false;

  /**
   * Broadcast targets for sendToAll. Registering the same Messenger twice adds it twice, so it
   * receives each broadcast twice. Unregister removes one entry, matched by Messenger equality
   * (same underlying binder), and dead entries are pruned when a send fails.
   */
  ArrayList<Messenger> mClients = new ArrayList<>();
  /**
   * Outstanding asynchronous requests, keyed by the UUID handed to native as userdata. Each replyX
   * hook removes its entry, so a query is answered at most once; an entry native never answers
   * stays in the map.
   */
  HashMap<UUID, Query> mPendingQueries = new HashMap<>();

  /**
   * Clients are notified only when the value differs from the cached one, as message 112 with arg1
   * 1 for licensed and 0 otherwise, so repeated calls with the same state send nothing.
   */
  public void updateLicense(boolean licensed) {
    if (licensed != mHasLicense) {
      mHasLicense = licensed;
      Log.i(TAG, "3rd party app license changed: " + licensed);
      sendToAll((Message msg) -> {
        msg.what = 112;
        msg.arg1 = (licensed) ? 1 : 0;
      });
    }
  }

  /**
   * Synchronous answer format: what 101, arg1 copied from the request so the client can match it
   * to its call, arg2 the result code (-1 for bad input in this class, otherwise the value native
   * returned). A request without replyTo is still processed but gets no answer.
   */
  void replyTo(Message msg, int result) {
    if (msg.replyTo != null) {
      try {
        Message reply = Message.obtain(null, 101);
        reply.arg1 = msg.arg1;
        reply.arg2 = result;
        msg.replyTo.send(reply);
      } catch (RemoteException e) {
        Log.e(TAG, "Could not reply to client: " + e);
      }
    }
  }

  /**
   * Sent in place of handling any licensed request; unlike replyTo it carries no arg1, so the
   * client cannot tell which request was refused.
   */
  void replyNoLicense(Message msg) {
    if (msg.replyTo != null) {
      try {
        Message reply = Message.obtain(null, 108);
        msg.replyTo.send(reply);
      } catch (RemoteException e) {
        Log.e(TAG, "Could not reply to client: " + e);
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    Log.v(TAG, "onBind()");
    // This flag is true only when onCreate reached native without UnsatisfiedLinkError; returning
    // null gives the client no binder to send to.
    if (!mAppRunningOnServiceStart) {
      Log.e(TAG, "Refusing binding because the Telnoro App is not running");
      return null;
    }

    // Incoming messages are handled on the main thread.
    mMessenger = new Messenger(new Handler(Looper.getMainLooper(), new IncomingHandler()));
    return mMessenger.getBinder();
  }

  @Override
  public void onCreate() {
    Log.v(TAG, "onCreate()");
    // The first native call doubles as the check that the native library is loaded. A missing
    // implementation throws UnsatisfiedLinkError, and the early return leaves
    // mAppRunningOnServiceStart false, so onBind refuses and onDestroy skips onServiceStopped.
    try {
      onServiceStarted(this);
    } catch (UnsatisfiedLinkError e) {
      Log.e(TAG, "Failed to execute native function. Is the Telnoro App started? " + e);
      return;
    }
    mAppRunningOnServiceStart = true;
    // Queried only after native start succeeded, since checkLicense is native too.
    mHasLicense = checkLicense();
    Log.i(TAG, "Has 3rd party app license? " + mHasLicense);
  }

  @Override
  public void onDestroy() {
    Log.v(TAG, "onDestroy()");
    // Clients are dropped without notice; they get no unregister reply.
    mClients.clear();
    // Pairs with onServiceStarted: stop is signalled to native only when start succeeded.
    if (mAppRunningOnServiceStart)
      onServiceStopped();
  }

  /**
   * Hook from native when the freeze state changes
   */
  public void sendFreezeChanged(boolean frozen) {
    sendToAll((Message msg) -> {
      msg.what = 102;
      Bundle data = new Bundle();
      data.putBoolean("freeze", frozen);
      msg.setData(data);
    });
  }

  /**
   * Hook from native when the depth changes
   */
  public void sendDepthChanged(double depthCm) {
    sendToAll((Message msg) -> {
      msg.what = 113;
      Bundle data = new Bundle();
      data.putDouble("depthCm", depthCm);
      msg.setData(data);
    });
  }

  /**
   * Hook from native when the gain changes
   */
  public void sendGainChanged(double gain) {
    sendToAll((Message msg) -> {
      msg.what = 115;
      Bundle data = new Bundle();
      data.putDouble("gain", gain);
      msg.setData(data);
    });
  }

  /***
   * Hook from native upon a button event.
   */
  public void sendButtonEvent(ButtonInfo buttonInfo) {
    sendToAll((Message msg) -> {
      msg.what = 104;
      Bundle data = new Bundle();
      data.putParcelable("info", buttonInfo);
      msg.setData(data);
    });
  }

  /***
   * Hook from native upon power events.
   */
  public void sendPowerEvent(PowerInfo powerInfo) {
    sendToAll((Message msg) -> {
      msg.what = 119;
      Bundle data = new Bundle();
      data.putParcelable("info", powerInfo);
      msg.setData(data);
    });
  }

  /**
   * Hook from native when the scan area changes
   */
  public void sendScanArea(Rect bImageArea) {
    sendToAll((Message msg) -> {
      msg.what = 105;
      Bundle data = new Bundle();
      data.putParcelable("bImageArea", bImageArea);
      msg.setData(data);
    });
  }

  /**
   * Hook from native when there is a new image
   */
  public void sendImage(byte[] data, ProcessedImageInfo info, PosInfo[] pos) {
    // builder runs once per client, so each client gets its own Bundle, but all of them refer to
    // the same byte array and PosInfo array.
    sendToAll((Message msg) -> {
      msg.what = 103;
      Bundle bundle = new Bundle();
      bundle.putByteArray("data", data);
      bundle.putParcelable("info", info);
      bundle.putParcelableArray("pos", pos);
      msg.setData(bundle);
    });
  }

  /**
   * Hook from native when there is an error
   */
  public void sendError(String error) {
    sendToAll((Message msg) -> {
      msg.what = 111;
      Bundle data = new Bundle();
      data.putString("errorMessage", error);
      msg.setData(data);
    });
  }

  /**
   * Hook from native when the scan area conversation concludes
   */
  public void replyScanArea(UUID userdata, Rect bImageArea) {
    // remove both fetches and retires the query. An unknown or already answered UUID is only
    // logged, because there is no Messenger left to answer.
    Query query = mPendingQueries.remove(userdata);
    if (query == null) {
      Log.e(TAG, "Cannot find query information while sending MSG_RETURN_SCAN_AREA");
      return;
    }
    Bundle data = new Bundle();
    data.putParcelable("bImageArea", bImageArea);
    query.reply(106, data);
  }

  /**
   * Hook from native when the freeze conversation concludes
   */
  public void replyFreeze(UUID userdata, boolean frozen) {
    // Same lookup-and-remove as replyScanArea; answered with what 121, arg1 from the original
    // request, and the flag under key freeze.
    Query query = mPendingQueries.remove(userdata);
    if (query == null) {
      Log.e(TAG, "Cannot find query information while sending MSG_RETURN_FREEZE");
      return;
    }
    Bundle data = new Bundle();
    data.putBoolean("freeze", frozen);
    query.reply(121, data);
  }

  /**
   * Hook from native when the depth conversation concludes
   */
  public void replyDepth(UUID userdata, double depthCm) {
    Query query = mPendingQueries.remove(userdata);
    if (query == null) {
      Log.e(TAG, "Cannot find query information while sending MSG_RETURN_DEPTH");
      return;
    }
    Bundle data = new Bundle();
    data.putDouble("depthCm", depthCm);
    query.reply(114, data);
  }

  /**
   * Hook from native when the gain conversation concludes
   */
  public void replyGain(UUID userdata, double gain) {
    Query query = mPendingQueries.remove(userdata);
    if (query == null) {
      Log.e(TAG, "Cannot find query information while sending MSG_RETURN_GAIN");
      return;
    }
    Bundle data = new Bundle();
    data.putDouble("gain", gain);
    query.reply(116, data);
  }

  /**
   * Hook from native when the probe info conversation concludes
   */
  public void replyProbeInfo(UUID userdata, ProbeInfo probeInfo) {
    // Same pattern as replyScanArea; answered with what 107 and the ProbeInfo under key probeInfo.
    Query query = mPendingQueries.remove(userdata);
    if (query == null) {
      Log.e(TAG, "Cannot find query information while sending MSG_RETURN_PROBE_INFO");
      return;
    }
    Bundle data = new Bundle();
    data.putParcelable("probeInfo", probeInfo);
    query.reply(107, data);
  }

  /**
   * Hook from native when the patient info conversation concludes
   */
  public void replyPatientInfo(UUID userdata, PatientInfo patientInfo) {
    Query query = mPendingQueries.remove(userdata);
    if (query == null) {
      Log.e(TAG, "Cannot find query information while sending MSG_RETURN_PATIENT_INFO");
      return;
    }
    Bundle data = new Bundle();
    data.putParcelable("patientInfo", patientInfo);
    query.reply(120, data);
  }

  /**
   * Hook from native when a raw data archive is available
   */
  public void sendRawDataAvailable(String captureID, String fileName, long sizeBytes) {
    // captureID is the value that message 17 later expects under its captureID key.
    sendToAll((Message msg) -> {
      msg.what = 122;
      Bundle data = new Bundle();
      data.putString("captureID", captureID);
      data.putString("fileName", fileName);
      data.putLong("sizeBytes", sizeBytes);
      msg.setData(data);
    });
  }

  /**
   * Hook from native when the copy raw data conversation concludes
   */
  public void replyRawDataCopy(UUID userdata, String captureID, String error) {
    // Also called directly by case 17 when the URI cannot be opened, so the client gets exactly
    // one 123 either way.
    Query query = mPendingQueries.remove(userdata);
    if (query == null) {
      Log.e(TAG, "Cannot find query information while sending MSG_RAW_DATA_COPIED");
      return;
    }
    Bundle data = new Bundle();
    data.putString("captureID", captureID);
    // errorMessage is present only on failure; success is signalled by its absence.
    if (error != null) {
      data.putString("errorMessage", error);
    }
    query.reply(123, data);

  }

  /**
   * Fills in what and data of a freshly obtained Message; sendToAll invokes it once per client.
   */
  interface MessageBuilder {
    void setup(Message msg);
  }

  /**
   * Keeps what is needed to answer after the original Message has been recycled by the Handler:
   * the reply Messenger and arg1, the client's correlation value.
   */
  private class Query {
    Messenger replyTo;
    int arg1;

    Query(Message msg) {
      replyTo = msg.replyTo;
      arg1 = msg.arg1;
    }

    /**
     * Asynchronous answer: what is the per-request return code, arg1 echoes the request and data
     * carries the payload. replyTo is non-null here because queries are only created for requests
     * that had one.
     */
    public void reply(int what, Bundle data) {
      try {
        Message reply = Message.obtain(null, what);
        reply.arg1 = arg1;
        reply.setData(data);
        replyTo.send(reply);
      } catch (RemoteException e) {
        Log.e(TAG, "Exception when replying to client's query: " + e);
      }
    }

    public void reply(int what, int arg2) {
      try {
        Message reply = Message.obtain(null, what);
        reply.arg1 = arg1;
        reply.arg2 = arg2;
        replyTo.send(reply);
      } catch (RemoteException e) {
        Log.e(TAG, "Exception when replying to client's query: " + e);
      }
    }
  }

  private class IncomingHandler implements Handler.Callback {

    @Override
    public boolean handleMessage(Message msg) {
      Log.v(TAG, "handleMessage(" + msg.what + ")");
      int result;
      UUID id;
      switch (msg.what) {
        // Registration works without a license, so unlicensed clients still receive every
        // broadcast, including 112 license changes.
        case 1: // register client
          if (msg.replyTo != null) {
            mClients.add(msg.replyTo);
            replyTo(msg, 0);
          } else
            Log.e(TAG, "MSG_REGISTER_CLIENT: missing replyTo Messenger");
          return true;
        case 2: // unregister client
          if (msg.replyTo != null) {
            // Answers 0 when an entry was removed and -1 when the Messenger was not registered.
            boolean removed = mClients.remove(msg.replyTo);
            replyTo(msg, removed ? 0 : -1);
          } else
            Log.e(TAG, "MSG_UNREGISTER_CLIENT: missing replyTo Messenger");
          return true;
      }

      // Every other what, including unknown ones, gets a 108 answer while unlicensed.
      if (!mHasLicense) {
        replyNoLicense(msg);
        return true;
      }

      switch (msg.what) {
        case 3:
          Bundle configData = msg.getData();
          // Only size is required; the other keys fall back to jpeg, quality 80 and no separate
          // overlays. For example, a bundle holding only a 640x480 size configures 640x480 jpeg at
          // quality 80.
          Size size = configData.getSize("size");
          if (size != null) {
            String compression = configData.getString("compressionType", "jpeg");
            int compressionQuality = configData.getInt("compressionQuality", 80);
            boolean separateOverlays = configData.getBoolean("separateOverlays", false);
            ImageConfig config = new ImageConfig(size, compression, compressionQuality, separateOverlays);
            result = setImageConfig(config);
            replyTo(msg, result);
          } else {
            Log.e(TAG, "MSG_CONFIGURE_IMAGE: missing size at key 'size'");
            replyTo(msg, -1);
          }
          return true;
        case 4:
          if (msg.replyTo != null) {
            // Pattern shared by cases 4, 5, 13, 8, 9 and 11: the query is stored before native is
            // called, so a reply hook invoked during or after getScanArea can find it. Without
            // replyTo nothing is stored or asked, and the client gets no answer.
            id = UUID.randomUUID();
            mPendingQueries.put(id, new Query(msg));
            getScanArea(id);
          } else
            Log.e(TAG, "MSG_GET_SCAN_AREA: missing replyTo Messenger");
          return true;
        case 5:
          if (msg.replyTo != null) {
            id = UUID.randomUUID();
            mPendingQueries.put(id, new Query(msg));
            getProbeInfo(id);
          } else
            Log.e(TAG, "MSG_GET_PROBE_INFO: missing replyTo Messenger");
          return true;
        case 6:
          Bundle userFnData = msg.getData();
          String userFn = userFnData.getString("userFn");
          // userParam defaults to 0 when absent; only userFn is required.
          double param = userFnData.getDouble("userParam", 0);
          if (userFn != null) {
            result = runUserFn(userFn, param);
            replyTo(msg, result);
          } else {
            Log.e(TAG, "MSG_USER_FN: missing user function at key 'userFn'");
            replyTo(msg, -1);
          }
          return true;
        case 13:
          if (msg.replyTo != null) {
            id = UUID.randomUUID();
            mPendingQueries.put(id, new Query(msg));
            getFreeze(id);
          } else
            Log.e(TAG, "MSG_GET_FREEZE: missing replyTo Messenger");
          return true;
        case 8:
          if (msg.replyTo != null) {
            id = UUID.randomUUID();
            mPendingQueries.put(id, new Query(msg));
            getDepth(id);
          } else
            Log.e(TAG, "MSG_GET_DEPTH: missing replyTo Messenger");
          return true;
        case 9:
          if (msg.replyTo != null) {
            id = UUID.randomUUID();
            mPendingQueries.put(id, new Query(msg));
            getGain(id);
          } else
            Log.e(TAG, "MSG_GET_GAIN: missing replyTo Messenger");
          return true;
        case 11:
          if (msg.replyTo != null) {
            id = UUID.randomUUID();
            mPendingQueries.put(id, new Query(msg));
            getPatientInfo(id);
          } else
            Log.e(TAG, "MSG_GET_PATIENT_INFO: missing replyTo Messenger");
          return true;
        case 14:
          // A missing patientInfo key yields null, which is answered with -1.
          PatientInfo patientInfo = getCustomParcelable(msg.getData(),
                  PatientInfo.class, "patientInfo");
          if (patientInfo != null) {
            result = setPatientInfo(patientInfo.id, patientInfo.name);
            replyTo(msg, result);
          } else {
            Log.e(TAG, "MSG_SET_PATIENT_INFO: missing info at key 'patientInfo'");
            replyTo(msg, -1);
          }
          return true;
        case 15:
          SettingsInfo settingsInfo = getCustomParcelable(msg.getData(),
                  SettingsInfo.class, "settingsInfo");
          if (settingsInfo != null) {
            result = setSettingsInfo(settingsInfo.autoConnect, settingsInfo.autoScan, settingsInfo.cineLength,
                    settingsInfo.autoFreeze, settingsInfo.keepAwake, settingsInfo.buttonUp, settingsInfo.buttonDown);
            replyTo(msg, result);
          } else {
            Log.e(TAG, "MSG_SET_SETTINGS_INFO: missing info at key 'settingsInfo'");
            replyTo(msg, -1);
          }
          return true;
        case 16:
          // A missing completeExam key passes status 0 to native.
          int status = msg.getData().getInt("completeExam", 0);
          result = completeExam(status);
          replyTo(msg, result);
          return true;
        case 17: {
          if (msg.replyTo != null) {
            id = UUID.randomUUID();
            mPendingQueries.put(id, new Query(msg));
            Bundle rawDataBundle = msg.getData();
            String captureID = rawDataBundle.getString("captureID");
            Uri writableUri = rawDataBundle.getParcelable("writableUri");
            Log.v(TAG, "MSG_COPY_RAW_DATA: captureId: " + captureID + ", writableUri: " + writableUri);
            // don't reply to the user, the reply will come from native when the copy fails or succeeds
            // see replyRawDataCopy() above; only a URI that can't be opened is answered here
            try {
              // The descriptor is handed to native as a plain int; the copy result arrives later
              // through replyRawDataCopy with this id.
              int fd = FileUtils.getFileDescriptorThrows(MobileApiService.this, writableUri);
              copyRawDataArchive(id, captureID, fd);
            } catch (Throwable e) {
              Log.e(TAG, "MSG_COPY_RAW_DATA: cold not get a file descriptor for the URI, error: " + e);
              replyRawDataCopy(id, captureID, e.toString());
            }
          } else
            Log.e(TAG, "MSG_COPY_RAW_DATA: missing replyTo Messenger");
          return true;
        }
      }

      // Unknown what values fall through to the Handler's default handleMessage, which does
      // nothing with them.
      return false;
    }
  }

  /**
   * A Bundle from another process cannot unparcel this app's Parcelable classes with its default
   * loader. Setting clazz's loader first lets getParcelable build the object; it returns null when
   * key is absent.
   */
  private static <T extends Parcelable> T getCustomParcelable(Bundle bundle, Class<T> clazz, String key) {
    bundle.setClassLoader(clazz.getClassLoader());
    return bundle.getParcelable(key);
  }

  /**
   * Broadcasts go to every registered client without a license check. A client whose send throws
   * RemoteException is dropped and receives nothing more until it registers again.
   */
  public void sendToAll(MessageBuilder builder) {
    for (int i = mClients.size() - 1; i >= 0; i--) {
      try {
        // A new Message per client, since a Message handed to send cannot be reused.
        Message msg = Message.obtain((Handler) null);
        builder.setup(msg);
        mClients.get(i).send(msg);
      } catch (RemoteException e) {
        // The client is dead. Remove it from the list;
        // we are going through the list from back to front
        // so this is safe to do inside the loop.
        mClients.remove(i);
      }
    }
  }

  /**
   * Native entry points. Methods taking userdata return nothing here; their result arrives later
   * through the matching replyX hook with the same UUID. Each int-returning one is answered at
   * once, its value becoming arg2 of the 101 reply.
   */
  public native void onServiceStarted(Object context);

  public native void onServiceStopped();

  public native boolean checkLicense();

  public native int setImageConfig(Object config);

  public native void getScanArea(Object userdata);

  public native void getProbeInfo(Object userdata);

  public native int runUserFn(String fn, double param);

  public native void getFreeze(Object userdata);

  public native void getDepth(Object userdata);

  public native void getGain(Object userdata);

  public native void getPatientInfo(Object userdata);

  public native int setPatientInfo(String id, String name);

  public native int setSettingsInfo(boolean autoConnect, boolean autoScan, int cineLength, int autoFreeze, int keepAwake, int buttonUp, int buttonDown);

  public native int completeExam(int status);

  public native void copyRawDataArchive(Object userdata, String captureID, int fd);
}
