/*
 * Plain holder for the room name, access token and local track names used when connecting.
 */
package me.telnoro.live;

public class ConnectionParams {
  public String roomName;
  public String token;
  public String localAudioTrackName;
  public String localDataTrackName;
  public String localScreenTrackName;
  public String localCameraTrackName;
};
