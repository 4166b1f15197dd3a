package com.yqbsoft.laser.service.tool.util;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/** Stand-in for the maker's framework class of the same name. */
public class DateUtil {

	/** Whole days from the first date to the second (negative when the second is earlier). */
	public static int getBetweenDays(Date from, Date to) {
		return (int) TimeUnit.MILLISECONDS.toDays(to.getTime() - from.getTime());
	}
}
