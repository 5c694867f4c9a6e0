/*
 * Keeps attributes in a Vector in the order they were added, whether built from raw fields or
 * passed in whole, and hands them back by index, by enumeration or by count, or clears them.
 */
package talbevel.siteminder.javaagent;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The AttributeList object is used to store the attributes
 * returned by the SiteMinder policy server
 */
public class AttributeList 
{
	/**
	 * Both add methods store Attribute objects here, which getAttributeAt relies on when it casts.
	 */
	protected Vector m_attributes;
	
	public AttributeList ()
	{
	   m_attributes = new Vector();
	}
	
	
	public void addAttribute(int id, int ttl, int flags, String oid, byte[] value)
	{
		m_attributes.addElement(new Attribute(id, ttl, flags, oid,  value));
	}
	
	public void addAttribute (Attribute attribute)
	{
		m_attributes.addElement(attribute);
	}

    public Enumeration attributes()
    {
       return m_attributes.elements();
    }

	public Attribute getAttributeAt(int inDex)
	{
		// An index below zero or not below getAttributeCount throws
		// ArrayIndexOutOfBoundsException.
		return (Attribute)(m_attributes.elementAt(inDex));
	}
    
	public int getAttributeCount()
	{
		return m_attributes.size();
	}
	
	public void removeAllAttributes()
	{
		m_attributes.removeAllElements();
	}
}
