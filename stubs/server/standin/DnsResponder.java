/*
 * Stand-in server part (not a product of this project's makers, nor a copy of one): a small DNS
 * responder over UDP for the SRV lookup of the UMS address. It answers
 * _<service>._tcp.<domain> SRV, for every domain of a user's impId in the data, with one record
 * that points at the stand-in's own HTTPS listener (target 127.0.0.1); every other name gets
 * NXDOMAIN. The app's resolver (dnsjava 2.1.8 SimpleResolver) always asks port 53 of the server in
 * the dns.server property, so the responder listens on port 53 of a loopback address of its own
 * (127.53.x.y; binding port 53 needs root or CAP_NET_BIND_SERVICE).
 */
package standin;

import com.google.gson.JsonElement;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Random;

public class DnsResponder {

    private static final long TTL = 120;

    private final StandInServer server;
    private final DatagramSocket socket;

    DnsResponder(StandInServer server) throws IOException {
        this.server = server;
        DatagramSocket bound = null;
        Random random = new Random();
        for (int attempt = 0; bound == null; attempt++) {
            InetAddress address = InetAddress.getByAddress(new byte[]{127, 53, (byte) random.nextInt(256),
                    (byte) (1 + random.nextInt(254))});
            try {
                bound = new DatagramSocket(new InetSocketAddress(address, 53));
            } catch (SocketException e) {
                if (attempt == 4) {
                    throw e;
                }
            }
        }
        socket = bound;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "stand-in DNS");
        thread.setDaemon(true);
        thread.start();
    }

    /** The address to give the resolver (its port is 53). */
    public String address() {
        return socket.getLocalAddress().getHostAddress();
    }

    void stop() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] answer = answer(new Message(java.util.Arrays.copyOf(packet.getData(), packet.getLength())));
                socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // a closed socket ends the loop; a malformed query is dropped
            }
        }
    }

    private byte[] answer(Message query) throws IOException {
        Record question = query.getQuestion();
        Message response = new Message(query.getHeader().getID());
        response.getHeader().setFlag(Flags.QR);
        response.getHeader().setFlag(Flags.AA);
        response.addRecord(question, Section.QUESTION);
        Name name = question.getName();
        if (question.getType() == Type.SRV && name.labels() > 3 && name.getLabelString(1).equals("_tcp")
                && name.getLabelString(0).startsWith("_") && isUserDomain(new Name(name, 2))) {
            response.addRecord(new SRVRecord(name, DClass.IN, TTL, 0, 0, server.httpsPort(),
                    Name.fromString("127.0.0.1.")), Section.ANSWER);
        } else {
            response.getHeader().setRcode(Rcode.NXDOMAIN);
        }
        return response.toWire();
    }

    private boolean isUserDomain(Name domain) {
        String asked = domain.toString(true);
        synchronized (server.data()) {
            for (JsonElement user : server.data().getAsJsonArray("users")) {
                String impId = UmsRoutes.str(user.getAsJsonObject(), "impId");
                if (impId != null && impId.substring(impId.indexOf('@') + 1).equalsIgnoreCase(asked)) {
                    return true;
                }
            }
        }
        return false;
    }
}
