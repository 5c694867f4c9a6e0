package talbevel.siteminder.javaagent;

/**
 * This class contains the server information required 
 * to initiate a SiteMinder connection using the init 
 * method of the AgentAPI class.
 */
public class ServerDef
{
	/** The IP address or DNS name of the security server that protects the resources. */
	public String   serverIpAddress="";
	/** The minimum number of active connections between the agent and the server SDK. */
	public int      connectionMin=0;
	/** The maximum number of maintained connections between the agent and the server SDK. */
	public int      connectionMax=0;
	/** The incremental number of connections that is created should more than one be required.  */
	public int      connectionStep=0;
	/** The timeout (in seconds) that an active connection between the agent and server SDK is maintained when the connection is not in use. */
	public int      timeout=0;
	/** The TCP port number on which to contact the authorization server. */
	public int      authorizationPort=0;
	/** The TCP port number on which to contact the authentication server. */
	public int      authenticationPort=0;
	/** The TCP port number on which to contact accounting server. */
	public int      accountingPort=0;
}
