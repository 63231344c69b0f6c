/*
 * Opens a server socket on a free local port and serves it from a background thread that accepts
 * connections for as long as accept succeeds. Each accepted connection's output side is wrapped as
 * a data stream and added to the shared micListeners vector, synchronizing on that vector. Its
 * input side is drained by a separate reader thread. Callers use getPort to learn which port to
 * connect to; the accept loop is already running once the constructor returns.
 */
package com.ibm.speech.synthesis;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

class Audio {

	/**
	 * Holds one DataOutputStream per accepted connection; code that touches it synchronizes on the
	 * vector itself.
	 */
	private Vector micListeners = new Vector();
	
	private int port;
	
	Audio() throws IOException {
		// Port 0 lets the operating system choose a free port, so getLocalPort is the only way to
		// learn the real number.
		ServerSocket serverSocket = new ServerSocket(0);
		port = serverSocket.getLocalPort();
		// The thread starts itself in its constructor, so no separate start call is needed.
		new ServerThread(this, serverSocket);
	}
	
	public int getPort() {
		return port;
	}
	
	static class ServerThread extends Thread {
		private Audio audio;
		ServerSocket serverSocket;
		ServerThread(Audio audio, ServerSocket serverSocket) {
			this.audio = audio;
			this.serverSocket = serverSocket;
			this.start();
		}
		public void run() {
			try {
				// Any exception from accept or stream setup leaves this loop, so no further
				// connections are accepted after a failure.
				while (true) {
					Socket socket = serverSocket.accept();
					OutputStream os = socket.getOutputStream();
					BufferedOutputStream bos = new BufferedOutputStream(os);
					DataOutputStream dos = new DataOutputStream(bos);
					// Locked because other threads may read the vector while this one appends.
					synchronized (audio.micListeners) {
						audio.micListeners.addElement(dos);
					}
					InputStream is = socket.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);
					DataInputStream dis = new DataInputStream(bis);
					// One reader thread per connection, so a blocked read on one socket does not
					// stall the accept loop.
					new ToSpeakerThread(audio, dis);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	static class ToSpeakerThread extends Thread {
		private Audio audio;
		DataInputStream dis;
		ToSpeakerThread(Audio audio, DataInputStream dis) {
			this.audio = audio;
			this.dis = dis;
			this.start();
		}
		public void run() {
			try {
				while (true) {
					// Each readUTF blocks for one length-prefixed string and drops it; end of
					// stream surfaces as an exception that ends the loop.
					dis.readUTF();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	static class FromMicThread extends Thread {
		private Audio audio;
		FromMicThread(Audio audio) {
			this.audio = audio;
			this.start();
		}
		public void run() {
			try {
				while (true) {
					for (int i = 0; i < audio.micListeners.size(); i++) {
						synchronized (audio.micListeners) {
							DataOutputStream dos =
								(DataOutputStream) audio.micListeners.elementAt(i);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	static void dbg(String msg) {
		IBMSynthesizer.dbg(msg);
	}
	
}
