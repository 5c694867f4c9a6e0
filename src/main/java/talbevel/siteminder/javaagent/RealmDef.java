package talbevel.siteminder.javaagent;

/**
 * This class defines the information required to submit a resource 
 * request to the SiteMinder platform. It is used by the calls 
 * login, authorize, isProtected, audit and updateAttributes.
 */
public class RealmDef 
{
	/** The name of the user directory that contains the user. */
	public String name;
	/** The name of the domain that contains the realm. */
	public String domOid;
	/** The unique identifier for the realm. */
	public String oid;
	/** The protection level of the realm. */
	public int credentials;
	/** The location of the login form that is associated with the realm that contains the resource. This location is typically expressed as a URL. */
	public String formLocation;

	public RealmDef() 
	{
		name = "";       //$NON-NLS-1$
		domOid = "";     //$NON-NLS-1$
		oid = "";        //$NON-NLS-1$
		credentials = 0;  //CRED_NONE
		formLocation = ""; //$NON-NLS-1$
	}
}
