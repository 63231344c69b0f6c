/*
 * Fetches audio from a URL and hands it out in chunks of at most 22050 bytes, while debug text and
 * output bytes go to native methods. connect opens the stream and, for the audio/x-wav content
 * type, skips the wave header; getPCM then reads from that stream, so connect must run first. The
 * static stream and writer route every byte written to them through the native write and flush
 * methods.
 */
package com.ibm.speech.recognition;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

class AudJava {

    InputStream is;

    AudJava() {
        dbg("AudJava()");
	pw.println("pw.println");
    }

    void create(String param) {
        dbg("create(" + param + ")");
    }

    void connect(String urlString, String dummy) {
        dbg("connect(" + urlString + "," + dummy + ")");
        try {
            URL url = new URL(urlString);
            dbg("url: " + url);
            URLConnection conn = url.openConnection();
            dbg("conn: " + conn);
            String type = conn.getContentType();
            dbg("type: " + type);
            is = conn.getInputStream();
            dbg("is: " + is);
            if (!type.equals("audio/x-wav"))
                return;
            // A wave header is taken to be 44 bytes, so later reads return sample data only.
            is.skip(44); // skip wave header
        } catch (Exception e) {
            dbg("Exception " + e);
        }
    }

    byte[] buf = new byte[22050];

    /**
     * Returns the byte count read into buf, or -1 at end of stream or on any exception, including
     * when connect opened no stream.
     */
    int getPCM() {
        try {
            return is.read(buf);
        } catch (Exception e) {
            return -1;
        }
    }

    static native void dbg(String s);
    static native void write(byte [] buf, int offset, int len);
    static native void write(byte b);
    static native void flush();

    /**
     * Each OutputStream call goes straight to the matching native method, so the PrintWriter on
     * top of it writes through native code.
     */
    static OutputStream out = new OutputStream() {
        public void write(byte [] buf, int offset, int len) {
	    AudJava.write(buf, offset, len);
	}
	public void write(int b) {
	    AudJava.write((byte) b);
	}
	public void flush() {
	    AudJava.flush();
	}
    };
    static PrintWriter pw = new PrintWriter(out);
}
