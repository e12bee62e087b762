package net.cyvano.tinyws.cluster;

import java.net.DatagramPacket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.cyvano.tinyws.TinyWS;
import net.cyvano.tinyws.TinyWSConfig;

/**
 * Multicast receiver.
 */
public final class McastReceiver extends McastSocket {

  //////////////////////////////////////////////////////////////////////
  // attributes
  //////////////////////////////////////////////////////////////////////

  private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
  /**
   * SimpleDateFormat keeps internal state, so every use below locks on it.
   */
  private static final SimpleDateFormat dateTimeFormatter = new SimpleDateFormat(DATETIME_FORMAT);

  /** Map of cluster peers. */
  private Map<String, Date> _peers =
    Collections.synchronizedMap(new HashMap<String, Date>());

  /** Timeout in ms. */
  private int _timeout;

  //////////////////////////////////////////////////////////////////////
  // constructors
  //////////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public McastReceiver(TinyWS parent, TinyWSConfig config)
  throws Exception {
    super(parent, config);

    // receive() blocks for at most _helo ms. The timeout exception is swallowed in run(), and the
    // next loop pass still runs cleanupPeers().
    _sock.setSoTimeout(_helo);
    // Joining the group is what makes this socket receive datagrams sent to it.
    _sock.joinGroup(_group);

    _timeout = _config.getMcastTimeout();

    setName("TinyWS multicast receiver");
  }

  //////////////////////////////////////////////////////////////////////
  // receive to exchange information about items within the cluster
  //////////////////////////////////////////////////////////////////////

  /**
   * Implement the receive heart beat.
   */
  @Override
  protected void service() throws Exception {

    // Runs before each receive, so stale peers are dropped even when no datagrams arrive.
    cleanupPeers();

    DatagramPacket packet = receive();

    demux(packet);
  }

  /**
   * Implement a cluster receive.
   */
  private final synchronized DatagramPacket receive()
  throws Exception {
    // Datagrams longer than RECEIVE_BUFFER_SIZE bytes are truncated to the buffer.
    byte[] buffer = new byte[RECEIVE_BUFFER_SIZE];
    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

    _sock.receive(packet);

    return packet;
  }

  /**
   * Demultiplex a cluster message.
   */
  private final void demux(DatagramPacket packet)
  throws Exception {

    // Decoded with the platform default charset, the same one the sender uses to encode.
    String message = new String(packet.getData(),
                                packet.getOffset(),
                                packet.getLength());

    // the first character is the message type, the rest is hostname@address
    String hostname = message.substring(1);
    String address = packet.getAddress().getHostAddress();
    String hostaddress = hostname + " [" + address + "]";

    // we only keep "last seen" data associated with this host address
    Date now = new Date();
    // Every message type refreshes the sender's last seen time, including update messages.
    _peers.put(hostaddress, now);

    String updater;
    synchronized (dateTimeFormatter) {
      updater = dateTimeFormatter.format(now) + " from " + hostaddress;
    }

    // An empty datagram has already thrown at substring(1), and run() swallows that exception.
    switch (message.charAt(0)) {
      case '1':
        // APPS_UPDATE: the peer updated the apps
        _parent.setLastAppsUpdater(updater);
        _parent.reloadApps();
        break;

      case '2':
        // CFG_UPDATE: the peer updated the configuration
        _parent.setLastCfgUpdater(updater);
        _parent.reloadConfig();
        _parent.restartMcast();
        break;

      default:
        // heart beats only refresh the peer's last seen time
        break;
    }

  }

  /**
   * Clean up peers seen a configured timeout ago.
   */
  private final void cleanupPeers() {
    // Peers last seen at or before this instant are removed. Example: with a 30000 ms timeout, a
    // peer silent for 30 s or more is dropped.
    long timeout = new Date().getTime() - _timeout;
    // A synchronized map needs an explicit lock while it is iterated, so removals stay consistent
    // with put() from demux.
    synchronized (_peers) {
      for (Iterator<String> it = _peers.keySet().iterator(); it.hasNext();) {
        String hostaddress = it.next();
        if (timeout >= _peers.get(hostaddress).getTime()) {
          it.remove();
        }
      }
    }
  }

  //////////////////////////////////////////////////////////////////////
  // status of cluster peers
  //////////////////////////////////////////////////////////////////////

  /**
   * Return cluster peer states.
   * @return array of [host_address, last_seen] tuples
   */
  public final ArrayList<String[]> getPeers() {
    ArrayList<String[]> peers = new ArrayList<String[]>();
    for (Map.Entry<String,Date> peer : _peers.entrySet()) {
      synchronized (dateTimeFormatter) {
        peers.add(new String[] {
          peer.getKey(),
          dateTimeFormatter.format(peer.getValue())
        });
      }
    }
    return peers;
  }

  //////////////////////////////////////////////////////////////////////
  // close
  //////////////////////////////////////////////////////////////////////

  /**
   * Close the multicast socket.
   */
  @Override
  public void close() {
    try {
      // Leaving the group can fail on a socket that is already broken. This is ignored so close()
      // still runs.
      _sock.leaveGroup(_group);
    } catch (Exception ignored) {}
    super.close();
  }

}
