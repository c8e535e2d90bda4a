package com.mongodb.shardedclustersync.util;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;

import java.util.Objects;

import org.bson.Document;

/**
 * Pairs a command document with the name of the database it runs on, so the command can be
 * executed later, printed or compared.
 */
public class Command {
    public static final String ADMIN_DB_NAME = "admin";

    private final String dbName;
    private final Document command;

    public Command(String dbName, Document command) {
        ArgumentsSanitizer.assertNotNull(dbName, command);
        ArgumentsSanitizer.assertNotBlank(dbName);

        this.dbName = dbName;
        this.command = command;
    }

    public String getDbName() {
        return dbName;
    }

    public Document asBson() {
        return command;
    }

    /**
     * The server's reply is discarded; a failing command shows up only as the exception runCommand
     * throws.
     */
    public void run(MongoClient client) {
        MongoDatabase database = client.getDatabase(dbName);
        database.runCommand(command);
    }

    @Override
    public String toString() {
        return "Database `" + dbName + "` - Command `" + command + "`";
    }

    /**
     * Equality and hashCode both use the database name and the whole command document, so two
     * commands built from the same arguments compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Command)) {
            return false;
        }
        Command other = (Command) obj;
        return dbName.equals(other.dbName) && command.equals(other.command);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dbName, command);
    }
}
