package com.ibm.speech.recognition;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The RemoteOutput that serverOpen hands out: each call goes straight to the stream it wraps,
 * a file on the engine's host.
 */
class RemoteOutputImpl extends UnicastRemoteObject implements RemoteOutput
{
	OutputStream out;

	RemoteOutputImpl(OutputStream out)
	{
		this.out = out;
	}

	/**
	 * Closes the wrapped file stream on the engine's host, not only this remote handle.
	 */
	public void close() throws IOException
	{
		out.close();
	}

	public void flush() throws IOException
	{
		out.flush();
	}

	public void write(byte[] b) throws IOException
	{
		out.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
	}

	public void write(int b) throws IOException
	{
		out.write(b);
	}
}
