package talbevel.siteminder.javaagent;

/**
   * This class defines the information required to submite a resource request
   * to the SiteMinder platform. It is used by the following calls: login,
   * authorize, isProtected.
   */
public class ResourceContextDef 
{
	/** The ID of the agent that can provide the resource context. */
	public String agent;
	/** The IP address or DNS name of the web server that hosts the agent and the resource.  */
	public String server;
	/** The base file name of the resource. For example,
	 * for the web address http://www.example.com/content/secure/index.htm,
	 * the resource is content/secure/index.htm.
	 */
	public String resource;
	/** The HTTP action used by the requester (for example, GET, POST). */
	public String action;

	public ResourceContextDef() {
		super();
	}

	public ResourceContextDef(String agent, 
			String server, 
			String resource, 
			String action) 
	{
		this.agent = agent;
		this.server = server;
		this.resource = resource;
		this.action = action;
	}
}
