/*
 * Checks that shiftByHours adds the hours to the time's UTC wall clock. A fixed default zone of
 * +02:00 makes the result independent of the host's zone.
 */
package com.dornenor.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateShifterTest {

	@Test
	public void shiftByHoursGivesUtcWallTimePlusTheHours() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date noonInZone = format.parse("2026-03-01 12:00");
			// 12:00 at +2 is 10:00 UTC; three hours on, the default zone prints 13:00.
			assertEquals("2026-03-01 13:00", format.format(DateShifter.shiftByHours(noonInZone, 3)));
		} finally {
			// Restores the host's zone for later tests in the same JVM.
			TimeZone.setDefault(zone);
		}
	}

}
