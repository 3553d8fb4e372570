/*
 * Returns a date whose local-time reading equals the UTC time plus the given hours.
 */
package com.dornenor.utils;

import java.util.Date;
import java.util.TimeZone;

public final class DateShifter {
	
	public static Date shiftByHours(Date currentDate, int hours) {
		return new Date(currentDate.getTime() - TimeZone.getDefault().getOffset(currentDate.getTime()) + 1000*60*60*hours);
	}
	
}
