/*
 * Stand-in for a MongoDB sharded cluster (its mongos router), for running the program and its tests
 * on a machine without MongoDB. It is not a rebuild of a cluster: one in-memory mongo-java-server
 * whose own admin and config databases hold the feature compatibility version, the shards, and the
 * catalog that the sharding commands sent by this project write. Only those commands are handled
 * here; everything else is left to mongo-java-server.
 */
package standin;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.ServerVersion;
import de.bwaldvogel.mongo.backend.ArrayFilters;
import de.bwaldvogel.mongo.backend.DefaultQueryMatcher;
import de.bwaldvogel.mongo.backend.ValueComparator;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.bson.MaxKey;
import de.bwaldvogel.mongo.bson.MinKey;
import de.bwaldvogel.mongo.exception.MongoServerException;

import io.netty.channel.Channel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.UuidRepresentation;

public class ShardedClusterStandIn extends MemoryBackend {
    private static final String BUCKETS_PREFIX = "system.buckets.";

    // Creation options of each collection, by namespace, as listCollections reports them
    private final Map<String, Document> collectionOptions = new ConcurrentHashMap<>();

    /**
     * Starts a stand-in on 127.0.0.1 at the given port (0 for a free one) with the given feature
     * compatibility version and shard ids.
     */
    public static MongoServer start(int port, String fcv, String... shardIds) {
        ShardedClusterStandIn backend = new ShardedClusterStandIn();
        // Every instance reports server version 5.0 whatever fcv it is given, where a real mongos
        // reports its own binary's version; here fcv lives only in admin.system.version.
        backend.version(ServerVersion.MONGO_5_0);
        backend.collection("admin", "system.version")
                .addDocument(new Document("_id", "featureCompatibilityVersion").append("version", fcv));
        for (String shardId : shardIds) {
            backend.collection("config", "shards").addDocument(new Document("_id", shardId));
        }
        MongoServer server = new MongoServer(backend);
        server.bind("127.0.0.1", port);
        return server;
    }

    /**
     * A driver client for a stand-in, with the standard UUID representation the program uses.
     */
    public static MongoClient client(String connectionString) {
        return MongoClients.create(MongoClientSettings.builder()
                .applyConnectionString(new ConnectionString(connectionString))
                .uuidRepresentation(UuidRepresentation.STANDARD)
                .build());
    }

    /**
     * Runs a file of commands through the driver, one JSON command document a line with its $db.
     */
    public static void runCommands(String connectionString, Path commandsFile) throws IOException {
        try (MongoClient client = client(connectionString)) {
            for (String line : Files.readAllLines(commandsFile)) {
                if (!line.isBlank()) {
                    org.bson.Document command = org.bson.Document.parse(line);
                    String dbName = (String) command.remove("$db");
                    client.getDatabase(dbName).runCommand(command);
                }
            }
        }
    }

    /**
     * One argument a stand-in: port:fcv:shardId,shardId[:commandsFile]. Runs until stopped.
     */
    public static void main(String[] args) throws Exception {
        for (String arg : args) {
            String[] parts = arg.split(":");
            start(Integer.parseInt(parts[0]), parts[1], parts[2].split(","));
            if (parts.length > 3) {
                runCommands("mongodb://127.0.0.1:" + parts[0], Path.of(parts[3]));
            }
        }
        Thread.currentThread().join();
    }

