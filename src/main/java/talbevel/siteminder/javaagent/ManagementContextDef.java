package talbevel.siteminder.javaagent;

/**
 * This class contains the management context data. 
 */
public class ManagementContextDef 
{

	/** 
	  * Requests the agent commands associated with the agent.
	  */
	public static final int MANAGEMENT_GET_AGENT_COMMANDS = 1;

	/** 
	  * Sends agent information to the policy server.
	  */
	public static final int MANAGEMENT_SET_AGENT_INFO = 3;

	public int command;
	public String data;

	public ManagementContextDef (int command, String data)
	{
		super ();
		this.command = command;
		this.data = data;
	}
}
