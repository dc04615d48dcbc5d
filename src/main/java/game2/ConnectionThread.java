/*
 * Runs one L2CAP link on its own thread, sending and receiving messages as frames of a one-byte
 * length followed by that many bytes. send appends a frame to a 5120-byte outgoing buffer. Each
 * pass of run sends up to one transmit-MTU slice of that buffer, so a frame may be split across
 * packets. Received packets go through parseIncoming, which keeps frame boundaries by counting
 * remaining bytes, and one complete frame per pass goes to the owner's message queue. Any failure
 * closes the link and tells the listener once, guarded by the notified flag.
 */
package game2;

import java.io.IOException;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.RemoteDevice;

public final class ConnectionThread implements Runnable
{
	private String address;
	public String peerName;
	/**
	 * True until start and again after close; run exits once it is set.
	 */
	private volatile boolean stopped;
	private boolean notified;
	private L2CAPConnection connection;
	public BluetoothSession owner;
	public TaskListener listener;
	
	private byte[] receiveScratch;
	
	// Outgoing queue
	private byte[] outgoingQueue;
	private int outgoingLength;

	// Incoming queue
	private byte[] incomingQueue;
	private int incomingLength;
	private int incomingRemaining;
	
	public ConnectionThread(RemoteDevice peer, L2CAPConnection connection) throws IOException
	{
		stopped = true;
		receiveScratch		= null;

		// Outgoing queue
		outgoingQueue 		= new byte[5120];
		outgoingLength 		= 0;
		// Incoming queue
		incomingQueue 		= new byte[5120];
		incomingLength 		= 0;
		incomingRemaining 	= 0;
		
		address = peer.getBluetoothAddress();
		peerName = peer.getFriendlyName(true);
		this.connection = connection;
	}

	public final void start() throws IOException
	{
		stopped = false;
		(new Thread(this)).start();
	}

	public final void send(byte[] data) throws Exception
	{
		enqueueOutgoing(data);
	}

	public final void close() throws IOException
	{
		stopped = true;
		if (null != connection)
		{
			connection.close();
		}
		
		connection = null;
		
		notifyListener();
	}

	/**
	 * The listener is read and marked under the lock but called outside it, so the callback runs
	 * without holding this object's monitor.
	 */
	private void notifyListener()
	{
		TaskListener l;
		synchronized (this)
		{
			if (notified || null == listener)
			{
				return;
			}
			notified = true;
			l = listener;
		}
		l.handle(this);
	}
	
	/**
	 * Links are equal when they share a remote Bluetooth address.
	 */
	public final int hashCode()
	{
		return address.hashCode();
	}
	
