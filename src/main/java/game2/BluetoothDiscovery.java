/*
 * Finds nearby phone-class devices and the services they offer under one UUID, using the JSR-82
 * asynchronous listener callbacks. startDiscovery starts an inquiry whose deviceDiscovered
 * callbacks fill pendingDevices. Meanwhile a background thread in runServiceSearch waits for
 * inquiryCompleted, then searches each pending device in turn. servicesDiscovered adds one record
 * per host address to foundServices. The round ends in stopDiscovery, which hands the results to
 * the owning BluetoothSession through refreshDeviceNames. The volatile inquiring and
 * searchingServices flags are the only signal between the callbacks and the polling thread.
 */
package game2;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public final class BluetoothDiscovery implements DiscoveryListener
{
	private UUID serviceUuid;
	private DiscoveryAgent agent;
	public volatile boolean inquiring;
	private volatile boolean searchingServices;
	private int searchTransactionId;
	private Vector pendingDevices;
	public Vector foundServices;
	private BluetoothSession owner;
	/**
	 * Holds the discType of the last inquiryCompleted call, and stays 0 until one arrives.
	 */
	public int inquiryStatus;
	private int searchCount;
	
	/**
	 * res16 goes to the javax.bluetooth UUID constructor, where true selects the short form and
	 * false the full 128-bit form.
	 */
	public BluetoothDiscovery(String uuid, boolean res16) throws IOException
	{
		this(new UUID(uuid, res16));
	}
	
	private BluetoothDiscovery(UUID serviceUuid) throws IOException
	{
		pendingDevices		= new Vector();
		foundServices		= new Vector();
		inquiryStatus		= 0;
		searchCount			= 0;
		// The name is discarded; the call makes construction throw when the local Bluetooth device
		// can't be obtained.
		LocalDevice.getLocalDevice().getFriendlyName();
		this.serviceUuid 	= serviceUuid;
	}
	
	public final void startDiscovery(BluetoothSession aOwner) throws IOException
	{
		// Ends any earlier round first, which also reports that round's results to its owner.
		stopDiscovery();
		foundServices.removeAllElements();
		// A fresh list, rather than a cleared one, lets a search thread from an earlier round see
		// that the list it captured is stale.
		pendingDevices = new Vector();
		
		agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
		owner = aOwner;
		searchingServices = true;
		inquiring = true;
		agent.startInquiry(10390323, this);
		System.out.println("BTDevice: asynchroneous inquiry started");
		(new Thread() {
			public final void run() {
				runServiceSearch();
			}
		}).start();
	}
	
	/**
	 * Does nothing without an owner, so a second call after a finished round is a no-op. Clearing
	 * pendingDevices lets the search thread's loop end after its current device.
	 */
	public final void stopDiscovery()
	{
		if (null != owner)
		{
			if (inquiring)
			{
				agent.cancelInquiry(this);
			}
			if (searchingServices)
			{
				agent.cancelServiceSearch(searchTransactionId);
			}
			pendingDevices.removeAllElements();
			
			owner.refreshDeviceNames();
			
			try
			{
				Thread.sleep(500);
			}
			catch (Exception ex) {}
			
			owner = null;
		}
	}
	
	private void onServerDiscovered(String serverName, ServiceRecord record)
	{
		System.out.println("BTDevice: server discovered");
	}

	public final L2capServer createServer() throws IOException
	{
		return new L2capServer(serviceUuid);
	}
	
	public static ServiceConnection createClient(ServiceRecord service) throws IOException
	{
		return new ServiceConnection(service);
	}

	/**
	 * Handles only batches of exactly one record. A record is dropped if its host address is
	 * already in foundServices, or if the host name lookup throws, since that lookup comes before
	 * addElement.
	 */
	public final void servicesDiscovered(int transID, ServiceRecord[] serviceRecords) 
	{
		System.out.println("BTDevice: service discovered");
		
		boolean found = true;
		
		try
		{
			if (serviceRecords.length == 1) 
			{
				synchronized (foundServices)
				{
					for (int i = 0; i < foundServices.size(); i++)
					{
						RemoteDevice tmp1 = serviceRecords[0].getHostDevice();
						RemoteDevice tmp2 = ((ServiceRecord)(foundServices.elementAt(i))).getHostDevice();

						if (0 == tmp1.getBluetoothAddress().compareTo(tmp2.getBluetoothAddress()))
						{
							found = false;
							break;
						}
					}
					
					if (found)
					{
						onServerDiscovered(serviceRecords[0].getHostDevice().getFriendlyName(false), serviceRecords[0]);
						foundServices.addElement(serviceRecords[0]);
					}
				}
			}
		}
		catch (IOException ioe)
		{
		}
	}

	public final void serviceSearchCompleted(int transID, int respCode)
	{
		System.out.println("BTDevice: service search complete");
		searchCount++;
		searchingServices = false;
	}

	public final void deviceDiscovered(RemoteDevice device, DeviceClass cod) 
	{
		System.out.println("BTDevice: device discovered");
		
		// Only phones (major device class 0x0200) are considered
		boolean found = (cod.getMajorDeviceClass() == 512);
		
		if (found) 
		{
			// With an owner set, a device whose name can't be read is skipped rather than queued.
			if (null != owner)
			{
				try
				{
					device.getFriendlyName(false);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
					return;
				}
			}
			
			synchronized (pendingDevices)
			{
				pendingDevices.addElement(device);
			}
		}
	}
		
	public final void inquiryCompleted(int discType) 
	{
		System.out.println("BTDevice: inquiry complete");
		inquiryStatus = discType;
		
		// Any result other than INQUIRY_COMPLETED (0), such as a cancelled or failed inquiry,
		// discards the devices found so far, so no service search runs for them.
		if( 0 != discType ){
			pendingDevices.removeAllElements();//rensar vektorn med discovered devices
		}
		inquiring = false;	
	}

	public final void runServiceSearch()
	{
		// Captures the list now, so that a later startDiscovery, which installs a new list, can be
		// detected at the end.
		Vector devices = pendingDevices;
		while (inquiring) 
		{
			try
			{
				Thread.sleep(100);
			}
			catch (Exception ex) {};
		}

		while (0 < devices.size())
		{
			synchronized (this)
			{
				RemoteDevice device = ((RemoteDevice)(devices.elementAt(0)));
				try 
				{

					searchingServices = true;
					UUID[] uuids = new UUID[1];
					uuids[0] = serviceUuid;
					searchTransactionId = agent.searchServices(null, uuids, device, this);
					
					// serviceSearchCompleted clears the flag; this poll makes searches run
					// strictly one device at a time.
					while (searchingServices) 
					{
						try
						{
							Thread.sleep(100);
						}
						catch (Exception ex) {};
					}
					
					try
					{
						Thread.sleep(500);
					}
					catch (Exception ex) {};
					// A device leaves the list after its search finishes, and also after a
					// BluetoothStateException.
					devices.removeElement(device);
				}
				catch (BluetoothStateException ex) 
				{
					ex.printStackTrace();
					devices.removeElement(device);
				}
			}
		}
		
		// A newer round owns the session now, so this stale thread must not stop it.
		if (devices != pendingDevices)
		{
			return;
		}
		
		// Cleared first so stopDiscovery doesn't cancel a search that has already finished.
		searchingServices = false;
		
		stopDiscovery();
	}
}
