/*
 * Finds the integer square root one result bit at a time, highest bit first.
 */
package app.trig;

public class IntSqrt
{
	
	/** Integer square root */
	public static int sqrt(long value) {
	    int temp, g=0, b = 0x8000, bshft = 15;
	    do {
	        // temp is (g+b)^2 - g^2 because b equals 2^bshft, so value keeps the input minus g
	        // squared.
	        if (value >= (temp = (((g << 1) + b)<<bshft--))) {
	           g += b;
	           value -= temp;
	        }
	    } while ((b >>= 1) > 0);
	    return g;
	}
}
