package talbevel.siteminder.javaagent;

/** 
 * This class defines an attribute for use with the Java Agent API.   
 */
public class Attribute 
{
	/** The integer identifier used if this attribute matches an agent 
	* predefined attribute. */
	public int id;
	/** The time to live, in minutes, for this attribute in the cache. */
	public int ttl;
	/** A bit field containing one or more attribute flags. */
	public int flags;
	/** The string identifier used if this attribute is user date (non-predefined). */
	public String oid;
	/**  The attribute value in the form of a byte array. */
    public byte value[];
  
    /** 
     * The class constructor.
     * @param key the attribute identifier
     * @param ttl the time-to-live for the attribute
     * @param flags the attribute flags
     * @param oid the object identifier.
     * @param value the attribute value.
     */
	public Attribute (int key, int ttl, int flags, String oid, byte [] value)
	{
		this.id = key;
		this.ttl = ttl;
		this.flags = flags;
		this.oid = oid;
		this.value = value;
	}
}
