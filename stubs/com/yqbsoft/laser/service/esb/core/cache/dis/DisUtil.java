package com.yqbsoft.laser.service.esb.core.cache.dis;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.yqbsoft.laser.service.tool.util.StringUtils;

/**
 * Stand-in for the maker's distributed cache client. The cache is one JSON file, named by the
 * system property laser.cache.file or the environment variable LASER_CACHE_FILE: an object of
 * key to (object of field to value) or key to array. It is read afresh on each call; a missing
 * file is an empty cache. Values may be strings or JSON; the *Json members parse them.
 */
public class DisUtil {

	private static JSONObject store() {
		String file = System.getProperty("laser.cache.file", System.getenv("LASER_CACHE_FILE"));
		if (StringUtils.isBlank(file) || !Files.isRegularFile(Paths.get(file))) {
			return new JSONObject();
		}
		try {
			return JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException("cache file " + file, e);
		}
	}

	private static String text(Object value) {
		return null == value || value instanceof String ? (String) value : JSON.toJSONString(value);
	}

	public static String getMap(String key, String field) {
		JSONObject map = store().getJSONObject(key);
		return null == map ? null : text(map.get(field));
	}

	public static Map<String, String> getMapAll(String key) {
		JSONObject map = store().getJSONObject(key);
		if (null == map) {
			return null;
		}
		Map<String, String> all = new LinkedHashMap<String, String>();
		map.forEach((field, value) -> all.put(field, text(value)));
		return all;
	}

	public static <T> T getMapJson(String key, String field, Class<T> clazz) {
		String value = getMap(key, field);
		return StringUtils.isBlank(value) ? null : JSON.parseObject(value, clazz);
	}

	public static <T> List<T> getMapListJson(String key, String field, Class<T> clazz) {
		String value = getMap(key, field);
		return StringUtils.isBlank(value) ? null : JSON.parseArray(value, clazz);
	}

	public static <T> List<T> getListJson(String key, Class<T> clazz) {
		String value = text(store().get(key));
		return StringUtils.isBlank(value) ? null : JSON.parseArray(value, clazz);
	}
}
