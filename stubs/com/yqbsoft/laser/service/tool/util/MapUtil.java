package com.yqbsoft.laser.service.tool.util;

import java.util.Map;

/** Stand-in for the maker's framework class of the same name: null-safe map test. */
public class MapUtil {

	public static boolean isNotEmpty(Map<?, ?> map) {
		return null != map && !map.isEmpty();
	}
}
