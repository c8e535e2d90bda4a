package com.mongodb.shardedclustersync.util;

import com.mongodb.MongoException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;

import org.bson.Document;

/**
 * Reads the cluster's feature compatibility version from admin.system.version and throws
 * MongoException when that document is absent.
 */
public class FCVUtil {

    public static double getClusterFCV(MongoClient client) {
        MongoCollection<Document> systemVersion = client.getDatabase("admin").getCollection("system.version");
        Document fcvDoc = systemVersion.find(new Document("_id", "featureCompatibilityVersion")).first();

        if (fcvDoc == null) {
            throw new MongoException("The feature compatibility version is not set on the cluster");
        }

        // The version string is parsed as a double, so "7.0" yields 7.0.
        return Double.valueOf(fcvDoc.getString("version"));
    }
}
