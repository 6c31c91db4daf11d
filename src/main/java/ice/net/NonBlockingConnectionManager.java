/*
 * Opens sockets with a time limit: createSocket hands the host and port to a CreateSocketThread,
 * which builds the socket and records either it or its IOException in a shared SocketStore before
 * setting done. The calling thread sleeps for the timeout in milliseconds and then reads that
 * store.
 */
package ice.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class NonBlockingConnectionManager extends ConnectionManager
{
	private int timeout;



	public NonBlockingConnectionManager(int timeout, ConnectionManagerSettings settings)
	{
		super(settings);
		
		this.timeout = timeout;
	}

	

	public NonBlockingConnectionManager(int timeout, HttpSession session)
	{
		super(session);

		this.timeout = timeout;
	}
	
	
	
	protected Socket createSocket(InetAddress host, int port)  throws IOException
	{
		SocketStore socketStore = new SocketStore();
		CreateSocketThread socketThread = new CreateSocketThread();
		
		socketThread.setValues(socketStore, host, port);
		socketThread.start();
		
		try {
			// Waits the whole timeout even when the thread finishes sooner; an interrupt ends the
			// wait early and restores the interrupt flag for the caller.
			Thread.sleep(this.timeout);
			} catch(InterruptedException e) {
				Thread.currentThread().interrupt();
			}

		// An unfinished thread is reported as a timeout; it keeps running, and any socket it later
		// makes is never returned here.
		if (!socketStore.done) {
			throw new IOException("Socket creation timed out: " + host + port );
		} else if (socketStore.exception != null) {
			throw socketStore.exception;
		} else {
			socketStore.socket.setSoTimeout(getSoTimeout());
			// No-delay turns Nagle's algorithm off, so it gets the inverse of isNagleEnabled.
			socketStore.socket.setTcpNoDelay(!isNagleEnabled());
			
			return socketStore.socket;
		}
	}
	
	

	private class SocketStore
	{
		public Socket socket;
		/**
		 * Only done is volatile; because run writes socket or exception before done, seeing done
		 * as true also makes those writes visible.
		 */
		public volatile boolean done;
		public IOException exception;

		

		public SocketStore()
		{
			this.done = false;
			this.exception = null;
		}
	}
	
	

	private static class CreateSocketThread extends Thread
	{
		private SocketStore socketStore;
		private InetAddress host;
		private int port;



		public CreateSocketThread()
		{
			this.socketStore = null;
			this.host = null;
			this.port = -1;
		}



		public void setValues(SocketStore socketStore, InetAddress host, int port)
		{
			this.socketStore = socketStore;
			this.host = host;
			this.port = port;
		}

		

		public void run()
		{
			try {
				this.socketStore.socket = new Socket(this.host, this.port);
			} catch(IOException e) {
				this.socketStore.exception = e;
			}
			
			this.socketStore.done = true;
		}
	}
}
