package com.mongodb.shardedclustersync.entities;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Sorts;
import com.mongodb.shardedclustersync.ShardsMapping;
import com.mongodb.shardedclustersync.metadata.RangeDumpInfo;
import com.mongodb.shardedclustersync.util.ArgumentsSanitizer;
import com.mongodb.shardedclustersync.util.CatalogCommandsBuilder;
import com.mongodb.shardedclustersync.util.Command;

import java.util.Vector;

import org.bson.Document;

/**
 * The chunk layout of one sharded collection, compacted into per-shard ranges.
 */
public class DumpedRoutingTable implements RestorableEntity {
    private final String namespace;
    private final Vector<RangeDumpInfo> ranges;

    public DumpedRoutingTable(final String namespace, final FindIterable<Document> chunksFindResult) {
        // The first chunk must exist, so an empty chunk list fails here rather than on
        // cursor.next() below.
        ArgumentsSanitizer.assertNotNull(namespace, chunksFindResult, chunksFindResult.first());
        chunksFindResult.sort(Sorts.ascending("min"));

        this.namespace = namespace;
        // The sort is applied before the cursor opens, so the chunks arrive in ascending min
        // order. The cursor is closed even when a chunk is refused.
        try (MongoCursor<Document> cursor = chunksFindResult.cursor()) {
            this.ranges = mergeContiguousChunks(cursor);
        }
    }

    // Consecutive chunks on the same shard are grouped into a range
    private static Vector<RangeDumpInfo> mergeContiguousChunks(MongoCursor<Document> cursor) {
        Vector<RangeDumpInfo> mergedChunks = new Vector<>();

        // Relies on at least one chunk, which the constructor's check guarantees.
        RangeDumpInfo prevChunk = RangeDumpInfo.fromBson(cursor.next());
        while (cursor.hasNext()) {
            RangeDumpInfo currChunk = RangeDumpInfo.fromBson(cursor.next());
            // Bounds are compared by their string form, so each max must render exactly like the
            // next min.
            verifyContiguousChunks(prevChunk, currChunk);

            String currShardId = currChunk.getShardId();
            // Found a streak of chunks on the same shard, so add them to a range
            if (prevChunk.getShardId().equals(currShardId)) {
                // Create a new range that contains the current chunk to
                // try to merge it with future chunks
                prevChunk = new RangeDumpInfo(prevChunk.getMin(), currChunk.getMax(), prevChunk.getShardId());
            } else {
                // Found a chunk that is on another shard
                mergedChunks.add(prevChunk);
                prevChunk = currChunk;
            }
        }
        // The last range still open after the loop is never added inside it. For example, chunks
        // A[0,10) A[10,20) B[20,30) give the ranges A[0,20) and B[20,30).
        if (mergedChunks.size() == 0 || !mergedChunks.lastElement().equals(prevChunk)) {
            mergedChunks.add(prevChunk);
        }
        return mergedChunks;
    }

    private static void verifyContiguousChunks(RangeDumpInfo left, RangeDumpInfo right) {
        if (!left.getMax().toString().equals(right.getMin().toString())) {
            throw new IllegalArgumentException(
                    "Chunks must be sorted and contiguous. Left `" + left + "` and right `" + right + "`");
        }
    }

    public Vector<RangeDumpInfo> getRanges() {
        return this.ranges;
    }

    /**
     * One moveRange per merged range, with each range's shard translated through the mapping.
     */
    @Override
    public Vector<Command> getCommandsForRestoring(ShardsMapping mapping) {
        Vector<Command> ret = new Vector<>();
        for (RangeDumpInfo range : ranges) {
            String toShard = mapping.getMappedShard(range.getShardId());
            Command moveRange = CatalogCommandsBuilder.moveRange(namespace, range.getMin(), range.getMax(), toShard);
            ret.add(moveRange);
        }
        return ret;
    }

    @Override
    public void logForTesting() {
        System.out.println(this.toString());
    }

    @Override
    public String toString() {
        return "Ranges " + this.ranges;
    }
}
