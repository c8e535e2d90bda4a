package com.mongodb.shardedclustersync.util;

import org.bson.Document;

public class TimeseriesUtil {
    public static final String TIMESERIES_COLLECTIONS_PREFIX = "system.buckets.";
    public static final String CONFIG_COLLECTIONS_TIMESERIES_FIELD = "timeseriesFields";
    public static final String TIME_FIELD = "timeField";
    public static final String META_FIELD = "metaField";
    private static final String TS_SHARD_KEY_PREFIX = "control.min.";
    private static final String META_SHARD_KEY_FIELD = "meta";

    /**
     * Transform timeseries shard key to be applied on `system.buckets` collection.
     * @param shardKey User configured shard key
     * @param options Collection creation options
     * @return Shard key in the format to be used on `system.buckets` collection
     */
    public static Document transformShardKeyToTimeseriesFormat(Document shardKey, Document options) {
        // Without a "timeseries" option the key comes back unchanged, as the same instance.
        Document timeseriesOptions = options.get("timeseries", Document.class);
        if (timeseriesOptions == null) {
            // Not a timeseries collection
            return shardKey;
        }

        String timeField = timeseriesOptions.getString(TIME_FIELD);
        String metaField = timeseriesOptions.getString(META_FIELD);
        Document zoneKey = new Document();

        // Each field maps to bucket form, e.g. {tag: 1, ts: 1} with metaField "tag" and timeField
        // "ts" gives {meta: 1, control.min.ts: 1}; any other field throws.
        for (String field : shardKey.keySet()) {
            if (field.equals(metaField)) {
                zoneKey.append(META_SHARD_KEY_FIELD, shardKey.get(metaField));
            } else if (field.equals(timeField)) {
                zoneKey.append(TS_SHARD_KEY_PREFIX + timeField, shardKey.get(timeField));
            } else {
                throw new IllegalArgumentException("Unexpected timeseries shard key `" + shardKey + "` for options `" + options + "`");
            }
        }

        return zoneKey;
    }

    /**
     * Transform timeseries shard key to be used on `timeseries` collection.
     * @param shardKey Shard key in the format it's saved in the config.collections entry
     * @param timeseriesOptions `timeseries` options in the config.collections entry
     * @return Shard key in the format understood by the user on `timeseries` collection
     */
    public static Document transformTimeseriesShardKeyFromTimeseriesFormat(Document shardKey, Document timeseriesOptions) {
        if (timeseriesOptions == null) {
            // Not a timeseries collection
            return shardKey;
        }

        // The input document is changed in place and re-appended keys move to the end, so field
        // order can differ from the stored key.
        Object metaFieldValue = shardKey.remove(META_SHARD_KEY_FIELD);
        if (metaFieldValue != null) {
            // Shard key is on meta field
            String metaField = timeseriesOptions.get(META_FIELD, String.class);
            shardKey.append(metaField, metaFieldValue);
        }

        String timeField = timeseriesOptions.get(TIME_FIELD, String.class);
        Object timeFieldValue = shardKey.remove(TS_SHARD_KEY_PREFIX + timeField);
        if (timeFieldValue != null) {
            // Shard key is on time field
            shardKey.append(timeField, timeFieldValue);
        }

        return shardKey;
    }

    /**
     * @param namespace Namespace to be converted
     * @param options Collection creation options
     * @return Namespace used to access the `system.buckets` collection
     */
    public static String getNamespace(String namespace, Document options) {
        Document timeseriesOptions = options.get("timeseries", Document.class);
        if (timeseriesOptions == null) {
            // Not a timeseries collection
            return namespace;
        }

        // Only the first dot is replaced, so "db.coll" becomes "db.system.buckets.coll", with
        // later dots left as they are.
        return namespace.replaceFirst("\\.", ".system.buckets.");
    }
}
