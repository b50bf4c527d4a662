/*
 * Forwards session events (errors, participant changes, connection and recording state, text
 * messages and room info) to the matching static Twilio method. Each call is tagged with the
 * pointer given at construction. Once release() zeroes that pointer, every method does nothing, so
 * events that arrive after teardown are dropped instead of being passed on.
 */
package me.telnoro.live;

public class Callbacks {
  /**
   * Zero means released or never set, and every forwarding method checks it before calling out.
   */
  private long nativeObjectPtr_ = 0;

  public Callbacks(long nativeObjectPtr) {
    nativeObjectPtr_ = nativeObjectPtr;
  }

  /**
   * Call this when the pointer's owner goes away; nothing is forwarded afterwards.
   */
  public void release() {
    nativeObjectPtr_ = 0;
  }

  public void onError(String message) {
    if (0 != nativeObjectPtr_) Twilio.onError(nativeObjectPtr_, message);
  }

  public void onParticipantListReset(Object[] participants) {
    if (0 != nativeObjectPtr_) Twilio.onParticipantListReset(nativeObjectPtr_, participants);
  }

  public void onParticipantConnected(String identity) {
    if (0 != nativeObjectPtr_) Twilio.onParticipantConnected(nativeObjectPtr_, identity);
  }

  public void onParticipantDisconnected(String identity) {
    if (0 != nativeObjectPtr_) Twilio.onParticipantDisconnected(nativeObjectPtr_, identity);
  }

  public void onParticipantReconnecting(String identity) {
    if (0 != nativeObjectPtr_) Twilio.onParticipantReconnecting(nativeObjectPtr_, identity);
  }

  public void onParticipantReconnected(String identity) {
    if (0 != nativeObjectPtr_) Twilio.onParticipantReconnected(nativeObjectPtr_, identity);
  }

  public void onConnectedChanged(boolean connected) {
    if (0 != nativeObjectPtr_) Twilio.onConnectedChanged(nativeObjectPtr_, connected);
  }

  public void onRecordingScreenChanged(boolean enabled) {
    if (0 != nativeObjectPtr_) Twilio.onRecordingScreenChanged(nativeObjectPtr_, enabled);
  }

  public void onRecordingCameraChanged(boolean enabled) {
    if (0 != nativeObjectPtr_) Twilio.onRecordingCameraChanged(nativeObjectPtr_, enabled);
  }

  public void onStringMessageReceived(String message) {
    if (0 != nativeObjectPtr_) Twilio.onStringMessageReceived(nativeObjectPtr_, message);
  }

  public void onRoomInfoChanged(RoomInfo info) {
    if (0 != nativeObjectPtr_) Twilio.onRoomInfoChanged(nativeObjectPtr_, info);
  }
}