	public final boolean equals(Object obj)
	{
		if (obj instanceof ConnectionThread)
		{
			if (((ConnectionThread)obj).address.equals(address))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads only when ready() reports data, so the loop never blocks here. It hands at most one
	 * frame to the owner per call.
	 */
	private void receiveData() throws Exception
	{
		byte[] msg = null;
		try
		{
			// Receive next message
			if (null != connection)
			{
				if (connection.ready())
				{
					int mtu = connection.getReceiveMTU();
					if (0 < mtu)
					{
						// A reused buffer is zeroed first; only the received bytes are parsed.
						if (null != receiveScratch &&
							receiveScratch.length == mtu)
						{
							for (int i = 0; i < receiveScratch.length; i++)
							{
								receiveScratch[i] = 0;
							}
						}
						else
						{
							receiveScratch = new byte[mtu];
						}

						// Read from the connection
						int received = connection.receive(receiveScratch);

						// Parse received data
						parseIncoming(receiveScratch, received);
					}
				}
			}
				
			// Dequeue incoming buffer
			msg = dequeueFrame();
			if (null != msg &&
				null != owner)
			{
				owner.queueMessage(msg);
			}
		}
		catch (Exception ex)
		{
			// close() can be repeated because it nulls connection; the listener is told only
			// once about the same link.
			try
			{
				close();
			}
			catch (Exception ex2) {}

			notifyListener();
			throw ex;
		}
	}
	
	public final void run()
	{
		while (!stopped)
		{
			try
			{
				receiveData();
				transmitData();
				Thread.yield();
			}
			catch (Exception ex)
			{
				try
				{
					close();
				}
				catch (IOException ex2)
				{
					ex2.printStackTrace();
				}

				notifyListener();
			}
		}
	}
	
	/**
	 * The prefix keeps only the low 8 bits, so payloads must be under 256 bytes; 300 would be
	 * stored as 44. A frame that doesn't fit the 5120-byte buffer throws from arraycopy.
	 */
	private synchronized void enqueueOutgoing(byte[] data) throws Exception
	{
		if (null == data || data.length < 0)
		{
			return;
		}
		
		outgoingQueue[outgoingLength] = (byte)data.length;
		System.arraycopy(data, 0, outgoingQueue, outgoingLength + 1, data.length);
		outgoingLength += data.length + 1;
	}
	
	/**
	 * Takes min(mtu, outgoingLength) bytes from the front and shifts the rest down: with 14 bytes
	 * queued and an MTU of 10, 10 are returned and 4 remain.
	 */
	private synchronized byte[] dequeueOutgoing(int mtu) throws Exception
	{
		if (outgoingLength <= 0)
		{
			return null;
		}
		
		if (outgoingLength < mtu)
		{
			mtu = outgoingLength;
		}
		
		byte[] resp = new byte[mtu];
		System.arraycopy(outgoingQueue, 0, resp, 0, resp.length);
		System.arraycopy(outgoingQueue, resp.length, outgoingQueue, 0, outgoingQueue.length - resp.length);
		
		outgoingLength -= resp.length;
		return resp;
	}
	
	/**
	 * While incomingRemaining is 0, the next byte is a length prefix; a zero prefix or a full
	 * buffer drops the rest of the packet. For [3,a,b,c,2,d], all six bytes are queued with one
	 * byte of the second frame still owed.
	 */
	private void parseIncoming(byte[] data, int length) throws Exception
	{
		if (null == data || data.length < 0)
		{
			return;
		}
		
		for (int i = 0; i < length; i++)
		{
			if (incomingLength >= incomingQueue.length)
			{
				return;
			}
			
			if (0 == incomingRemaining)
			{
				if (0 == data[i])
				{
					return;
				}

				incomingRemaining = 0xFF & data[i];
			}
			else
			{
				incomingRemaining--;
			}
			
			incomingQueue[incomingLength] = data[i];
			incomingLength++;
		}
	}
	
	private byte[] dequeueFrame() throws Exception
	{
		if (0 < incomingLength)
		{
			// A frame is the length byte followed by that many data bytes
			int frameLength = 0xFF & incomingQueue[0];
			// A whole frame needs frameLength + 1 bytes. With the six bytes above, [a,b,c] is
			// returned and the 2 remaining bytes wait for their missing byte.
			if (frameLength < incomingLength)
			{
				byte[] resp = new byte[frameLength];
				System.arraycopy(incomingQueue, 1, resp, 0, resp.length);
				System.arraycopy(incomingQueue, resp.length + 1, incomingQueue, 0,
					incomingQueue.length - (resp.length + 1));
				
				incomingLength -= (resp.length + 1);
				return resp;
			}
		}
		
		return null;
	}
	
	
	/**
	 * Sends at most one slice per pass. On failure it closes, notifies and rethrows so that run
	 * sees the error too.
	 */
	private void transmitData() throws Exception
	{
		byte[] data;
		
		try
		{
			// Dequeue the next message from the queue
			if (null != connection)
			{
				// Check to see if we can send
				int mtu = connection.getTransmitMTU();
				if (0 < mtu)
				{
					data = dequeueOutgoing(mtu);
					if (null != data)
					{
						connection.send(data);
					}
				}
			}
		}
		catch (Exception ex)
		{
			try
			{
				close();
			}
			catch (Exception ex2) {}

			notifyListener();
			throw ex;
		}
	}
}
