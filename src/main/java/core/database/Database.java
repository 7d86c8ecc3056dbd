/*
 * Wraps one SQLite connection behind a single static instance and exposes a fluent, stateful API
 * on it. Callers choose a table with withTable, may set where and orderBy, then call one of query,
 * queryPage, count, delete, update, insert or truncate. Records go in and out as Row and Field
 * objects, converted through ContentValues or a Cursor using the column types declared in
 * DatabaseConfig. query, queryPage and count clear the where clause after use, delete also clears
 * it, and update leaves it set. Tables are built by the constructor, gated by a version number
 * kept in SharedPreferences, and not by the helper's onCreate or onUpgrade.
 */
package core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import core.CoreConfig;
import core.CoreException;
import core.database.Field.FieldType;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Query state lives on the instance itself, so callers interleaving withTable or where calls on
 * the shared instance see each other's settings.
 */
public class Database extends SQLiteOpenHelper {

	// instância única do objeto
	private static Database instance = null;

	/**
	 * The name decides whether getInstance reuses this instance, and the logging flag controls
	 * log().
	 */
	private DatabaseConfig config = null;
	/**
	 * Target of every table-bound operation; it stays selected across calls until withTable
	 * changes it, and requireTable rejects null.
	 */
	private TableDefinition table = null;
	/**
	 * Raw SQL text placed after WHERE; null means no filter.
	 */
	private String whereClause = null;
	/**
	 * Never null after construction; a clause of size 0 means no ORDER BY. query and count replace
	 * it with a fresh empty clause.
	 */
	private OrderByClause orderBy = null;
	/**
	 * Row id of the most recent successful insert; 0 until one succeeds, and a failed insert
	 * leaves it unchanged.
	 */
	private long lastInsertId = 0;

	private SQLiteDatabase database;
	/**
	 * Cursors checked by hasOpenCursors and closed by finalize, which then sets the list to null.
	 */
	private ArrayList<Cursor> openCursors;

	private Database() {
		this(CoreConfig.databaseConfig);
	}

	/**
	 * Opens the writable connection at construction time. If opening fails, the cause is thrown as
	 * a CoreException.
	 */
	private Database(DatabaseConfig config) {
		super(config.getContext(), config.getName(), config.getCursorFactory(), config.getVersion());
		// Stored before anything else because log() and createTables read it.
		setConfig(config);
		setOpenCursors(new ArrayList<Cursor>());
		try {
			// Opening here lets every later method use getDatabase() without a null check; a
			// failure is rethrown so no half-built instance is returned.
			setDatabase(getWritableDatabase());
		} catch(Exception ex) {
			throw new CoreException(ex.getMessage(), ex.getStackTrace());
		}
		// Starts empty so query and queryPage can call size() on it.
		setOrderBy(new OrderByClause());
		// Runs only after the connection is set because it executes statements on it; when tables
		// are rebuilt it also leaves the last configured table selected.
		createTables();
		log("Instância " + this + " do banco \"" + getConfig().getName() + "\" criada");
	}

	@Override
	public void close() {
		// Clearing the static slot makes the next getInstance build a fresh instance instead of
		// returning this closed one.
		if(Database.instance == this) Database.instance = null;
		super.close();
	}

	@Override
	public void finalize() {
		log("Instância " + this + " do banco \"" + getConfig().getName() + "\" finalizada");
		// Guards against a second run, such as an explicit call from releaseInstance followed by
		// one from the garbage collector.
		if(!getDatabase().isOpen()) {
			log("Instância já foi finalizada, encerrando finalize()");
			return;
		}
		try {
			// Each cursor is closed on its own and errors are ignored, so one failure does not
			// stop the rest.
			for(Cursor cursor : getOpenCursors()) {
				try {
					cursor.close();
				} catch(Exception ex) {
				}
			}
			setOpenCursors(null);
		} catch(Exception ex) {
		}
		try {
			// close() also clears the static instance when it points here.
			close();
			log("Conexão aberta:" + getDatabase().isOpen());
		} catch(Exception ex) {
			log(ex.getMessage());
		}
		try {
			super.finalize();
		} catch(Throwable ex) {
			ex.printStackTrace();
		}
	}

