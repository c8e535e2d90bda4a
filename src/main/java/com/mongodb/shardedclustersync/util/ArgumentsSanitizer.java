package com.mongodb.shardedclustersync.util;

import org.bson.Document;

/**
 * Static argument checks used by the holder classes' constructors and fromBson methods; each one
 * throws on the first failing argument and otherwise returns silently.
 */
public class ArgumentsSanitizer {

    public static void assertNotNull(Object ... args) {
        for (Object arg : args) {
            if (arg == null) {
                throw new NullPointerException();
            }
        }
    }

    public static void assertDocumentContainsFields(Document doc, String ... fields) {
        for (String field : fields) {
            if (!doc.containsKey(field)) {
                throw new IllegalArgumentException("Document missing `" + field + "` field: " + doc);
            }
        }
    }

    /**
     * A null element here throws NullPointerException from isBlank, so callers run assertNotNull
     * first.
     */
    public static void assertNotBlank(String ... args) {
        for (String arg : args) {
            if (arg.isBlank()) {
                throw new IllegalArgumentException("Argument can't be empty");
            }
        }
    }
}
