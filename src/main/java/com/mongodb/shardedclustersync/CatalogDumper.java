/*
 * Copies the sharding catalog of a source cluster into an in-memory DumpedShardedCluster, reading
 * only the config database and listCollections output. dumpCluster optionally checks the source
 * feature compatibility version, walks config.databases in _id order and hands each database
 * document to dumpDatabase. dumpDatabase lists the real collections of that database by name, and
 * dumpCollection builds each entry. A collection with a config.collections entry becomes a
 * DumpedShardedCollection carrying its chunk routing table, and any other collection becomes a
 * plain DumpedCollection. Last, the shard ids from config.shards are gathered, and together with
 * the databases they form the result.
 */
package com.mongodb.shardedclustersync;

import com.mongodb.MongoException;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Sorts;
import com.mongodb.shardedclustersync.entities.DumpedCollection;
import com.mongodb.shardedclustersync.entities.DumpedDatabase;
import com.mongodb.shardedclustersync.entities.DumpedRoutingTable;
import com.mongodb.shardedclustersync.entities.DumpedShardedCluster;
import com.mongodb.shardedclustersync.entities.DumpedShardedCollection;
import com.mongodb.shardedclustersync.metadata.ConfigCollectionDumpInfo;
import com.mongodb.shardedclustersync.metadata.ConfigDatabaseDumpInfo;
import com.mongodb.shardedclustersync.metadata.ListCollectionDumpInfo;
import com.mongodb.shardedclustersync.util.FCVUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CatalogDumper {
    private static final Logger logger = LoggerFactory.getLogger(CatalogDumper.class);

    private static final String CONFIG_DB_NAME = "config";
    private static final String DATABASES_COLLECTION_NAME = "databases";
    private static final String COLLECTIONS_COLLECTION_NAME = "collections";
    private static final String CHUNKS_COLLECTION_NAME = "chunks";
    private static final String SHARDS_COLLECTION_NAME = "shards";
    private static final String ID_FIELD_NAME = "_id";
    private static final String UUID_FIELD_NAME = "uuid";
    private static final String NSS_FIELD_NAME = "ns";

    /**
     * Reads the cluster FCV as a double through FCVUtil and throws MongoException when it falls
     * outside the accepted range, so no dumping starts on an unsupported source.
     */
    private static void sourcePreconditionCheck(MongoClient sourceClient) {
        double FCV = FCVUtil.getClusterFCV(sourceClient);
        // Only FCV values strictly between 4.2 and 8.0 pass, so 4.2 and 8.0 are both rejected
        // while 4.4, 5.0, 6.0 and 7.0 are accepted.
        boolean sourceInSupportedVersion = FCV > 4.2 && FCV < 8.0;
        if (!sourceInSupportedVersion) {
            throw new MongoException(
                    "The feature compatibility version of the source cluster must be higher than 4.2 and lower than 8.0");
        }
    }

    /**
     * Public entry point, which always runs the FCV precondition before dumping.
     */
    public static DumpedShardedCluster dumpCluster(MongoClient sourceClient) {
        return dumpCluster(sourceClient, false);
    }

    /**
     * When skipCheckFCV is true the version check is skipped. CatalogVerifier does this to dump a
     * destination at FCV 8.0, a version the source check would reject.
     */
    protected static DumpedShardedCluster dumpCluster(MongoClient sourceClient, boolean skipCheckFCV) {
        logger.info("Starting catalog dump from source cluster");

        if (!skipCheckFCV) {
            sourcePreconditionCheck(sourceClient);
        }
        Vector<DumpedDatabase> databases = new Vector<>();
        // A set, so a shard id that appears twice in config.shards is kept only once.
        HashSet<String> shards = new HashSet<>();

        // Get list of databases
        MongoDatabase configDb = sourceClient.getDatabase(CONFIG_DB_NAME);
        MongoCollection<Document> configDatabases = configDb.getCollection(DATABASES_COLLECTION_NAME);

        logger.debug("Reading database catalog metadata from config.{}", DATABASES_COLLECTION_NAME);
        // Sorting on _id fills the databases Vector in database-name order. Each config.databases
        // document triggers further listCollections and config queries inside dumpDatabase.
        MongoCursor<Document> cursor = configDatabases.find().sort(Sorts.ascending(ID_FIELD_NAME)).iterator();
        while (cursor.hasNext()) {
            Document dbDoc = cursor.next();
            databases.add(dumpDatabase(sourceClient, configDb, dbDoc));
        }
        logger.info("Dumped catalog metadata for {} databases", databases.size());

        // Get shards
        MongoCollection<Document> configShards = configDb.getCollection(SHARDS_COLLECTION_NAME);
        cursor = configShards.find().iterator();
        while (cursor.hasNext()) {
            Document shardDoc = cursor.next();
            shards.add(shardDoc.getString(ID_FIELD_NAME));
        }
        logger.info("Found {} shards in cluster catalog", shards.size());

        logger.info("Catalog dump completed successfully");
        return new DumpedShardedCluster(databases, shards);
    }

    private static DumpedDatabase dumpDatabase(
            MongoClient sourceClient,
            MongoDatabase configDb,
            Document configDatabasesDocument) {
        ConfigDatabaseDumpInfo configDbInfo = ConfigDatabaseDumpInfo.fromBson(configDatabasesDocument);
        String databaseName = configDbInfo.getDbName();
        logger.debug("Reading catalog metadata for database: {}", databaseName);
        HashSet<DumpedCollection> collections = new HashSet<>();

        MongoDatabase database = sourceClient.getDatabase(databaseName);
        // Keeps only entries of type collection and drops system.views, so views and the views
        // catalog are never dumped.
        Document skipViewsFilter = new Document("type", "collection")
                .append("name", new Document("$ne", "system.views"));
        List<Document> listCollectionsOutput = new ArrayList<Document>();
        database.listCollections().filter(skipViewsFilter).into(listCollectionsOutput);

        // Sort by name
        listCollectionsOutput.sort(Comparator.comparing(doc -> doc.getString("name")));

        for (Document listCollectionsDoc : listCollectionsOutput) {
            collections.add(dumpCollection(
                    sourceClient,
                    configDb,
                    databaseName,
                    configDbInfo.getPrimaryShard(),
                    listCollectionsDoc));
        }
        logger.info("Dumped catalog metadata for database {} ({} collections)", databaseName, collections.size());
        return new DumpedDatabase(configDbInfo, collections);
    }

    private static DumpedCollection dumpCollection(
            MongoClient sourceClient,
            MongoDatabase configDb,
            String dbName,
            String primaryShard,
            Document listCollectionsDoc) {
        // The FCV is read again for each collection because it decides which field the chunk query
        // filters on below.
        double FCV = FCVUtil.getClusterFCV(sourceClient);
        ListCollectionDumpInfo listCollInfo = ListCollectionDumpInfo.fromBson(listCollectionsDoc);
        // The full namespace, for example "sales" plus "orders" giving "sales.orders", is the _id
        // under which config.collections stores a sharded collection.
        String namespace = dbName + "." + listCollectionsDoc.getString("name");
        BsonDocument collNameFilter = new BsonDocument(ID_FIELD_NAME, new BsonString(namespace));
        MongoCollection<Document> configCollections = configDb.getCollection(COLLECTIONS_COLLECTION_NAME);
        Document configCollectionsDoc = configCollections.find(collNameFilter).first();

        // No config.collections document means the collection is not sharded, so only its
        // listCollections info is kept and no chunks are read.
        if (configCollectionsDoc == null) {
            logger.debug("  Collection {} is unsharded", namespace);
            return new DumpedCollection(dbName, listCollInfo);
        } else {
            ConfigCollectionDumpInfo configCollInfo = ConfigCollectionDumpInfo.fromBson(configCollectionsDoc);

            UUID collectionUuid = configCollInfo.getCollectionUuid();
            // At FCV 5 and above chunks are matched by collection uuid; below that they are
            // matched by the "ns" namespace string. For example, FCV 4.4 filters on {ns:
            // "db.coll"}, while FCV 5.0 filters on {uuid: <collection uuid>}.
            Document chunksFilter = FCV >= 5 ? new Document(UUID_FIELD_NAME, collectionUuid)
                    : new Document(NSS_FIELD_NAME, namespace);

            MongoCollection<Document> configChunks = configDb.getCollection(CHUNKS_COLLECTION_NAME);
            // Chunks are ordered by ascending min bound. The FindIterable is lazy, so the query
            // only runs when DumpedRoutingTable iterates it.
            FindIterable<Document> chunks = configChunks.find(chunksFilter)
                    .sort(Sorts.ascending("min"));

            DumpedRoutingTable routingTable = new DumpedRoutingTable(namespace, chunks);
            logger.debug("  Collection {} is sharded with {} merged ranges", namespace, routingTable.getRanges().size());
            // The database's primary shard from config.databases is passed down with the
            // collection's own catalog info and routing table.
            return new DumpedShardedCollection(dbName, primaryShard, listCollInfo, configCollInfo, routingTable);
        }
    }
}
