/*
 * Holds a database name and a command document, checked at construction, and runs that command
 * against the named database of the client passed to run. Equality and hashing use both fields, so
 * instances with the same name and equal command documents compare equal and hash alike.
 */
package obfuscated;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;

import java.util.Objects;

import org.bson.Document;

public final class DatabaseCommand {
  private final String databaseName;
  private final Document command;

  public DatabaseCommand(final String databaseName, final Document command) {
    // Null checks come first so that requireNonBlank never calls isBlank on a null name.
    ShardSyncHelpers.requireNonNulls(databaseName, command);
    ShardSyncHelpers.requireNonBlank(databaseName);

    this.databaseName = databaseName;
    this.command = command;
  }

  public final void run(final MongoClient client) {
    MongoDatabase db = client.getDatabase(databaseName);

    // The reply document is discarded, so a failure is reported only through a thrown exception.
    db.runCommand(command);
  }

  @Override
  public final String toString() {
    return "Database `" + databaseName + "` - Command `" + command + "`";
  }

  @Override
  public final boolean equals(final Object o) {
    if (!(o instanceof DatabaseCommand)) {
      return false;
    }
    DatabaseCommand other = (DatabaseCommand) o;
    return this.databaseName.equals(other.databaseName) && this.command.equals(other.command);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(databaseName, command);
  }
}