	public static Database getDefaultInstance() {
		// Uses the config held in CoreConfig, so a different name there replaces the shared
		// instance.
		return Database.getInstance(CoreConfig.databaseConfig);
	}

	/**
	 * Synchronized so concurrent first calls build only one instance. The instance is rebuilt only
	 * when the requested name differs ignoring case: a shared instance for "Main" is reused for
	 * "main" but replaced for "other". Version and tables are not compared.
	 */
	public static synchronized Database getInstance(DatabaseConfig config) {
		if(Database.instance == null) {
			Database.instance = new Database(config);
		} else if(!Database.instance.getConfig().getName().equalsIgnoreCase(config.getName())) {
			Database.instance = new Database(config);
		}
		return Database.instance;
	}

	/**
	 * Calls finalize directly to close cursors and the connection, swallowing its errors, then
	 * clears the slot even if finalize failed.
	 */
	public static void releaseInstance() {
		if(Database.instance != null){
			try { Database.instance.finalize(); } catch(Exception ex) {}
		}
		Database.instance = null;
	}

	/**
	 * With verifyOpenCursors false the instance is released unconditionally; with true it is
	 * released only when no tracked cursor is still open.
	 */
	public static void releaseIfIdle(boolean verifyOpenCursors) {
		if(instance == null) return;
		if(!verifyOpenCursors || !instance.hasOpenCursors()) {
			Database.releaseInstance();
		}
	}

	private boolean hasOpenCursors() {
		for(Cursor cursor : getOpenCursors()) {
			// Null entries and closed cursors do not count as open.
			if(cursor != null && !cursor.isClosed()) return true;
		}
		return false;
	}

	private DatabaseConfig getConfig() {
		return config;
	}

	private void setConfig(DatabaseConfig config) {
		this.config = config;
	}

	public long getLastInsertId() {
		return this.lastInsertId;
	}

	private void setLastInsertId(long value) {
		this.lastInsertId = value;
	}

	private TableDefinition getTable() {
		return this.table;
	}

	private void setTable(TableDefinition table) {
		this.table = table;
	}

	private void createTables() {
		if(getConfig().getTables().length == 0) {
			throw new CoreException("O parâmetro config não possui nenhuma tabela");
		}
		// Tables are rebuilt when recreateTables is set or when the version stored in the "core"
		// preferences under "db_<name>_version" differs from the config version. A missing key
		// reads as 0, so on first run with version 1 they are always built.
		if(getConfig().isRecreateTables() || CoreConfig.context.getSharedPreferences("core", Context.MODE_PRIVATE).getInt("db_" + getConfig().getName() + "_version", 0) != getConfig().getVersion()) {
			for(TableDefinition table : getConfig().getTables()) {
				String sql = table.toSql(true);
				log(sql);
				getDatabase().execSQL(sql);
				// Compares the table's real columns with its definition and adds the absent ones;
				// withTable here changes the selected table of this instance.
				this.withTable(table).addMissingColumns();
			}
			// Saved only after every table succeeded, so an exception above keeps the old value
			// and the next construction retries.
			CoreConfig.context.getSharedPreferences("core", Context.MODE_PRIVATE).edit().putInt("db_" + getConfig().getName() + "_version", getConfig().getVersion()).apply();
		} else {
			log("Não foi necessário recriar tabelas do banco \"" + getConfig().getName() + "\"");
		}
	}

	public Database addColumn(Field field) {
		// Works on the table chosen by withTable; getDefinition throws for an AUTOINCREMENT column
		// that is not a primary key.
		String sql = "ALTER TABLE " + getTable().getTableName() + " ADD " + field.getDefinition();
		log(sql);
		getDatabase().execSQL(sql);
		return this;
	}

