/*
 * Checks rules of the catalog model, mostly without a destination: which shard keys
 * ConfigCollectionDumpInfo accepts, and how a timeseries bucket key maps back to user fields. It
 * also checks the command sequences getCommandsForRestoring builds under the standard mapping,
 * DumpedShardedCollection's namespace check and ShardsMapping's rules.
 */
package com.mongodb.shardedclustersync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.client.MongoClient;
import com.mongodb.shardedclustersync.entities.DumpedShardedCluster;
import com.mongodb.shardedclustersync.entities.DumpedShardedCollection;
import com.mongodb.shardedclustersync.metadata.ConfigCollectionDumpInfo;
import com.mongodb.shardedclustersync.metadata.ListCollectionDumpInfo;
import com.mongodb.shardedclustersync.util.Command;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import org.bson.BsonMaxKey;
import org.bson.BsonMinKey;
import org.bson.Document;
import org.junit.jupiter.api.Test;

class CatalogRulesTest extends StandInClusters {
    /**
     * Builds the smallest config.collections entry the tests pass to fromBson: namespace db.coll,
     * a random uuid and the given key.
     */
    private static Document configEntry(Document key) {
        return new Document("_id", "db.coll").append("uuid", UUID.randomUUID()).append("key", key);
    }

    @Test
    void shardKeysAreAscendingOrHashed() {
        // Ascending 1 as an int, a long and a double, and hashed, must all parse; the loop passes
        // if nothing throws.
        for (Object value : List.of(1, 1L, 1.0, "hashed")) {
            ConfigCollectionDumpInfo.fromBson(configEntry(new Document("x", value)));
        }
        // Descending, text, an empty key and a blank field name must each be rejected.
        for (Document key : List.of(new Document("x", -1), new Document("x", "text"), new Document(), new Document(" ", 1))) {
            assertThrows(IllegalArgumentException.class, () -> ConfigCollectionDumpInfo.fromBson(configEntry(key)));
        }
    }

    @Test
    void timeseriesKeyComesBackInUserFields() {
        Document entry = configEntry(new Document("meta", 1).append("control.min.ts", 1))
                .append("timeseriesFields", new Document("timeField", "ts").append("metaField", "sensor"));

        // meta maps back to the metaField sensor and control.min.ts to the timeField ts, keeping
        // the bucket key's order.
        assertEquals(new Document("sensor", 1).append("ts", 1), ConfigCollectionDumpInfo.fromBson(entry).getShardKey());
    }

    @Test
    void rangedCollectionIsCreatedShardedThenMovedRangeByRange() throws Exception {
        DumpedShardedCluster dump = CatalogDumper.dumpCluster(source("7.0"));

        Vector<Command> commands = collection(dump, "shop.orders").getCommandsForRestoring(mapping());

        assertEquals(List.of("create", "shardCollection", "moveRange", "moveRange", "moveRange"), names(commands));
        // The ranges' source shards shard02, shard03 and shard01 map to shardB, shardC and shardA.
        assertEquals(List.of("shardB", "shardC", "shardA"),
                commands.subList(2, 5).stream().map(command -> command.asBson().getString("toShard")).toList());
    }

    @Test
    void hashedCollectionIsShardedInsideAZoneOnTheMappedPrimary() throws Exception {
        MongoClient source = source("7.0");
        source.getDatabase("metrics").runCommand(new Document("create", "events")
                .append("timeseries", new Document("timeField", "at").append("metaField", "device")));
        source.getDatabase("admin").runCommand(new Document("shardCollection", "metrics.events")
                .append("key", new Document("device", "hashed")));
        DumpedShardedCluster dump = CatalogDumper.dumpCluster(source);

        Vector<Command> sessions = collection(dump, "shop.sessions").getCommandsForRestoring(mapping());
        // The whole key space is zoned to the mapped primary, the collection is sharded, the zone
        // range is cleared, and only then do two moveRange commands place the ranges.
        assertEquals(List.of("create", "updateZoneKeyRange", "shardCollection", "updateZoneKeyRange", "moveRange", "moveRange"),
                names(sessions));
        // shop's primary shard01 maps to shardA, which also names the zone; the range spans MinKey
        // to MaxKey on _id.
        assertEquals(new Document("updateZoneKeyRange", "shop.sessions").append("min", new Document("_id", new BsonMinKey()))
                .append("max", new Document("_id", new BsonMaxKey())).append("zone", "shardA"), sessions.get(1).asBson());
        // The fourth command clears that zone range, so it carries no zone.
        assertEquals(null, sessions.get(3).asBson().get("zone"));

        Vector<Command> events = collection(dump, "metrics.events").getCommandsForRestoring(mapping());
        // For a timeseries collection the zone is set on the buckets namespace and the device key
        // becomes meta; metrics' primary shard02 maps to shardB.
        assertEquals(new Document("updateZoneKeyRange", "metrics.system.buckets.events")
                .append("min", new Document("meta", new BsonMinKey())).append("max", new Document("meta", new BsonMaxKey()))
                .append("zone", "shardB"), events.get(1).asBson());
        assertEquals("metrics.system.buckets.events", events.get(3).asBson().getString("updateZoneKeyRange"));
    }

    @Test
    void refusesEntriesOfDifferentNamespaces() throws Exception {
        DumpedShardedCollection orders = (DumpedShardedCollection) collection(CatalogDumper.dumpCluster(source("7.0")), "shop.orders");
        ConfigCollectionDumpInfo configEntry = ConfigCollectionDumpInfo.fromBson(configEntry(new Document("x", 1)));

        // The config entry is for db.coll while the list entry is shop.orders, so construction
        // must fail.
        assertThrows(IllegalArgumentException.class, () -> new DumpedShardedCollection("shop", "shard01",
                new ListCollectionDumpInfo("orders", new Document()), configEntry, orders.getRoutingTable()));
    }

    @Test
    void shardsMappingRules() {
        // An empty mapping and a blank target shard are refused. An unmapped source shard gives a
        // NullPointerException naming it, and inverting maps shardB back to shard02.
        assertThrows(IllegalArgumentException.class, () -> new ShardsMapping(new HashMap<>()));
        assertThrows(IllegalArgumentException.class, () -> new ShardsMapping(new HashMap<>(Map.of("shard01", " "))));
        NullPointerException unmapped = assertThrows(NullPointerException.class, () -> mapping().getMappedShard("shard09"));
        assertTrue(unmapped.getMessage().contains("shard09"));
        assertEquals("shard02", mapping().invertMapping().getMappedShard("shardB"));
    }

    /**
     * A command's name is the first key of its BSON document.
     */
    private static List<String> names(List<Command> commands) {
        return commands.stream().map(command -> command.asBson().keySet().iterator().next()).toList();
    }
}
