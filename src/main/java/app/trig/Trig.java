package app.trig;

/**
 * Class containing various trigonometry functions
 *
 */
public class Trig
{
	/** 	sin table with steps of 5 degrees */
	private static final int[] sinTable = { 0, 5712, 11380, 16962, 22415, 27697, 32768, 
		37590, 42126, 46341, 50203, 53684, 56756, 59396, 61584, 63303, 64540, 65287, 65536 };

	/** 	tan table with steps of 5 degrees */
	private static final int[] tanTable = {	0, 5734, 11556, 17560, 23853, 30560, 
		37837, 45889, 54991, 65536, 78103, 93595, 113512, 140542, 180059, 244584, 371673, 749080, 1<<30 };
	
	private static final int step = 5;				// step for both tables in degrees		

	/** Private constructor so this class can't be instantiated */
	private Trig() {}
	
	/**
	 *  Calculate the cos(x) scaled by 2^16
	 * @param x		angle in degrees
	 * @return		cosine of angle in int
	 */
	public static int cos(int x)
	{
		// Negating first is fine because cosine is even; the modulo then leaves 0..359.
		if (x < 0) x = -x;
		x = x % 360;
		
		// Results come from sinTable rounded to the nearest 5 degrees, scaled so 1.0 is 65536;
		// e.g. cos(60) uses index 6, giving 32768.
		if (x > 180){
			// mirror around 180 degrees
			return cos(360-x);
		} else if (x > 90) {
			// mirror around 90 degrees
			return -sinTable[divRound((x - 90), step)];
		} else {
			// this has to be positive
			return sinTable[divRound((90 - x), step)];
		}
	}	
	
	/**
	 *  Calculate the sin(x) scaled by 2^16
	 * @param x		angle in degrees
	 * @return		sine of angle in int
	 */
	public static int sin(int x)
	{
		// Negative arguments are handled by cos, so sin(0) becomes cos(-90), which equals cos(90).
		return cos(x - 90);		// sin(x) = cos(x - 90)
	}


	/**
	 *  Calculate the tan(x): in int it's too diffult to represent a value of well over 1000 or so, so return in long
	 *  times 2^16 in order to have 16 digits after the decimal point (binary)
	 * @param x		angle in degrees
	 * @return		tangent of angle in long
	 */
	public static long tan(int x)
	{
		// Tangent is odd, so negative angles are mirrored and negated.
		if (x < 0) return -tan(-x);
		x = x % 180;			// first remove all 360's
		
		// Only exactly 90 throws; 88 rounds to index 18 and returns the 1<<30 sentinel.
		if (x == 90){
			// the tangent is undefined for 90 degrees (and 270 degrees)!!
			throw new IllegalArgumentException();

		} else if (x > 90) {
			// mirror around 90 degrees; only return negative values for tan
			return -tanTable[divRound((180 - x), step)];
		} else {
			// this has to be positive
			return tanTable[divRound((x), step)];
		}
	}	
	
	/**
	 *  Find out angle between 0 and 359 (including 0, excluding 360) for which
	 *  cos(angle) = x / r
	 *  and
	 *  sin(angle) = y / r 
	 *  in degrees
	 *  with r = sqrt(x^2 + y^2)
	 *  
	 * @param x		x coordinate in number of pixels (or other unit of course)
	 * @param y		y coordinate in number of pixels (or other unit of course)
	 * @return		angle in degrees 
	 */
	public static int angle(long x, long y)
	{
		int angle;
		// angle returned is always positive! can be 0, but not 360 or more
		
		// attack angle in first quadrant plus 180 ( mod 180 )
		if (x != 0){
			
			// tangent of the angle we are looking for
			long tan = (Math.abs(y) << 16) / Math.abs(x);

			// Stops at the last index, so tangents past the table end map to 90 degrees.
			int i = 0;
			// try to find position where tan would be found in tanTable
			while( (i < tanTable.length - 1) && (tan >= tanTable[i])) i++;
					
			// attack the angle betwen table position i and table position i-1 when 
			// they are closer to i-1, for example given tan: ignore angle belonging to 
			// * at position i
			//     * at position i-1
			//          .              
			//               .              
			//                    x      return angle for i-1    
			
			if (tanTable[i] - tan > tan - tanTable[i-1]){
				// Index 0 is never reached here, because tan >= tanTable[0] is always true and i
				// is at least 1.
				i--;
			}
			// Example: x=1, y=1 gives tan 65536, the loop stops at i=10, the nearer neighbour is
			// 9, so the angle is 45.
			angle = i * step;
		} else {
			// we have a value for y, so sin is 1 and cos is 0
			// set angle to 90 degrees ( or 270 )
			angle = 90;
		}
		// in which quadrant are we?
		if (x < 0 && y >= 0){
			// we are in the second quadrant
			angle = 180 - angle;
		} else if (x < 0 && y <= 0){
			// we are in the third quadrant
			angle = 180 + angle;
		} else if (x >= 0 && y < 0){
			// we are in the fourth quadrant
			angle = (-angle + 360) % 360;
		}
		// else we'll stay in the first quadrant
		return angle;
	}


	/**
	 *  Find out angle between 0 and 359 (including 0, excluding 360)
	 *  
	 * @param x		x coordinate in number of pixels (or other unit of course)
	 * @param y		y coordinate in number of pixels (or other unit of course)
	 * @return		angle in degrees 
	 */
	public static int angle(int x, int y)
	{
		// Widening to long keeps the shift by 16 in the long version from overflowing for int
		// coordinates.
		return angle((long)x, (long)y);
	}


	/**
	 *  Divides two integers and rounds to nearest value instead of discard the decimals of the result.
	 *  
	 * @param a		dividend	
	 * @param b		divisor 
	 * @return		result
	 */
	public static int divRound(int a, int b)
	{
		// Adding half the divisor rounds half up for non-negative a; e.g. divRound(7,5) = 19/10 =
		// 1, divRound(8,5) = 21/10 = 2.
		return (2*a + b) / (2*b);
	}

}