	/**
	 * Matching is case-insensitive. If the table has id and Name and the definition lists id, name
	 * and email, only email is added and true is returned; false means nothing changed.
	 */
	private boolean addMissingColumns() {
		boolean res = false;
		boolean exists;
		String[] columns = this.getColumnNames();
		for(Field field : getTable().getColumns()) {
			exists = false;
			for(String col : columns) {
				if(field.getName().equalsIgnoreCase(col)) {
					exists = true;
					break;
				}
			}
			if(!exists) {
				addColumn(field);
				res = true;
			}
		}
		return res;
	}

	public String[] getColumnNames() {
		requireTable();
		// A null projection returns every column; the cursor is used only to read their names, and
		// a failure yields an empty array.
		Cursor cursor = getDatabase().query(getTable().getTableName(), null, null, null, null, null, null);
		String[] columns = new String[0];
		try {
			columns = cursor.getColumnNames();
		} catch(Exception ex) {
		}
		cursor.close();
		return columns;
	}

	private String getWhereClause() {
		return this.whereClause;
	}

	private void setWhereClause(String whereClause) {
		this.whereClause = whereClause;
	}

	public boolean delete() {
		requireTable();
		// Captured before the clause is cleared so the return value can depend on it.
		boolean hasWhereClause = getWhereClause() != null;
		log("DELETE FROM " + this.getTable() + (hasWhereClause ? " WHERE " + getWhereClause() : ""));
		// A null where clause deletes every row of the table.
		int deletedRows = getDatabase().delete(getTable().getTableName(), getWhereClause(), null);
		setWhereClause(null);
		// Returns false only for a filtered delete that matched nothing; an unfiltered delete
		// reports true even on an empty table.
		if(hasWhereClause && deletedRows <= 0) {
			return false;
		} else {
			return true;
		}
	}

	public boolean update (Field[] fields) {
		requireTable();
		if(fields.length == 0) {
			throw new CoreException("fields tem comprimento zero");
		}
		// Converts first so type errors are thrown before any statement runs.
		ContentValues values = toContentValues(fields);
		StringBuilder sql = new StringBuilder("UPDATE ").append(getTable().getTableName()).append(" SET ");
		String[] arr = new String[fields.length];
		for(int x = 0; x != arr.length; x++) {
			// This quoted text feeds only the log line; the update itself uses the ContentValues
			// built above.
			arr[x] = new StringBuilder(fields[x].getName()).append("=\"").append(fields[x].getValue()).append("\"").toString();
		}
		sql.append(TextUtils.join(",", arr));
		if(getWhereClause() != null) {
			sql.append(" WHERE ").append(getWhereClause());
		}
		log(sql.toString());
		// The where clause is not cleared, so it still applies to the next call on this instance
		// until where() replaces it.
		int updatedRows = getDatabase().update(getTable().getTableName(), values, getWhereClause(), null);
		// True when at least one row changed.
		if(updatedRows <= 0) {
			return false;
		} else {
			return true;
		}
	}

	public int count() {
		requireTable();
		String where = getWhereClause() == null ? "" : " WHERE " + getWhereClause();
		// Both where and order by are cleared before the query runs, which is why queryPage must
		// build its own SQL before calling count.
		setWhereClause(null);
		setOrderBy(new OrderByClause());
		String countSql = "SELECT COUNT(*) FROM " + getTable().getTableName() + where;
		log(countSql);
		Cursor countCursor = getDatabase().rawQuery(countSql, null);
		int count = 0;
		// COUNT(*) yields one row; if none comes back the count stays 0.
		if(countCursor.moveToFirst()){
			count = countCursor.getInt(0);
		}
		countCursor.close();
		return count;
	}

