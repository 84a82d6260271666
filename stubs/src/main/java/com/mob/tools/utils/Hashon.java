// Stand-in for the host framework's JSON tool; Gson does the work, keeping whole numbers whole.
package com.mob.tools.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public class Hashon {
	private final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

	public HashMap<String, Object> fromJson(String json) {
		return gson.fromJson(json, new TypeToken<HashMap<String, Object>>() { }.getType());
	}

	public String fromHashMap(HashMap<String, Object> map) {
		return gson.toJson(map);
	}
}
