package com.yqbsoft.laser.service.tool.util;

/**
 * Stand-in for the maker's framework class of the same name (not served by any registry):
 * isBlank, isNotBlank, isEmpty and the rest come from commons-lang3.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
