/*
 * Wraps one dumped collection: its database name plus the listCollections entry that supplies its
 * name and options. Restoring it yields a single create command built from those options. Sharded
 * collections extend this class and add more commands after that one. The hash is based on the
 * full namespace.
 */
package com.mongodb.shardedclustersync.entities;

import com.mongodb.shardedclustersync.ShardsMapping;
import com.mongodb.shardedclustersync.metadata.ListCollectionDumpInfo;
import com.mongodb.shardedclustersync.util.ArgumentsSanitizer;
import com.mongodb.shardedclustersync.util.CatalogCommandsBuilder;
import com.mongodb.shardedclustersync.util.Command;

import java.util.Vector;

import org.bson.Document;

public class DumpedCollection implements RestorableEntity {
    private final String dbName;
    private final ListCollectionDumpInfo listCollInfo;

    public DumpedCollection(final String dbName, final ListCollectionDumpInfo listCollEntry) {
        ArgumentsSanitizer.assertNotNull(dbName, listCollEntry);
        ArgumentsSanitizer.assertNotBlank(dbName);

        this.dbName = dbName;
        this.listCollInfo = listCollEntry;
    }

    public String getDbName() {
        return this.dbName;
    }

    public String getCollectionName() {
        return this.listCollInfo.getCollectionName();
    }

    /**
     * For example, database "sales" and collection "orders" give "sales.orders".
     */
    public String getFullNamespace() {
        return dbName + "." + getCollectionName();
    }

    public Document getOptions() {
        return this.listCollInfo.getCollectionOptions();
    }

    @Override
    public Vector<Command> getCommandsForRestoring(ShardsMapping mapping) {
        Vector<Command> ret = new Vector<>();
        // The mapping is not needed here, because creating a collection involves no shard id.
        ret.add(CatalogCommandsBuilder.create(getDbName(), getCollectionName(), getOptions()));
        return ret;
    }

    @Override
    public void logForTesting() {
        System.out.println(this.toString());
    }

    @Override
    public int hashCode() {
        // Two collections with the same "db.coll" namespace always hash alike.
        return getFullNamespace().hashCode();
    }

    @Override
    public String toString() {
        return "Collection `" + getFullNamespace() + "` with options `" + getOptions() + "`";
    }
}
