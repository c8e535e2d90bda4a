/*
 * Checks after a restore that the destination catalog matches the source, in three independent
 * ways, each throwing java.lang.Error on the first mismatch. verifyCommands dumps both clusters
 * and compares the restore command lists they would produce, with shard names brought back to
 * source names. rawVerifyConfigCollections compares config.databases, config.collections and chunk
 * placement directly, translating shard names through the mapping. rawVerifyShardCatalogs compares
 * the user database names and the options of every collection. Verbose output goes to standard
 * output, while step summaries go to the logger.
 */
package com.mongodb.shardedclustersync;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Projections;
import com.mongodb.shardedclustersync.entities.DumpedShardedCluster;
import com.mongodb.shardedclustersync.util.Command;
import com.mongodb.shardedclustersync.util.FCVUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CatalogVerifier {
    private static final Logger logger = LoggerFactory.getLogger(CatalogVerifier.class);

    /**
     * Both dumps are turned into command lists and compared. Equal lists mean the destination
     * would be restored exactly as the source.
     */
    public static void verifyCommands(
            MongoClient sourceClient,
            MongoClient destinationClient,
            ShardsMapping mapping,
            boolean verbose) {
        DumpedShardedCluster dumpSource = CatalogDumper.dumpCluster(sourceClient);
        // The destination is expected to be at FCV 8.0, which the source-side check rejects, so
        // the check is skipped here.
        DumpedShardedCluster dumpDestination = CatalogDumper.dumpCluster(destinationClient, true /* skipCheckFCV */);

        // An identity mapping over the source shards keeps each source command written with the
        // source shard names.
        HashMap<String, String> identMap = new HashMap<String, String>();
        for (String key : mapping.getSourceShards()) {
            identMap.put(key, key);
        }
        ShardsMapping identMapping = new ShardsMapping(identMap);

        Vector<Command> sourceCommands = dumpSource.getCommandsForRestoring(identMapping);
        // The inverted mapping turns destination shard names back into source names, so that both
        // lists use the same names and can be compared.
        Vector<Command> destCommands = dumpDestination.getCommandsForRestoring(mapping.invertMapping());

        // The size check runs first so that the error reports both counts.
        if (sourceCommands.size() != destCommands.size()) {
            logCommands(sourceCommands, destCommands);
            throw new Error(
                    "The list of commands to restore source and destination cluster is different. Source commands are "
                            + sourceCommands.size() + " and destination commands are " + destCommands.size());
        }
        // Vector.equals compares element by element in order, using each Command's equals.
        if (!sourceCommands.equals(destCommands)) {
            logCommands(sourceCommands, destCommands);
            throw new Error("The list of commands to restore source and destination cluster is different");
        }
        if (verbose) {
            logCommands(sourceCommands, destCommands);
        }
    }

    /**
     * Compares the config databases of the two clusters directly. It checks the database count and
     * each database's primary shard, then each config.collections entry and, for every source
     * chunk, that covering destination chunks sit on the mapped shard.
     */
    public static void rawVerifyConfigCollections(
            MongoClient sourceClient,
            MongoClient destinationClient,
            ShardsMapping mapping,
            boolean verbose) {
        MongoDatabase sourceConfig = sourceClient.getDatabase("config");
        MongoDatabase destinationConfig = destinationClient.getDatabase("config");
        MongoCollection<Document> srcConfigDatabases = sourceConfig.getCollection("databases");
        MongoCollection<Document> destConfigDatabases = destinationConfig.getCollection("databases");
        MongoCollection<Document> srcConfigCollections = sourceConfig.getCollection("collections");
        MongoCollection<Document> dstConfigCollections = destinationConfig.getCollection("collections");
        MongoCollection<Document> srcConfigChunks = sourceConfig.getCollection("chunks");
        MongoCollection<Document> dstConfigChunks = destinationConfig.getCollection("chunks");

        // Only the counts are compared here. Matching names and primaries are checked one by one
        // in the loop below.
        long sourceNumberDatabases = srcConfigDatabases.countDocuments();
        long destNumberDatabases = destConfigDatabases.countDocuments();
        if (sourceNumberDatabases != destNumberDatabases) {
            throw new Error("Source and destination have a different number of databases in config.databases ("
                    + sourceNumberDatabases + " vs " + destNumberDatabases + ")");
        }

        logger.info("Step 1: Verifying config.databases metadata...");

        // The projection keeps just _id and primary, so the modified document can serve directly
        // as an exact-match query on the destination.
        MongoCursor<Document> srcConfigDatabasesCursor = srcConfigDatabases.find()
                .projection(Projections.include("_id", "primary"))
                .cursor();

        int dbCount = 0;
        while (srcConfigDatabasesCursor.hasNext()) {
            Document dbDoc = srcConfigDatabasesCursor.next();
            String dbName = dbDoc.getString("_id");
            String primaryShard = dbDoc.getString("primary");

            if (verbose) {
                System.out.println("==rawVerifyConfigCollections== Verifying database " + dbDoc);
            }
            logger.info("  Verifying database: {} (primary: {})", dbName, primaryShard);

            // Replacing the source cluster's shard name with the destination shard name
            dbDoc.replace("primary", mapping.getMappedShard(dbDoc.getString("primary")));

            // find(dbDoc) requires a destination document with this _id and the mapped primary.
            if (!destConfigDatabases.find(dbDoc).cursor().hasNext()) {
                throw new Error("No `" + dbDoc + "` database found on destination");
            }
            dbCount++;
        }

        logger.info("  ✅ {} databases verified in config.databases", dbCount);
        logger.info("");
        logger.info("Step 2: Verifying config.collections metadata...");

        // Do not verify the config.system.sessions collection
        MongoCursor<Document> srcConfigCollectionsCursor = srcConfigCollections
                .find(new Document("_id", new Document("$ne", "config.system.sessions")))
                .projection(
                        Projections.include("_id", "uuid", "key", "unique",
                                "timeseriesFields"))
                .cursor();

        // The source FCV decides whether source chunks are looked up by uuid or by ns, as in
        // CatalogDumper.
        double sourceFCV = FCVUtil.getClusterFCV(sourceClient);
        int collCount = 0;
        while (srcConfigCollectionsCursor.hasNext()) {
            Document srcCollDoc = srcConfigCollectionsCursor.next();
            // Decoding the binary uuid into java.util.UUID depends on the client's UUID
            // representation setting.
            UUID srcUuid = srcCollDoc.get("uuid", UUID.class);
            String ns = srcCollDoc.getString("_id");
            Document key = (Document) srcCollDoc.get("key");
            // Source chunks are found by the source uuid because collection uuids differ between
            // clusters, or by namespace below FCV 5, where chunks carry no uuid. The count is used
            // only for logging.
            Document srcChunksFilter = sourceFCV >= 5 ? new Document("uuid", srcUuid)
                    : new Document("ns", ns);
            long chunkCount = srcConfigChunks.countDocuments(srcChunksFilter);

            if (verbose) {
                System.out.println("==rawVerifyConfigCollections== Verifying collection " + srcCollDoc);
            }
            logger.info("  Verifying collection: {} (shard key: {})", ns, key);
            logger.info("    {} chunk ranges to verify", chunkCount);

            // The uuid is removed from the projected document, so the remaining fields (_id, key,
            // unique, timeseriesFields) are matched exactly on the destination.
            srcCollDoc.remove("uuid");

            // Each field that remains in the projected document must match exactly. A field absent
            // from the source document does not appear in the filter.
            MongoCursor<Document> dstConfigCollectionsCursor = dstConfigCollections.find(srcCollDoc).cursor();
            if (!dstConfigCollectionsCursor.hasNext()) {
                throw new Error("No `" + srcCollDoc + "` collection found on destination");
            }
            // Only the first matching destination entry is used, and its uuid, not the source
            // uuid, selects the destination chunks.
            Document dstCollDoc = dstConfigCollectionsCursor.next();

            MongoCursor<Document> srcConfigChunksCursor = srcConfigChunks.find(srcChunksFilter)
                    .projection(
                            Projections.fields(Projections.include("min", "max", "shard"),
                                    Projections.excludeId()))
                    .cursor();
            while (srcConfigChunksCursor.hasNext()) {
                Document chunk = srcConfigChunksCursor.next();

                if (verbose) {
                    System.out.println("==rawVerifyConfigCollections== Verifying chunk " + chunk);
                }
                Document min = chunk.get("min", Document.class);
                Document max = chunk.get("max", Document.class);
                String expectedShard = mapping.getMappedShard(chunk.getString("shard"));
                // Matches destination chunks whose range covers the source chunk. For example, a
                // source chunk from {x: 10} to {x: 20} is satisfied by a destination chunk from
                // {x: 0} to {x: 50}. At least one such chunk must exist.
                Document filter = new Document("uuid", dstCollDoc.get("uuid", UUID.class))
                        .append("min", new Document("$lte", min))
                        .append("max", new Document("$gte", max));
                MongoCursor<Document> dstConfigChunksCursor = dstConfigChunks.find(filter)
                        .projection(
                                Projections.fields(Projections.include("min", "max", "shard"),
                                        Projections.excludeId()))
                        .cursor();
                if (!dstConfigChunksCursor.hasNext()) {
                    throw new Error("No `" + filter + "` range(s) found on destination for collection "
                            + srcCollDoc.getString("_id"));
                }
                // Every covering destination chunk, not just the first, must be on the shard that
                // the source chunk's shard maps to.
                while (dstConfigChunksCursor.hasNext()) {
                    Document dstChunk = dstConfigChunksCursor.next();
                    if (!dstChunk.getString("shard").equals(expectedShard)) {
                        throw new Error("Chunk `" + dstChunk + "` on destination for collection "
                                + srcCollDoc.getString("_id") + " was expected to be on shard `"
                                + expectedShard + "`");
                    }
                }
            }
            collCount++;
        }

        logger.info("  ✅ {} sharded collections verified in config.collections", collCount);
    }

    /**
     * Compares the shard-level catalogs. The sorted user database names must be equal lists, and
     * each source collection must exist on the destination by name with equal options.
     */
    public static void rawVerifyShardCatalogs(
            MongoClient sourceClient,
            MongoClient destinationClient,
            ShardsMapping mapping,
            boolean verbose) {
        // admin and config are excluded, and the names are sorted, so that the list equality below
        // does not depend on listing order.
        List<String> srcDbNamesList = StreamSupport
                .stream(sourceClient.listDatabaseNames().spliterator(), false)
                .filter(name -> !name.equals("admin") && !name.equals("config"))
                .sorted()
                .collect(Collectors.toList());

        List<String> dstDbNamesList = StreamSupport
                .stream(destinationClient.listDatabaseNames().spliterator(), false)
                .filter(name -> !name.equals("admin") && !name.equals("config"))
                .sorted()
                .collect(Collectors.toList());

        if (!srcDbNamesList.equals(dstDbNamesList)) {
            throw new Error("Source and destination clusters listDatabases outputs are not matching. Source `"
                    + srcDbNamesList + "` and destination `" + dstDbNamesList + "`");
        }

        logger.info("Step 3: Verifying shard catalog metadata (database primaries)...");

        int totalCollections = 0;
        for (String dbName : srcDbNamesList) {
            if (verbose) {
                System.out.println("==rawVerifyShardCatalogs== Verifying database " + dbName);
            }

            // This is the same filter the dumper uses, so views and system.views are not compared.
            Document filterOnlyCollections = new Document("type", "collection").append("name",
                    new Document("$ne", "system.views"));
            MongoCursor<Document> srcCollsCursor = sourceClient.getDatabase(dbName).listCollections()
                    .filter(filterOnlyCollections)
                    .cursor();

            // Collect all collections for this database
            List<Document> collectionsList = new ArrayList<>();
            while (srcCollsCursor.hasNext()) {
                collectionsList.add(srcCollsCursor.next());
            }

            logger.info("  Verifying database: {} ({} collections)", dbName, collectionsList.size());

            for (Document srcColl : collectionsList) {
                String collName = srcColl.getString("name");

                if (verbose) {
                    System.out.println("==rawVerifyShardCatalogs== Verifying collection " + dbName + "." + collName);
                }
                logger.info("    • {}.{}", dbName, collName);

                // The destination lookup filters on name only, so only existence and the options
                // document are compared.
                Document dstColl = destinationClient.getDatabase(dbName).listCollections()
                        .filter(new Document("name", collName))
                        .first();

                // Document.equals compares the options maps, so any extra, missing or differing
                // option fails the check.
                if (dstColl == null || !srcColl.get("options", Document.class).equals(dstColl.get("options", Document.class))) {
                    throw new Error(
                            "Source and destination listCollection output is not matching for a collection in database `"
                                    + dbName + "`. Source `" + srcColl + "` and destination `" + dstColl + "`");
                }
                totalCollections++;
            }
        }

        logger.info("  ✅ Shard catalog metadata verification PASSED");
        logger.info("     • {} databases verified", srcDbNamesList.size());
        logger.info("     • {} collections verified", totalCollections);
    }

    /**
     * Prints the two lists side by side by index, and for indexes past the shorter list it prints
     * only the longer list's entry.
     */
    private static void logCommands(Vector<Command> sourceCommands, Vector<Command> destCommands) {
        // The two lists may differ in length
        for (int i = 0; i < Math.max(sourceCommands.size(), destCommands.size()); i++) {
            if (i < sourceCommands.size()) {
                System.out.println("==verifyCommands== SOURCE " + sourceCommands.elementAt(i));
            }
            if (i < destCommands.size()) {
                System.out.println("==verifyCommands== -- DEST   " + destCommands.elementAt(i));
            }
        }
    }
}
