/*
 * Turns a list into JSON text by passing it to JsonUtil.convert2Json.
 */
package com.altaza.clumped.util;

import com.techcenter.util.JsonUtil;

import java.util.List;

public class JsonBuilder {

	/**
	 * @return list的JSON文本
	 */
	public static String genFromListForMap(List list) {
		return JsonUtil.convert2Json(list);
	}
}
