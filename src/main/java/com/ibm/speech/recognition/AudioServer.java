/*
 * Serves recorded audio to socket clients over a small framed protocol: every message is an int
 * length that counts its own 8-byte header, an int type, then length minus 8 payload bytes. The
 * server thread accepts connections on a free port and starts a SessionThread for each, and all
 * sessions share the one audio input stream. A session reads commands, and on RECORD_START its
 * FileAudioSource thread streams the audio back as RECORD_DATA frames, then a RECORD_STOP frame at
 * end of input.
 */
package com.ibm.speech.recognition;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

class AudioServer extends Thread {

    static class SessionThread extends Thread {

        private AudioServer audioServer;
        Socket socket;
        DataInputStream in;
        DataOutputStream out;
        FileAudioSource audioSource;

        /**
         * The FileAudioSource is built here, so the shared stream's header is consumed as soon as
         * a client connects, before any command arrives.
         */
        SessionThread(AudioServer audioServer, Socket socket, InputStream is) throws IOException {
            this.audioServer = audioServer;
            this.socket = socket;
	    BufferedInputStream bin = new BufferedInputStream(socket.getInputStream());
            in = new DataInputStream(bin);
            out = new DataOutputStream(socket.getOutputStream());
            audioSource = new FileAudioSource(audioServer, is, out);
            this.start();
        }

        /**
         * Loops until the client closes the stream (EOFException) or another error occurs, and
         * closes the socket in every case.
         */
        public void run() {
            try {
                while (true) {
                    int len = in.readInt();
                    int type = in.readInt();
                    switch (type) {
                        case RECORD_START:
                            audioServer.dbg("got RecordStart");
                            audioSource.startRecording();
                            break;
                        case RECORD_STOP:
                            audioServer.dbg("got RecordStop");
                            audioSource.stopRecording();
                            break;
                        case PLAY_DATA:
                            // The length includes the 8 header bytes, so a PLAY_DATA frame with
                            // length 1032 carries 1024 payload bytes, which are read past unused.
                            len -= 8;
                            audioServer.dbg("got PlayData " + len);
			    in.skipBytes(len);
                            break;
			default:
			    audioServer.dbg("got unknown");
			    // Unknown types are skipped by their payload size so the next frame header stays
			    // aligned.
			    in.skipBytes(len - 8);
                    }
                }
            } catch (EOFException e) {
		audioServer.dbg("EOF on audio strem - quitting");
	    } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try { socket.close(); } catch (IOException e) { }
            }
        }
    }

    /**
     * Message type codes are distinct bit values; only RECORD_START, RECORD_STOP and PLAY_DATA are
     * acted on when received.
     */
    static final int RECORD_START = 1;
    static final int RECORD_STOP = 2;
    static final int RECORD_DATA = 4;
    static final int RECORD_PARM = 8;
    static final int PLAY_START = 256;
    static final int PLAY_STOP = 512;
    static final int PLAY_DATA = 1024;
    static final int PLAY_PARM = 2048;

    static class FileAudioSource extends Thread {

        private AudioServer audioServer;
        DataOutputStream out;
        InputStream in;
        boolean going = false;
        Object lock = new Object();
        boolean swap;
        byte[] buf = new byte[22050];

        /**
         * The first 3 bytes pick the format: "PCM" means a 16-byte header and swapped byte order,
         * "RIF" a 44-byte wave header, anything else a 4-byte header.
         */
        FileAudioSource(AudioServer audioServer, InputStream in, DataOutputStream out) throws IOException {
            this.audioServer = audioServer;
            this.out = out;
            this.in = in;
            int hdr;
            byte sig[] = new byte[3];
            in.read(sig);
            String sigs = new String(sig);
            audioServer.dbg("sig is '" + sigs + "'");
            if (sigs.equals("PCM")) {
                hdr = 16;
                swap = true;
            } else if (sigs.equals("RIF")) {
                hdr = 44;
                swap = false;
            } else {
                swap = false;
                hdr = 4;
                System.out.println("assuming 16-bit n kHz raw audio");
            }
            // The signature bytes already count toward the header, so for a wave file 3 are read
            // and 41 more skipped, making 44.
            in.skip(hdr - sig.length);
        }

        /**
         * Thread.start may run only once, so each source serves a single recording.
         */
        void startRecording() {
            start();
        }

        void stopRecording() {
        }

        /**
         * Reads up to 22050 bytes at a time, swaps each byte pair when needed, and sends each
         * chunk as one frame; an odd count is always below 22050, so the extra byte always fits in
         * buf.
         */
        public void run() {
            try {
                while (true) {
                    int len = in.read(buf);
                    if (len < 0)
                        break;
                    if (swap) {
                        byte b;
                        // An odd count takes one more byte, so every pair is still one sample.
                        int c;
                        if (len % 2 == 1 && (c = in.read()) >= 0)
                            buf[len++] = (byte) c;
                        for (int i = 0; i + 1 < len; i += 2) {
                            b = buf[i];
                            buf[i] = buf[i + 1];
                            buf[i + 1] = b;
                        }
                    }
                    audioServer.dbg("FileAudioSource sending " + len);
                    // A chunk of 1000 bytes goes out with length 1008, counting the two header
                    // ints.
                    out.writeInt(len + 8);
                    out.writeInt(RECORD_DATA);
                    out.write(buf, 0, len);
                    out.flush();
		    Thread.yield();
                }
                // A bare 8-byte RECORD_STOP frame tells the client the audio has ended.
                out.writeInt(8);
                out.writeInt(RECORD_STOP);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    ServerSocket serverSocket;
    SessionThread session;
    InputStream aud;

    AudioServer(InputStream aud) throws IOException {
        this.aud = aud;
        // Port 0 lets the system pick a free port, which getPort then reports.
        serverSocket = new ServerSocket(0);
        this.start();
    }

    int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Each accepted socket replaces the session field, so it refers only to the latest session.
     */
    public void run() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                if (socket != null)
                    session = new SessionThread(this, socket, aud);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void dbg(String msg) {
        IBMRecognizer.dbg(msg);
    }
}
