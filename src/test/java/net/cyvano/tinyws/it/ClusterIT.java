/*
 * Makes the test a cluster peer by joining the multicast group and port that TinyWS uses, so it
 * can hear the server's announcements and also pose as another member. Every message is one type
 * character followed by a peer identity. The tests that play a peer first change a database table
 * directly, then announce the change with send and poll a page until the server has reloaded. Each
 * such test undoes its change in finally and announces it again, so the next test starts from the
 * same state. join and leave give every test its own socket.
 */
package net.cyvano.tinyws.it;

import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.commons.codec.binary.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The cluster: this test is a peer on the configured multicast group and port.
 */
public class ClusterIT extends TinyWSTestSupport {

    /**
     * Identity that follows the type character in each message sent here; receive skips messages
     * ending with it, because a socket in the group can get its own packets back.
     */
    private static final String PEER = "testpeer@127.0.0.2";

    private InetAddress group;
    private MulticastSocket socket;

    @Before
    public void join() throws Exception {
        group = InetAddress.getByName("225.66.66.66");
        // Binding the port that the server sends to is what lets the test receive its
        // announcements.
        socket = new MulticastSocket(6666);
        socket.joinGroup(group);
        // Without this timeout a receive would block forever; with it, receive checks its 10
        // second deadline about twice a second.
        socket.setSoTimeout(500);
    }

    @After
    public void leave() throws Exception {
        socket.leaveGroup(group);
        socket.close();
    }

    /** Waits for a message of the given type from TinyWS. */
    private String receive(char type) throws Exception {
        byte[] buffer = new byte[1024];
        // A receive timeout only restarts the wait, so the 10 seconds bound the whole search,
        // however many unrelated messages arrive.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException again) {
                continue;
            }
            // The buffer is reused, so only getLength bytes belong to this packet; a datagram
            // longer than 1024 bytes is cut short.
            String message = new String(packet.getData(), 0, packet.getLength());
            // Skips messages of other types and this test's own echoes, which end with PEER.
            if (message.charAt(0) == type && !message.endsWith(PEER)) {
                return message;
            }
        }
        throw new AssertionError("no message of type " + type);
    }

    private void send(char type) throws Exception {
        byte[] message = (type + PEER).getBytes();
        socket.send(new DatagramPacket(message, message.length, group, 6666));
    }

    private static void execute(String sql, Object... values) throws Exception {
        // Each call opens and closes its own connection; JDBC parameters are numbered from 1, so
        // values[0] binds the first '?'.
        try (Connection db = db(); PreparedStatement stm = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                stm.setObject(i + 1, values[i]);
            }
            stm.executeUpdate();
        }
    }

    @Test
    public void heloAndApplicationsUpdateAreSent() throws Exception {
        // The helo message, type '0', carries the server's own identity, which holds an '@' like
        // PEER.
        assertTrue(receive('0').contains("@"));
        // Storing an application through the page should make the server announce an applications
        // update, type '1'.
        postApplications(SAMPLE_JAR, sampleJar(), "overwrite", "1");
        receive('1');
    }

    @Test
    public void peerApplicationsUpdateReloadsApplications() throws Exception {
        // The jar goes straight into the table, Base64-encoded, so the server loads it only after
        // the peer announcement below.
        execute("INSERT INTO tinywsapp (name, value) VALUES ('extra.jar', ?)",
                Base64.encodeBase64(jar("tinyws/extra")));
        try {
            send('1');
            waitFor("packages", "tinyws.extra");
            // The status page lists the peer as a cluster member once the server has heard from
            // it.
            String status = waitFor("status", "<td>" + PEER + " [");
            assertTrue(status, status.matches("(?s).*<td>Last cluster update \\(applications\\)</td><td>[^<]* from "
                    + PEER + ".*"));
        } finally {
            execute("DELETE FROM tinywsapp WHERE name = 'extra.jar'");
            // Announces the removal so the server unloads extra.jar again.
            send('1');
        }
    }

    @Test
    public void peerConfigUpdateReloadsConfig() throws Exception {
        // The new timeout only takes effect after the config announcement, type '2'.
        execute("UPDATE tinywscfg SET value = '9500' WHERE name = 'mcastTimeout'");
        try {
            send('2');
            String status = waitFor("status", "9500ms");
            assertTrue(status, status.matches("(?s).*<td>Last cluster update \\(config\\)</td><td>[^<]* from "
                    + PEER + ".*"));
        } finally {
            execute("UPDATE tinywscfg SET value = '9000' WHERE name = 'mcastTimeout'");
            send('2');
            // Waits for the reload so that later tests see the timeout of 9000 again.
            waitFor("status", "9000ms");
        }
    }
}
