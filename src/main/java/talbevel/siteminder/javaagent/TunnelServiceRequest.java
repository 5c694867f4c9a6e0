package talbevel.siteminder.javaagent;

/**
 * Contains a tunnel service request
 */
public class TunnelServiceRequest 
{
	// These are available to tunnel().

	/** The status message returned by a tunnel service request. */
	public static final int ATTR_STATUS_MESSAGE = 158;
	/** The data attribute returned by a tunnel service request. */
	public static final int ATTR_SERVICE_DATA = 164;
	
	public String library;
	public String function;
	public String parameter;
	public byte [] data;
	
	public TunnelServiceRequest (String library, String function, String parameter, byte [] data) 
	{
		this.library = library;
		this.function = function;
		this.parameter = parameter;
		this.data = data;
	}
}
