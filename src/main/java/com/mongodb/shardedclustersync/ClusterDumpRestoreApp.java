/*
 * Runs a whole migration against two local clusters. It dumps the source catalog, restores it to
 * the destination with a fixed shard-name mapping, then runs all three CatalogVerifier checks.
 * Dump and restore each use a short-lived client closed by try-with-resources. Verification opens
 * new clients on the same settings. Both clients decode binary UUIDs with the standard
 * representation, which the uuid reads and filters in the dumper and verifier depend on.
 */
package com.mongodb.shardedclustersync;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.shardedclustersync.entities.DumpedShardedCluster;

import java.util.HashMap;

import org.bson.UuidRepresentation;

public class ClusterDumpRestoreApp {
    public static void main(String[] args) {
        // The source and destination addresses are fixed local endpoints on two different ports.
        String sourceConnString = "mongodb://127.0.0.1:27017";
        String destinationConnString = "mongodb://127.0.0.1:1111";

        // Both clients use the standard UUID representation
        MongoClientSettings sourceSettings = MongoClientSettings.builder()
                .applyConnectionString(new ConnectionString(sourceConnString))
                .uuidRepresentation(UuidRepresentation.STANDARD)
                .build();

        MongoClientSettings destinationSettings = MongoClientSettings.builder()
                .applyConnectionString(new ConnectionString(destinationConnString))
                .uuidRepresentation(UuidRepresentation.STANDARD)
                .build();

        // The dump is complete before the restore starts, so the source client is already closed
        // when the destination is written.
        DumpedShardedCluster dump = dumpCluster(sourceSettings);

        HashMap<String, String> shardsMapping = new HashMap<>();
        // Each source shard id maps to one destination shard id, for example chunks on shard01 are
        // placed on shardA.
        shardsMapping.put("shard01", "shardA");
        shardsMapping.put("shard02", "shardB");
        shardsMapping.put("shard03", "shardC");
        ShardsMapping mapping = new ShardsMapping(shardsMapping);
        restoreCluster(destinationSettings, dump, mapping);

        // These clients are created after the restore so that verification reads the destination
        // in its restored state.
        MongoClient sourceClient = MongoClients.create(sourceSettings);
        MongoClient destinationClient = MongoClients.create(destinationSettings);
        CatalogVerifier.verifyCommands(sourceClient, destinationClient, mapping, false);
        CatalogVerifier.rawVerifyConfigCollections(sourceClient, destinationClient, mapping, false);
        CatalogVerifier.rawVerifyShardCatalogs(sourceClient, destinationClient, mapping, false);
    }

    private static DumpedShardedCluster dumpCluster(MongoClientSettings sourceSettings) {
        // try-with-resources closes the client after dumping. The returned dump is already
        // materialized.
        try (MongoClient client = MongoClients.create(sourceSettings)) {
            return CatalogDumper.dumpCluster(client);
        }
    }

    private static void restoreCluster(
            MongoClientSettings destinationSettings,
            DumpedShardedCluster dump,
            ShardsMapping mapping) {
        // The client is closed when restore returns or throws.
        try (MongoClient client = MongoClients.create(destinationSettings)) {
            CatalogRestorer restorer = new CatalogRestorer(mapping);
            restorer.restore(client, dump);
        }
    }
}
