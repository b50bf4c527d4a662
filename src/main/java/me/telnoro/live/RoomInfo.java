/*
 * Copies the room's name, sid and media region, plus the local participant's identity, sid and
 * signaling region, into public fields.
 */
package me.telnoro.live;

import com.twilio.video.LocalParticipant;
import com.twilio.video.Room;

public class RoomInfo {
  public String roomName;
  public String roomSid;
  public String roomMediaRegion;
  public String callerIdentity;
  public String callerSid;
  public String callerSignalingRegion;

  /**
   * Fields are read once here, so later changes in the room are not reflected.
   */
  public RoomInfo(Room room) {
    roomName = room.getName();
    roomSid = room.getSid();
    roomMediaRegion = room.getMediaRegion();

    LocalParticipant participant = room.getLocalParticipant();
    callerIdentity = participant.getIdentity();
    callerSid = participant.getSid();
    callerSignalingRegion = participant.getSignalingRegion();
  }
}
