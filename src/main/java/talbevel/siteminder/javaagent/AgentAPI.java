package talbevel.siteminder.javaagent;

/** 
 * This class (with the C API code) provides an implementation
 * of the SiteMinder Java Agent API wrapper for the Talbevel AgentAPI. 
 *
 * This class provides a Java interface to the Java Agent API
 * functions, which are implemented in the native library smjavaagentapi.
 */
public class AgentAPI 
{
	/** The java wrapper succeeded. */
	public static final int SUCCESS = 0;
	/** The yes return code used for method return values.  */
	public static final int YES = 1;
	/** The no return code used for method return values.  */
	public static final int NO = 2;
	/** The challenge return code used for method return values.  */
	public static final int CHALLENGE = 3;
    
	// CREDENTIALS FLAGS: These hints identify what user credentials the
	// agent will pass through during the session.
	//

	/** The agent collects no user credentials from the user. */
	public static final int CRED_NONE                 = 0;
	/** The agent will collect basic credentials for user authentication. */
	public static final int CRED_BASIC                = (1);
	/** The agent will collect digest credentials for user authentication. */
	public static final int CRED_DIGEST               = (1 << 1);
	/** The agent will collect an X.509 client certificate for user authentication. */
	public static final int CRED_X509CERT             = (1 << 2);
	/** The agent will pass the full user DN from the user certificate for authentication. */
	public static final int CRED_X509CERT_USERDN      = (1 << 3);
	/**  The agent will pass the full Issuer DN from the user certificate for authentication. */
	public static final int CRED_X509CERT_ISSUERDN    = (1 << 4);
	/** The agent will collect cert or basic credentials for user authentication.  */
	public static final int CRED_CERT_OR_BASIC        = (1 << 5);
	/** The agent will collect NT challenge/response credentials for user authentication.  */
	public static final int CRED_NT_CHAL_RESP         = (1 << 6);
	/** The agent web server is running SSL. */
	public static final int CRED_SSLREQUIRED          = (1 << 24);
	/** The user credentials are collected using an HTML form. */
	public static final int CRED_FORMREQUIRED         = (1 << 25);
	/** The login form will display the checkbox "Save these credentials". */
	public static final int CRED_ALLOWSAVECREDS       = (1 << 26);

	// Attributes that can be retrieved from the usersession when the agent
	// calls authorize.
	/* ------------ UPPER-LAYER APPLICATION ATTRIBUTE LIST -------------- */
	/** The namespace of the authenticating directory. */
	public static final int ATTR_AUTH_DIR_NAMESPACE = 215;
	/** The user directory (from the SiteMinder policy store) used for authentication. */
	public static final int ATTR_AUTH_DIR_NAME = 213;
	/** The server name or IP address of the authenticating directory.  */
	public static final int ATTR_AUTH_DIR_SERVER = 214;
	/** The unique ID of the authenticating directory in the policy store. */
	public static final int ATTR_AUTH_DIR_OID = 151;
	/** A message for the user. */
	public static final int ATTR_USERMSG = 216;
	/** The DN of the authenticated user.  */
	public static final int ATTR_USERDN = 218;
	/**  The unique ID of the user in the policy store.  */
	public static final int ATTR_USERUNIVERSALID = 152;
	/** The DN in the native namespace of the authenticating directory when using federation.  */
	public static final int ATTR_IDENTITYSPEC = 156;

	/* --------------------------------------------------------------------------- */
	// following flags to indicate what operation to be performed on the server side,
	// passed in transact() as transactType
	/* --------------------------------------------------------------------------- */
	/** Updates the affiliate key. */
	public static final int AFFILIATE_KEY_UPDATE = 189;
	/** The next key to use to sign transactions. */
	public static final int AGENT_KEY_UPDATE_NEXT = 190;
	/** The last key used to sign transactions. */
	public static final int AGENT_KEY_UPDATE_LAST = 191;
	/** The current key used to the sign transactions. */
	public static final int AGENT_KEY_UPDATE_CURRENT = 192;
	/** The persistent key version. */
	public static final int AGENT_KEY_UPDATE_PERSISTENT = 193;
	/** Flushes all caches. */
	public static final int CACHE_FLUSH_ALL = 194;
	/** Flushes the cache of all users. */
	public static final int CACHE_FLUSH_ALL_USERS = 195;
	/** Flushes the cache of a single user. */
	public static final int CACHE_FLUSH_THIS_USER = 196;
	/** Flushes the cache of all realms. */
	public static final int CACHE_FLUSH_ALL_REALMS = 197;
	/** Flushes the cache of a single realm. */
	public static final int CACHE_FLUSH_THIS_REALM = 198;
	
