/*
 * Narrows a cluster dump to chosen databases and collections. The constructor sorts each entry
 * into a whole-database name (no dot) or a full namespace (with a dot). filterCluster keeps
 * included databases whole. For other databases it keeps only the listed namespaces and drops any
 * database left with none. Shard ids pass through unchanged.
 */
package com.mongodb.shardedclustersync;

import com.mongodb.shardedclustersync.entities.DumpedCollection;
import com.mongodb.shardedclustersync.entities.DumpedDatabase;
import com.mongodb.shardedclustersync.entities.DumpedShardedCluster;

import java.util.HashSet;
import java.util.Vector;

public class DumpFilterer {
    public DumpFilterer(HashSet<String> includedDatabasesAndCollections) {
        for (String dbOrColl : includedDatabasesAndCollections) {
            // For example, {"sales", "hr.people"} selects all of sales but only the people
            // collection of hr.
            if (!dbOrColl.contains(".")) {
                includedDatabases.add(dbOrColl);
            } else {
                includedCollections.add(dbOrColl);
            }
        }
    }

    public DumpedShardedCluster filterCluster(DumpedShardedCluster dump) {
        Vector<DumpedDatabase> filteredDatabases = new Vector<DumpedDatabase>();
        for (DumpedDatabase db : dump.getDatabases()) {
            // A database included by name is kept whole, so namespace entries for it add nothing.
            if (includedDatabases.contains(db.getName())) {
                filteredDatabases.add(db);
            } else {
                HashSet<DumpedCollection> filteredCollections = new HashSet<DumpedCollection>();
                for (DumpedCollection coll : db.getCollections()) {
                    if (includedCollections.contains(coll.getFullNamespace())) {
                        filteredCollections.add(coll);
                    }
                }
                // A database with no selected collection is left out entirely rather than kept
                // empty.
                if (filteredCollections.size() > 0) {
                    DumpedDatabase filteredDb = new DumpedDatabase(db.getConfigDbInfo(), filteredCollections);
                    filteredDatabases.add(filteredDb);
                }
            }
        }
        return new DumpedShardedCluster(filteredDatabases, dump.getShardIds());
    }

    /**
     * Field initializers run before the constructor body, so these sets exist when the constructor
     * fills them even though they are declared below it.
     */
    private final HashSet<String> includedDatabases = new HashSet<String>();
    private final HashSet<String> includedCollections = new HashSet<String>();
}
