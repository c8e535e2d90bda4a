/*
 * Holds one config.chunks entry as the chunk's min and max bound documents and the shard that owns
 * it. fromBson reads the three required fields, and the constructor checks for non-null values, a
 * non-blank shard id and matching bound fields.
 */
package com.mongodb.shardedclustersync.metadata;

import com.mongodb.shardedclustersync.util.ArgumentsSanitizer;

import org.bson.Document;

/**
 * Class wrapper for `config.chunks` entries with automatic validation
 */
public class RangeDumpInfo {
    public static String MIN_FIELD = "min";
    public static String MAX_FIELD = "max";
    public static String SHARD_FIELD = "shard";

    private final Document min;
    private final Document max;
    private final String shardId;

    public RangeDumpInfo(Document min, Document max, String shardId) {
        ArgumentsSanitizer.assertNotNull(min, max, shardId);
        ArgumentsSanitizer.assertNotBlank(shardId);
        validateBounds(min, max);

        this.min = min;
        this.max = max;
        this.shardId = shardId;
    }

    public static RangeDumpInfo fromBson(Document chunk) {
        ArgumentsSanitizer.assertDocumentContainsFields(chunk, MIN_FIELD, MAX_FIELD, SHARD_FIELD);

        Document min = chunk.get(MIN_FIELD, Document.class);
        Document max = chunk.get(MAX_FIELD, Document.class);
        String shard = chunk.getString(SHARD_FIELD);
        return new RangeDumpInfo(min, max, shard);
    }

    /**
     * Only the field names are compared, as sets, so field order and values don't matter: min {a:
     * MinKey} with max {a: 10} passes, while min {a: 1, b: 1} with max {a: 5} throws.
     */
    private static void validateBounds(Document min, Document max) {
        if (!min.keySet().equals(max.keySet())) {
            throw new IllegalArgumentException("Incompatible bounds. Min `" + min + "` and max `" + max + "`");
        }
    }

    public Document getMin() {
        return min;
    }

    public Document getMax() {
        return max;
    }

    public String getShardId() {
        return shardId;
    }
}
