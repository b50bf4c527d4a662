// Replacement for tvi.webrtc.CapturerObserver of Twilio Video (com.twilio:video-android), whose
// media engine is Android-only native code: only the type that VideoCapturer.initialize names.
package tvi.webrtc;

public interface CapturerObserver {
}
