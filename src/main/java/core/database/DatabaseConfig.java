package core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import core.CoreConfig;
import core.CoreException;
import core.database.Field.FieldType;

import java.util.ArrayList;

/**
 * Builder-style settings for one database file. The name also keys the singleton in Database and
 * the stored schema version.
 */
public class DatabaseConfig {

	private boolean logging;

	private Context context;

	private CursorFactory cursorFactory;

	private int version;

	private String name;

	private TableDefinition[] tables;

	private boolean recreateTables;

	/** Inicializa um objeto DatabaseConfig utilizando o valor de "CoreConfig.appId" para nome do banco, substituindo o "." por "-".
	 *  version = 1. Adiciona tabelas com o método addTables. **/
	public DatabaseConfig() {
		// The database name is the app id with dots replaced by dashes, e.g. "a.b" becomes "a-b".
		this(CoreConfig.appId.replace(".", "-"));
	}

	/** Inicializa um objeto DatabaseConfig na base padrão (CoreConfig.context), version = 1. Adiciona tabelas com o método addTables. **/
	public DatabaseConfig(String name) {
		this(name, 1);
	}

	/** Inicializa um objeto DatabaseConfig na base padrão (CoreConfig.context). Adiciona tabelas com o método addTables. **/
	public DatabaseConfig(String name, int version) {
		this(CoreConfig.context, null, name, version);
	}

	/** Inicializa um objeto DatabaseConfig.
	 * @param context Contexto atual.
	 * @param cursorFactory Factory utilizado para fazer querys.
	 * @param name Nome do banco. A cada troca do nome do banco(troca de banco na conexão, método getInstance) a conexão atual com o banco (database) será trocada.
	 * @param version Versão do banco de dados.
	 * **/
	public DatabaseConfig(Context context, CursorFactory cursorFactory, String name, int version) {
		this.setContext(context);
		this.setCursorFactory(cursorFactory);
		this.setVersion(version);
		this.setName(name);
		this.setTables(new TableDefinition[0]);
		this.setRecreateTables(false);
	}

	public Context getContext() {
		return this.context;
	}

	public DatabaseConfig setContext(Context context) {
		this.context = context;
		return this;
	}

	public CursorFactory getCursorFactory() {
		return this.cursorFactory;
	}

	public DatabaseConfig setCursorFactory(CursorFactory cursorFactory) {
		this.cursorFactory = cursorFactory;
		return this;
	}

	public int getVersion() {
		return this.version;
	}

	public DatabaseConfig setVersion(int version) {
		this.version = version;
		return this;
	}

	public String getName() {
		return this.name;
	}

	public DatabaseConfig setName(String name) {
		this.name = name;
		return this;
	}

	public TableDefinition[] getTables() {
		return this.tables;
	}

	public DatabaseConfig setTables(TableDefinition[] tables) {
		this.tables = tables == null ? new TableDefinition[0] : tables;
		return this;
	}

	public DatabaseConfig addTables(TableDefinition... tables) {
		for(TableDefinition table : tables) {
			this.addTable(table);
		}
		return this;
	}

	/**
	 * Copies into a new array on each add. Duplicate table names are not rejected, and getTable
	 * returns the first match.
	 */
	private DatabaseConfig addTable(TableDefinition table) {
		ArrayList<TableDefinition> list = new ArrayList<TableDefinition>();
		for(TableDefinition t : this.getTables()) list.add(t);
		list.add(table);
		this.setTables(list.toArray(new TableDefinition[0]));
		return this;
	}

	public TableDefinition getTable(String tableName) {
		for(TableDefinition table : this.getTables()) {
			if(table.getTableName().equalsIgnoreCase(tableName)) {
				return table;
			}
		}
		throw new CoreException("Tabela \"" + tableName + "\"não encontrada");
	}

	/**
	 * Matches table and column names ignoring case. An unknown table or column yields TEXT, never
	 * null.
	 */
	public FieldType columnType(TableDefinition table, Field field) {
		FieldType res = null;
		for(TableDefinition _table : this.getTables()) {
			if(_table.getTableName().equalsIgnoreCase(table.getTableName())) {
				for(Field col : _table.getColumns()) {
					if(col.getName().equalsIgnoreCase(field.getName())) {
						res = col.getType();
						break;
					}
				}
				break;
			}
		}
		if(res == null) res = FieldType.TEXT;
		return res;
	}

	public FieldType columnType(String tableName, String fieldName) {
		return this.columnType(new TableDefinition(tableName), new Field(fieldName));
	}

	public FieldType columnType(TableDefinition table, String fieldName) {
		return this.columnType(table, new Field(fieldName));
	}

	public boolean isLogging() {
		return this.logging;
	}

	public DatabaseConfig setLogging(boolean logging) {
		this.logging = logging;
		return this;
	}

	public boolean isRecreateTables() {
		return this.recreateTables;
	}

	public DatabaseConfig setRecreateTables(boolean value) {
		this.recreateTables = value;
		return this;
	}
}