	// Attributes available to tunnel.
    /** The status message returned by a tunnel service request. */
	public static final int ATTR_STATUS_MESSAGE = 158;
	/** The data attribute returned by a tunnel service request. */
	public static final int ATTR_SERVICE_DATA = 164;

	/** The length of the hash when creating a certificate has. */
	public static final int CERT_HASH_SIZE = 20;

	/** The management connection to use is the Authorization Server. */
	public static final int AZ_SERVER = 0;
	/** Switch the management connection to the Authentication Server. */
	public static final int AUTH_SERVER = 1;
	/** Switch the management connection to the Accounting Server.  */
	public static final int ACCT_SERVER = 2;

	// Error codes
	/** A connection could not be made to the security server. */
	public static final int NOCONNECTION = -3;
	/** Any operation timed out. */
	public static final int TIMEOUT = -2;
	/** An error occured during Java wrapper processing. */
	public static final int FAILURE = -1;
	/** Stores the connection handle; 0 means not connected.  */
	protected int handle = 0;

	/* Current version number */
	final static int VERSION = 1024;

	/**
	 * When the class is loaded, the system will attempt to
	 * load the native library smjavaagentapi.
	 * The "initialize" function will then be called 
	 * to initialize the native member variables.  
	 */
	static
	{
		try 
		{
			System.loadLibrary("smjavaagentapi"); //$NON-NLS-1$
		}
		catch (Throwable e) 
		{
			System.out.println("FATAL ERROR: Exception from System.loadLibrary(smjavaagentapi) " + e.toString()); //$NON-NLS-1$
		}

		try 
		{
			initialize();
		}
		catch (Throwable e) 
		{
			System.out.println("FATAL ERROR: Exception from AgentAPI.initialize() " + e.toString()); //$NON-NLS-1$
		}
	}

	/**
	 * Audits the given information to the reporting server.
	 * @param userDN The distinguished name of the user.
	 * @param action The name of the action performed.
	 * @param resourceContext The resource context.
	 * @param realm The realm information.
	 * @param session The session information.
	 * @return The result code returned by the native code, or NOCONNECTION.
	 */
	public int audit(String userDN, String action, ResourceContextDef resourceContext, RealmDef realm,
			SessionDef session) 
	{
		/* value returned by the native code */
		int returnCode = FAILURE;

		if (handle == 0)
			return NOCONNECTION;

		// Call the function in the native library.
		returnCode = javaagent_api_audit(handle, userDN, action, resourceContext, realm, session);

		return returnCode;
	}

	/**
	 * Requests an authorization for the resource specified in 
	 * resourceContext.  The authorization
	 * includes information (userDN) regarding the user requesting the authorization
	 * @param userDN The distinguished name of the user.
	 * @param sessionToken The session token.
	 * @param resourceContext The resource context.
	 * @param realm The realm information.
	 * @param session The session information.
	 * @param attributes An array of attributes.
	 * @return The response code returned by the policy server or TIMEOUT, FAILURE or NOCONNECTION.
	 */
	public int authorize(String userDN, String sessionToken, ResourceContextDef resourceContext,
			RealmDef realm, SessionDef session, AttributeList attributes) 
	{
		/* value returned by the native code */
		int returnCode = NO;

		if (handle == 0)
			return NOCONNECTION;

		// Call the function in the native library.
		returnCode = javaagent_api_authorize(userDN, sessionToken, resourceContext, realm, session, 
				attributes);

		return returnCode;
	}

	/**
	   * Calls doManagement, which enables the AgentAPI to more flexibily interact during agent management.
	   * For example, it enables the AgentAPI to get the agent information from the policy server.
	   * @param mctx the context containing information that drives the management request.
	   * @param attributes  the list where AgentAPI stores any managment related information.
	   * @return SUCCESS, if the management request completed succesfully; otherwise, FAILURE
	   * or NOCONNECTION if not connected. 
	   */
	public int doManagement(ManagementContextDef mctx, AttributeList attributes) 
	{
		/* value returned by the native code */
		int returnCode = NO;

		if (handle == 0)
			return NOCONNECTION;

		// Call the function in the native library.
		returnCode = javaagent_api_doManagement(mctx, attributes);

		return returnCode;
	}

