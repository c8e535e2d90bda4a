/*
 * Runs ClusterDumpRestoreApp.main with no arguments against a 7.0 source on port 27017 loaded with
 * the shared catalog and an 8.0 destination on port 1111, then checks the restored primaries and
 * shop.orders chunk shards.
 */
package com.mongodb.shardedclustersync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import standin.ShardedClusterStandIn;

class ClusterDumpRestoreAppTest extends StandInClusters {
    @Test
    void copiesTheSourceCatalogToTheDestinationOnTheMappedShards() throws Exception {
        cluster(27017, "7.0", SOURCE_SHARDS);
        ShardedClusterStandIn.runCommands("mongodb://127.0.0.1:27017", SOURCE_CATALOG);
        MongoClient destination = cluster(1111, "8.0", DESTINATION_SHARDS);

        ClusterDumpRestoreApp.main(new String[0]);

        MongoDatabase config = destination.getDatabase("config");
        // metrics and shop land on shardB and shardA, the targets of shard02 and shard01 under the
        // mapping the app applies.
        assertEquals(List.of(new Document("_id", "metrics").append("primary", "shardB"),
                        new Document("_id", "shop").append("primary", "shardA")),
                config.getCollection("databases").find().sort(new Document("_id", 1)).into(new ArrayList<>()));
        assertEquals(List.of("shardB", "shardC", "shardA"), chunkShards(destination, "shop.orders"));
    }
}
