/*
 * Heartbeat event of type 11 whose wire form is the base event fields followed by an HbeatParam.
 */
package ch.ralleren.ibus.protocol.reach;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.protocol.ProtocolStack;
import ch.ralleren.ibus.protocol.event.HeartbeatEvent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ReachHeartbeatEvent extends HeartbeatEvent {

  public ReachHeartbeatEvent () {
    super();
  }

  public ReachHeartbeatEvent (ProtocolStack stack, String creator, ChannelURL destination, long seqNum) {
    super (stack, creator, destination, seqNum);
  }

  public int id () {
    return 11;
  }

  /**
   * getParam must hold an HbeatParam, or the cast fails.
   */
  public void writeExternal (DataOutputStream dos) throws IOException {
    super.writeExternal (dos);
    ((HbeatParam)getParam()).writeExternal (dos);
  }

  /**
   * The param is rebuilt with the no-argument constructor, so it has no size cap and no REACH.
   */
  public void readExternal (DataInputStream dis) throws IOException, ClassNotFoundException {
    super.readExternal (dis);
    HbeatParam p = new HbeatParam ();
    p.readExternal (dis);
    setParam(p);
  }

}
