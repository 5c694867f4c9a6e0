package talbevel.siteminder.javaagent;

import java.util.Vector;

/**
 * The InitDef class contains the information
 * required to initialize the SiteMinder API.
 * It maintains a collection of server definitions
 * that contain the connection information for all
 * of the servers a client needs to communicate with.
 */
public class InitDef 
{
	/** A list of the ServerDef objects that make up
	 this collection */
	protected Vector m_servers = new Vector();

	/** The name of the host application */ 
	protected String m_hostName = ""; //$NON-NLS-1$

	/** The shared secret */ 
	protected String m_sharedSecret = ""; //$NON-NLS-1$

	/** A flag that enables automatic failover to take
	  * place in the native libraries*/
	protected boolean m_failOver = false;

	/* Constructor */
	public InitDef()
	{
	}
    
	/**
	 * The Constructor, which accepts the connection
	 * information as arguments.
	 * @param hostName a unique name for the host application.
	 * @param secret the shared secret between the host application and the server(s).
	 * @param failOver the flag that specifies wether the native code enable failover or not 
	 * @param server the server object with the server information
	 */
	public InitDef(String hostName, String secret, boolean failOver, ServerDef server) 
	{
		m_hostName = hostName;
		m_sharedSecret = secret;
		m_failOver = failOver;

		m_servers = new Vector();

		// Add the ServerDef object contained in server to the collection.
		m_servers.addElement(server);
	}

	/**
	 * Adds a new ServerDef object to the collection
	 * maintained by the collection. Takes an IP address
	 * and the connection information.
	 * @param ipAddress the IP address of the server
	 * @param connectionMin the minimum number of connections that the API will create
	 * @param connectionMax the maximum number of connections that the API will create
	 * @param connectionStep the increase in the number of connections should more than one be required.
	 * @param timeOut the time, in seconds, the API maintains an idle connection to the server
	 * @param azPort  The authorization port of the server
	 * @param authPort The  authentication port of the server
	 * @param acPort The accounting port of the server
	 */
	public void addServerDef(String ipAddress, int connectionMin, int connectionMax, 
			int connectionStep, int timeOut, int azPort, int authPort, int acPort) 
	{
		ServerDef server = new ServerDef();

		server.serverIpAddress = ipAddress;
		server.connectionMin = connectionMin;
		server.connectionMax = connectionMax;
		server.connectionStep = connectionStep;
		server.timeout = timeOut;
		server.authorizationPort = azPort;
		server.authenticationPort = authPort;
		server.accountingPort = acPort;

		m_servers.addElement(server);
	}

	/**
	 * Adds a ServerDef object to the collection. Requires a ServerDef object.
	 * @param server  the server object.
	 */
	public void addServerDef(ServerDef server) 
	{
		m_servers.addElement(server);
	}

	/**
	 * Returns the host name from an InitDef object
	 * @return The host name
	 */
	public String getHostName() 
	{
		return m_hostName;
	}

	/**
	 * Returns the ith ServerDef object from the collection.
	 * @param i the value to find
	 * @return ServerDef object
	 */
	public ServerDef getServerAt(int i) 
	{
		return (ServerDef)(m_servers.elementAt(i));
	}

	/**
	 * Returns the total number of ServerDef objects in the collection.
	 * @return The number of Servers
	 */
	public int getServerCount() 
	{
		return m_servers.size();			
	}

	/**
	 * Returns the entire server collection.
	 * @return The vector of servers
	 */
	public Vector getServers() 
	{
		return m_servers;			
	}

	/**
	 * Returns the shared secret value from an InitDef object
	 * @return The shared secret
	 */
	public String getSharedSecret() 
	{
		return m_sharedSecret;			
	}

	public boolean isFailOver() {
		return m_failOver;
	}
}
