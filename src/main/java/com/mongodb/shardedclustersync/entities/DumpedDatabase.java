/*
 * Holds a dumped database: the config entry that supplies its name and primary shard, and the set
 * of its collections. Its restore commands are enableSharding on the mapped primary shard,
 * followed by each collection's own commands. logForTesting prints the database line and then one
 * line per collection.
 */
package com.mongodb.shardedclustersync.entities;

import com.mongodb.shardedclustersync.ShardsMapping;
import com.mongodb.shardedclustersync.metadata.ConfigDatabaseDumpInfo;
import com.mongodb.shardedclustersync.util.ArgumentsSanitizer;
import com.mongodb.shardedclustersync.util.CatalogCommandsBuilder;
import com.mongodb.shardedclustersync.util.Command;

import java.util.HashSet;
import java.util.Vector;

public class DumpedDatabase implements RestorableEntity {
    private final ConfigDatabaseDumpInfo configDbInfo;
    private final HashSet<DumpedCollection> collections;

    public DumpedDatabase(final ConfigDatabaseDumpInfo configDbInfo, final HashSet<DumpedCollection> collections) {
        ArgumentsSanitizer.assertNotNull(configDbInfo, collections);

        this.configDbInfo = configDbInfo;
        this.collections = collections;
    }

    public String getName() {
        return this.configDbInfo.getDbName();
    }

    public String getPrimaryShardId() {
        return this.configDbInfo.getPrimaryShard();
    }

    /**
     * Returns the stored set itself, so callers that change it also change what gets restored.
     */
    public HashSet<DumpedCollection> getCollections() {
        return this.collections;
    }

    public ConfigDatabaseDumpInfo getConfigDbInfo() {
        return this.configDbInfo;
    }

    @Override
    public Vector<Command> getCommandsForRestoring(ShardsMapping mapping) {
        Vector<Command> ret = new Vector<>();
        // Goes first in the list so sharding is enabled for the database, with its primary shard
        // set, before any of its collections is created. It throws if the primary shard has no
        // mapping.
        ret.add(CatalogCommandsBuilder.enableSharding(getName(), mapping.getMappedShard(getPrimaryShardId())));
        // HashSet iteration order decides the order of the collections' commands, and that order
        // is not the order in which they were added.
        for (DumpedCollection coll : collections) {
            ret.addAll(coll.getCommandsForRestoring(mapping));
        }
        return ret;
    }

    @Override
    public void logForTesting() {
        System.out.println(this.toString());
        for (DumpedCollection coll : collections) {
            coll.logForTesting();
        }
    }

    @Override
    public int hashCode() {
        return getName().hashCode(); // Use the hash code of db name
    }

    @Override
    public String toString() {
        return "Database `" + getName() + "` with primary shard `" + getPrimaryShardId() + "`";
    }
}
