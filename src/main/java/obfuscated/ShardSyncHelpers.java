/*
 * Static helpers for argument checks and for sharding admin tasks on a cluster client. Each check
 * throws on the first item that fails and passes when given no items. The other helpers read the
 * feature compatibility version, build documents that hold every shard key field at its lowest or
 * highest value, and put every shard listed in config.shards into, or take it out of, a zone named
 * after its own id by running DatabaseCommand against admin.
 */
package obfuscated;

import com.mongodb.MongoException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import org.bson.BsonMaxKey;
import org.bson.BsonMinKey;
import org.bson.Document;

public class ShardSyncHelpers {
    /**
     * The exception carries no message, so it does not say which argument was null.
     */
    public static void requireNonNulls(final Object... references) {
        for (Object ref : references) {
            if (ref == null) {
                throw new NullPointerException();
            }
        }
    }

    public static void requireKeys(final Document document, final String... requiredKeys) {
        for (String key : requiredKeys) {
            if (!document.containsKey(key)) {
                throw new IllegalArgumentException("Document missing `" + key + "` field: " + document);
            }
        }
    }

    /**
     * Elements must already be non-null, because isBlank on a null element throws
     * NullPointerException.
     */
    public static void requireNonBlank(final String... references) {
        for (String ref : references) {
            if (ref.isBlank()) {
                throw new IllegalArgumentException("Argument can't be empty");
            }
        }
    }

    /**
     * Reads the feature compatibility version of the cluster from admin.system.version.
     */
    public static double getFeatureCompatibilityVersion(final MongoClient client) {
        MongoCollection<Document> systemVersion = client.getDatabase("admin").getCollection("system.version");
        Document doc = systemVersion.find(new Document("_id", "featureCompatibilityVersion")).first();

        if (doc == null) {
            throw new MongoException("The feature compatibility version is not set on the cluster");
        }

        // A stored version such as "6.0" yields 6.0. Text that is not a decimal number throws
        // NumberFormatException.
        return Double.valueOf(doc.getString("version"));
    }

    /**
     * Only the key names are used, in their order. For example, {a: 1, b: "hashed"} becomes {a:
     * MinKey, b: MinKey}.
     */
    public static Document minKeyDocument(final Document keys) {
        Document doc = new Document();

        for (String key : keys.keySet()) {
            doc.append(key, new BsonMinKey());
        }

        return doc;
    }

    /**
     * Mirrors minKeyDocument but uses MaxKey, so the two documents together bound the whole key
     * range.
     */
    public static Document maxKeyDocument(final Document keys) {
        Document doc = new Document();

        for (String key : keys.keySet()) {
            doc.append(key, new BsonMaxKey());
        }

        return doc;
    }

    public static void addShardsToZones(final MongoClient destination) {
        MongoDatabase configDb = destination.getDatabase("config");
        MongoCollection<Document> shardsCollection = configDb.getCollection("shards");

        // Sends one command per shard document. If a command throws, the loop stops and the shards
        // before it stay assigned.
        for (Document shard : shardsCollection.find()) {
            String shardId = shard.getString("_id");
            // The zone name equals the shard id, so each shard gets a zone of its own.
            DatabaseCommand addShardToZone = new DatabaseCommand("admin",
                                                                 new Document("addShardToZone", shardId).append("zone",
                                                                                                                shardId));

            addShardToZone.run(destination);
        }
    }

    public static void removeShardsFromZones(final MongoClient destination) {
        MongoDatabase configDb = destination.getDatabase("config");
        MongoCollection<Document> shardsCollection = configDb.getCollection("shards");

        for (Document shard : shardsCollection.find()) {
            String shardId = shard.getString("_id");
            // Uses the same zone naming as addShardsToZones, so it undoes those assignments.
            DatabaseCommand removeShardFromZone = new DatabaseCommand("admin",
                                                                      new Document("removeShardFromZone", shardId).append("zone",
                                                                                                                          shardId));

            removeShardFromZone.run(destination);
        }
    }
}
