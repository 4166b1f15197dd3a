package com.yqbsoft.laser.service.suppercore.cache.dis;

import com.yqbsoft.laser.service.esb.core.cache.dis.DisUtil;

/** Stand-in for the maker's second cache client: it reads the same store as DisUtil. */
public class SupDisUtil extends DisUtil {
}
