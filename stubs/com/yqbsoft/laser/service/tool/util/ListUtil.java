package com.yqbsoft.laser.service.tool.util;

import java.util.List;

/** Stand-in for the maker's framework class of the same name: null-safe list tests. */
public class ListUtil {

	public static boolean isEmpty(List<?> list) {
		return null == list || list.isEmpty();
	}

	public static boolean isNotEmpty(List<?> list) {
		return !isEmpty(list);
	}
}
