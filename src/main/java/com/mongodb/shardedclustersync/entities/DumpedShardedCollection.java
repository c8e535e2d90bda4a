/*
 * A dumped collection that also carries sharding metadata: its config.collections entry
 * (namespace, shard key, unique flag), its routing table of merged chunk ranges, and its
 * database's primary shard. Restoring it gives one fixed sequence of commands: create from the
 * parent class, a zone range for hashed keys, shardCollection, removal of that zone range, then
 * one moveRange per range.
 */
package com.mongodb.shardedclustersync.entities;

import com.mongodb.shardedclustersync.ShardsMapping;
import com.mongodb.shardedclustersync.metadata.ConfigCollectionDumpInfo;
import com.mongodb.shardedclustersync.metadata.ListCollectionDumpInfo;
import com.mongodb.shardedclustersync.util.ArgumentsSanitizer;
import com.mongodb.shardedclustersync.util.CatalogCommandsBuilder;
import com.mongodb.shardedclustersync.util.Command;
import com.mongodb.shardedclustersync.util.ZonesUtil;

import java.util.Vector;

import org.bson.Document;

public class DumpedShardedCollection extends DumpedCollection {
    // Primary shard of the database that owns this collection
    private final String primaryShard;
    private final ConfigCollectionDumpInfo configCollEntry;
    private final DumpedRoutingTable routingTable;

    public DumpedShardedCollection(
            final String dbName, final String primaryShard,
            final ListCollectionDumpInfo listCollEntry, final ConfigCollectionDumpInfo configCollEntry,
            final DumpedRoutingTable routingTable
    ) {
        // The parent constructor checks dbName and listCollEntry first, so listCollEntry can be
        // used safely a few lines below.
        super(dbName, listCollEntry);
        ArgumentsSanitizer.assertNotNull(primaryShard, configCollEntry, routingTable);

        String expectedNamespace = dbName + "." + listCollEntry.getCollectionName();
        // For example, dbName "sales" and collection "orders" require the config entry's namespace
        // to be exactly "sales.orders".
        if (!configCollEntry.getNamespace().equals(expectedNamespace)) {
            String errMsg = "Inconsistent local and sharded namespaces. "
                    + "Local `" + expectedNamespace + " and sharded `" + configCollEntry.getNamespace() + "`";
            throw new IllegalArgumentException(errMsg);
        }

        this.primaryShard = primaryShard;
        this.configCollEntry = configCollEntry;
        this.routingTable = routingTable;
    }

    public Document getShardKey() {
        return configCollEntry.getShardKey();
    }

    public boolean shardKeyContainsHashedField() {
        // True when any shard key field has the string value "hashed", e.g. {userId: "hashed"}
        // gives true and {userId: 1} gives false.
        return getShardKey().values().contains("hashed");
    }

    public boolean getUniqueFlag() {
        return configCollEntry.getUnique();
    }

    public DumpedRoutingTable getRoutingTable() {
        return this.routingTable;
    }

    @Override
    public Vector<Command> getCommandsForRestoring(ShardsMapping mapping) {
        Vector<Command> ret = super.getCommandsForRestoring(mapping);
        if (shardKeyContainsHashedField()) {
            // For hashed keys, a zone range is tied to the mapped primary shard before
            // shardCollection runs and removed right after it, so the zone only covers the
            // sharding step.
            ret.add(ZonesUtil.getUpdateZoneKeyRangeCommand(getFullNamespace(), getShardKey(),
                    mapping.getMappedShard(primaryShard), getOptions()));
        }

        // Comes after the create command from the parent class, so the collection already exists
        // with its dumped options when it is sharded.
        ret.add(CatalogCommandsBuilder.shardCollection(getFullNamespace(), getShardKey(), getUniqueFlag()));

        if (shardKeyContainsHashedField()) {
            ret.add(ZonesUtil.getRemoveZoneKeyRangeCommand(getFullNamespace(), getShardKey(), getOptions()));
        }

        // Shard the collection, then move its ranges based on DumpedRoutingTable
        ret.addAll(routingTable.getCommandsForRestoring(mapping));
        // The ranges are moved last, once the collection is sharded and its temporary zone has
        // been removed.
        return ret;
    }

    @Override
    public void logForTesting() {
        System.out.println(this.toString());
    }

    @Override
    public String toString() {
        // Adds the shard key, the unique flag and the merged ranges to the parent's
        // namespace-and-options text.
        return super.toString()
                + ", shard key `" + getShardKey() + "` and unique `" + getUniqueFlag() + "`."
                + this.routingTable;
    }
}
