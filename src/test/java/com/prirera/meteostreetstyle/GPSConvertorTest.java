package com.prirera.meteostreetstyle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GPSConvertorTest {

    @Test
    public void convertsDegreesToExifRationalsWithoutTheSign() {
        assertEquals("48/1,51/1,30240/1000,", GPSConvertor.convert(48.8584));
        assertEquals("33/1,52/1,4800/1000,", GPSConvertor.convert(-33.868));
    }

    @Test
    public void referencesFollowTheSign() {
        assertEquals("N", GPSConvertor.latitudeRef(0));
        assertEquals("S", GPSConvertor.latitudeRef(-0.5));
        assertEquals("E", GPSConvertor.longitudeRef(12.5));
        assertEquals("W", GPSConvertor.longitudeRef(-0.1));
    }
}
