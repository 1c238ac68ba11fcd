/*
 * String key-value holder that MisPos.TransProcess fills with fields cut from the host reply and a
 * few echoed request fields.
 */
package com.landicorp.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ResponseData {

	Map<String, String> mapResult;

	public ResponseData() {
		mapResult = new HashMap<String, String>();
	}

	public void PutValue(String key, String value) {
		mapResult.put(key, value);
	}

	/**
	 * Linear scan like RequestData.GetValue; the == test also matches a null key, and a key never
	 * stored returns an empty string, not null.
	 */
	public String GetValue(String key) {
		Iterator<Map.Entry<String, String>> it = mapResult.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			String mapkey = entry.getKey();

			if (mapkey == key || (mapkey != null && mapkey.equals(key)))
				return entry.getValue();

		}

		return "";
	}
}