	/**
	 * This is a utility function that lets you debug and
	 * tracks messages originating in the Java AgentAPI
	 * class.
	 * @param value The string to output.
	 */
	protected void dumpString(String value) 
	{
		System.out.println(value);
	}

	/** 
	 * finalize() is called by the garbage collector to
	 * do the cleanup. It calls unInit, which does nothing
	 * if the handle was already released. 
	 */
	protected void finalize() 
	{
		this.unInit();
	}

	/** 
	 * Gets a configuation value.
	 * @param initInfo	the init struture for the agent, which receives the values.
	 * @param configName The name of the agent.
	 * @param configValue The path of the host configuration file.
	 * @return SUCCESS or FAILURE.
	 */
	public int getConfig(InitDef initInfo, String configName, String configValue) 
	{
		// Error code returned by the native code
		return javaagent_api_getConfig(initInfo, configName, configValue);
	} 

	/**
	 * This function returns the maximum size of the transaction that the Agent API
	 * client can send to the server
	 * @return the size, or FAILURE.
	 */
	public int getMaxTransactBufSize() 
	{
		// Return value
		int returnCode = FAILURE;
		if (handle == 0)
			return NOCONNECTION;

		returnCode = javaagent_api_getMaxTransactBufSize();
		return returnCode;
	}

	/**
	 * This function returns the maximum size of the buffer that the Agent
	 * API client can send to the server using tunnel().
	 * @return the size, or FAILURE.
	 */
	public int getMaxTunnelBufSize() 
	{
		// Return value
		int returnCode = FAILURE;
		if (handle == 0)
			return NOCONNECTION;

		returnCode = javaagent_api_getMaxTunnelBufSize();
		return returnCode;
	}

	/**
	 * Initializes the Siteminder Java Agent API and must be
	 * call before any SiteMinder API functions are invoked.
	 * @param initInfo A variable of type InitDef which contains the information necessary to 
	 * initialize the Java Agent API connection with the policy servers.
	 * @return SUCCESS or FAILURE.
	 */
	public int init(InitDef initInfo) 
	{
		return javaagent_api_init(initInfo);
	}

	/* Calls the method in the native library to 
    initialize the native member variables. */
	private static native void initialize();

	/** 
	 * Checks to see whether a resource is protected by 
	 * a realm
	 * @param resource The resource to check.
	 * @param resourceContext The resource context.
	 * @param realmDef The realm information.
	 * @return YES, NO or FAILURE.
	 */
	public int isProtected(String resource, ResourceContextDef resourceContext,
			RealmDef realmDef) 
	{  // Return value
		int returnCode = YES;

		if (handle == 0)
			return NOCONNECTION;

		// Call the function in the native library.
		returnCode = javaagent_api_isProtected(resource, resourceContext, realmDef);

		return returnCode;
	}

	/*
	 * Native functions. The C/C++ function the corresponding 
	 * Java declaration calls (in the smjavaagentapi library).
	 */

	/** Calls the javaagent_api_audit() functions in the native code to attempt the audit. 
	 * @param handle The internal handle.
	 * @param userDN The DN of the user.
	 * @param action The action.
	 * @param resourceContext The resource context.
	 * @param realm The realm.
	 * @param session The session information.
	 * @return SUCESS or FAILURE.
	 */
	protected native int javaagent_api_audit(int handle, String userDN, String action,
			ResourceContextDef resourceContext, RealmDef realm, SessionDef session);

	/** Calls the javaagent_api_authorize() functions in the native code to attempt the authorization.
	 * @param userDN The DN.
	 * @param sessionToken The session token.
	 * @param resourceContext The resource_context.
	 * @param realm The realm.
	 * @param session the session.
	 * @param attrs List of attributes.
	 * @return The response code.
	 */
	protected native int javaagent_api_authorize(String userDN, String sessionToken,
			ResourceContextDef resourceContext, RealmDef realm, SessionDef session, AttributeList attrs);

