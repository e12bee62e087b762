package net.cyvano.tinyws.cluster;

import java.net.DatagramPacket;
import java.net.InetAddress;

import net.cyvano.tinyws.TinyWS;
import net.cyvano.tinyws.TinyWSConfig;

/**
 * Multicast sender.
 */
public final class McastSender extends McastSocket {

  //////////////////////////////////////////////////////////////////////
  // constructors
  //////////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   * @param parent TinyWS parent object
   * @param config Configuration
   */
  public McastSender(TinyWS parent, TinyWSConfig config) throws Exception {
    super(parent, config);

    // TODO: set multicast as configuration option
    _sock.setLoopbackMode(false);
    _sock.setTimeToLive(_config.getMcastTtl());

    setName("TinyWS multicast sender");
  }

  //////////////////////////////////////////////////////////////////////
  // send to exchange information about items within the cluster
  //////////////////////////////////////////////////////////////////////

  /**
   * Implement the multicast heart beat.
   */
  @Override
  protected void service() throws Exception {
    // One heartbeat is sent every _helo ms.
    sleep(_helo);
    sendClusterHelo();
  }

  /**
   * Implement cluster packet exchange.
   * @param msgtype Type of message
   */
  private final synchronized void send(String msgtype) throws Exception {

    // The local host is looked up on every send, so name or address changes show up in the next
    // message.
    InetAddress localhost = InetAddress.getLocalHost();
    String hostname = localhost.getCanonicalHostName();
    String address = localhost.getHostAddress();

    // Wire format: one type digit, then hostname@address. '0' is a heartbeat, '1' an apps update
    // and '2' a config update, matching demux().
    String message = msgtype + hostname + "@" + address;

    // Encoded with the platform default charset, so all nodes must share it.
    byte[] buffer = message.getBytes();
    // Sent to the configured group and port, which the receiver joins and binds.
    DatagramPacket packet = new DatagramPacket(buffer, buffer.length, _group, _port);
    _sock.send(packet);

  }

  private final void sendClusterHelo() throws Exception {
    send("0");
  }

  public final void sendAppsUpdate() throws Exception {
    send("1");
  }

  public final void sendCfgUpdate() throws Exception {
    send("2");
  }

}