    @Override
    public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
        switch (command) {
            case "find":
                if (databaseName.equals("admin")) {
                    return resolveDatabase("admin").handleCommand(channel, command, query, this::resolveDatabase, oplog);
                }
                break;
            case "create":
                return create(databaseName, query);
            case "listCollections":
                return listCollections(super.handleCommand(channel, databaseName, command, query), databaseName, query);
            case "enableSharding":
                return enableSharding(query);
            case "shardCollection":
                return shardCollection(query);
            case "moveRange":
                return moveRange(query);
            case "addShardToZone":
                return updateShard((String) query.get(command), new Document("$addToSet", new Document("tags", query.get("zone"))));
            case "removeShardFromZone":
                return updateShard((String) query.get(command), new Document("$pull", new Document("tags", query.get("zone"))));
            case "updateZoneKeyRange":
                return updateZoneKeyRange(query);
            default:
                break;
        }
        return super.handleCommand(channel, databaseName, command, query);
    }

    private Document create(String dbName, Document query) {
        String name = (String) query.get("create");
        Document options = new Document();
        query.forEach((field, value) -> {
            if (!field.equals("create") && !field.startsWith("$") && !field.equals("lsid")) {
                options.put(field, value);
            }
        });
        if (options.containsKey("timeseries")) {
            // A timeseries collection is kept in its buckets collection, which a cluster reports with
            // a validator and a clustered index added to the options it was created with.
            name = BUCKETS_PREFIX + name;
            options.append("validator", new Document("$jsonSchema", new Document("bsonType", "object")
                    .append("required", List.of("_id", "control", "data"))));
            options.append("clusteredIndex", true);
        }
        // Only the buckets collection is created for a timeseries collection, so listCollections
        // never shows the timeseries-type entry under the plain name that a real cluster lists
        // beside system.buckets.
        resolveDatabase(dbName).createCollectionOrThrowIfExists(name);
        collectionOptions.put(dbName + "." + name, options);
        return ok();
    }

    @SuppressWarnings("unchecked")
    private Document listCollections(Document response, String dbName, Document query) {
        Document filter = (Document) query.getOrDefault("filter", new Document());
        List<Document> entries = (List<Document>) ((Document) response.get("cursor")).get("firstBatch");
        // mongo-java-server lists no system.* collection, so the buckets collections are added here
        collectionOptions.keySet().stream()
                .filter(namespace -> namespace.startsWith(dbName + "." + BUCKETS_PREFIX))
                .forEach(namespace -> entries.add(new Document("name", namespace.substring(dbName.length() + 1))
                        .append("type", "collection")));
        for (Document entry : entries) {
            entry.put("options", options(dbName + "." + entry.get("name")));
        }
        entries.removeIf(entry -> !new DefaultQueryMatcher().matches(entry, filter));
        return response;
    }

    private Document enableSharding(Document query) {
        String dbName = (String) query.get("enableSharding");
        String primary = (String) query.get("primaryShard");
        requireShard(primary);
        resolveDatabase(dbName);
        if (findOne("databases", new Document("_id", dbName)) == null) {
            collection("config", "databases").addDocument(new Document("_id", dbName).append("primary", primary));
        }
        return ok();
    }

    private Document shardCollection(Document query) {
        String namespace = (String) query.get("shardCollection");
        String dbName = namespace.substring(0, namespace.indexOf('.'));
        String collName = namespace.substring(namespace.indexOf('.') + 1);
        Document key = (Document) query.get("key");
        Document database = findOne("databases", new Document("_id", dbName));
        if (database == null) {
            throw new MongoServerException("Database " + dbName + " is not sharded");
        }

        Document timeseries = (Document) options(bucketsNamespace(namespace)).get("timeseries");
        if (timeseries != null) {
            namespace = bucketsNamespace(namespace);
            key = bucketKey(key, timeseries);
        } else {
            collection(dbName, collName);
        }
        if (findOne("collections", new Document("_id", namespace)) != null) {
            throw new MongoServerException("Collection " + namespace + " is already sharded");
        }

        UUID uuid = UUID.randomUUID();
        Document entry = new Document("_id", namespace).append("uuid", uuid).append("key", key)
                .append("unique", Boolean.TRUE.equals(query.get("unique")));
        if (timeseries != null) {
            entry.append("timeseriesFields", timeseries);
        }
        collection("config", "collections").addDocument(entry);
        // A single chunk over the whole key space goes to the database primary for every key,
        // hashed ones included, where a real cluster pre-splits an empty hashed collection across
        // shards. The chunk also carries both uuid and ns, while a real cluster writes uuid only
        // from FCV 5.0 and ns only below it.
        collection("config", "chunks").addDocument(new Document("uuid", uuid).append("ns", namespace)
                .append("min", globalBound(key, MinKey.getInstance()))
                .append("max", globalBound(key, MaxKey.getInstance()))
                .append("shard", database.get("primary")));
        return ok();
    }

    private Document moveRange(Document query) {
        String namespace = (String) query.get("moveRange");
        Document min = (Document) query.get("min");
        // Both bounds are required here, since a missing max fails on keySet, whereas mongos
        // accepts moveRange with only one of them.
        Document max = (Document) query.get("max");
        String toShard = (String) query.get("toShard");
        Document entry = findOne("collections", new Document("_id", namespace));
        if (entry == null) {
            entry = findOne("collections", new Document("_id", bucketsNamespace(namespace)));
        }
        if (entry == null) {
            throw new MongoServerException("Collection " + namespace + " is not sharded");
        }
        Document key = (Document) entry.get("key");
        if (!min.keySet().equals(key.keySet()) || !max.keySet().equals(key.keySet())) {
            throw new MongoServerException("Bounds " + min + " and " + max + " do not match the shard key " + key);
        }
        requireShard(toShard);

        // Each chunk is cut at min and max where they fall inside it; the parts within [min, max)
        // move to the new shard and the others stay where they were.
        ValueComparator order = ValueComparator.asc();
        MongoCollection<?> chunks = collection("config", "chunks");
        Document byUuid = new Document("uuid", entry.get("uuid"));
        List<Document> parts = new ArrayList<>();
        for (Document chunk : chunks.handleQuery(byUuid)) {
            List<Object> cuts = new ArrayList<>(List.of(chunk.get("min")));
            for (Document bound : List.of(min, max)) {
                if (order.compare(chunk.get("min"), bound) < 0 && order.compare(bound, chunk.get("max")) < 0) {
                    cuts.add(bound);
                }
            }
            cuts.add(chunk.get("max"));
            for (int i = 0; i + 1 < cuts.size(); i++) {
                boolean moved = order.compare(min, cuts.get(i)) <= 0 && order.compare(cuts.get(i + 1), max) <= 0;
                Document part = chunk.clone();
                part.remove("_id");
                parts.add(part.append("min", cuts.get(i)).append("max", cuts.get(i + 1))
                        .append("shard", moved ? toShard : chunk.get("shard")));
            }
        }
        chunks.deleteDocuments(byUuid, 0);
        parts.forEach(chunks::addDocument);
        return ok();
    }

    private Document updateShard(String shardId, Document update) {
        requireShard(shardId);
        collection("config", "shards").updateDocuments(new Document("_id", shardId), update,
                ArrayFilters.empty(), false, false, oplog);
        return ok();
    }

    private Document updateZoneKeyRange(Document query) {
        Document range = new Document("ns", query.get("updateZoneKeyRange"))
                .append("min", query.get("min"))
                .append("max", query.get("max"));
        MongoCollection<?> tags = collection("config", "tags");
        if (query.get("zone") == null) {
            tags.deleteDocuments(range, 0);
        } else {
            // The range is added without checking that any shard belongs to the zone or that it
            // overlaps no existing range, both of which a real updateZoneKeyRange refuses.
            tags.addDocument(range.append("tag", query.get("zone")));
        }
        return ok();
    }

    private MongoCollection<?> collection(String dbName, String collName) {
        MongoCollection<?> collection = resolveDatabase(dbName).resolveCollection(collName, false);
        return collection != null ? collection : resolveDatabase(dbName).createCollectionOrThrowIfExists(collName);
    }

    private Document findOne(String configCollName, Document filter) {
        for (Document document : collection("config", configCollName).handleQuery(filter)) {
            return document;
        }
        return null;
    }

    private void requireShard(String shardId) {
        if (findOne("shards", new Document("_id", shardId)) == null) {
            throw new MongoServerException("Shard " + shardId + " not found");
        }
    }

    private Document options(String namespace) {
        return collectionOptions.getOrDefault(namespace, new Document());
    }

    private static String bucketsNamespace(String namespace) {
        return namespace.replaceFirst("\\.", "." + BUCKETS_PREFIX);
    }

    private static Document bucketKey(Document key, Document timeseries) {
        Document bucketKey = new Document();
        key.forEach((field, value) -> {
            if (field.equals(timeseries.get("metaField"))) {
                bucketKey.append("meta", value);
            } else if (field.equals(timeseries.get("timeField"))) {
                bucketKey.append("control.min." + field, value);
            } else {
                throw new MongoServerException("Timeseries shard key " + key + " is not on the meta or time field");
            }
        });
        return bucketKey;
    }

    private static Document globalBound(Document key, Object bound) {
        Document document = new Document();
        key.keySet().forEach(field -> document.append(field, bound));
        return document;
    }

    private static Document ok() {
        return new Document("ok", 1.0);
    }
}
