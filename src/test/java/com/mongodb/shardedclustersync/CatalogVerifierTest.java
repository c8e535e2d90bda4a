/*
 * Restores the shared source catalog onto a fresh destination before each test, then runs
 * CatalogVerifier's three checks on source and destination. Each check must pass right after the
 * restore and throw an Error after one change to the destination: a moved chunk, a changed primary
 * or a changed validator.
 */
package com.mongodb.shardedclustersync;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CatalogVerifierTest extends StandInClusters {
    private MongoClient source;
    private MongoClient destination;

    @BeforeEach
    void restoreTheSourceCatalog() throws Exception {
        source = source("7.0");
        destination = destination();
        new CatalogRestorer(mapping()).restore(destination, CatalogDumper.dumpCluster(source));
    }

    private MongoCollection<Document> destinationConfig(String collectionName) {
        return destination.getDatabase("config").getCollection(collectionName);
    }

    /**
     * In key order the orders chunks sit on shardB, shardC and shardA, so the chunk on shardA is
     * the last range. Moving it breaks the match with the source's shard01 under the mapping.
     */
    private void moveLastOrdersRangeToShardB() {
        destinationConfig("chunks").updateOne(new Document("ns", "shop.orders").append("shard", "shardA"),
                new Document("$set", new Document("shard", "shardB")));
    }

    @Test
    void commandsMatchAfterRestoreAndDifferWhenARangeMoved() {
        CatalogVerifier.verifyCommands(source, destination, mapping(), false);

        moveLastOrdersRangeToShardB();
        assertThrows(Error.class, () -> CatalogVerifier.verifyCommands(source, destination, mapping(), false));
    }

    @Test
    void configCollectionsMatchAfterRestoreAndDifferOnAChunk() {
        CatalogVerifier.rawVerifyConfigCollections(source, destination, mapping(), false);

        moveLastOrdersRangeToShardB();
        assertThrows(Error.class, () -> CatalogVerifier.rawVerifyConfigCollections(source, destination, mapping(), false));
    }

    @Test
    void configCollectionsFindTheChunksOfASourceBelowVersion5ByNamespace() throws Exception {
        // A second source with the same catalog at FCV 4.4 whose chunks lack uuid, so the verifier
        // must find them by namespace.
        MongoClient sourceBelowVersion5 = sourceWithChunksLacking("4.4", "uuid");
        CatalogVerifier.rawVerifyConfigCollections(sourceBelowVersion5, destination, mapping(), false);

        moveLastOrdersRangeToShardB();
        assertThrows(Error.class, () -> CatalogVerifier.rawVerifyConfigCollections(sourceBelowVersion5, destination, mapping(), false));
    }

    @Test
    void configCollectionsDifferOnADatabasePrimary() {
        // The source primary of shop, shard01, maps to shardA, so shardC must be reported.
        destinationConfig("databases").updateOne(new Document("_id", "shop"),
                new Document("$set", new Document("primary", "shardC")));

        assertThrows(Error.class, () -> CatalogVerifier.rawVerifyConfigCollections(source, destination, mapping(), false));
    }

    @Test
    void shardCatalogsMatchAfterRestoreAndDifferOnCollectionOptions() {
        CatalogVerifier.rawVerifyShardCatalogs(source, destination, mapping(), false);

        MongoDatabase shop = destination.getDatabase("shop");
        shop.getCollection("customers").drop();
        // Recreates customers with a validator that wants an int name, where the source's wants a
        // string.
        shop.runCommand(new Document("create", "customers").append("validator", new Document("name", new Document("$type", "int"))));
        assertThrows(Error.class, () -> CatalogVerifier.rawVerifyShardCatalogs(source, destination, mapping(), false));
    }
}