	/** Calls the native doManagement method.
	 * @param mctx The management context.
	 * @param attrs The list for returned attributes.
	 * @return The result code.
	 */
	protected native int javaagent_api_doManagement(ManagementContextDef mctx, AttributeList attrs);

	/** Calls the native getConfig method.
	 * @param initInfo The init structure, which receives the values.
	 * @param configName The name of the agent.
	 * @param configValue The path of the host configuration file.
	 * @return The result code.
	 */
	protected native int javaagent_api_getConfig(InitDef initInfo, String configName, String configValue);
	
 	/** Implements the javaagent_api_getMaxTransactBufSize() method in the native code. 
 	 * @return The maximum buffer size.
 	 */
 	protected native int javaagent_api_getMaxTransactBufSize();
 	
 	/** Implements the javaagent_api_getMaxTunnelBufSize() method in the native code. 
 	 * @return The maximum buffer size.
 	 */
     protected native int javaagent_api_getMaxTunnelBufSize();

	/** Implements the javaagent_api_init() method in the native code. 
	 * @param params The init object.
	 * @return The result code.
	 */
	protected native int javaagent_api_init(InitDef params);

	/** The C/C++ function the corresponding Java 
	 * declaration calls (in the agentapi). 
	 * @param userDN The DN of the user.
	 * @param resourceContext The resource context.
	 * @param realmDef The realm.
	 * @return The result code.
	 */
	protected native int javaagent_api_isProtected(String userDN, ResourceContextDef resourceContext,
			RealmDef realmDef);

	/** Implements the javaagent_api_login() method in the native code. 
	 * @param userDN DN of the user.
	 * @param resourceContext The resource context.
	 * @param realmDef The realm.
	 * @param credentials the credentials.
	 * @param sessionDef The session.
	 * @param attributes The session attributes.
	 * @return The result code.
	 */
	protected native int javaagent_api_login(String userDN, ResourceContextDef resourceContext,
			RealmDef realmDef, UserCredentials credentials, SessionDef sessionDef, AttributeList attributes);

	/** Implements the javaagent_api_logout() method in the native code. 
	 * @param handle The internal handle.
	 * @param sessionToken The session token.
	 * @param sessionDef The session information.
	 * @return The result code.
	 */
	protected native int javaagent_api_logout(int handle, String sessionToken, SessionDef sessionDef);

	/** Calls the native function javaagent_api_make_certificate_hash. 
	 * @param key In buffer.
	 * @param MD5Hash Out buffer.
	 * @return The result code.
	 */
	protected native int javaagent_api_makeCertificateHash(BinaryBuffer key, BinaryBuffer MD5Hash);

	/** Calls the native function javaagent_api_transact. 
	 * @param handle The internal handle.
	 * @param requestBuf Sized buffer containing request.
	 * @return The result code.
	 */
	protected native int javaagent_api_transact(int handle, BinaryBuffer requestBuf);

	/* Calls the native function javaagent_api_tunnel.  */
	protected native int javaagent_api_tunnel(int handle, short service, String library, String function,
	    ResourceContextDef resource, TunnelServiceRequest request, AttributeList attrs);

	/** Calls the DLL function which unitializes the Agent API */
	protected native int javaagent_api_unInit();

	/** Calls the native javaagnet_api_updateAttributes function.  
	 * @param connectionHandle The connection handle.
	 * @param userDN DN of the user.
	 * @param userSessionSpec The user session spec.
	 * @param resourceContext The resourceContext.
	 * @param realm The realm.
	 * @param session The session.
	 * @param inAttr Attributes to send to server.
	 * @param outAttr Returned attributes
	 * @return The result code.
	 */
	protected native int javaagent_api_updateAttributes(int connectionHandle, String userDN, 
			String userSessionSpec, ResourceContextDef resourceContext, RealmDef realm, SessionDef session, 
			AttributeList inAttr, AttributeList outAttr);

	/** 
	 * Calls the native function to login to the server. 
	 * @param userDN The DN of the user.
	 * @param resourceContext The resourceContext.
	 * @param realm The realm.
	 * @param credentials The user credentials.
	 * @param session The session information.
	 * @param outAttr The list for returned attributes.
	 * @return The result code, or NOCONNECTION.
	 */
	public int login(String userDN, ResourceContextDef resourceContext,
			RealmDef realm, UserCredentials credentials, SessionDef session, AttributeList outAttr) 
	{
		// Value returned by the native code.
		int returnCode = YES;

		if (handle == 0)
			return NOCONNECTION;

		// Call the function in the native library.
		returnCode = javaagent_api_login(userDN, resourceContext, realm, credentials, session, outAttr);

		return returnCode;
	}