	/**
	 * Returns an empty array when nothing matches. TEXT nulls become "" and REAL values are read
	 * as double. The where and order by are consumed whether or not rows come back.
	 */
	public Row[] query(String[] fieldNames) {
		if(fieldNames == null) throw new CoreException("fieldNames não definido");
		if(fieldNames.length == 0) throw new CoreException("fieldNames tem comprimento zero");
		requireTable();
		String where = getWhereClause() == null ? "" : " WHERE " + getWhereClause();
		// Cleared before the query runs, so the filter is gone even if rawQuery throws.
		setWhereClause(null);
		String sql = "SELECT " + TextUtils.join(",", fieldNames) + " FROM " + getTable().getTableName() + where;
		if(getOrderBy().size() > 0) {
			sql += " ORDER BY " + getOrderBy();
		}
		setOrderBy(new OrderByClause());
		log(sql);
		Cursor cursor = getDatabase().rawQuery(sql, null);
		if(!cursor.moveToFirst()){
			cursor.close();
			return new Row[0];
		} else {
			ArrayList<Row> records = new ArrayList<Row>();
			String[] columns = cursor.getColumnNames();
			FieldType[] ftypes = new FieldType[columns.length];
			for(int i = 0; i != columns.length; i++) {
				// Types come from the table definition in the config, not from the cursor, so any
				// column missing from the definition is read as TEXT; a select of COUNT(*) returns
				// the count as a string.
				ftypes[i] = getConfig().columnType(getTable(), columns[i]);
			}
			do {
				Row row = new Row();
				for(int i = 0; i != columns.length; i++) {
					Field field = new Field(columns[i]);
					field.setType(ftypes[i]);
					// INTEGER is read as long and REAL as double, while NUMERIC keeps the cursor's
					// string form.
					if(field.getType() == FieldType.INTEGER) {
						field.setValue(cursor.getLong(i));
						row.addField(field);
					} else if(field.getType() == FieldType.TEXT) {
						String cursorStr = cursor.getString(i);
						field.setValue(cursorStr == null ? "" : cursorStr);
						row.addField(field);
					} else if(field.getType() == FieldType.REAL) {
						field.setValue(cursor.getDouble(i));
						row.addField(field);
					} else if(field.getType() == FieldType.BLOB) {
						field.setValue(cursor.getBlob(i));
						row.addField(field);
					} else if(field.getType() == FieldType.NUMERIC) {
						field.setValue(cursor.getString(i));
						row.addField(field);
					} else if(field.getType() == FieldType.NULL) {
						// A NULL-typed column always yields a null value, whatever is stored.
						field.setValue(null);
						row.addField(field);
					} else {
						throw new CoreException("Type não mapeado");
					}
				}
				records.add(row);
			} while(cursor.moveToNext());
			cursor.close();
			return records.toArray(new Row[0]);
		}
	}

	/**
	 * Also resets the AUTOINCREMENT counter by deleting the table's row in SQLITE_SEQUENCE. That
	 * table exists only once some table uses AUTOINCREMENT, so that step is skipped before then.
	 */
	public Database truncate() {
		requireTable();
		// The table name goes into the statement text directly, as in the other statements built
		// here.
		String sql = String.format(Locale.getDefault(), "DELETE FROM %s", getTable().getTableName());
		log(sql);
		getDatabase().execSQL(sql);
		// Checks sqlite_master so the SQLITE_SEQUENCE delete only runs once that table exists.
		if(DatabaseUtils.queryNumEntries(getDatabase(), "sqlite_master", "type='table' AND name=?", new String[] { "sqlite_sequence" }) > 0) {
			sql = String.format(Locale.getDefault(), "DELETE FROM SQLITE_SEQUENCE WHERE name='%s'", getTable().getTableName());
			log(sql);
			getDatabase().execSQL(sql);
		}
		return this;
	}

