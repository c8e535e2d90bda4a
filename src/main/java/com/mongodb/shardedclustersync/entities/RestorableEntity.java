package com.mongodb.shardedclustersync.entities;

import com.mongodb.shardedclustersync.ShardsMapping;
import com.mongodb.shardedclustersync.util.Command;

import java.util.Vector;

/**
 * Anything that can build its own ordered list of restore commands, translating shard ids through
 * a ShardsMapping.
 */
public interface RestorableEntity {
    Vector<Command> getCommandsForRestoring(ShardsMapping mapping);

    void logForTesting();
}
