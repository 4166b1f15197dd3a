/*
 * Parameter map tied to one API code fixed at construction; putParamToJson stores a value as its
 * JSON text, leaving null properties out. The cast is unchecked, so V must accept String for later
 * typed reads to work.
 */
package cn.com.qj.bff.common.send;

import java.util.HashMap;

import com.yqbsoft.laser.service.tool.util.JsonUtil;

/** 路由调用：API 代码与参数 */
public class PostParamMap<K, V> extends HashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private final String apiCode;

	public PostParamMap(String apiCode) {
		this.apiCode = apiCode;
	}

	public String getApiCode() {
		return apiCode;
	}

	@SuppressWarnings("unchecked")
	public void putParamToJson(K key, Object value) {
		put(key, (V) JsonUtil.buildNonNullBinder().toJson(value));
	}
}