	/**
	 * A field without an explicit type takes its column type from the config, defaulting to TEXT.
	 * Null INTEGER values are stored as 0, null TEXT as "", and null NULL-type fields are skipped.
	 * BLOB values are stored as they are when they are a byte array, else as the bytes of the
	 * value's toString().
	 */
	private ContentValues toContentValues (Field[] fields) {
		if(fields == null) {
			throw new CoreException("fields é nulo");
		}
		if(fields.length == 0) {
			throw new CoreException("fields tem comprimento zero");
		}
		requireTable();
		ContentValues values = new ContentValues();
		FieldType fType;
		for (Field field : fields) {
			if(field == null) {
				throw new CoreException("O campo é nulo");
			}
			if(field.getType() == null) {
				// Looked up by name in the config; unknown columns fall back to TEXT.
				fType = getConfig().columnType(this.getTable(), field);
			} else {
				fType = field.getType();
			}
			if (field.getValue() == null) {
				// The empty branch leaves the field out of the values entirely.
				if(fType == FieldType.NULL) {
				} else if(fType == FieldType.INTEGER) {
					values.put(field.getName(), 0);
				} else if(fType == FieldType.TEXT) {
					values.put(field.getName(), "");
				} else {
					throw new CoreException("O valor do campo \"" + field.getName() + "\" é nulo");
				}
			} else if(fType == FieldType.INTEGER) {
				// Parsed from toString, so 12, 12L and "12" all store 12, while "1.5" or true
				// throw NumberFormatException.
				values.put(field.getName(), Long.parseLong(field.getValue().toString()));
			} else if(fType == FieldType.TEXT) {
				values.put(field.getName(), field.getValue().toString());
			} else if(fType == FieldType.REAL) {
				values.put(field.getName(), Double.parseDouble(field.getValue().toString()));
			} else if(fType == FieldType.BLOB) {
				values.put(field.getName(), field.getValue() instanceof byte[] ? (byte[]) field.getValue() : field.getValue().toString().getBytes());
			} else if(fType == FieldType.NUMERIC) {
				values.put(field.getName(), field.getValue().toString());
			} else {
				throw new CoreException("Type não mapeado");
			}
		}
		// Reached only when every field was NULL-typed with a null value, since each other path
		// either puts a value or throws.
		if(values.size() == 0) {
			throw new CoreException("Nenhum campo foi definido");
		}
		return values;
	}

	public boolean insert(Row line) {
		// The table check happens inside toContentValues, before the table name is used below.
		if(line.getFields().length == 0) {
			throw new CoreException("line.fields tem comprimento zero");
		}
		ContentValues values = toContentValues(line.getFields());
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(getTable().getTableName());
		String[] columns = new String[line.getFields().length];
		String[] itens = new String[line.getFields().length];
		for(int i = 0; i != line.getFields().length; i++ ) {
			columns[i] = line.getFields()[i].getName();
			// Quoted values feed only the log line.
			itens[i] = "\"" + line.getFields()[i].getValue() + "\"";
		}
		sql.append("(").append(TextUtils.join(",", columns)).append(") VALUES(").append(TextUtils.join(",",itens)).append(")");
		log(sql.toString());
		// SQLiteDatabase.insert returns -1 on failure, so only a non-negative id updates
		// lastInsertId.
		long insertId = getDatabase().insert(getTable().getTableName(), null, values);
		if(insertId > -1) setLastInsertId(insertId);
		if(insertId <= -1) return false;
		else return true;
	}

