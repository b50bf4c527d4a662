/*
 * Owns the local camera video track for a session. It creates a capturer on the front camera, a
 * disabled track on that capturer, and a floating preview overlay on the activity's content view.
 * startStopCapture toggles capture and preview visibility. A confirmed single tap on the overlay
 * flips between front and back cameras, and camera-switch events keep the preview mirrored only
 * for the front camera. Camera recording state is reported through Callbacks.
 */
package me.telnoro.live;

import android.app.Activity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.twilio.video.LocalVideoTrack;
import com.twilio.video.VideoFormat;
import com.twilio.video.VideoView;

import me.telnoro.telnoro.FloatingViewLayout;
import me.telnoro.telnoro.R;

public class CameraHelper {
  private static final String TAG = "TelnoroLive/CameraHelper";

  CameraCapturerCompat source_;
  LocalVideoTrack track_;
  VideoView preview_;

  private Activity activity_;
  private Callbacks callbacks_;
  private FloatingViewLayout floatingView_;

  public CameraHelper(Activity activity, Callbacks callbacks, ConnectionParams connectParams) {
    Log.v(TAG, "CameraHelper");
    activity_ = activity;
    callbacks_ = callbacks;

    // Without camera permission nothing is created, so source_, track_ and preview_ stay null, and
    // startStopCapture and release then do nothing.
    if (!Permissions.hasCameraAccess(activity_)) {
      Log.w(TAG, "Access to the camera device was denied, cannot start camera capture");
      return;
    }

    source_ =
        new CameraCapturerCompat(
            activity_, CameraCapturerCompat.Source.FRONT_CAMERA, createCameraListener());

    track_ =
        LocalVideoTrack.create(activity_, /*enabled*/ false, source_, connectParams.localCameraTrackName);

    // Views must be touched on the UI thread, so the preview is built later, and preview_ stays
    // null until that runnable runs.
    activity_.runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            createCameraPreview();
          }
        });
  }

  public void release() {
    Log.v(TAG, "release");
    if (preview_ != null) preview_.release();
    if (track_ != null) track_.release();
    if (floatingView_ != null) {
      // Removal is posted to the parent's queue so that it runs on the UI thread.
      ViewGroup parent = (ViewGroup) floatingView_.getParent();
      parent.post(
          new Runnable() {
            @Override
            public void run() {
              parent.removeView(floatingView_);
              floatingView_ = null;
            }
          });
    }
  }

  public void startStopCapture(boolean enabled) {
    Log.v(TAG, "startStopCapture(" + enabled + ")");
    if (track_ == null) return;
    // Acts only when the requested state differs from the track's, so repeated calls with the same
    // value do nothing.
    if (enabled && !track_.isEnabled()) {
      startCapture();
    } else if (!enabled && track_.isEnabled()) {
      stopCapture();
    }
  }

  private void stopCapture() {
    Log.v(TAG, "stopCapture");
    try {
      source_.stopCapture();
      track_.enable(false);
      // Stopping reports false at once, while starting reports true only when the first frame
      // arrives, in the camera listener.
      callbacks_.onRecordingCameraChanged(false);
      preview_.post(() -> preview_.setVisibility(View.GONE));
    } catch (InterruptedException e) {
      Log.v(TAG, "Failed to stop camera capture, error: ", e);
    }
  }

  private void startCapture() {
    Log.v(TAG, "startCapture");
    // Capture runs at the track's own format, so the capturer and the track agree on size and
    // frame rate.
    VideoFormat format = track_.getVideoFormat();
    source_.startCapture(format.dimensions.width, format.dimensions.height, format.framerate);
    track_.enable(true);
    preview_.post(() -> preview_.setVisibility(View.VISIBLE));
  }

  private void setMirror(boolean mirror) {
    Log.v(TAG, "setMirror(" + mirror + ")");
    preview_.setMirror(mirror);
  }

  private void flipCamera() {
    Log.v(TAG, "flipCamera");
    if (source_ == null) return;
    source_.switchCamera();
  }

  private void createCameraPreview () {
    Log.v(TAG, "createCameraPreview");
    if (source_ == null) return;

    ViewGroup container = activity_.findViewById(android.R.id.content);
    // The overlay must be added to the activity before findViewById can locate videoViewTarget
    // inside it.
    View overlay = activity_.getLayoutInflater().inflate(R.layout.floating_view, null);
    container.addView(overlay);

    preview_ = activity_.findViewById(R.id.videoViewTarget);
    // Kept hidden until startCapture makes it visible.
    preview_.setVisibility(View.INVISIBLE);
    // Mirrors only the front camera; onCameraSwitched updates the mirror after each flip.
    preview_.setMirror(source_.getCameraSource() == CameraCapturerCompat.Source.FRONT_CAMERA);
    track_.addSink(preview_);

    GestureDetector detector = new GestureDetector(activity_, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        flipCamera();
        return true;
      }
    });

    floatingView_ = (FloatingViewLayout) overlay;
    floatingView_.setGestureDetector(detector);
  }

  private CameraCapturerCompat.Listener createCameraListener() {
    return new CameraCapturerCompat.Listener() {
      @Override
      public void onFirstFrameAvailable() {
        Log.v(TAG, "onFirstFrameAvailable");
        callbacks_.onRecordingCameraChanged(true);
      }

      @Override
      public void onCameraSwitched(CameraCapturerCompat.Source source) {
        Log.v(TAG, "onCameraSwitched(" + (source == CameraCapturerCompat.Source.FRONT_CAMERA ? "front" : "back") + ")");
        setMirror(source == CameraCapturerCompat.Source.FRONT_CAMERA);
      }

      @Override
      public void onError(String message) {
        // Camera errors are only logged, and capture state stays unchanged.
        Twilio.logInfo(TAG, "camera error: " + message + " -- ignoring");
      }
    };
  }
}
