package com.yqbsoft.laser.service.tool.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * Stand-in for the maker's framework class of the same name: a JSON binder over fastjson.
 * The normal binder writes null values, the non-null binder leaves them out.
 */
public class JsonUtil {

	private final SerializerFeature[] features;

	private JsonUtil(SerializerFeature... features) {
		this.features = features;
	}

	public static JsonUtil buildNormalBinder() {
		return new JsonUtil(SerializerFeature.WriteMapNullValue);
	}

	public static JsonUtil buildNonNullBinder() {
		return new JsonUtil();
	}

	public String toJson(Object object) {
		return JSON.toJSONString(object, features);
	}

	/** The map that the JSON text holds; null when the text is blank or no JSON object. */
	public <K, V> Map<K, V> getJsonToMap(String json, Class<K> keyClass, Class<V> valueClass) {
		if (StringUtils.isBlank(json)) {
			return null;
		}
		try {
			return JSON.parseObject(json, new TypeReference<Map<K, V>>(keyClass, valueClass) {
			});
		} catch (RuntimeException e) {
			return null;
		}
	}
}
