package game2;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

/*
 * L2capServer.java
 *
 * A minimal L2capServer that listens for incoming client connections
 *
 */
public final class L2capServer
    implements Runnable, TaskListener
{
    // states
    private volatile boolean       stopped;
    private LocalDevice            localDevice;
    private UUID                   serviceUuid;
    private Vector                 clients;
    private L2CAPConnectionNotifier notifier;

    public BluetoothSession        owner; 

    public int                     maxClients;
    private String                 serverInfo[];


    /*
    * Constructs a new listen for the given serviceUuid
    */
    public L2capServer(UUID uuid)
    {
        serverInfo = new String[3];
        stopped    = true;

        maxClients = 1;       // support 1 client by default
        serviceUuid = uuid;
    }

    public final void setServerInfo(String name, String desc, String prov)
    {
        serverInfo[0] = name;
        serverInfo[1] = desc;
        serverInfo[2] = prov;
    }

    /*
     * Start the server on it's thread. When this method returns
     * the server will be ready to accept() incoming connections.
     *
     */
    public final void start()
            throws java.io.IOException, java.lang.IllegalStateException
    {
        // start may only run from the stopped state. The constructor sets stopped, and stop()
        // sets it again, so a second call without stop() throws.
        if (stopped == false)
        {
            throw new IllegalStateException("Please stop before re-starting.");
        }
        stopped = false;

        // vector holding the connected clients
        clients = new Vector();

        // The service is registered under serviceUuid with no authentication, authorization or
        // encryption, and both MTUs are set to 64 bytes.
        String url = "btl2cap://localhost:"+
                     serviceUuid.toString() +
                     ";authenticate=false" +
                     ";authorize=false"    +
                     ";encrypt=false"      +
                     ";name=Bomberman" +
                     ";ReceiveMTU=64" +
                     ";TransmitMTU=64";

        // register the service
        localDevice = LocalDevice.getLocalDevice();
        // GIAC makes this device discoverable by general inquiry, so clients can find the service.
        localDevice.setDiscoverable(DiscoveryAgent.GIAC);

        // open a notifier to accept incoming connections
        notifier = (L2CAPConnectionNotifier)Connector.open(url);

        // The accept loop runs on its own thread. This method returns as soon as the notifier is
        // open.
        new Thread(this).start();

        // when this method returns the service is now registered
    }

    /*
     * This method returns a copy of the currently connected
     * client Vector.
     *
     */
    public final Vector getClients()
    {
        // create a new vector and return
        Vector clones = new Vector();
        if (null == clients) { return clones; }
        // The copy is made under the lock so callers can iterate it without holding it. Later adds
        // and removals are not reflected in it.
        synchronized(clients)
        {
            for(int i = 0; clients.size() > i; i++)
            {
                clones.addElement(clients.elementAt(i));
            }
        }
        return clones;
    }

    public final void broadcast(byte data[])
            throws Exception
    {
        // check
        if (null == clients) { return; }

        // Sending under the lock keeps the list from changing mid-loop. An exception from one send
        // stops the loop and skips the remaining clients.
        synchronized(clients)
        {
            for(int i = 0; clients.size() > i; i++)
            {
                ((ConnectionThread)clients.elementAt(i)).send(data);
            }
        }
    }
    /*
     * This method must be called in order to stop the server
     * from accepting incoming client connections.
     *
     * After this method is called the old Vector returned from
     * getClients() will be stale, and in envitable that it out
     * of sync with the actual clients() Vector.
     *
     */
    public final void stop() throws java.io.IOException
    {
        // indicate we're stopping
        stopped = true;

        // Closing the notifier makes a pending acceptAndOpen fail, so the run loop can see stopped
        // and exit.
        if (null != notifier) { notifier.close(); }
        if (null == clients) { return; }

        // close the client connection
        synchronized(clients)
        {
            for(int i = 0; clients.size() > i; i++)
            {
                ((ConnectionThread)clients.elementAt(i)).close();
            }
        }

        // free
        localDevice = null;
        notifier    = null;
        // From here on getClientCount returns 0 and broadcast does nothing, until start creates a
        // new vector.
        clients     = null;
    }

    /*
     * Removes the given client and wakes the thread waiting
     * for a free client slot.
     *
     */
    public final void handle(ConnectionThread client)
    {
        // After stop() the client list is gone; a link that closes late has nothing to leave.
        if (null == clients) { return; }
        synchronized(clients)
        {
            clients.removeElement(client);
            // This wakes the run thread if it is waiting for a free client slot.
            clients.notifyAll();
        }
    }

    /*
     * Thread entry point.  This is started when start() is called
     * and continues until stop() is called.  While the maximum number
     * of clients is connected the thread waits until one is removed;
     * otherwise it blocks on accepting a connection.  IOExceptions are
     * printed and the loop continues.
     *
     */
    public final void run()
    {
        RemoteDevice rdev;
        L2CAPConnection conn;

        // while not stopped loop and wait for connections
        while(false == stopped)
        {
            try
            {
                // A maxClients of -1 means no limit on connected clients.
                if (-1 != maxClients)
                {
                    if (clients.size() >= maxClients)
                    {
                        synchronized(clients)
                        {
                            try { if (clients.size() >= maxClients) { clients.wait(); } }
                            catch (InterruptedException e) { }
                        }
                        // After waking, the loop rechecks stopped and the client count before
                        // accepting again.
                        continue;
                    }
                }

                // accept a connection and create a ConnectionThread to handle it
                rdev = RemoteDevice.getRemoteDevice(conn = notifier.acceptAndOpen());

                // add the client to the vector
                ConnectionThread session = new ConnectionThread(rdev, conn);
                // owner and listener are set before start, so the session has both from its first
                // run.
                session.owner = owner;
                session.listener = this;
                synchronized(clients)
                {
                    clients.addElement(session);
                }
                session.start();
            }
            catch(java.io.IOException e)
            {
                // An IOException does not end the loop. After stop() this includes the failure
                // caused by closing the notifier.
                e.printStackTrace();
            }
        }
    }

    /*
     * This method returns the number of Clients currently connected
     *
     */
    public final int getClientCount()
    {
        if (null == clients) { return 0; }
        return clients.size();
    }

}
