/*
 * Gives the game one Bluetooth link in either role. startServer publishes the service through an
 * L2capServer. startClient runs a BluetoothDiscovery that later fills deviceNames, after which
 * selectDevice connects to the chosen record. Outgoing commands are packed into fixed byte arrays
 * (a command byte plus big-endian ints) and sent to the client link or broadcast by the server.
 * Incoming frames arrive from the link thread through queueMessage and are read in order with
 * pollMessage. Server mode simply means server is non-null, and that test drives isConnected,
 * getPeerName, sendBytes and disconnect.
 */
package game2;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothConnectionException;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;

public final class BluetoothSession
{
	private String serviceName = "Bomberman Multiplayer mode";
	
	
	private BluetoothDiscovery discovery;
	private L2capServer server;
	private ServiceConnection client;
	
	// Names of the devices hosting the discovered services
	public String[] deviceNames;
	private Vector discoveredServices;
	private Vector receivedMessages;

	public BluetoothSession()
	{
		discovery	= null;
		server		= null;
		client		= null;
		
		discoveredServices	= new Vector();
		receivedMessages	= new Vector();
	}
	
	public final boolean startClient()
	{
		try
		{
			System.out.println("startClient");
			discovery = new BluetoothDiscovery("6a666b2a468411dc83140800200c9a66", false);
			discovery.startDiscovery(this);
			return true;
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Any previous client is dropped first; success means the new link exists right after connect.
	 * A BluetoothConnectionException is ignored silently and other failures are printed, but both
	 * return false.
	 */
	private boolean connectService(ServiceRecord aService)
	{
		try
		{				
			System.out.println("connectClient");
			
			if (null != client)
			{
				if (client.isConnected())
				{
					client.disconnect();
				}
				client = null;
			}
			
			client = BluetoothDiscovery.createClient(aService);
			client.owner = this;
			client.connect();
			
			if (client.isConnected())
			{
				return true;
			}
		}
		catch (BluetoothConnectionException bex)
		{
		}	
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Index i matches deviceNames[i] because both come from the same list in refreshDeviceNames.
	 * An out-of-range index throws from elementAt, outside connectService's try.
	 */
	public final boolean selectDevice(int deviceIndex)
	{
		return connectService((ServiceRecord)discoveredServices.elementAt(deviceIndex));
	}
	
	public final boolean startServer()
	{
		try
		{	
			System.out.println("startServer");
			
			discovery = new BluetoothDiscovery("6a666b2a468411dc83140800200c9a66", false);
			server = discovery.createServer();
			
			server.owner = this;
			server.setServerInfo(serviceName, "service", "Example Studio");
			server.maxClients = 1;
			server.start();

			return true;	
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Requires a discovery from startClient or startServer; the value stays 0 until an inquiry
	 * completes.
	 */
	public final int getInquiryStatus()
	{

		return discovery.inquiryStatus;
		
	}

	public static String getLocalName()
	{
		try
		{
			return LocalDevice.getLocalDevice().getFriendlyName();
		}
		catch (Exception ex) {}
		return "";
	}
	
	/**
	 * Any failure, such as no client or no link yet, yields an empty name.
	 */
	public final String getPeerName()
	{
		try
		{
			if (isServerMode())
			{
				return ((ConnectionThread)server.getClients().elementAt(0)).peerName;
			}
			
			return client.link.peerName;
		}
		catch (Exception ex) {}
		return "";
	}
	
	/**
	 * Shares the discovery's vector rather than copying it. If a name lookup throws, the loop
	 * stops and the later deviceNames entries stay null.
	 */
	public final void refreshDeviceNames()
	{
		try
		{
			
			
			discoveredServices = discovery.foundServices;
			deviceNames = new String[discoveredServices.size()];

			for (int i = 0; i < discoveredServices.size(); i++)
			{
				deviceNames[i] = 
					((ServiceRecord)(discoveredServices.elementAt(i))).getHostDevice().getFriendlyName(false);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public final void queueMessage(byte[] message)
	{
		try
		{	
			if (null == message)
			{
				return;
			}
			
			receivedMessages.addElement(message);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public final boolean isConnected()
	{
		try
		{
			if (isServerMode())
			{
				return (0 < server.getClientCount());
			}
			
			if (null == client)
			{
				return false;
			}
			
			return client.isConnected();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}
	
	public final boolean isServerMode()
	{
		if (null != server)
		{
			return true;
		}
		return false;
	}
	
	private void sendBytes(byte[] data)
	{
		try
		{
			if (!isConnected())
			{
				return;
			}
			
			if (!isServerMode())
			{
				if (null != client)
				{
					client.send(data);
				}
				return;
			}

			server.broadcast(data);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the oldest queued frame, or null when the queue is empty; queueMessage never stores
	 * null.
	 */
	public final byte[] pollMessage()
	{
		if (null != receivedMessages &&
			receivedMessages.size() > 0)
		{
			byte[] result = (byte[])receivedMessages.elementAt(0);
			
			if (null != result)
			{
				receivedMessages.removeElementAt(0);
			}
			return result;
		}
		return null;
	}
	
	public final void disconnect()
	{
		try
		{
			if (isServerMode())
			{
				server.stop();
				Thread.sleep(300);
				server = null;
			}
			else if (null != client)
			{
				// A client that has already lost its link is left in place.
				if (client.isConnected())
				{
					client.disconnect();
					Thread.sleep(100);
					client = null;
				}
			}
			
			if (null != discovery)
			{
				if (discovery.inquiring)
				{
					discovery.stopDiscovery();
					Thread.sleep(100);
				}
			}
			discovery = null;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Writes v big-endian into four bytes: 0x01020304 at pos 1 gives out[1..4] = 1, 2, 3, 4.
	 */
	private static void writeInt(byte[] out, int v, int pos)
	{
		for (int i = 0; i < 4; i++)
			out[pos + (3 - i)] = (byte) (0xFF & (v >> (i * 8)));
	}
	
	/**
	 * Inverse of writeInt; the sign comes back intact, so bytes FF FF FF FF read as -1.
	 */
	public static int readInt(byte[] in, int pos)
	{
		int out = 0;
		for (int i = 0; i < 4; i++)
			out |= ((int)(0xFF & in[pos + i]) << ((3 - i) * 8));

		return out;
	}
	
	/**
	 * Fills the shared 5-byte buffer with the command at index 0 and data at 1..4. In client mode
	 * the link copies the bytes into its queue, so the array can be reused for the next command.
	 */
	public final void sendCommand(byte command, int data)
	{
		shortMessage[0] = command;
		writeInt(shortMessage, data, 1);
		
		sendBytes(shortMessage);
	}
	
	/**
	 * Same layout with a second int at 5..8, 9 bytes in all.
	 */
	public final void sendCommand(byte command, int data1, int data2)
	{
		mediumMessage[0] = command;
		writeInt(mediumMessage, data1, 1);
		writeInt(mediumMessage, data2, 5);
		
		sendBytes(mediumMessage);
	}

	public final void sendCommand(byte command, int data1, int data2, int data3)
	{
		longMessage[0] = command;
		writeInt(longMessage, data1, 1);
		writeInt(longMessage, data2, 5);
		writeInt(longMessage, data3, 9);
		
		sendBytes(longMessage);
	}
	
	
	/**
	 * Each length is one command byte plus four per int, and all stay under the link's one-byte
	 * frame length limit.
	 */
	public byte[] shortMessage = new byte[5];
	public byte[] mediumMessage = new byte[9];
	public byte[] longMessage = new byte[13];
}
