/*
 * Top of the dump tree: the databases found plus the set of source shard ids. Its restore commands
 * are each database's commands joined in vector order. The shard ids are only printed, not used
 * when building commands.
 */
package com.mongodb.shardedclustersync.entities;

import com.mongodb.shardedclustersync.ShardsMapping;
import com.mongodb.shardedclustersync.util.Command;

import java.util.Set;
import java.util.Vector;

public class DumpedShardedCluster implements RestorableEntity {
    private final Vector<DumpedDatabase> databases;
    private final Set<String> shardIds;

    public DumpedShardedCluster(final Vector<DumpedDatabase> databases, final Set<String> shardIds) {
        // Neither argument is checked here, so a null would only show up when it is first used.
        this.databases = databases;
        this.shardIds = shardIds;
    }

    public final Vector<DumpedDatabase> getDatabases() {
        return this.databases;
    }

    public final Set<String> getShardIds() {
        return this.shardIds;
    }

    @Override
    public Vector<Command> getCommandsForRestoring(ShardsMapping mapping) {
        Vector<Command> ret = new Vector<>();
        for (DumpedDatabase db : databases) {
            // Each database brings its own enableSharding command ahead of its collection
            // commands.
            ret.addAll(db.getCommandsForRestoring(mapping));
        }
        return ret;
    }

    @Override
    public void logForTesting() {
        System.out.println("Shards " + shardIds);

        for (DumpedDatabase db : this.databases) {
            db.logForTesting();
        }
    }

    @Override
    public String toString() {
        return "Shards " + shardIds + "\nDatabases: " + databases;
    }
}
