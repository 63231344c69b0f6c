/*
 * Adapts a RemoteOutput into an OutputStream by forwarding each call unchanged. RemoteException is
 * an IOException, so the narrower throws clauses compile.
 */
package com.ibm.speech.recognition;

import java.io.IOException;
import java.io.OutputStream;

class RemoteOutputStream extends OutputStream
{
	RemoteOutput s;
	RemoteOutputStream(RemoteOutput ou)
	{
		s = ou;
	}
	public void close() throws IOException
	{
		s.close();
	}
	public void flush() throws IOException
	{
		s.flush();
	}
	public void write(byte[] b) throws IOException
	{
		s.write(b);
	}
	public void write(byte[] b, int off, int len) throws IOException
	{
		s.write(b,off,len);
	}
	public void write(int b) throws IOException
	{
		s.write(b);
	}
}
