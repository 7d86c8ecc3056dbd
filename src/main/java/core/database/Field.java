/*
 * Describes one column both as a value and as a schema entry: Database reads its name, value and
 * type to fill ContentValues or build query results, and getDefinition turns its flags into a
 * column definition for ALTER TABLE. Every constructor chains to the three-argument form, which
 * sets the operator to EQUAL and every flag to false, leaving type null unless given. The nested
 * enums map fixed integer codes to SQL text through switch statements.
 */
package core.database;

import core.CoreException;

public class Field {

	/** Nome do campo. Numa tabela, não pode ter mais de um campo com o mesmo nome. **/
	private String name;

	/** Valor do campo. **/
	private Object value;

	/** Se o campo é primary key. **/
	private boolean primaryKey;

	/** Se o campo é AUTOINCREMENT; exige que o campo também seja primary key. **/
	private boolean autoIncrement;

	/** Tipo do campo. Se não for definido, o tipo é obtido da configuração da tabela ou tratado como TEXT. **/
	private FieldType type;

	/**
	 * Defaults to EQUAL; getSql gives its SQL text.
	 */
	private Operator operator;

	/**
	 * When non-null, getDefinition appends a DEFAULT clause.
	 */
	private Object defaultValue;

	private String alias;

	private boolean collateNocase;

	private boolean notNull;

	private boolean unique;

	public Field(String name) {
		this(name, null);
	}

	public Field(String name, FieldType type) {
		this(name, null, type);
	}

	public Field(String name, Object value) {
		this(name, value, null);
	}

	public Field(String name, Object value, FieldType type) {
		this.setName(name);
		this.setValue(value);
		this.setType(type);
		this.setOperator(Operator.EQUAL);
		this.setPrimaryKey(false);
		this.setAlias("");
		this.setCollateNocase(false);
		this.setAutoIncrement(false);
		this.setNotNull(false);
		this.setUnique(false);
	}

	public String getName()	{
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return this.value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public Field setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
		return this;
	}

	public FieldType getType() {
		return type;
	}

	public Field setType(FieldType type) {
		this.type = type;
		return this;
	}

	public Field.Operator getOperator() {
		return operator;
	}

	public Field setOperator(Operator operator) {
		this.operator = operator;
		return this;
	}

	public String toString() {
		// Throws NullPointerException when the value is null.
		return this.getValue().toString();
	}

	/**
	 * A null type is printed and the column is declared TEXT. The
	 * AUTOINCREMENT check runs after the string is built, so an invalid definition is never
	 * returned.
	 */
	public String getDefinition() {
		if(this.getType() == null) {
			System.out.println("Campo " + this.getName() + " não possui um type definido");
		}
		StringBuilder sql = new StringBuilder();
		// Modifiers always come in this fixed order: a primary-key autoincrement INTEGER field
		// named id gives "id INTEGER PRIMARY KEY AUTOINCREMENT".
		sql.append(this.getName() + " " + (this.getType() == null ? FieldType.TEXT : this.getType()).getSqlName()).append(isPrimaryKey() ? " PRIMARY KEY" : "").append(isAutoIncrement() ? " AUTOINCREMENT" : "").append(isCollateNocase() ? " COLLATE NOCASE" : "").append(this.isNotNull() ? " NOT NULL" : "").append(this.isUnique() ? " UNIQUE" : "");
		// Only a TEXT default is quoted: abc on TEXT gives DEFAULT 'abc' and 5 on INTEGER gives
		// DEFAULT 5. A null type is not quoted here even though the column is declared TEXT.
		if(this.getDefaultValue() != null) sql.append(" DEFAULT " + (this.getType() == FieldType.TEXT ? "'" + this.getDefaultValue().toString() + "'" : this.getDefaultValue().toString()));
		if(this.isAutoIncrement() && !this.isPrimaryKey()) {
			throw new CoreException("Campo " + this.getName() + " é autoincrement, precisa ser primarykey também");
		}
		return sql.toString();
	}

	public int getIntValue() {
		// Parses the value's string form, so Long 5 and "5" both give 5, while "5.0" or a value
		// beyond the int range throws.
		return Integer.parseInt(this.getValue().toString());
	}

	public Object getValueAsObject() {
		return this.getValue();
	}

	public boolean getBooleanValue() {
		// "1" gives true and "0" false; other text goes through Boolean.parseBoolean, so "TRUE" is
		// true and "yes" is false.
		return this.getValue().toString().equals("1") ? true : this.getValue().toString().equals("0") ? false : Boolean.parseBoolean(this.getValue().toString());
	}

	public boolean isCollateNocase() {
		return this.collateNocase;
	}

	public Field setCollateNocase(boolean collateNocase) {
		this.collateNocase = collateNocase;
		return this;
	}

	public Field setAlias(String alias) {
		this.alias = alias;
		return this;
	}

	public Object getDefaultValue() {
		return this.defaultValue;
	}

	public boolean isNotNull() {
		return this.notNull;
	}

	public Field setNotNull(boolean notNull) {
		this.notNull = notNull;
		return this;
	}

	public boolean isAutoIncrement() {
		return this.autoIncrement;
	}

	public Field setAutoIncrement(boolean autoIncrement) {
		this.autoIncrement = autoIncrement;
		return this;
	}

	public boolean isUnique() {
		return this.unique;
	}

	public Field setUnique(boolean unique) {
		this.unique = unique;
		return this;
	}

	public static enum Operator {

		/*
		Atenção, ao atualizar, conferir o método getSql
		 */

		EQUAL(1), DIFFERENT(2), GREATER_THAN(3), LESS_THAN(4), LIKE(5), NOT_LIKE(6), LESS_THAN_OR_EQUAL(7), GREATER_THAN_OR_EQUAL(8);

		private int code;

		Operator(int code) {
			this.setCode(code);
		}

		public int getCode() {
			return code;
		}

		private void setCode(int code) {
			this.code = code;
		}

		/**
		 * Each constant's code needs a case here or getSql throws. LIKE and NOT LIKE carry
		 * surrounding spaces so they stay apart from the operands; the symbols need none.
		 */
		public String getSql() {
			switch (this.getCode()) {
				case 1:
					return "=";
				case 2:
					return "<>";
				case 3:
					return ">";
				case 4:
					return "<";
				case 5:
					return " LIKE ";
				case 6:
					return " NOT LIKE ";
				case 7:
					return "<=";
				case 8:
					return ">=";
				default:
					throw new CoreException("parâmetro code inválido");
			}
		}
	}

	public static enum FieldType {

		/*
		Atenção, ao atualizar, conferir o método getSqlName
		 */

		NULL(1), INTEGER(2), REAL(3), TEXT(4), BLOB(5), NUMERIC(6);

		private int code;

		FieldType(int code) {
			this.setCode(code);
		}

		public int getCode() {
			return code;
		}

		private void setCode(int code) {
			this.code = code;
		}

		/**
		 * Each code needs a case here or getSqlName throws; the result is the column type
		 * getDefinition writes.
		 */
		public String getSqlName() {
			switch (this.getCode()) {
				case 1:
					return "NULL";
				case 2:
					return "INTEGER";
				case 3:
					return "REAL";
				case 4:
					return "TEXT";
				case 5:
					return "BLOB";
				case 6:
					return "NUMERIC";
				default:
					throw new CoreException("Tipo não mapeado");
			}
		}
	}
}
