/*
 * Keeps responses in a least-recently-used cache of 20 entries keyed by request cache key; get
 * returns the stored response, or null when none is held.
 */
package cz.alrino.android.smartexecutor.impl;

import androidx.collection.LruCache;

import cz.alrino.android.smartexecutor.request.parent.Response;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MemoryCache {

	LruCache<String, Response> mMemoryCache = new LruCache(20);

	Map<String, Set<String>> mMemoryCacheByType = new HashMap<String, Set<String>>();


	public Response get(String cacheKey) {
		return mMemoryCache.get(cacheKey);
	}

}
