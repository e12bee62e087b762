package net.cyvano.tinyws.cluster;

import java.net.InetAddress;
import java.net.MulticastSocket;

import net.cyvano.tinyws.TinyWS;
import net.cyvano.tinyws.TinyWSConfig;

/**
 * Class with multicast operations.
 */
public class McastSocket extends Thread {

  //////////////////////////////////////////////////////////////////////
  // attributes
  //////////////////////////////////////////////////////////////////////

  /** Maximum datagram length */
  protected static final int RECEIVE_BUFFER_SIZE = 10240;

  /** TinyWS parent object */
  protected TinyWS _parent;

  /** Configuration. */
  protected TinyWSConfig _config;

  /** Multicast socket. */
  protected MulticastSocket _sock;

  /** Multicast group address. */
  protected InetAddress _group;

  /** Multicast port. */
  protected int _port;

  /** HELO check interval. */
  protected int _helo;

  /** Variable to terminate the thread. */
  protected boolean _run;

  //////////////////////////////////////////////////////////////////////
  // constructors
  //////////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   * @param parent TinyWS parent object
   * @param config Configuration
   */
  public McastSocket(TinyWS parent, TinyWSConfig config)
  throws Exception {
    _parent = parent;
    _config = config;

    _group = _config.getMcastGroup();
    _port = _config.getMcastPort();
    _helo = _config.getMcastHelo();

    // Bound to the multicast port, so the receiver gets group traffic on that port.
    _sock = new MulticastSocket(_port);

    _run = false;
    // A daemon thread, so a running heartbeat does not keep the JVM alive.
    setDaemon(true);
  }

  //////////////////////////////////////////////////////////////////////
  // run
  //////////////////////////////////////////////////////////////////////

  /**
   * Start multicast.
   */
  @Override
  public void start() {
    // Set before the thread starts, so run() does not exit at once.
    _run = true;
    super.start();
  }

  /**
   * Implement the multicast heart beat.
   */
  @Override
  public final void run() {
    // Exceptions are swallowed and the loop keeps going. A step that fails every time is retried
    // immediately.
    while (_run) {
      try {
        service();
      } catch(Exception ignored) {}
    }
  }

  /**
   * Default service step: wait until closed.
   */
  protected synchronized void service() throws Exception {
    // Blocks until close() calls notifyAll().
    wait();
  }

  /**
   * Terminate and close.
   */
  public void close() {
    _run = false;
    // Closing the socket makes a blocked receive() throw, so the loop can see that _run is false.
    _sock.close();
    // Wakes a thread waiting in the default service().
    synchronized (this) {
      notifyAll();
    }
  }

}
