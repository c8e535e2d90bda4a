package com.mongodb.shardedclustersync;

import com.mongodb.client.MongoClient;
import com.mongodb.shardedclustersync.entities.DumpedCollection;
import com.mongodb.shardedclustersync.entities.DumpedDatabase;
import com.mongodb.shardedclustersync.entities.DumpedShardedCluster;

import de.bwaldvogel.mongo.MongoServer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;

import standin.ShardedClusterStandIn;

/**
 * Starts stand-in clusters for a test and stops them after it.
 */
abstract class StandInClusters {
    /**
     * Resolved against the working directory, so tests must run from the project root.
     */
    static final Path SOURCE_CATALOG = Path.of("stubs/source-catalog.jsonl");
    static final String[] SOURCE_SHARDS = {"shard01", "shard02", "shard03"};
    static final String[] DESTINATION_SHARDS = {"shardA", "shardB", "shardC"};

    private final List<MongoServer> servers = new ArrayList<>();
    private final List<MongoClient> clients = new ArrayList<>();

    /** Starts a stand-in and returns a client connected to it. */
    MongoClient cluster(int port, String fcv, String... shardIds) {
        MongoServer server = ShardedClusterStandIn.start(port, fcv, shardIds);
        // Every server and client is kept so stopClusters can close them after the test.
        servers.add(server);
        MongoClient client = ShardedClusterStandIn.client(uri(server));
        clients.add(client);
        return client;
    }

    /** A source cluster at the given FCV, loaded with the catalog of stubs/source-catalog.jsonl. */
    MongoClient source(String fcv) throws IOException {
        MongoClient client = cluster(0, fcv, SOURCE_SHARDS);
        // The server just started is the last in the list.
        ShardedClusterStandIn.runCommands(uri(servers.get(servers.size() - 1)), SOURCE_CATALOG);
        return client;
    }

    /**
     * A source whose chunks lack the given field, as a real cluster's do: the namespace from FCV 5.0
     * on, the uuid below it. The stand-in writes both.
     */
    MongoClient sourceWithChunksLacking(String fcv, String field) throws IOException {
        MongoClient client = source(fcv);
        client.getDatabase("config").getCollection("chunks")
                .updateMany(new Document(), new Document("$unset", new Document(field, "")));
        return client;
    }

    MongoClient destination() {
        return cluster(0, "8.0", DESTINATION_SHARDS);
    }

    static ShardsMapping mapping() {
        return new ShardsMapping(new HashMap<>(Map.of("shard01", "shardA", "shard02", "shardB", "shard03", "shardC")));
    }

    static DumpedCollection collection(DumpedShardedCluster dump, String namespace) {
        for (DumpedDatabase database : dump.getDatabases()) {
            for (DumpedCollection collection : database.getCollections()) {
                if (collection.getFullNamespace().equals(namespace)) {
                    return collection;
                }
            }
        }
        // Fails the test with the namespace when the dump lacks it.
        throw new AssertionError("No " + namespace + " in the dump");
    }

    /** The shards of a namespace's chunks, in key order. */
    static List<String> chunkShards(MongoClient cluster, String namespace) {
        List<String> shards = new ArrayList<>();
        // Sorting on min, the lower bound of each chunk, gives key order.
        cluster.getDatabase("config").getCollection("chunks").find(new Document("ns", namespace))
                .sort(new Document("min", 1))
                .forEach(chunk -> shards.add(chunk.getString("shard")));
        return shards;
    }

    private static String uri(MongoServer server) {
        return "mongodb://127.0.0.1:" + server.getLocalAddress().getPort();
    }

    @AfterEach
    void stopClusters() {
        // Clients are closed before their servers are shut down.
        clients.forEach(MongoClient::close);
        servers.forEach(MongoServer::shutdownNow);
    }
}
