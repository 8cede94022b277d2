/*
 * Callers build a sender, run newSendingTask on a thread of their choosing, and may call close
 * from another thread to stop it. send opens the socket under the object's lock so that close can
 * see it. It reads the file chunk by chunk straight into the packet buffer after the header and
 * closes the socket however it ends. The listener gets onFileSent only when every packet, the end
 * marker included, went out, and onFileSendingFailed on any IOException, including an
 * interruption.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Random;

/**
 * Sends one file to a peer as RTP packets over UDP: payload type 96, the file in chunks of
 * CHUNK_SIZE bytes with rising sequence numbers, and a last packet with the marker bit set and no
 * payload that tells the receiver the file is complete.
 */
public final class RtpFileSender
{
    /**
     * Told once how the sending ended.
     */
    public interface Listener
    {
        void onFileSent();

        void onFileSendingFailed();
    }

    /**
     * Each datagram is at most 12 + 1000 = 1012 bytes.
     */
    static final int CHUNK_SIZE = 1000;
    static final int PAYLOAD_TYPE = 96;
    /** Pause between packets, so a receiver on a slow link is not flooded. */
    static final long PACKET_GAP_MS = 2;

    final String filePath;
    final int rtpPort;
    final InetSocketAddress receiver;
    final Listener listener;
    /**
     * Guarded by this object's lock: send sets it and close closes it.
     */
    DatagramSocket socket;

    public RtpFileSender(String filePath, int rtpPort, InetSocketAddress receiver, Listener listener)
    {
        this.filePath = filePath;
        this.rtpPort = rtpPort;
        this.receiver = receiver;
        this.listener = listener;
    }

    /**
     * Stops the sending: the socket is closed, so a running task fails at its next packet.
     */
    public synchronized void close()
    {
        // A close before the task has opened its socket finds null and does nothing.
        if (socket != null)
        {
            socket.close();
        }
    }

    /**
     * The task that sends the file from local port rtpPort and then tells the listener whether it
     * went out whole.
     */
    public Runnable newSendingTask()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    send();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    // The failure is reported on the task's own thread, after the socket was
                    // closed in send's finally.
                    listener.onFileSendingFailed();
                    return;
                }
                listener.onFileSent();
            }
        };
    }

    private void send() throws IOException
    {
        synchronized (this)
        {
            socket = new DatagramSocket(rtpPort);
        }
        Random random = new Random();
        // The sequence starts at a random value from 0 to 65535, and the SSRC and timestamp start
        // at random 32-bit values.
        int sequence = random.nextInt(0x10000);
        // The mask gives the unsigned 32-bit value of the int: -1 becomes 4294967295.
        long ssrc = random.nextInt() & 0xFFFFFFFFL;
        long timestamp = random.nextInt() & 0xFFFFFFFFL;
        byte[] packet = new byte[12 + CHUNK_SIZE];
        try (FileInputStream in = new FileInputStream(filePath))
        {
            int read;
            // Reading at offset 12 leaves room for the header, so no copy is needed. The loop ends
            // when read returns -1 at end of file.
            while ((read = in.read(packet, 12, CHUNK_SIZE)) > 0)
            {
                // sequence keeps growing as an int, but writeHeader keeps only its low 16 bits, so
                // 65535 is followed by 0 on the wire.
                writeHeader(packet, false, sequence++, timestamp, ssrc);
                // The timestamp moves on by the bytes sent. For a 2500-byte file the chunks of
                // 1000, 1000 and 500 bytes carry t, t+1000 and t+2000, and the marker carries
                // t+2500.
                timestamp += read;
                socket.send(new DatagramPacket(packet, 12 + read, receiver));
                sleep();
            }
            // The marker takes the next sequence number and reuses the buffer but sends only the
            // 12 header bytes. An empty file sends just this packet.
            writeHeader(packet, true, sequence, timestamp, ssrc);
            socket.send(new DatagramPacket(packet, 12, receiver));
        }
        finally
        {
            close();
        }
    }

    /** The 12-byte RTP header: version 2, no padding, extension or CSRC. */
    private static void writeHeader(byte[] packet, boolean marker, int sequence, long timestamp, long ssrc)
    {
        packet[0] = (byte) 0x80;
        // The marker is the top bit and the payload type fills the low seven bits: 0x80 | 96 =
        // 0xE0.
        packet[1] = (byte) ((marker ? 0x80 : 0) | PAYLOAD_TYPE);
        packet[2] = (byte) (sequence >> 8);
        packet[3] = (byte) sequence;
        for (int i = 0; i < 4; i++)
        {
            // Timestamp and SSRC are written big-endian, keeping only their low 32 bits.
            packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
            packet[8 + i] = (byte) (ssrc >> (24 - 8 * i));
        }
    }

    private static void sleep() throws IOException
    {
        try
        {
            Thread.sleep(PACKET_GAP_MS);
        }
        catch (InterruptedException e)
        {
            // An interruption becomes an IOException, so the task reports it as a failed sending.
            throw new IOException(e);
        }
    }
}
