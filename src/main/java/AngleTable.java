public final class AngleTable {
	
	
	
	
	/**
	 * Integer sine value table, stored as 2^11 * sin(x), for x from 0 to 90 degrees in half-degree steps.
	 */
	private static final int sineTable[] = { 0, 18, 36, 54, 71, 89, 107, 125, 143, 161, 178, 196, 214, 232, 250, 267, 285, 303, 320, 338, 356, 373, 391, 408, 426, 443, 461, 478, 495, 513, 530, 547, 565, 582, 599, 616, 633, 650, 667, 684, 700, 717, 734, 751, 767, 784, 800, 817, 833, 849, 866, 882, 898, 914, 930, 946, 961, 977, 993, 1008, 1024, 1039, 1055, 1070, 1085, 1100, 1115, 1130, 1145, 1160, 1175, 1189, 1204, 1218, 1233, 1247, 1261, 1275, 1289, 1303, 1316, 1330, 1344, 1357, 1370, 1384, 1397, 1410, 1423, 1435, 1448, 1461, 1473, 1486, 1498, 1510, 1522, 1534, 1546, 1557, 1569, 1580, 1592, 1603, 1614, 1625, 1636, 1646, 1657, 1667, 1678, 1688, 1698, 1708, 1718, 1727, 1737, 1746, 1755, 1765, 1774, 1782, 1791, 1800, 1808, 1817, 1825, 1833, 1841, 1848, 1856, 1864, 1871, 1878, 1885, 1892, 1899, 1905, 1912, 1918, 1924, 1931, 1936, 1942, 1948, 1953, 1959, 1964, 1969, 1974, 1978, 1983, 1987, 1991, 1996, 1999, 2003, 2007, 2010, 2014, 2017, 2020, 2023, 2026, 2028, 2030, 2033, 2035, 2037, 2039, 2040, 2042, 2043, 2044, 2045, 2046, 2047, 2047, 2048, 2048, 2048 };

	
	/**
	 * Returns 2^11 * sine of the specified angle as a scaled integer.
	 * @param angle angle in tenths of degrees
	 * @return 2^11 * sin(angle), rounded to the nearest integer
	 */
	public final static int sin( int angle ) { 
		int index = 0;

		if ( angle < 0 )
			angle += ((-angle / 3600) * 3600) + 3600;
		// Angles ending in half a degree select the odd half-degree table entry.
		if( angle % 10 == 5)
			index = 1;
		angle /= 10;

		index += (angle %= 360) % 180 * 2;

		if( index > 180 ) // mirror the second quarter of the half turn onto the first
			index = 360 - index;
		if( angle > 179 ) // if we are in one of the more negative areas of the sine wave...
			return -sineTable[ index ];
		else
			return sineTable[ index ];
	}
	
	/**
	 * Returns 2^11 * cosine of the specified angle as a scaled integer.
	 * @param angle angle in tenths of degrees
	 * @return 2^11 * cos(angle), rounded to the nearest integer
	 */
	public final static int cos( int angle ) { return sin( angle + 900 ) ; }

	/**
	 * Simple function to determine if two rectangles overlap by testing their projection on X and Y axes.
	 * @param x1 left edge of first rectangle
	 * @param y1 top edge of first rectangle
	 * @param width1 width of first rectangle
	 * @param height1 height of first rectangle
	 * @param x2 left edge of second rectangle
	 * @param y2 top edge of second rectangle
	 * @param width2 width of second rectangle
	 * @param height2 height of second rectangle
	 * @return whether or not the two rectangles in question overlap
	 */
	public final static boolean rectsOverlap( int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2 ) {
		if ( Math.max( x1, x2 ) >= Math.min( x1+width1, x2+width2 ) )
			return false;
		if ( Math.max( y1, y2 ) >= Math.min( y1+height1, y2+height2 ) )
			return false;
		return true;  
	}
	
	
	
};
