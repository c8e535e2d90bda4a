package com.mongodb.shardedclustersync.util;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import org.bson.BsonMaxKey;
import org.bson.BsonMinKey;
import org.bson.Document;

/**
 * Pins collections to shards through zones. Each shard is first added to a zone named after
 * itself, and the update command then assigns a collection's whole shard key range to one zone.
 * The remove command clears that same range. Both range commands map timeseries collections to
 * their bucket namespace and bucket-format shard key and derive min and max the same way, so a
 * removal matches the range that was added.
 */
public class ZonesUtil {
    private static final String CONFIG_DB_NAME = "config";
    private static final String SHARDS_COLLECTION_NAME = "shards";

    /**
     * Each shard key field gets MinKey, so {a: 1, b: 1} yields {a: MinKey, b: MinKey}, the lowest
     * bound of the key space; an empty key yields an empty document.
     */
    private static Document getGlobalMin(Document shardKey) {
        Document min = new Document();
        for (String key : shardKey.keySet()) {
            min.append(key, new BsonMinKey());
        }
        return min;
    }

    private static Document getGlobalMax(Document shardKey) {
        Document max = new Document();
        for (String key : shardKey.keySet()) {
            max.append(key, new BsonMaxKey());
        }
        return max;
    }

    public static void addShardsToTheirOwnZone(MongoClient client) {
        MongoDatabase configDb = client.getDatabase(CONFIG_DB_NAME);
        MongoCollection<Document> configShards = configDb.getCollection(SHARDS_COLLECTION_NAME);

        // Zone names equal shard ids, so a range can later be sent to a shard by naming that shard
        // as the zone.
        for (Document shardDoc : configShards.find()) {
            String shardName = shardDoc.getString("_id");
            Command cmd = new Command(Command.ADMIN_DB_NAME, new Document("addShardToZone", shardName).append("zone", shardName));
            cmd.run(client);
        }
    }

    public static void removeShardsFromTheirOwnZone(MongoClient client) {
        MongoDatabase configDb = client.getDatabase(CONFIG_DB_NAME);
        MongoCollection<Document> configShards = configDb.getCollection(SHARDS_COLLECTION_NAME);

        for (Document shardDoc : configShards.find()) {
            String shardName = shardDoc.getString("_id");
            Command cmd = new Command(Command.ADMIN_DB_NAME, new Document("removeShardFromZone", shardName).append("zone", shardName));
            cmd.run(client);
        }
    }

    public static Command getUpdateZoneKeyRangeCommand(String namespace, Document shardKey, String zone, Document options) {
        // For timeseries options with timeField ts and metaField m, the namespace db.coll becomes
        // db.system.buckets.coll and the key {m: 1, ts: 1} becomes {meta: 1, control.min.ts: 1}
        // before the bounds are built.
        String actualNamespace = TimeseriesUtil.getNamespace(namespace, options);
        Document actualShardKey = TimeseriesUtil.transformShardKeyToTimeseriesFormat(shardKey, options);
        Document min = getGlobalMin(actualShardKey);
        Document max = getGlobalMax(actualShardKey);

        return new Command(Command.ADMIN_DB_NAME, new Document("updateZoneKeyRange", actualNamespace)
                                                .append("min", min)
                                                .append("max", max)
                                                .append("zone", zone));
    }

    public static Command getRemoveZoneKeyRangeCommand(String namespace, Document shardKey, Document options) {
        String actualNamespace = TimeseriesUtil.getNamespace(namespace, options);
        Document actualShardKey = TimeseriesUtil.transformShardKeyToTimeseriesFormat(shardKey, options);
        Document min = getGlobalMin(actualShardKey);
        Document max = getGlobalMax(actualShardKey);

        // A null zone makes updateZoneKeyRange remove the range with these exact bounds instead of
        // assigning it to a zone.
        return new Command(Command.ADMIN_DB_NAME, new Document("updateZoneKeyRange", actualNamespace)
                                         .append("min", min)
                                         .append("max", max)
                                         .append("zone", null));
    }
}