	public ResultPage queryPage(String[] fieldNames, int recordsPerPage, int pageNumber) {
		requireTable();
		// Pages start at 1: page 3 with 10 per page gives offset 20. Page 0 gives a negative
		// offset, but then no LIMIT is added.
		int offset = (pageNumber * recordsPerPage) - recordsPerPage;
		String sql = "SELECT " + TextUtils.join(",", fieldNames) + " FROM " + getTable();
		sql += getWhereClause() == null ? "" : " WHERE " + getWhereClause();
		if(getOrderBy().size() > 0) {
			sql += " ORDER BY " + getOrderBy();
		}
		// If either value is not positive, every matching row comes back in one page.
		if(recordsPerPage > 0 && pageNumber > 0) {
			sql += " LIMIT " + recordsPerPage + " OFFSET " + offset;
		}
		// count() também limpa a cláusula where e a ordenação
		int recordCount = this.count();
		log(sql);
		Cursor cursor = getDatabase().rawQuery(sql, null);
		if(!cursor.moveToFirst()){
			cursor.close();
			return new ResultPage(recordsPerPage, pageNumber, recordCount, new Row[0]);
		} else {
			ArrayList<Row> records = new ArrayList<Row>();
			String[] columns = cursor.getColumnNames();
			FieldType[] ftypes = new FieldType[columns.length];
			for(int i = 0; i != columns.length; i++) {
				// Same type mapping as query.
				ftypes[i] = getConfig().columnType(getTable(), columns[i]);
			}
			do {
				Row row = new Row();
				for(int i = 0; i != columns.length; i++) {
					Field field = new Field(columns[i]);
					field.setType(ftypes[i]);
					if(field.getType() == FieldType.INTEGER) {
						field.setValue(cursor.getLong(i));
						row.addField(field);
					} else if(field.getType() == FieldType.TEXT) {
						String cursorStr = cursor.getString(i);
						field.setValue(cursorStr == null ? "" : cursorStr);
						row.addField(field);
					} else if(field.getType() == FieldType.REAL) {
						field.setValue(cursor.getDouble(i));
						row.addField(field);
					} else if(field.getType() == FieldType.BLOB) {
						field.setValue(cursor.getBlob(i));
						row.addField(field);
					} else if(field.getType() == FieldType.NUMERIC) {
						field.setValue(cursor.getString(i));
						row.addField(field);
					} else if(field.getType() == FieldType.NULL) {
						field.setValue(null);
						row.addField(field);
					} else {
						throw new CoreException("Type não mapeado");
					}
				}
				records.add(row);
			} while(cursor.moveToNext());
			cursor.close();
			return new ResultPage(recordsPerPage, pageNumber, recordCount, records.toArray(new Row[0]));
		}
	}

	protected void log(String message) {
		// Writes at debug level under a fixed tag only when the config enables logging.
		if(getConfig().isLogging()) {
			Log.d("core.db.Database", message);
		}
	}

	/**
	 * Left empty because createTables builds the tables from the constructor and tracks versions
	 * in SharedPreferences.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	private SQLiteDatabase getDatabase() {
		return this.database;
	}

	private void setDatabase(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * The choice persists; no terminal method resets it.
	 */
	public Database withTable(TableDefinition table) {
		setTable(table);
		return this;
	}

	private OrderByClause getOrderBy() {
		return this.orderBy;
	}

	private void setOrderBy(OrderByClause orderBy) {
		this.orderBy = orderBy;
	}

	/**
	 * query and count reset it after use; delete, update and insert ignore it.
	 */
	public Database orderBy(OrderByClause orderBy) {
		setOrderBy(orderBy);
		return this;
	}

	private void requireTable() {
		if(this.getTable() == null) {
			throw new CoreException("Utilize o método withTable para definir qual tabela será usada");
		}
	}

	public Database where(String whereClause) {
		// An empty string clears the filter.
		setWhereClause(whereClause.length() == 0 ? null : whereClause);
		return this;
	}

	public Database whereCondition(QueryBuilder conditions) {
		// An empty builder throws instead of clearing the filter, unlike where("").
		if(conditions.size() == 0) {
			throw new CoreException("Não foi adicionada nenhuma condição");
		}
		return this.where(conditions.toString());
	}

	private ArrayList<Cursor> getOpenCursors() {
		return this.openCursors;
	}

	private void setOpenCursors(ArrayList<Cursor> value) {
		this.openCursors = value;
	}
}
