package talbevel.siteminder.javaagent;

/**
 * The BinaryBuffer object keeps track of the information required when passing
 * an unsigned char PTR/Buffer of unknown size to the native method of the Java
 * Agent API.
 */
public class BinaryBuffer 
{
	public byte buff[];

	/**
	 * Constructor.
	 */
	public BinaryBuffer() 
	{
	}

	/**
	 * The Constructor
	 * @param data the input data to place into the buffer
	 */
	public BinaryBuffer(byte[] data) 
	{
		buff = data;
	}
}
