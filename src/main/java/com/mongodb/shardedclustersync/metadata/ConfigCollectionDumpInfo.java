/*
 * Parses and validates one config.collections entry for a sharded collection into an immutable
 * holder of namespace, collection UUID, shard key and unique flag. fromBson checks the required
 * fields and reads them. When timeseriesFields is present, it first converts the bucket-format
 * shard key back to user field names. It then passes everything to the constructor, which
 * validates again and strips the bucket prefix from the namespace.
 */
package com.mongodb.shardedclustersync.metadata;

import com.mongodb.shardedclustersync.util.ArgumentsSanitizer;
import com.mongodb.shardedclustersync.util.TimeseriesUtil;

import java.util.UUID;

import org.bson.Document;

/**
 * Class wrapper for `config.collections` entries with automatic validation
 */
public class ConfigCollectionDumpInfo {
    public static final String NAMESPACE_FIELD = "_id";
    public static final String UUID_FIELD = "uuid";
    public static final String SHARD_KEY_FIELD = "key";
    public static final String UNIQUE_FIELD = "unique";

    private final String namespace;
    private final UUID uuid;
    private final Document shardKey;
    private final boolean unique;

    /**
     * Blank or null namespaces, a null uuid and an invalid shard key are all rejected before any field
     * is set, so an instance always holds a non-empty shard key.
     */
    public ConfigCollectionDumpInfo(String namespace, UUID uuid, Document shardKey, boolean unique) {
        ArgumentsSanitizer.assertNotNull(namespace, uuid, shardKey);
        ArgumentsSanitizer.assertNotBlank(namespace);
        validateShardKey(shardKey);

        // Removing the bucket prefix maps a bucket namespace such as db.system.buckets.coll to
        // db.coll, so timeseries collections are kept under their user-facing name.
        this.namespace = namespace.replaceAll(TimeseriesUtil.TIMESERIES_COLLECTIONS_PREFIX, "");
        this.uuid = uuid;
        this.shardKey = shardKey;
        this.unique = unique;
    }

    public static ConfigCollectionDumpInfo fromBson(Document configCollectionDoc) {
        ArgumentsSanitizer.assertNotNull(configCollectionDoc);
        ArgumentsSanitizer.assertDocumentContainsFields(configCollectionDoc, NAMESPACE_FIELD, UUID_FIELD, SHARD_KEY_FIELD);

        String namespace = configCollectionDoc.getString(NAMESPACE_FIELD);
        UUID collectionUuid = configCollectionDoc.get(UUID_FIELD, UUID.class);
        // Entries without the unique field are treated as non-unique.
        boolean unique = configCollectionDoc.getBoolean(UNIQUE_FIELD, false);

        Document shardKey = configCollectionDoc.get(SHARD_KEY_FIELD, Document.class);
        Document timeseriesFields = configCollectionDoc.get(TimeseriesUtil.CONFIG_COLLECTIONS_TIMESERIES_FIELD, Document.class);
        // Only timeseries entries carry timeseriesFields; with metaField m and timeField ts, a
        // stored key {meta: 1, control.min.ts: 1} becomes {m: 1, ts: 1}, and the constructor
        // validates that converted key.
        if (timeseriesFields != null) {
            shardKey = TimeseriesUtil.transformTimeseriesShardKeyFromTimeseriesFormat(shardKey, timeseriesFields);
        }

        return new ConfigCollectionDumpInfo(namespace, collectionUuid, shardKey, unique);
    }

    public String getNamespace() {
        return namespace;
    }

    public UUID getCollectionUuid() {
        return uuid;
    }

    public Document getShardKey() {
        return shardKey;
    }

    public boolean getUnique() {
        return unique;
    }

    private static void validateShardKey(Document shardKey) {
        ArgumentsSanitizer.assertNotNull(shardKey);

        IllegalArgumentException ex = new IllegalArgumentException("Invalid shard key `" + shardKey + "`");
        if (shardKey.isEmpty()) {
            throw ex;
        }

        for (String fieldName : shardKey.keySet()) {
            if (fieldName.isBlank()) {
                throw ex;
            }
        }

        // Each value must be the number 1 in any numeric type or the string hashed, so {a: 1, b:
        // "hashed"} passes while {a: -1} or {a: 2} throws.
        for (Object value : shardKey.values()) {
            if ((Number.class.isAssignableFrom(value.getClass()) && ((Number) value).doubleValue() == 1) ||
                (value.getClass().equals(String.class) && ((String) value).equals("hashed"))) {
                continue;
            }
            throw ex;
        }
    }
}
