/*
 * Restores dumps of the shared source catalog onto an FCV 8.0 destination through CatalogRestorer,
 * with shard01 mapped to shardA, shard02 to shardB and shard03 to shardC. It then reads the
 * destination's config collections to check primaries, sharded namespaces, chunk placement and
 * zones. A destination at another FCV must be refused before anything is written, and DumpFilterer
 * must cut the dump down to the named databases and collections.
 */
package com.mongodb.shardedclustersync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mongodb.MongoException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;
import com.mongodb.shardedclustersync.entities.DumpedShardedCluster;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bson.Document;
import org.junit.jupiter.api.Test;

class CatalogRestorerTest extends StandInClusters {
    @Test
    void restoresTheDumpOnTheMappedShardsAndLeavesNoZones() throws Exception {
        MongoClient destination = destination();

        new CatalogRestorer(mapping()).restore(destination, CatalogDumper.dumpCluster(source("7.0")));

        MongoDatabase config = destination.getDatabase("config");
        // shop's source primary shard01 maps to shardA.
        assertEquals(new Document("_id", "shop").append("primary", "shardA"),
                config.getCollection("databases").find(new Document("_id", "shop")).first());
        // Only sharded collections reach config.collections. The timeseries readings appears under
        // its buckets namespace, and the unsharded shop.customers does not appear.
        assertEquals(Set.of("metrics.system.buckets.readings", "shop.orders", "shop.sessions"),
                config.getCollection("collections").distinct("_id", String.class).into(new HashSet<>()));
        assertEquals(List.of("shardB", "shardA"), chunkShards(destination, "metrics.system.buckets.readings"));
        assertEquals(List.of("shardC", "shardA"), chunkShards(destination, "shop.sessions"));
        assertEquals(new Document("name", new Document("$type", "string")),
                destination.getDatabase("shop").listCollections().filter(new Document("name", "customers"))
                        .first().get("options", Document.class).get("validator"));
        // getList gives null where a shard has no tags field, so every destination shard is
        // expected to carry a tags array emptied of all zones.
        for (Document shard : config.getCollection("shards").find()) {
            assertEquals(List.of(), shard.getList("tags", String.class));
        }
    }

    @Test
    void refusesADestinationNotAtVersion8BeforeAnyCommand() throws Exception {
        DumpedShardedCluster dump = CatalogDumper.dumpCluster(source("7.0"));
        MongoClient destination = cluster(0, "7.0", DESTINATION_SHARDS);

        assertThrows(MongoException.class, () -> new CatalogRestorer(mapping()).restore(destination, dump));

        MongoDatabase config = destination.getDatabase("config");
        // Neither a database entry nor a tags field on any shard may exist, which shows the
        // restore stopped before sending commands.
        assertEquals(0, config.getCollection("databases").countDocuments());
        assertEquals(0, config.getCollection("shards").countDocuments(new Document("tags", new Document("$exists", true))));
    }

    @Test
    void filteredDumpKeepsNamedDatabasesAndCollectionsOnly() throws Exception {
        MongoClient source = source("7.0");
        source.getDatabase("admin").runCommand(new Document("enableSharding", "other").append("primaryShard", "shard03"));
        source.getDatabase("other").runCommand(new Document("create", "things"));
        MongoClient destination = destination();

        // metrics names a whole database and shop.customers a single collection, so the database
        // other and the rest of shop drop out of the dump.
        DumpFilterer filterer = new DumpFilterer(new HashSet<>(Set.of("metrics", "shop.customers")));
        new CatalogRestorer(mapping()).restore(destination, filterer.filterCluster(CatalogDumper.dumpCluster(source)));

        MongoDatabase config = destination.getDatabase("config");
        // Sorted so the check doesn't depend on the order distinct returns.
        assertEquals(List.of("metrics", "shop"), config.getCollection("databases").distinct("_id", String.class)
                .into(new ArrayList<>()).stream().sorted().toList());
        assertEquals(List.of("customers"), destination.getDatabase("shop").listCollectionNames().into(new ArrayList<>()));
        // customers is unsharded, so the only sharded namespace left is the readings buckets
        // collection.
        assertEquals(List.of("metrics.system.buckets.readings"),
                config.getCollection("collections").distinct("_id", String.class).into(new ArrayList<>()));
    }
}
