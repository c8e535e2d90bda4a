/*
 * Holds one listCollections dump entry as a collection name and its creation options. fromBson
 * requires both the name and options fields. The constructor rejects null or blank names, drops
 * timeseries bucket-only options and strips the bucket prefix from the name.
 */
package com.mongodb.shardedclustersync.metadata;

import com.mongodb.shardedclustersync.util.ArgumentsSanitizer;
import com.mongodb.shardedclustersync.util.TimeseriesUtil;

import org.bson.Document;

/**
 * Class wrapper for dump entries in `listCollections.json` with automatic validation
 */
public class ListCollectionDumpInfo {
    private static final String LIST_COLLECTIONS_NAME_FIELD = "name";
    private static final String LIST_COLLECTIONS_OPTIONS_FIELD = "options";

    private final String name;
    private final Document options;

    public ListCollectionDumpInfo(String name, Document options) {
        ArgumentsSanitizer.assertNotNull(name, options);
        ArgumentsSanitizer.assertNotBlank(name);

        // The removals act on the options document passed in, so the caller's document, including
        // the one inside the entry given to fromBson, also loses these fields.
        if (name.contains(TimeseriesUtil.TIMESERIES_COLLECTIONS_PREFIX)) {
            // Drop the validator and clustered index fields listed for timeseries bucket collections
            options.remove("validator");
            options.remove("clusteredIndex");
        }

        // A bucket name such as system.buckets.weather is stored as weather.
        this.name = name.replaceAll(TimeseriesUtil.TIMESERIES_COLLECTIONS_PREFIX, "");
        this.options = options;
    }

    public static ListCollectionDumpInfo fromBson(Document listCollectionsEntry) {
        ArgumentsSanitizer.assertNotNull(listCollectionsEntry);
        ArgumentsSanitizer.assertDocumentContainsFields(listCollectionsEntry, LIST_COLLECTIONS_NAME_FIELD, LIST_COLLECTIONS_OPTIONS_FIELD);

        String collectionName = listCollectionsEntry.getString(LIST_COLLECTIONS_NAME_FIELD);
        Document options = listCollectionsEntry.get(LIST_COLLECTIONS_OPTIONS_FIELD, Document.class);
        return new ListCollectionDumpInfo(collectionName, options);
    }

    public String getCollectionName() {
        return name;
    }

    public Document getCollectionOptions() {
        return options;
    }
}
