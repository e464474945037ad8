// Stand-in for the SaferNet service: a loopback DNS responder that answers every A query with 127.0.0.1 and any other query with an empty answer.
package com.calrilor.safernet.standin;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

public class StandInDns implements Runnable {

    private final DatagramSocket socket;
    private final InetAddress address;
    private final Thread thread;

    public StandInDns(InetAddress address, int port) throws IOException {
        this.address = address;
        socket = new DatagramSocket(new InetSocketAddress(address, port));
        thread = new Thread(this, "stand-in-dns");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /**
     * The port is free on return: the socket is released only once the thread blocked in receive
     * has left it.
     */
    public void close() {
        socket.close();
        try {
            thread.join(2000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        byte[] buf = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                byte[] out = answer(new Message(Arrays.copyOf(in.getData(), in.getLength()))).toWire();
                socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (IOException ex) {
                if (!socket.isClosed()) {
                    System.err.println("stand-in DNS: " + ex);
                }
            }
        }
    }

    Message answer(Message query) {
        Message reply = new Message(query.getHeader().getID());
        reply.getHeader().setFlag(Flags.QR);
        reply.getHeader().setFlag(Flags.AA);
        reply.getHeader().setFlag(Flags.RA);
        if (query.getHeader().getFlag(Flags.RD)) {
            reply.getHeader().setFlag(Flags.RD);
        }
        Record question = query.getQuestion();
        if (question != null) {
            reply.addRecord(question, Section.QUESTION);
            if (question.getType() == Type.A) {
                reply.addRecord(new ARecord(question.getName(), DClass.IN, 60, address), Section.ANSWER);
            }
        }
        return reply;
    }
}
