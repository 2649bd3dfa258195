package com.braneto.android.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import com.braneto.android.util.Box;
import com.braneto.android.util.BublError;
import com.braneto.android.util.BublUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Represents a database with a specific schema.
 *
 * To change the schema here, do this:
 *
 * 1. Increment {@link #AppVersion}.
 * 2. Edit the {@link #upgradeDatabase()} method as follows:
 *   - Add a migration if supported.
 *   - Otherwise, delete all media in the database.
 * 3. Edit the {@link #createTables()} and {@link #deleteTables()} methods to
 *    reflect the new schema.
 * 4. Below, increment {@link #DatabaseVersion} to match and add a constant for
 *    the SQL that creates the new schema.
 */
public class BublDatabase
{
	/** Stores the application version using this schema. */
	public static final int AppVersion = 1;
	/** Stores the database schema version currently used. */
	public static final int DatabaseVersion = 5;

	/** SQL statement(s) for creating the {@code bubl} table. */
	protected static final String BUBL_STORAGE_SQL_CREATE_TABLE_BUBL =
	"CREATE TABLE IF NOT EXISTS bubl ( " +
		"id INTEGER PRIMARY KEY NOT NULL, " +
		"dbVersion INTEGER, " +
		"appVersion INTEGER " +
	"); " +
	"INSERT OR IGNORE INTO bubl VALUES (1, " + DatabaseVersion + ", " + AppVersion + "); ";

	/** SQL statement(s) for creating the {@code media} table. */
	protected static final String BUBL_STORAGE_SQL_CREATE_TABLE_MEDIA =
	"CREATE TABLE IF NOT EXISTS media ( " +
		"mediaid INTEGER PRIMARY KEY NOT NULL, " +
		"uuid BLOB UNIQUE NOT NULL, " +
		"mediaType INTEGER, " +
		"mimeType TEXT, " +
		"fileSize INTEGER, " +
		"timestamp INTEGER, " +
		"modifiedTimestamp INTEGER, " +
		"name TEXT, " +
		"description TEXT, " +
		"path TEXT, " +
		"thumbnailPath TEXT " +
	"); " +
	"CREATE INDEX IF NOT EXISTS media_mediaType ON media(mediaType); " +
	"CREATE INDEX IF NOT EXISTS media_timestamp ON media(timestamp); " +
	"CREATE INDEX IF NOT EXISTS media_modifiedTimestamp ON media(modifiedTimestamp); ";

	/** SQL statement(s) for creating the {@code mediadata} table. */
	protected static final String BUBL_STORAGE_SQL_CREATE_TABLE_MEDIA_DATA =
	"CREATE TABLE IF NOT EXISTS mediadata ( " +
		"mediaid INTEGER REFERENCES media(mediaid) ON DELETE CASCADE, " +
		"key TEXT, " +
		"value NONE " +
	"); " +
	"CREATE UNIQUE INDEX IF NOT EXISTS mediadata_index ON mediadata(mediaid, key); ";

	/** SQL statement(s) for creating the {@code video} table. */
	protected static final String BUBL_STORAGE_SQL_CREATE_TABLE_VIDEO =
	"CREATE TABLE IF NOT EXISTS video ( " +
		"mediaid INTEGER REFERENCES media(mediaid) ON DELETE CASCADE, " +
		"length INTEGER " +
	");";

	/** SQL statement(s) for creating all the app tables. */
	protected static final String BUBL_STORAGE_SQL_CREATE_TABLES =
	BUBL_STORAGE_SQL_CREATE_TABLE_BUBL +
	BUBL_STORAGE_SQL_CREATE_TABLE_MEDIA +
	BUBL_STORAGE_SQL_CREATE_TABLE_MEDIA_DATA +
	BUBL_STORAGE_SQL_CREATE_TABLE_VIDEO;

	/* Queries */

	/** SQL statement(s) common to all media queries. */
	protected static final String BUBL_STORAGE_SQL_QUERY_MEDIA_SELECT =
	"SELECT media.*, video.length AS videoLength FROM media " +
	"LEFT JOIN video ON media.mediaid = video.mediaid ";

	/** SQL filter excluding media of type 128 from listings. */
	protected static final String BUBL_STORAGE_SQL_QUERY_MEDIA_WHERE =
	" WHERE media.mediaType <> 128 ";

	/** SQL ordering for media listings, newest first. */
	protected static final String BUBL_STORAGE_SQL_QUERY_MEDIA_ORDER =
	" ORDER BY media.timestamp DESC ";

	/** SQL statement(s) for listing all known media objects. */
	protected static final String BUBL_STORAGE_SQL_QUERY_MEDIA = BUBL_STORAGE_SQL_QUERY_MEDIA_SELECT + BUBL_STORAGE_SQL_QUERY_MEDIA_WHERE + BUBL_STORAGE_SQL_QUERY_MEDIA_ORDER;

	/** SQL statement(s) for retrieving all known media objects with a particular UUID. */
	protected static final String BUBL_STORAGE_SQL_QUERY_MEDIA_UUID = BUBL_STORAGE_SQL_QUERY_MEDIA_SELECT + "WHERE media.uuid = ? ORDER BY media.timestamp DESC ";

	/* Properties */

	protected String path;
	protected SQLiteDatabase db;
	protected Provider provider;

	/** Constructs a new BublDatabase instance at the path indicated. */
	public BublDatabase(Provider provider, String path)
	{
		// The path is recorded only after delegating because this(...) must be the first
		// statement. The file is created if it does not exist.
		this(provider, SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.CREATE_IF_NECESSARY));
		this.path = path;
	}

	/** Constructs a new BublDatabase instance with the database instance specified. */
	public BublDatabase(Provider provider, SQLiteDatabase database)
	{
		this.provider = provider;
		db = database;

		// SQLite leaves foreign keys off per connection. Without this, deleting a media row would
		// not cascade to its video and mediadata rows.
		db.setForeignKeyConstraintsEnabled(true);
	}

	/* SQL */

	/** Cursor factory implementation that binds statements upon creation. */
	protected static class BublCursorFactory implements SQLiteDatabase.CursorFactory
	{
		protected Object[] bindings;

		public BublCursorFactory(Object[] bindings)
		{
			this.bindings = bindings;
		}

		@Override
		public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query)
		{
			// Parameters are bound here because rawQueryWithFactory is given no selection args.
			// Binding at cursor creation is the only point where the query object is reachable.
			sqlBind(query, bindings);

			return new SQLiteCursor(masterQuery, editTable, query);
		}
	}

	/** Binds the object specified in the provided array (C array-style, base 0). */
	protected static void sqlBind(SQLiteProgram statement, Object[] bind)
	{
		// bind must not be null. Element 0 binds to placeholder 1, element 1 to placeholder 2, and
		// so on.
		for (int i = 0; i < bind.length; i++)
			sqlBind(statement, i + 1, bind[i]);
	}

	/** Binds the object specified to the index (base 1) provided. */
	protected static void sqlBind(SQLiteProgram statement, int index, Object object)
	{
		// Float and Double must be tested before Number, or they would be truncated through
		// longValue. Dates are stored as whole seconds, so 1999 ms binds as 1. Any type not listed
		// binds nothing.
		if (object == null)
			statement.bindNull(index);
		else if (object instanceof byte[])
			statement.bindBlob(index, (byte[])object);
		else if (object instanceof UUID)
			statement.bindBlob(index, BublUtil.uuidBytes((UUID)object));
		else if (object instanceof Date)
			statement.bindLong(index, ((Date)object).getTime() / 1000);
		else if (object instanceof String)
			statement.bindString(index, (String)object);
		else if (object instanceof Float || object instanceof Double)
			statement.bindDouble(index, ((Number)object).doubleValue());
		else if (object instanceof Number)
			statement.bindLong(index, ((Number)object).longValue());
	}

	/** Returns the object represented by the cursor at the location specified. */
	protected static Object getCursorObject(Cursor cursor, int index)
	{
		Object object = null;

		// Maps SQLite storage classes to Java: INTEGER becomes Long, REAL becomes Double, and NULL
		// or an unknown type gives null.
		switch (cursor.getType(index))
		{
		case Cursor.FIELD_TYPE_STRING: object = cursor.getString(index); break;
		case Cursor.FIELD_TYPE_FLOAT:  object = Double.valueOf(cursor.getDouble(index)); break;
		case Cursor.FIELD_TYPE_INTEGER: object = Long.valueOf(cursor.getLong(index)); break;
		case Cursor.FIELD_TYPE_BLOB: object = cursor.getBlob(index); break;
		case Cursor.FIELD_TYPE_NULL:   default: break;
		}

		return object;
	}

	/** Executes the SQL statement(s) indicated, binding as many statements as possible. */
	protected List<Map<String, Object>> execStatement(String sql)
	{
		return execStatement(sql, null);
	}

	/** Executes the SQL statement(s) indicated, binding as many statements as possible. */
	protected List<Map<String, Object>> execStatement(String sql, Box<BublError> errorBox, Object... bindings)
	{
		List<Map<String, Object>> results;

		// Every kind of statement goes through the query path, including UPDATE, INSERT and
		// DROP. On any exception the result is an empty list. The error is visible only when
		// an errorBox is supplied, so without one a failure looks like zero rows. The cursor is
		// closed either way.
		try (Cursor cursor = db.rawQueryWithFactory(
				new BublCursorFactory(bindings),
				sql, null, null))
		{
			results = new ArrayList<Map<String,Object>>();

			while (cursor.moveToNext())
			{
				Map<String, Object> row = new HashMap<String, Object>();
				// Rows are keyed by column name, so the joined video length shows up under its
				// alias videoLength.
				int count = cursor.getColumnCount();

				for (int i = 0; i < count; i++)
					row.put(cursor.getColumnName(i), getCursorObject(cursor, i));

				results.add(row);
			}
		}
		catch (Exception e)
		{
			if (errorBox != null)
				errorBox.value = new BublError(e);

			results = Collections.<Map<String, Object>>emptyList();
		}

		return results;
	}

	/** Compiles an SQL statement. */
	protected SQLiteStatement createStatement(String sql, Box<BublError> errorBox, Object... bindings)
	{
		// Compile and bind failures throw to the caller rather than being reported through
		// errorBox.
		SQLiteStatement statement = db.compileStatement(sql);

		sqlBind(statement, bindings);

		return statement;
	}

	/* Transformers */

	/** Returns the object as a Number or zero if the object is not a Number. */
	protected Number numberOrZero(Object object)
	{
		// A NULL or missing column reads as 0.
		return object instanceof Number ? (Number)object : Integer.valueOf(0);
	}

	/** Returns a UUID parsed from a String or byte array, or null otherwise. */
	protected UUID uuidOrNull(Object object)
	{
		// A malformed String makes UUID.fromString throw IllegalArgumentException.
		return object instanceof String? UUID.fromString((String)object) : object instanceof byte[]? BublUtil.uuidFromBytes((byte[])object) : null;
	}

	/** Returns a Date from a Number of seconds, or null otherwise. */
	protected Date dateOrNull(Object object)
	{
		// This is the inverse of Date binding: stored seconds times 1000. Milliseconds lost when
		// binding are not recovered.
		return  object instanceof Number ? new Date(((Number)object).longValue() * 1000) : null;
	}

	/* Creation */

	/** Constructs a Media object from a database row. */
	protected Media mediaFromRow(Map<String, Object> row)
	{
		// Each row runs one more query for its metadata, so listing N media costs N+1 queries.
		Media media = provider.createMedia();

		media.setMediaID(numberOrZero(row.get("mediaid")).intValue());
		media.setUUID(uuidOrNull(row.get("uuid")));
		media.setMediaType(numberOrZero(row.get("mediaType")).intValue());
		media.setMimeType((String)row.get("mimeType"));
		media.setFileSize(numberOrZero(row.get("fileSize")).longValue());
		media.setTimestamp(dateOrNull(row.get("timestamp")));
		media.setModifiedTimestamp(dateOrNull(row.get("modifiedTimestamp")));
		media.setTitle((String)row.get("name"));
		media.setDesc((String)row.get("description"));
		media.setFileName((String)row.get("path"));
		media.setThumbnailPath((String)row.get("thumbnailPath"));

		// Add data specific to the media subtype (2 is video).
		switch (media.getMediaType())
		{
		case Media.TypeVideo:
			// The LEFT JOIN gives NULL when no video row exists, which reads as 0.
			media.setVideoLength(numberOrZero(row.get("videoLength")).intValue());
			break;
		}
		// The media ID must be set first because queryMediaData filters on it.
		media.setData(queryMediaData(media));

		return media;
	}

	/* Updating */

	/**
	 * Upgrades the database from any lower version to the current version.
	 */
	public void upgradeDatabase()
	{
		// Version 0 (no readable bubl table) matches no case, so no tables are created here.
		// createTables must be called separately for a new database.
		int version = queryDatabaseVersion();

		switch (version)
		{
			/* Versions 1 to 3 are rebuilt from scratch. */
			case 1: case 2: case 3:
			{
				// Drop before create, since CREATE TABLE IF NOT EXISTS would keep the old schema.
				// This discards all stored media.
				deleteTables();
				createTables();

				break;
			}
			/* Version 4 lacks the media description column. */
			case 4: {
				// Existing rows get NULL in the new column.
				execStatement("ALTER TABLE media ADD COLUMN description TEXT;");
				break;
			}
		}

		// If the database is older, update the version number.
		if (version < DatabaseVersion)
		{
			// Versions 1 to 3 already recreate bubl at the current version, so this matters for
			// version 4. If bubl is missing, the error is swallowed by execStatement.
			execStatement(
				"UPDATE bubl " +
				"SET dbVersion = ?;",
				null, DatabaseVersion);
		}
	}

	/**
	 * Returns the current database version, or 0 if the database version
	 * cannot be determined.
	 * TODO: what happens if this succeeds, but in a non-BublStorage database?
	 */
	public int queryDatabaseVersion()
	{
		Box<BublError> errorBox = new Box<BublError>();
		Collection<Map<String, Object>> result;
		int version = 0;

		// A missing bubl table produces an error rather than rows, which is reported as version 0.
		result = execStatement(
			"SELECT dbVersion FROM bubl;",
			errorBox);

		// Assume that if no rows were returned, or an error occurred, this
		// database does not exist.
		if (errorBox.value == null && result.size() != 0)
			version = numberOrZero(BublUtil.collectionFirst(result).get("dbVersion")).intValue();

		return version;
	}

	/**
	 * Retrieves all known media objects.
	 */
	public List<Media> queryMedia()
	{
		List<Media> mediaList = new ArrayList<Media>();
		List<Map<String, Object>> rows = execStatement(BUBL_STORAGE_SQL_QUERY_MEDIA);

		for (Map<String, Object> row : rows)
			mediaList.add(mediaFromRow(row));

		return mediaList;
	}

	/**
	 * Retrieves the Media object with the UUID provided.
	 * @param uuid	The Media object's UUID.
	 * @return		The Media object, or null if no media exists with this UUID.
	 */
	public Media queryMedia(UUID uuid)
	{
		// The UUID binds as a blob, matching how insertMedia stores it. The UNIQUE constraint
		// allows at most one row.
		List<Map<String, Object>> rows = execStatement(
			BUBL_STORAGE_SQL_QUERY_MEDIA_UUID, null, uuid);
		Media media = rows.size() > 0 ? mediaFromRow(BublUtil.collectionFirst(rows)) : null;

		return media;
	}

	/**
	 * Retrieves all metadata associated with the Media object provided.
	 * @param media	Media object to query metadata from
	 */
	public Map<String, Object> queryMediaData(Media media)
	{
		Map<String, Object> data = new HashMap<String, Object>();
		// The value column has no declared type, so each value comes back in whatever storage
		// class it was bound with.
		List<Map<String, Object>> rows = execStatement(
			"SELECT * FROM mediadata WHERE mediaid = ?",
			null,
			media.getMediaID());

		for (Map<String, Object> row : rows)
			data.put((String)row.get("key"), row.get("value"));

		return data;
	}

	/** Inserts a Media object into the database. */
	public void insertMedia(Media media)
	{
		SQLiteStatement statement;

		statement = createStatement(
			"INSERT INTO media (uuid, mediaType, mimeType, fileSize, timestamp, modifiedTimestamp, name, description, path, thumbnailPath) " +
			"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);",
			null,
			media.getUUID(),
			media.getMediaType(),
			media.getMimeType(),
			media.getFileSize(),
			media.getTimestamp(),
			media.getModifiedTimestamp(),
			media.getTitle(),
			media.getDesc(),
			media.getFileName(),
			media.getThumbnailPath());
		// executeInsert returns the new rowid, which is mediaid because that column is INTEGER
		// PRIMARY KEY. A duplicate UUID violates UNIQUE and throws here.
		media.setMediaID(statement.executeInsert());
		statement.close();

		// Store data specific to the media subtype (2 is video).
		// TODO: use polymorphism to let Media objects bind their own data
		switch (media.getMediaType())
		{
		case Media.TypeVideo:
			// This must follow executeInsert so the foreign key has a mediaid to reference.
			execStatement(
				"INSERT INTO video (mediaid, length) " +
				"VALUES (?, ?);",
				null,
				media.getMediaID(),
				media.getVideoLength()
			);
			break;
		}

		updateMediaData(media);
	}

	/** Updates a Media object in the database. */
	public void updateMedia(Media media)
	{
		// The UUID is not part of the update and keeps its inserted value.
		execStatement(
			"UPDATE media " +
			"SET mediaType = ?, mimeType = ?, fileSize = ?, timestamp = ?, modifiedTimestamp = ?, name = ?, description = ?, path = ?, thumbnailPath = ? " +
			"WHERE mediaid = ?;",
			null,
			media.getMediaType(),
			media.getMimeType(),
			media.getFileSize(),
			media.getTimestamp(),
			media.getModifiedTimestamp(),
			media.getTitle(),
			media.getDesc(),
			media.getFileName(),
			media.getThumbnailPath(),
			media.getMediaID());
		// Old metadata is cleared first because the unique (mediaid, key) index would reject
		// re-inserting an existing key. This also drops keys no longer in the map.
		execStatement(
			"DELETE FROM mediadata " +
			"WHERE mediaid = ?;",
			null,
			media.getMediaID());
		updateMediaData(media);
	}

	/** Updates metadata on the Media object provided. */
	public void updateMediaData(Media media)
	{
		// Each key is a separate insert. A key already stored for this mediaid is rejected by the
		// unique index, and the error is discarded.
		for (String key: media.getData().keySet())
			execStatement(
				"INSERT INTO mediadata (mediaid, key, value) " +
				"VALUES (?, ?, ?);",
				null,
				media.getMediaID(),
				key,
				media.getData(key));
	}

	/** Deletes a Media object from the database. */
	public void deleteMedia(Media media)
	{
		// The cascade removes the matching video and mediadata rows. Resetting the ID to 0 marks
		// the object as not stored.
		execStatement(
			"DELETE FROM media WHERE mediaid = ?",
			null,
			media.getMediaID()
		);

		media.setMediaID(0);
	}

	/** Creates all database tables. Used during initial db creation. */
	public void createTables()
	{
		// execSQL runs a single statement, so the script is split on ';'. A ';' inside an SQL
		// literal would break this. Blank pieces, such as the tail after the last ';', are
		// skipped.
		for (String statement: BUBL_STORAGE_SQL_CREATE_TABLES.split(";"))
			if (!BublUtil.stringEmpty(statement))
				db.execSQL(statement);
	}

	/** Deletes all database tables. Used during migration or repair. */
	public void deleteTables()
	{
		// Tables that reference media are dropped before media itself.
		execStatement("DROP TABLE IF EXISTS video");
		execStatement("DROP TABLE IF EXISTS mediadata");
		execStatement("DROP TABLE IF EXISTS media");
		execStatement("DROP TABLE IF EXISTS bubl");
	}
}
