/*
 * Client side of a link: connect opens an L2CAP connection to a discovered service record and runs
 * it in a ConnectionThread that reports back to this object. isConnected is true while link is
 * set, and handle clears link when that thread closes.
 */
package game2;

import java.io.IOException;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;

public final class ServiceConnection implements TaskListener
{
	public BluetoothSession owner;
	private ServiceRecord serviceRecord;
	public ConnectionThread link;

	public ServiceConnection(ServiceRecord serviceRecord)
	{
		this.serviceRecord = serviceRecord;
	}

	public final void send(byte[] data) throws Exception
	{
		if (null == link)
		{
			return;
		}
		link.send(data);
	}

	public final void connect() throws IOException
	{
		L2CAPConnection tl = null;
		// 0 and false request no authentication, no encryption and no master role; true enables
		// timeouts.
		tl = (L2CAPConnection)Connector.open(serviceRecord.getConnectionURL(0, false), 
			Connector.READ_WRITE, true);
		
		link = new ConnectionThread(RemoteDevice.getRemoteDevice(tl), tl);
		link.owner = owner;
		link.listener = this;
		link.start();
	}

	public final boolean isConnected()
	{
		if (null != link)
		{
			return true;
		}
		return false;
	}

	public final void disconnect() throws IOException
	{
		ConnectionThread current = link;
		if (null == current)
		{
			return;
		}
		current.close();
		link = null;
	}

	public final void handle(ConnectionThread task)
	{
		if (task.equals(link))
		{
			link = null;
		}
	}
}
