package obfuscated;

import org.bson.Document;

public final class TimeseriesShardKeys {
    /**
     * Convert a timeseries key defined for a view to the equivalent key for the bucket collection. Returns the original key unchanged for
     * non-timeseries collections.
     *
     * <p>For example, if the view key is {created_at: 1, department: 1} and the view options are {timeField: "created_at", metaField:
     * "department"}, then the bucket collection key would be {"control.min.created_at": 1, meta: 1}.
     *
     * @param key the view shard key
     * @param options the collection options
     * @return the bucket collection shard key
     */
    public static Document toBucketShardKey(final Document key, final Document options) {
        // Options without a "timeseries" subdocument mark a regular collection, which keeps its
        // key.
        Document timeseriesOptions = options.get("timeseries", Document.class);
        if (timeseriesOptions == null) {
            // Not a timeseries collection, leave key unchanged.
            return key;
        }

        String timeField = timeseriesOptions.getString("timeField");
        String metaField = timeseriesOptions.getString("metaField");

        Document indexKey = new Document();

        for (String field : key.keySet()) {
            if (field.equals(metaField)) {
                indexKey.append("meta", key.get(metaField));
            } else if (field.equals(timeField)) {
                indexKey.append("control.min." + timeField, key.get(timeField));
            } else {
                // A timeseries key may only name the time and meta fields; any other field makes
                // the mapping fail.
                throw new IllegalArgumentException("Unexpected timeseries shard key `" + key + "` for options `" + options + "`");
            }
        }

        return indexKey;
    }

    /**
     * This is the inverse of toBucketShardKey: {meta: 1, "control.min.ts": 1} with metaField "tag"
     * and timeField "ts" becomes {tag: 1, ts: 1}. Here options is the timeseries subdocument
     * itself, and key is changed in place.
     */
    public static Document fromBucketShardKey(final Document key, final Document options) {
        if (options == null) {
            return key;
        }

        // Renamed fields are removed and appended, so they move to the end of the key and field
        // order can change.
        Object meta = key.remove("meta");
        if (meta != null) {
            key.append(options.get("metaField", String.class), meta);
        }

        String timeField = options.get("timeField", String.class);
        Object time = key.remove("control.min." + timeField);
        if (time != null) {
            key.append(timeField, time);
        }

        return key;
    }

    public static String toBucketNamespace(final String namespace, final Document options) {
        Document timeseriesOptions = options.get("timeseries", Document.class);
        if (timeseriesOptions == null) {
            // Not a timeseries collection, leave namespace unchanged.
            return namespace;
        }

        // Only the first dot is replaced, so the database name is kept: "db.weather" becomes
        // "db.system.buckets.weather".
        return namespace.replaceFirst("\\.", ".system.buckets.");
    }
}
