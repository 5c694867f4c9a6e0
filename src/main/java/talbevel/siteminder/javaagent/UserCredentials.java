package talbevel.siteminder.javaagent;

/**
 * The UserCredentials class stores information about the authenticating
 * user. You must use this class whenever you call login. 
 */
public class UserCredentials 
{
	/** Our internal reason code.  */
	public int reason;
	/** The user name. */
	public String name;
	/** The user's password. */
	public String password;
	/**  The distinguished name of a user's certificate. */
	public String certUserDN;
	/** The distinguished name of a certificate issuer. */
	public String certIssuerDN;
	/** Unsigned data buffer containing certificate data. */
	public byte [] certBinary;

	/** The Default Constructor*/
	public UserCredentials() 
	{
		reason = 0;
		name = null;
		password = null;
		certUserDN = null;
		certIssuerDN = null;
		certBinary = new byte[0];
	}

	/**
	 * Convenience constructor
	 * @param name the name of the user
	 * @param password the user's password
	 */
	public UserCredentials(String name, String password) 
	{
		this.name = name;
		this.password = password;
		reason = 0;
		certUserDN = null;
		certIssuerDN = null;
		certBinary = new byte[0];
	}
}
