package com.yqbsoft.laser.service.tool.util;

/** Stand-in for the maker's framework class of the same name: hands on to Spring's BeanUtils. */
public class BeanUtils {

	/** Copies every readable property of orig onto dest. */
	public static void copyAllPropertys(Object dest, Object orig) throws Exception {
		org.springframework.beans.BeanUtils.copyProperties(orig, dest);
	}
}
