// Stand-in for the phone network's SMS under MicroEmulator, which has no sms: protocol of its own.
// MicroEmulator's Connector.open("sms:...") loads the class org.microemu.cldc.<scheme>.Connection,
// makes one with its no-argument constructor and, as it is a ConnectionImplementation, returns
// what openConnection(name, mode, timeouts) returns (this object itself).
//
//   sms://:<port>   server mode: listens on UDP 127.0.0.1:<port>. Each datagram is one incoming SMS:
//                   a datagram starting with the 4 bytes "BIN:" is a BinaryMessage whose payload is the
//                   bytes after them; any other datagram is a TextMessage whose text is the whole
//                   datagram read as UTF-8. receive() blocks for the next one; a listener set with
//                   setMessageListener is told of each one as it arrives, from a background thread.
//   sms://<number>  client mode: send() prints one line "SMS to <number>: <text>" on standard output
//                   (for a binary message, the payload in hex after "SMS to <number>: BIN:").
//
// Send the app a text SMS:   printf 'hello' > /dev/udp/127.0.0.1/5041
// and a binary one:          printf 'BIN:\001\002hi' > /dev/udp/127.0.0.1/5041
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

    private static final String SCHEME = "sms://";
    private static final byte[] BINARY_MARK = "BIN:".getBytes(StandardCharsets.US_ASCII);

    private String number;          // client mode: where send() goes
    private DatagramSocket socket;  // server mode: where messages come from
    private Thread reader;
    private final LinkedList<Message> inbox = new LinkedList<Message>();
    private volatile MessageListener listener;
    private volatile boolean closed;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        String target = name.startsWith(SCHEME) ? name.substring(SCHEME.length()) : name;
        if (!target.startsWith(":")) {
            number = target;
            return this;
        }
        int port;
        try {
            port = Integer.parseInt(target.substring(1));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad sms port in " + name);
        }
        socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
        reader = new Thread("sms:" + port) {
            public void run() {
                readDatagrams();
            }
        };
        reader.setDaemon(true);
        reader.start();
        return this;
    }

    private void readDatagrams() {
        byte[] buffer = new byte[65536];
        while (!closed) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                break; // closed
            }
            byte[] data = Arrays.copyOfRange(buffer, 0, packet.getLength());
            String from = SCHEME + packet.getAddress().getHostAddress() + ":" + packet.getPort();
            Message message;
            if (startsWith(data, BINARY_MARK)) {
                message = new Binary(from, Arrays.copyOfRange(data, BINARY_MARK.length, data.length));
            } else {
                message = new Text(from, new String(data, StandardCharsets.UTF_8));
            }
            synchronized (inbox) {
                inbox.addLast(message);
                inbox.notifyAll();
            }
            MessageListener l = listener;
            if (l != null) {
                try {
                    l.notifyIncomingMessage(this);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        if (data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    public Message newMessage(String type) {
        if (TEXT_MESSAGE.equals(type)) {
            return new Text(number == null ? null : SCHEME + number, null);
        }
        if ("binary".equals(type)) {
            return new Binary(number == null ? null : SCHEME + number, new byte[0]);
        }
        throw new IllegalArgumentException("unknown message type " + type);
    }

    public void send(Message msg) throws IOException {
        if (closed) {
            throw new IOException("sms connection closed");
        }
        if (msg == null) {
            throw new NullPointerException();
        }
        String to = ((Base) msg).address;
        if (to == null) {
            to = number;
        } else if (to.startsWith(SCHEME)) {
            to = to.substring(SCHEME.length());
        }
        if (to == null || to.length() == 0) {
            throw new IllegalArgumentException("sms message has no address");
        }
        String body;
        if (msg instanceof TextMessage) {
            body = ((TextMessage) msg).getPayloadText();
        } else {
            StringBuilder hex = new StringBuilder("BIN:");
            for (byte b : ((BinaryMessage) msg).getPayloadData()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            body = hex.toString();
        }
        System.out.println("SMS to " + to + ": " + body);
        System.out.flush();
    }

    public Message receive() throws IOException {
        if (socket == null) {
            throw new IOException("receive on a client sms connection");
        }
        synchronized (inbox) {
            while (inbox.isEmpty()) {
                if (closed) {
                    throw new InterruptedIOException("sms connection closed");
                }
                try {
                    inbox.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException("interrupted");
                }
            }
            return inbox.removeFirst();
        }
    }

    public void setMessageListener(MessageListener l) throws IOException {
        if (closed) {
            throw new IOException("sms connection closed");
        }
        if (socket == null) {
            throw new IOException("listener on a client sms connection");
        }
        listener = l;
    }

    public void close() throws IOException {
        closed = true;
        listener = null;
        if (socket != null) {
            socket.close();
        }
        synchronized (inbox) {
            inbox.notifyAll();
        }
        if (reader != null && reader != Thread.currentThread()) {
            try {
                reader.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static class Base implements Message {
        String address;

        Base(String address) {
            this.address = address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }
    }

    private static final class Text extends Base implements TextMessage {
        private String text;

        Text(String address, String text) {
            super(address);
            this.text = text;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }

    private static final class Binary extends Base implements BinaryMessage {
        private byte[] data;

        Binary(String address, byte[] data) {
            super(address);
            this.data = data;
        }

        public byte[] getPayloadData() {
            return data;
        }

        public void setPayloadData(byte[] data) {
            this.data = data == null ? new byte[0] : data;
        }
    }
}
