/*
 * Checks and holds a map from source shard ids to destination shard ids, used to translate shard
 * ids while restore commands are built. The constructor runs validateMapping before storing the
 * map. getMappedShard is the lookup every restore step uses. invertMapping builds the reverse map,
 * which goes through the same checks.
 */
package com.mongodb.shardedclustersync;

import com.mongodb.shardedclustersync.util.ArgumentsSanitizer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ShardsMapping {
	// map(sourceShardId -> destinationShardId)
	private final HashMap<String, String> mapping;

	/**
	 * It maps every source shard to a destination shard
	 *
	 * @param shardsMapping A 1-to-1 map between old and new shardIds,
	 *                      map(old: new)
	 */
	public ShardsMapping(HashMap<String, String> shardsMapping) {
		validateMapping(shardsMapping);
		// The caller's map is kept by reference, so later changes the caller makes to it are
		// visible here.
		this.mapping = shardsMapping;
	}

	public String getMappedShard(String shardId) {
		String mappedId = mapping.get(shardId);
		if (mappedId == null) {
			// An unmapped id fails at once, so no restore command is built with a null destination
			// shard.
			throw new NullPointerException("Mapped shard not found for " + shardId);
		}
		return mappedId;
	}

	protected Set<String> getSourceShards() {
		return mapping.keySet();
	}

	public ShardsMapping invertMapping() {
		HashMap<String, String> invertedMapping = new HashMap<>();
		for (String key : mapping.keySet()) {
			// If two sources share one destination, the later put overwrites the earlier one, e.g.
			// {a:x, b:x} inverts to a single entry for x whose value depends on HashMap iteration
			// order.
			invertedMapping.put(mapping.get(key), key);
		}
		return new ShardsMapping(invertedMapping);
	}

	private void validateMapping(Map<String, String> shardsMapping) {
		ArgumentsSanitizer.assertNotNull(shardsMapping);
		// an empty mapping is not allowed
		if (shardsMapping.size() == 0) {
			throw new IllegalArgumentException("Empty shards mapping");
		}
		// Keys and values are checked separately, each for null and then for blank.
		for (String key : shardsMapping.keySet()) {
			ArgumentsSanitizer.assertNotNull(key);
			ArgumentsSanitizer.assertNotBlank(key);
		}
		for (String value : shardsMapping.values()) {
			ArgumentsSanitizer.assertNotNull(value);
			ArgumentsSanitizer.assertNotBlank(value);
		}
	}
}
