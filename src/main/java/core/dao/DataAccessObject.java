/*
 * Maps one table, named after the subclass, to a Record and runs key-based and filter-based SQL
 * through Database.getInstance. setRecord rebuilds the primary keys from the table's column
 * definitions, so a record must be bound before inserts, updates, deletes or loads. Key-based
 * methods need a value for every key, while filter-based ones join every field of the record with
 * AND. Loaded rows are written into the bound record or into new instances of its class.
 */
package core.dao;

import core.CoreConfig;
import core.CoreException;
import core.database.Database;
import core.database.DatabaseConfig;
import core.database.Field;
import core.database.OrderByClause;
import core.database.QueryBuilder;
import core.database.ResultPage;
import core.database.Row;
import core.database.TableDefinition;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class DataAccessObject {
	private Record record;
	private DatabaseConfig database;
	private TableDefinition table;
	private Field[] primaryKeys;
	private Field autoKeyField;

	/**
	 * Uses the shared CoreConfig database settings, which must be set before any DAO is built.
	 */
	protected DataAccessObject() {
		if (CoreConfig.databaseConfig == null) {
			throw new CoreException("StaticStorage.mainDatabaseConfig é nulo");
		}
		setDatabase(CoreConfig.databaseConfig);
		initTable();
	}

	protected DataAccessObject(DatabaseConfig database) {
		setDatabase(database);
		initTable();
	}

	private void initTable() {
		String className = getClass().getName();

		int lastDot = className.lastIndexOf(".");
		if (lastDot == -1) {
			throw new CoreException();
		}

		// Nome da tabela: nome da classe sem o sufixo "DAO", em minúsculas
		String daoClass = className.substring(lastDot + 1);
		// Drops the three-letter DAO suffix and lowercases the rest, so pkg.ItemDAO uses table
		// item.
		String tableName = daoClass.substring(0, daoClass.length() - 3).toLowerCase(Locale.ROOT);

		useTable(tableName);
	}

	protected Record getRecord() {
		return record;
	}

	/**
	 * Re-resolves the primary keys from the new record; this throws if the table defines none.
	 */
	protected DataAccessObject setRecord(Record record) {
		this.record = record;
		resolvePrimaryKeys();
		return this;
	}

	protected DatabaseConfig getDatabase() {
		return database;
	}

	protected void setDatabase(DatabaseConfig database) {
		if (database == null) {
			throw new CoreException("Parâmetro é nulo");
		}
		this.database = database;
	}

	protected TableDefinition getTable() {
		return table;
	}

	private void setTable(TableDefinition table) {
		this.table = table;
	}

	protected DataAccessObject useTable(String tableName) {
		setTable(getDatabase().getTable(tableName));
		return this;
	}

	/**
	 * After a successful insert into a table with an auto-increment column, stores the last insert
	 * id into that field of the record.
	 */
	protected boolean insert() {
		Database db = Database.getInstance(getDatabase());
		boolean ret = db.withTable(getTable()).insert(new Row(getRecord().getFields()));
		if (ret && getAutoKeyField() != null) {
			getAutoKeyField().setValue(db.getLastInsertId());
			getRecord().setField(getAutoKeyField());
		}
		return ret;
	}

	/**
	 * Needs every key to have a value. Zero rows returns false, more than one throws, and a single
	 * row replaces the record's fields.
	 */
	protected boolean loadOne(String[] columns) {
		checkPrimaryKeys();

		Row[] allResults = Database.getInstance(getDatabase()).withTable(getTable()).whereCondition(getPrimaryKeyCondition()).query(columns);
		if (allResults.length > 1) {
			throw new CoreException(String.format("Retornou mais de 1 linha. Verifique a estrutura da tabela %s no banco %s", getTable().getTableName(), getDatabase().getName()));
		} else if (allResults.length == 0) {
			return false;
		}
		getRecord().setFields(allResults[0].getFields());
		return true;
	}

	/**
	 * Clears any where text and ordering, then applies the given condition and order, skipping
	 * each when it is null or empty; paging is left to Database.queryPage.
	 */
	protected QueryResult select(QueryBuilder qb, String[] columns, OrderByClause orderBy, int recordsPerPage, int pageNumber) {
		Database db = Database.getInstance(getDatabase())
				.where("")
				.orderBy(new OrderByClause())
				.withTable(getTable());
		if (qb != null && qb.size() > 0) {
			db = db.whereCondition(qb);
		}
		if (orderBy != null && orderBy.size() > 0) {
			db = db.orderBy(orderBy);
		}
		ResultPage rp = db.queryPage(columns, recordsPerPage, pageNumber);
		return new QueryResult(rp.getPageSize(), rp.getPageNumber(), rp.getTotalRecords(), rp.getRecords(), this);
	}

	/**
	 * Builds one new record of the bound record's runtime class per row, which needs a public
	 * no-arg constructor. The returned array has that runtime type too.
	 */
	protected Record[] selectAll() {
		Database db = Database.getInstance(getDatabase()).withTable(getTable())
				.where("")
				.orderBy(new OrderByClause());
		if (getRecord().getFields().length > 0) {
			db = db.whereCondition(buildCondition(getRecord().getFields()));
		}

		Row[] rows = db.query(new String[] { "*" });

		int totalRows = rows.length;
		Object newRows = Array.newInstance(getRecord().getClass(), totalRows);

		for (int i = 0; i != totalRows; i++) {
			Record rec;
			try {
				// A row that cannot be turned into a record throws.
				rec = (Record) Class.forName(getRecord().getClass().getName()).newInstance();
				rec.setFields(rows[i].getFields());
				Array.set(newRows, i, rec);
			} catch (Exception e1) {
				throw new CoreException(e1.getMessage(), e1.getStackTrace());
			}
		}

		return (Record[]) newRows;
	}

	/**
	 * Counts rows matching every record field, or all rows when the record has no fields.
	 */
	protected int count() {
		Database db = Database.getInstance(getDatabase()).withTable(getTable())
				.where("")
				.orderBy(new OrderByClause());

		if (getRecord().getFields().length > 0) {
			db = db.whereCondition(buildCondition(getRecord().getFields()));
		}

		return db.count();
	}

	protected boolean loadAll() {
		return loadOne(new String[] { "*" });
	}

	protected boolean update() {
		checkPrimaryKeys();
		return Database.getInstance(getDatabase()).withTable(getTable())
				.whereCondition(getPrimaryKeyCondition())
				.update(getRecord().getFields());
	}

	protected boolean exists() {
		checkPrimaryKeys();
		return Database.getInstance(getDatabase()).withTable(getTable())
				.whereCondition(getPrimaryKeyCondition())
				.count() > 0;
	}

	protected boolean matches() {
		Database db = Database.getInstance(getDatabase());
		db.withTable(getTable());
		if (getRecord().getFields().length > 0) {
			db.whereCondition(buildCondition(getRecord().getFields()));
		}
		return db.count() > 0;
	}

	protected boolean delete() {
		checkPrimaryKeys();
		return Database.getInstance(getDatabase()).withTable(getTable())
				.whereCondition(getPrimaryKeyCondition())
				.delete();
	}

	// Condição a partir de todas as chaves-primárias
	private QueryBuilder getPrimaryKeyCondition() {
		// Throws when no keys were resolved.
		if (getPrimaryKeys().length == 0) {
			throw new CoreException("Não há nenhuma chave-primária definida");
		}
		return buildCondition(getPrimaryKeys());
	}

	/**
	 * Joins one condition per field with AND, so fields a and b give a, AND, b. An empty field
	 * list throws.
	 */
	private QueryBuilder buildCondition(Field[] fields) {
		boolean addedOnce = false;
		QueryBuilder qb = new QueryBuilder();
		for (Field field : fields) {
			if (addedOnce) {
				qb.appendOperator(QueryBuilder.Operator.AND);
			}
			qb.appendCondition(field);
			addedOnce = true;
		}
		if (qb.size() == 0) {
			throw new CoreException("Não foi gerada uma condição válida");
		}
		return qb;
	}

	// C/G/S
	protected Field[] getPrimaryKeys() {
		return primaryKeys;
	}

	private void setPrimaryKeys(Field[] primaryKeys) {
		this.primaryKeys = primaryKeys;
	}

	/**
	 * Copies each column definition, keeping the primary keys and remembering the auto-increment
	 * column (the last one if there are several). Each key then takes the record's value when that
	 * value is non-null. For columns id (primary, auto-increment) and name, and a record with id
	 * 7, the keys are [id=7].
	 */
	private void resolvePrimaryKeys() {
		List<Field> keyFields = new ArrayList<Field>();
		for (Field field : getTable().getColumns()) {
			Field fieldClone = new Field(field.getName(), field.getValue(), field.getType());
			if (field.isPrimaryKey()) {
				keyFields.add(fieldClone);
			}
			if (field.isAutoIncrement()) {
				setAutoKeyField(fieldClone);
			}
		}

		if (keyFields.size() == 0) {
			throw new CoreException("Não foi definida nenhuma chave-primária");
		}

		for (int i = 0; i != keyFields.size(); i++) {
			String keyName = keyFields.get(i).getName();
			if (record.hasAll(keyName)) {
				keyFields.get(i).setValue(record.get(keyName).getValue());
			}
		}

		setPrimaryKeys(keyFields.toArray(new Field[0]));
	}

	/**
	 * Each key must have a non-null value in the record, or a CoreException names the missing key.
	 */
	private void checkPrimaryKeys() {
		for (Field primaryKey : getPrimaryKeys()) {
			if (!record.hasAll(primaryKey.getName())) {
				throw new CoreException(String.format("A chave primária \"%s\" não foi definida", primaryKey.getName()));
			}
		}
	}

	private Field getAutoKeyField() {
		return autoKeyField;
	}

	private void setAutoKeyField(Field autoKeyField) {
		this.autoKeyField = autoKeyField;
	}
}
