package com.mongodb.shardedclustersync.util;

import org.bson.Document;

/**
 * Builds the catalog commands that recreate sharding metadata, each wrapped in a Command with its
 * target database. enableSharding, shardCollection and moveRange go to admin, while create goes to
 * the collection's own database.
 */
public class CatalogCommandsBuilder {
    public static Command enableSharding(String dbName, String primary) {
        Document enableSharding = new Document("enableSharding", dbName)
                                        .append("primaryShard", primary);
        return new Command("admin", enableSharding);
    }

    public static Command create(String dbName, String collectionName, Document options) {
        // The command name is put first because the server reads the first key as the command, and
        // putAll then adds every creation option after it.
        Document create = new Document("create", collectionName);
        create.putAll(options);
        return new Command(dbName, create);
    }

    public static Command shardCollection(String namespace, Document shardKey, boolean unique) {
        // Sharding always uses the simple collation and lets the server create the shard key index
        // if it is missing.
        Document shardCollection = new Document("shardCollection", namespace)
                                        .append("key", shardKey)
                                        .append("unique", unique)
                                        .append("collation", new Document("locale", "simple"))
                                        .append("enforceUniquenessCheck", false)
                                        .append("implicitlyCreateIndex", true);
        return new Command("admin", shardCollection);
    }

    public static Command moveRange(String namespace, Document min, Document max, String toShard) {
        Document moveRange = new Document("moveRange", namespace)
                                    .append("min", min)
                                    .append("max", max)
                                    .append("toShard", toShard);
        return new Command("admin", moveRange);
    }
}
