package com.prirera.meteostreetstyle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The EXIF position of a shot (job 12) south and west of zero: the rationals drop the sign, the references carry it. */
public class GPSConvertorTest {

	@Test
	public void aSouthWestPositionIsWrittenWithoutTheSignAndWithSAndW() {
		assertEquals("33/1,52/1,4800/1000,", GPSConvertor.convert(-33.868));
		assertEquals("S", GPSConvertor.latitudeRef(-0.5));
		assertEquals("W", GPSConvertor.longitudeRef(-0.1));
		assertEquals("N", GPSConvertor.latitudeRef(0));
	}
}
