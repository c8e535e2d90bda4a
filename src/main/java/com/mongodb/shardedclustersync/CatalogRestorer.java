/*
 * Replays a dumped catalog onto a destination cluster whose FCV must be exactly 8.0. restore
 * checks the version first, then puts each shard in its own zone through ZonesUtil. It then asks
 * the entity for its restore commands translated through the stored ShardsMapping, runs them in
 * order and logs progress. The zones are removed only after every command has returned.
 */
package com.mongodb.shardedclustersync;

import com.mongodb.MongoException;
import com.mongodb.client.MongoClient;
import com.mongodb.shardedclustersync.entities.RestorableEntity;
import com.mongodb.shardedclustersync.util.Command;
import com.mongodb.shardedclustersync.util.FCVUtil;
import com.mongodb.shardedclustersync.util.ZonesUtil;

import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CatalogRestorer {
    private static final Logger logger = LoggerFactory.getLogger(CatalogRestorer.class);
    /**
     * Source-to-destination shard mapping, passed to the entity when it builds its commands.
     */
    final ShardsMapping mapping;

    public CatalogRestorer(ShardsMapping mapping) {
        this.mapping = mapping;
    }

    private static void destinationPreconditionCheck(MongoClient client) {
        double FCV = FCVUtil.getClusterFCV(client);
        // This is an exact double comparison, so any FCV other than 8.0, such as 7.0, stops the
        // restore before anything is changed.
        if (FCV != 8.0) {
            throw new MongoException("The feature compatibility version of the destination cluster must be 8.0 but is "
                    + FCV);
        }
    }

    public void restore(MongoClient client, RestorableEntity entity) {
        logger.info("Starting catalog restore to destination cluster");

        destinationPreconditionCheck(client);

        // Place each shard in its own zone while the restore commands run
        logger.debug("Adding shards to their own zones for chunk distribution");
        ZonesUtil.addShardsToTheirOwnZone(client);

        Vector<Command> commands = entity.getCommandsForRestoring(mapping);
        int totalCommands = commands.size();

        logger.info("Executing {} restore commands...", totalCommands);

        // Calculate progress reporting intervals
        int progressInterval = Math.max(20, totalCommands / 10);
        int commandCount = 0;

        for (Command command : commands) {
            commandCount++;
            command.run(client);

            // Log progress at intervals
            if (commandCount % progressInterval == 0 || commandCount == totalCommands) {
                // Integer division, so 140 of 150 commands reports 93%.
                int percentComplete = commandCount * 100 / totalCommands;
                logger.info("Restore progress: {}/{} commands executed ({}%)",
                        commandCount, totalCommands, percentComplete);
            }
        }

        logger.debug("Removing temporary shard zones");
        ZonesUtil.removeShardsFromTheirOwnZone(client);

        logger.info("Catalog restore completed successfully");
    }
}
