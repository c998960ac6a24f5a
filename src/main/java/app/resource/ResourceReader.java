package app.resource;

import java.io.InputStream;

public class ResourceReader
{
	/** Different formats of the given data. */
	public static final int FORMAT_BYTES = 1;							// A bunch of bytes with unsigned values

	/** Array of data */
	public byte[] data;
	/** Name of resource */
	private String resourcePath;
	
	/** Read ResourceReader file
	 * @param resourcePath
	 */
	public ResourceReader(String resourcePath)
	{
		this.resourcePath    	= resourcePath; 

		load(resourcePath);
	}

	/** Read unsigned byte at offset.
	 * @param i
	 * @return
	 */
	public int unsignedAt(int i){
		byte x = data[i];
		// Converts the signed Java byte to 0..255.
		return (x < 0 ? 256 + x : x);
	}
	
	/** Read two consecutive bytes at the given offset.
	 * Resource read should be big-endian.
	 * @param i
	 * @return
	 */
	public int unsignedShortAt(int i){
		// Big-endian: the byte at i is the high byte, e.g. 0x01,0x02 gives 258.
		return (256 * unsignedAt(i)) + unsignedAt(i + 1);
	}
	
	/** Read the given resource into the data array.
	 * @param res
	 */
	private void load(String res)
	{
		try {
	    	// Uses the field, not the res parameter; the constructor sets it before calling load.
	    	InputStream is = getClass().getResourceAsStream(resourcePath);
			// Header: 2-byte big-endian length, then a format byte, then the data.
			int size = (is.read() << 8) + is.read();	// number of elements/bytes following in file
			
			// read data - big endian!
			if (is.read() == FORMAT_BYTES){
				// For any format other than FORMAT_BYTES, data stays null and later reads throw.
				data = new byte[size];
				for (int i = 0; i < size; i++){
					int x = is.read();
					if (x < 0) {
						throw new java.io.EOFException();
					}
					data[i] = (byte)x;				// *byte* indices
				}
			}
			is.close();
		} catch (Exception e) {
			// Any failure, including a missing resource giving a null stream, becomes this
			// unchecked exception and the cause is dropped.
			throw new RuntimeException("load failed");
		}

	}
}
