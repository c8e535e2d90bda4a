/*
 * Checks that CatalogDumper.dumpCluster reads databases with their primaries, collection options,
 * shard keys and chunk ranges from an in-memory source loaded with the shared catalog. It also
 * checks three refusals and lookups: an FCV outside the accepted range is refused, chunks are
 * matched by uuid or by namespace depending on FCV, and a gap between chunks fails.
 */
package com.mongodb.shardedclustersync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mongodb.MongoException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.shardedclustersync.entities.DumpedDatabase;
import com.mongodb.shardedclustersync.entities.DumpedShardedCluster;
import com.mongodb.shardedclustersync.entities.DumpedShardedCollection;
import com.mongodb.shardedclustersync.metadata.RangeDumpInfo;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bson.Document;
import org.junit.jupiter.api.Test;

class CatalogDumperTest extends StandInClusters {
    @Test
    void dumpsDatabasesCollectionsKeysAndMergedRanges() throws Exception {
        DumpedShardedCluster dump = CatalogDumper.dumpCluster(source("7.0"));

        List<DumpedDatabase> databases = dump.getDatabases();
        assertEquals(List.of("metrics", "shop"), databases.stream().map(DumpedDatabase::getName).collect(Collectors.toList()));
        // Primaries follow the database order above: metrics lives on shard02 and shop on shard01.
        assertEquals(List.of("shard02", "shard01"),
                databases.stream().map(DumpedDatabase::getPrimaryShardId).collect(Collectors.toList()));

        assertEquals(new Document("validator", new Document("name", new Document("$type", "string"))),
                collection(dump, "shop.customers").getOptions());

        DumpedShardedCollection orders = (DumpedShardedCollection) collection(dump, "shop.orders");
        assertEquals(new Document("orderId", 1), orders.getShardKey());
        assertFalse(orders.getUniqueFlag());
        // Ranges are expected in key order, so the middle one, on shard03, runs from orderId 1000
        // to 3000.
        List<RangeDumpInfo> ranges = orders.getRoutingTable().getRanges();
        assertEquals(List.of("shard02", "shard03", "shard01"),
                ranges.stream().map(RangeDumpInfo::getShardId).collect(Collectors.toList()));
        assertEquals(new Document("orderId", 1000), ranges.get(1).getMin());
        assertEquals(new Document("orderId", 3000), ranges.get(1).getMax());

        DumpedShardedCollection readings = (DumpedShardedCollection) collection(dump, "metrics.readings");
        // The timeseries key is reported on the user's fields, sensor and ts. The options hold
        // only the timeseries spec, without the validator and clusteredIndex that
        // ShardedClusterStandIn adds to the buckets collection.
        assertEquals(new Document("sensor", 1).append("ts", 1), readings.getShardKey());
        assertEquals(new Document("timeseries", new Document("timeField", "ts").append("metaField", "sensor")),
                readings.getOptions());
    }

    @Test
    void refusesSourcesOutsideTheSupportedVersionsBeforeReadingTheCatalog() {
        // One FCV above and one below the accepted range; each must throw MongoException.
        for (String fcv : List.of("8.0", "4.2")) {
            MongoClient source = cluster(0, fcv, SOURCE_SHARDS);
            // A config.databases entry with no primary would fail the dump if it were read
            source.getDatabase("config").getCollection("databases").insertOne(new Document("_id", "broken"));
            assertThrows(MongoException.class, () -> CatalogDumper.dumpCluster(source));
        }
    }

    @Test
    void matchesChunksByUuidFromVersion5AndByNamespaceBelow() throws Exception {
        // At 5.0 the chunks lose ns, so they can only be found by uuid; at 4.4 they lose uuid and
        // must be found by namespace. Three ranges means every orders chunk was matched.
        for (Map.Entry<String, String> fcvAndMissingField : Map.of("5.0", "ns", "4.4", "uuid").entrySet()) {
            MongoClient source = sourceWithChunksLacking(fcvAndMissingField.getKey(), fcvAndMissingField.getValue());

            DumpedShardedCluster dump = CatalogDumper.dumpCluster(source);

            DumpedShardedCollection orders = (DumpedShardedCollection) collection(dump, "shop.orders");
            assertEquals(3, orders.getRoutingTable().getRanges().size());
        }
    }

    @Test
    void refusesChunksThatAreNotContiguous() throws Exception {
        MongoClient source = source("7.0");
        MongoCollection<Document> chunks = source.getDatabase("config").getCollection("chunks");
        // Removing the chunk [orderId 1000, 3000) leaves the first range ending at 1000 and the
        // last starting at 3000, a gap the dump must refuse with IllegalArgumentException.
        chunks.deleteOne(new Document("ns", "shop.orders").append("min", new Document("orderId", 1000)));

        assertThrows(IllegalArgumentException.class, () -> CatalogDumper.dumpCluster(source));
    }
}
