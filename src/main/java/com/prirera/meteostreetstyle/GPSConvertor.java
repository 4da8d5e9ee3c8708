package com.prirera.meteostreetstyle;

/**
 * 
 * Convert GPS point values to rational strings for EXIF tags 
 *
 */
public class GPSConvertor {

	/**
	 * One buffer shared by all callers, which is why convert is synchronized.
	 */
	private static StringBuilder sb = new StringBuilder(20);
	
    /**
    * Returns the latitude reference, "N" or "S".
    *
    * @return String containing "N" or "S".
    */
    public static String latitudeRef(double latitude) 
    {
    	return latitude < 0.0d ? "S" : "N";    	
    }
    
    /**
    * Returns the longitude reference, "E" or "W".
    *
    * @return String containing "E" or "W".
    */
    public static String longitudeRef(double longitude) 
    {
    	return longitude < 0.0d ? "W" : "E";
    }
    
    /**
     * Works for latitude or longitude. The sign is dropped, so pair the result with latitudeRef or
     * longitudeRef.
     */
    public static final synchronized String convert(double coordinate) 
    {
        // convert to the format dd/1 mm/1 ssss/1000
        // where the dd is degrees, mm is minutes, and ss is seconds (with 3 decimal places).
        coordinate = Math.abs(coordinate);
        // For example, 48.8584 gives 48 degrees and 51.504 minutes, hence 51. Then 30.24 seconds
        // gives about 30240, producing "48/1,51/1,30240/1000,".
        int degree = (int) coordinate;
        coordinate *= 60;
        coordinate -= (degree * 60.0d);
        int minute = (int) coordinate;
        coordinate *= 60;
        coordinate -= (minute * 60.0d);
        // Seconds are truncated to thousandths, not rounded.
        int second = (int) (coordinate*1000.0d);

        sb.setLength(0);
        sb.append(degree);
        sb.append("/1,");
        sb.append(minute);
        sb.append("/1,");
        sb.append(second);
        sb.append("/1000,");
        return sb.toString();
    }
}