	/** 
	 * Calls the native function to let the client release any 
	 * resources it may be holding in association 
	 * with the session. It should be called to terminate the 
	 * session when it is no longer needed. 
	 * @param userDN The DN of the user.
	 * @param session The session information.
	 * @return SUCCESS or FAILURE.
	 */
	public int logout(String userDN, SessionDef session) 
	{
		// Error code returned by the native code
		int returnCode = FAILURE;

		if (handle == 0)
			return NOCONNECTION;

		// Call the funtion in the native library.
		returnCode = javaagent_api_logout(handle, userDN, session);

		return returnCode;
	}

	/** Calls the native function to create the hash.
	 * @param cert The certicate buffer.
	 * @param outData The buffer for holding the new hash.
	 * @return SUCCESS or FAILURE.
	 */
	public int makeCertificateHash(BinaryBuffer cert, BinaryBuffer outData) 
	{
		// Error code returned by the native code
		int returnCode = FAILURE;

		if (handle == 0)
			return NOCONNECTION;

		// Call the function in the native library.
		returnCode = javaagent_api_makeCertificateHash(cert, outData);

		return returnCode;
	}

	/** Calls the native function to cause the web agent to do a transaction
	 * @param requestType	The request type being transacted.
	 * @param requestBuf	The buffer containing the request.
	 * @return SUCCESS or FAILURE
	 */
	public int transact(int requestType, BinaryBuffer requestBuf) 
	{
		// Return value 
		int returnCode = NO;

		if (handle == 0)
			return NOCONNECTION;

		// Call the function in the native library.
		returnCode = javaagent_api_transact(requestType, requestBuf);

		return returnCode;
	}

	/** 
	 * Issues a service request to a specified library.
	 * @param connectionHandle   the service value passed to the native code.
	 * @param agentName  the agent requesting the service. 
	 * @param serverName  the associated server installation.
	 * @param resourceContext  the agent's user session.
	 * @param tunnelSrvReq  the tunnel service request object, containgin the library, fucntion name and data.
	 * @param attrs the list of attributes that the policy server sends back.
	 * @return SUCCESS if the service request completed successful, otherwise returns FAILURE.
	 */
	public int tunnel(short connectionHandle, String agentName, String serverName, 
			ResourceContextDef resourceContext, TunnelServiceRequest tunnelSrvReq, AttributeList attrs)
	{
		// error code returned by the native code
		int returnCode = FAILURE;

		if (handle == 0)
			return NOCONNECTION;

		// call the function in the native library
		returnCode = javaagent_api_tunnel(handle, connectionHandle, agentName, serverName, 
				resourceContext, tunnelSrvReq, attrs);

		return returnCode;
	}

	/** 
	 * Calls the native function to uninit the agent api.
	 * @return SUCCESS or FAILURE
	 */
	public int unInit() 
	{
		int returnCode;

		if( handle == 0 )
			return NOCONNECTION;

		returnCode = javaagent_api_unInit();

		handle = 0;

		return returnCode;
	} 

	/** 
	 * Controls the attributes currently cached by the user session. 
	 * You can replace the current attributes by name or 
	 * by oid.
	 * @param userDN The DN of the user.
	 * @param userSessionSpec The user session spec.
	 * @param resourceContext The resource context.
	 * @param realm The realm.
	 * @param sessionDef The session information.
	 * @param inAttr The attributes to send to the server.
	 * @param outAttr A place to put the returned attributes.
	 * @return SUCCESS or FAILURE
	 */
	public int updateAttributes(String userDN, String userSessionSpec,
			ResourceContextDef resourceContext, RealmDef realm, SessionDef sessionDef, 
			AttributeList inAttr, AttributeList outAttr) 
	{
		int returnCode = FAILURE;

		if (handle == 0)
			return NOCONNECTION;

		// Call the function in the native library.
		returnCode = javaagent_api_updateAttributes(handle, userDN, userSessionSpec, 
				resourceContext, realm, sessionDef, inAttr, outAttr);

		return returnCode;
	}
}
