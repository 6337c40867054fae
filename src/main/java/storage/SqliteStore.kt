/*
 * Keeps all persistent data in one SQLite database of five tables keyed by environment ID, then
 * user ID, then session ID: saved environment states as protobuf blobs, users with sent flags for
 * the initial user and identity, sessions, pending message blobs, and user properties with a sent
 * flag. Recording inserts rows and refreshes last_active times; uploading reads what is unsent,
 * then marks or deletes it; pruning removes users and sessions whose last_active is older than a
 * cutoff. Writes of several statements go through transaction, so they apply whole or not at all.
 */
package storage

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.proto.TrackProtos.Message
import io.heap.core.common.proto.TrackProtos.SessionInfo
import java.util.Date
import model.PendingData

/**
 * The one store of environments, users, sessions, pending messages and user properties, in a
 * SQLite file in the app's data.
 */
class SqliteStore(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, 1),
    StateStoreService, SdkOperations, DataStore, DataStorePruneService {

    /**
     * Runs once when the file is first made; the composite primary keys are what make the INSERT
     * OR IGNORE and upsert statements below skip or update repeats.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE environment_states (env_id TEXT PRIMARY KEY, state BLOB NOT NULL)")
        db.execSQL(
            "CREATE TABLE users (env_id TEXT NOT NULL, user_id TEXT NOT NULL, identity TEXT, " +
                "has_sent_initial_user INTEGER NOT NULL DEFAULT 0, has_sent_identity INTEGER NOT NULL DEFAULT 0, " +
                "last_active INTEGER NOT NULL, PRIMARY KEY (env_id, user_id))"
        )
        db.execSQL(
            "CREATE TABLE sessions (env_id TEXT NOT NULL, user_id TEXT NOT NULL, session_id TEXT NOT NULL, " +
                "last_active INTEGER NOT NULL, PRIMARY KEY (env_id, user_id, session_id))"
        )
        // AUTOINCREMENT never reuses a deleted id, so ordering by id keeps write order across
        // deletes.
        db.execSQL(
            "CREATE TABLE pending_messages (id INTEGER PRIMARY KEY AUTOINCREMENT, env_id TEXT NOT NULL, " +
                "user_id TEXT NOT NULL, session_id TEXT NOT NULL, payload BLOB NOT NULL)"
        )
        db.execSQL(
            "CREATE TABLE user_properties (env_id TEXT NOT NULL, user_id TEXT NOT NULL, name TEXT NOT NULL, " +
                "value TEXT NOT NULL, has_been_sent INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (env_id, user_id, name))"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * One row per environment; saving again replaces the whole blob.
     */
    override fun save(environment: EnvironmentState) {
        writableDatabase.execSQL(
            "INSERT OR REPLACE INTO environment_states (env_id, state) VALUES (?, ?)",
            arrayOf(environment.envId, environment.toByteArray())
        )
    }

    /**
     * Null when the environment was never saved; a stored blob that does not parse makes parseFrom
     * throw.
     */
    override fun load(environmentId: String): EnvironmentState? =
        readableDatabase.rawQuery("SELECT state FROM environment_states WHERE env_id = ?", arrayOf(environmentId))
            .use { if (it.moveToFirst()) EnvironmentState.parseFrom(it.getBlob(0)) else null }

    /**
     * An existing user keeps its identity and last_active; only a new row takes the given identity
     * and timestamp.
     */
    override fun createNewUserIfNeeded(environmentId: String, userId: String, identity: String?, timestamp: Date) {
        writableDatabase.execSQL(
            "INSERT OR IGNORE INTO users (env_id, user_id, identity, last_active) VALUES (?, ?, ?, ?)",
            arrayOf<Any?>(environmentId, userId, identity, timestamp.time)
        )
    }

    /**
     * Clearing has_sent_identity makes getPendingData report the identity as pending again; a user
     * with no row is not created here.
     */
    override fun setIdentity(environmentId: String, userId: String, identity: String) {
        writableDatabase.execSQL(
            "UPDATE users SET identity = ?, has_sent_identity = 0 WHERE env_id = ? AND user_id = ?",
            arrayOf(identity, environmentId, userId)
        )
    }

    /**
     * As with users, an existing session keeps its first last_active.
     */
    override fun createSessionIfNeeded(
        environment: EnvironmentState,
        userId: String,
        sessionId: String,
        timestamp: Date,
        sessionInfo: SessionInfo
    ) {
        writableDatabase.execSQL(
            "INSERT OR IGNORE INTO sessions (env_id, user_id, session_id, last_active) VALUES (?, ?, ?, ?)",
            arrayOf(environment.envId, userId, sessionId, timestamp.time)
        )
    }

    /**
     * All three writes commit together. Bumping last_active keeps the session and user from being
     * pruned while messages arrive; if either row is missing its UPDATE matches nothing and the
     * message is still stored.
     */
    override fun insertPendingMessage(
        environmentId: String,
        userId: String,
        sessionId: String,
        timestamp: Date,
        message: Message
    ) = transaction {
        execSQL(
            "INSERT INTO pending_messages (env_id, user_id, session_id, payload) VALUES (?, ?, ?, ?)",
            arrayOf(environmentId, userId, sessionId, message.toByteArray())
        )
        execSQL(
            "UPDATE sessions SET last_active = ? WHERE env_id = ? AND user_id = ? AND session_id = ?",
            arrayOf<Any>(timestamp.time, environmentId, userId, sessionId)
        )
        execSQL(
            "UPDATE users SET last_active = ? WHERE env_id = ? AND user_id = ?",
            arrayOf<Any>(timestamp.time, environmentId, userId)
        )
    }

    /**
     * With plan = "pro" already sent, writing "pro" again keeps has_been_sent = 1, while writing
     * "team" stores it with has_been_sent = 0.
     */
    override fun insertOrUpdateUserProperty(environmentId: String, userId: String, name: String, value: String) {
        // A changed value is sent again; the same value keeps its sent mark.
        writableDatabase.execSQL(
            "INSERT INTO user_properties (env_id, user_id, name, value) VALUES (?, ?, ?, ?) " +
                "ON CONFLICT (env_id, user_id, name) DO UPDATE SET value = excluded.value, has_been_sent = 0 " +
                "WHERE value <> excluded.value",
            arrayOf(environmentId, userId, name, value)
        )
    }

    /**
     * Two inner queries run per user on the same database while the user cursor is open.
     */
    override fun getPendingData(): List<PendingData> {
        val db = readableDatabase
        return db.rawQuery(
            "SELECT env_id, user_id, identity, has_sent_initial_user, has_sent_identity FROM users ORDER BY rowid",
            null
        ).rows {
            val key = arrayOf(it.getString(0), it.getString(1))
            val identity = if (it.isNull(2)) null else it.getString(2)
            // The initial user is pending until setHasSentInitialUser; identity is pending only
            // when there is one and it was not marked sent since last set. Sessions are listed
            // oldest first, including those with no messages left.
            PendingData(
                environmentId = key[0],
                userId = key[1],
                identity = identity,
                isInitialUserPending = it.getInt(3) == 0,
                isIdentityPending = identity != null && it.getInt(4) == 0,
                pendingProperties = db.rawQuery(
                    "SELECT name, value FROM user_properties WHERE env_id = ? AND user_id = ? AND has_been_sent = 0",
                    key
                ).rows { p -> p.getString(0) to p.getString(1) }.toMap(),
                sessionIds = db.rawQuery(
                    "SELECT session_id FROM sessions WHERE env_id = ? AND user_id = ? ORDER BY rowid",
                    key
                ).rows { s -> s.getString(0) }
            )
        }
    }

    /**
     * With limit 100, a session holding 250 messages returns its 100 oldest; deleting them makes
     * the next call return the next 100.
     */
    override fun getPendingMessages(
        environmentId: String,
        userId: String,
        sessionId: String,
        limit: Int
    ): List<Pair<Long, Message>> =
        readableDatabase.rawQuery(
            "SELECT id, payload FROM pending_messages WHERE env_id = ? AND user_id = ? AND session_id = ? " +
                "ORDER BY id LIMIT ?",
            arrayOf(environmentId, userId, sessionId, limit.toString())
        ).rows { it.getLong(0) to Message.parseFrom(it.getBlob(1)) }

    /**
     * An empty list returns before building SQL; otherwise one placeholder per ID, so [4, 9, 12]
     * gives IN (?, ?, ?).
     */
    override fun deleteSentMessages(messageIds: List<Long>) {
        if (messageIds.isEmpty()) return
        writableDatabase.execSQL(
            "DELETE FROM pending_messages WHERE id IN (${messageIds.joinToString { "?" }})",
            messageIds.toTypedArray()
        )
    }

    /**
     * One transaction, so a session row is never removed while its messages stay.
     */
    override fun deleteSession(environmentId: String, userId: String, sessionId: String) = transaction {
        val args = arrayOf(environmentId, userId, sessionId)
        execSQL("DELETE FROM pending_messages WHERE env_id = ? AND user_id = ? AND session_id = ?", args)
        execSQL("DELETE FROM sessions WHERE env_id = ? AND user_id = ? AND session_id = ?", args)
    }

    /**
     * Every table holding the user's rows is cleared in one transaction, the users row last;
     * environment_states is untouched.
     */
    override fun deleteUser(environmentId: String, userId: String) = transaction {
        val args = arrayOf(environmentId, userId)
        for (table in listOf("pending_messages", "sessions", "user_properties", "users")) {
            execSQL("DELETE FROM $table WHERE env_id = ? AND user_id = ?", args)
        }
    }

    override fun setHasSentInitialUser(environmentId: String, userId: String) {
        writableDatabase.execSQL(
            "UPDATE users SET has_sent_initial_user = 1 WHERE env_id = ? AND user_id = ?",
            arrayOf(environmentId, userId)
        )
    }

    override fun setHasSentIdentity(environmentId: String, userId: String) {
        writableDatabase.execSQL(
            "UPDATE users SET has_sent_identity = 1 WHERE env_id = ? AND user_id = ?",
            arrayOf(environmentId, userId)
        )
    }

    /**
     * Matching the value too means a property changed after it was read for upload stays unsent.
     */
    override fun setHasSentUserProperty(environmentId: String, userId: String, name: String, value: String) {
        writableDatabase.execSQL(
            "UPDATE user_properties SET has_been_sent = 1 WHERE env_id = ? AND user_id = ? AND name = ? AND value = ?",
            arrayOf(environmentId, userId, name, value)
        )
    }

    /**
     * Each query is read fully and its cursor closed by rows before any delete runs, and each
     * delete is its own transaction. Sessions go first, then users, and a pruned user loses all
     * its sessions whatever their last_active. With a session cutoff one hour back, a session last
     * active two hours ago is deleted unless it is the given active session of this environment
     * and user.
     */
    override fun pruneOldData(
        environmentId: String,
        activeUserId: String,
        activeSessionId: String,
        userCutoff: Date,
        sessionCutoff: Date
    ) {
        val db = writableDatabase
        db.rawQuery(
            "SELECT env_id, user_id, session_id FROM sessions WHERE last_active < ? " +
                "AND NOT (env_id = ? AND user_id = ? AND session_id = ?)",
            arrayOf(sessionCutoff.time.toString(), environmentId, activeUserId, activeSessionId)
        ).rows { Triple(it.getString(0), it.getString(1), it.getString(2)) }
            .forEach { (env, user, session) -> deleteSession(env, user, session) }
        db.rawQuery(
            "SELECT env_id, user_id FROM users WHERE last_active < ? AND NOT (env_id = ? AND user_id = ?)",
            arrayOf(userCutoff.time.toString(), environmentId, activeUserId)
        ).rows { it.getString(0) to it.getString(1) }
            .forEach { (env, user) -> deleteUser(env, user) }
    }

    /**
     * Reads every row into a list and closes the cursor through use, even when read throws.
     */
    private fun <T> Cursor.rows(read: (Cursor) -> T): List<T> =
        use { generateSequence { if (moveToNext()) read(this) else null }.toList() }

    /**
     * If block throws, setTransactionSuccessful is skipped and endTransaction rolls everything
     * back before the exception propagates.
     */
    private fun transaction(block: SQLiteDatabase.() -> Unit) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.block()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        const val DATABASE_NAME = "io.heap.core.db"
    }
}
