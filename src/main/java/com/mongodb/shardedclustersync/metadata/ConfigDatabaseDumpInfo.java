/*
 * Holds one config.databases entry as a database name and its primary shard id, both of which must
 * be non-null and non-blank. fromBson checks that both fields exist, reads them as strings and
 * leaves all value checks to the constructor, so a directly built instance obeys the same rules.
 */
package com.mongodb.shardedclustersync.metadata;

import com.mongodb.shardedclustersync.util.ArgumentsSanitizer;

import org.bson.Document;

/**
 * Class wrapper for `config.databases` entries with automatic validation
 */
public class ConfigDatabaseDumpInfo {
    public static final String DB_NAME_FIELD = "_id";
    public static final String PRIMARY_SHARD_FIELD = "primary";

    private final String dbName;
    private final String primaryShard;

    public ConfigDatabaseDumpInfo(String dbName, String primaryShard) {
        // Null is rejected before the blank check, since assertNotBlank calls isBlank on each
        // argument.
        ArgumentsSanitizer.assertNotNull(dbName, primaryShard);
        ArgumentsSanitizer.assertNotBlank(dbName, primaryShard);

        this.dbName = dbName;
        this.primaryShard = primaryShard;
    }

    public static ConfigDatabaseDumpInfo fromBson(Document configDatabaseDoc) {
        ArgumentsSanitizer.assertNotNull(configDatabaseDoc);
        ArgumentsSanitizer.assertDocumentContainsFields(configDatabaseDoc, DB_NAME_FIELD, PRIMARY_SHARD_FIELD);

        String dbName = configDatabaseDoc.getString(DB_NAME_FIELD);
        String primaryShard = configDatabaseDoc.getString(PRIMARY_SHARD_FIELD);
        return new ConfigDatabaseDumpInfo(dbName, primaryShard);
    }

    public String getDbName() {
        return dbName;
    }

    public String getPrimaryShard() {
        return primaryShard;
    }
}
