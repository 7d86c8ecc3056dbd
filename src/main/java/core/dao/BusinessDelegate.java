/*
 * Wraps one Record and a DataAccessObject whose class name comes from the subclass name, and runs
 * row operations on that record. The constructor trims the record, creates and binds the DAO, and
 * builds the Validator. getDao re-binds currentRecord on every call, so primary-key values always
 * reflect its latest state. delete, update, exists and adjustBy first run requireAll, which needs
 * a valid value for each primary key. insert may first delete one row when maxRows caps the table,
 * and update and insert clear any preset record before reaching the DAO.
 */
package core.dao;

import core.CoreException;
import core.database.Field;
import core.database.OrderByClause;
import core.database.QueryBuilder;

public abstract class BusinessDelegate {
	/**
	 * Row cap that enforceLimit checks before each insert; 0, set by the constructor, means no
	 * cap.
	 */
	private int maxRows;

	private DataAccessObject dao;

	/**
	 * Direction for adjustBy: ADD raises the stored value and REMOVE lowers it.
	 */
	public enum AdjustType {
		ADD, // Aumentar o valor
		REMOVE; // Reduzir o valor
	}

	private Validator validator;

	/**
	 * Checks fields of the owning delegate's current record against Config rules, filling defaults
	 * into the record or throwing CoreException. The Config being checked is held in a field, so
	 * validateField sets it before any helper reads it.
	 */
	public class Validator {
		private BusinessDelegate delegate;
		private Config config;

		public Validator(BusinessDelegate delegate) {
			setDelegate(delegate);
		}

		private BusinessDelegate getDelegate() {
			return delegate;
		}

		private void setDelegate(BusinessDelegate delegate) {
			this.delegate = delegate;
		}

		private Config getConfig() {
			return config;
		}

		private void setConfig(Config config) {
			this.config = config;
		}

		/**
		 * Checks each Config in order and stops at the first one that throws; a call with no
		 * Config does nothing.
		 */
		public Validator validate(Config... config) {
			for (int i = 0; i != config.length; i++) {
				validateField(config[i]);
			}
			return this;
		}

		/**
		 * A missing field (absent or null value) passes when provided is set. Otherwise it is
		 * filled with the minimum or the current time, or else rejected. A present field is
		 * checked by type: the Config's SqlType if given, else the column type read from the
		 * database.
		 */
		private Validator validateField(Config config) {
			setConfig(config);

			// Verificar, em primeiro lugar, se o campo foi definido
			if (isFieldMissing()) {
				if (!getConfig().isProvided()) {
					if (getConfig().isDefaultToMinimum()) {
						fillWithMinimum();
					} else if (getConfig().isDefaultToNow()) {
						fillWithNow();
					} else {
						throw new CoreException(String.format("Campo \"%s\" não foi definido", getConfig().getFieldName()));
					}
				}
			} else {
				SqlType sqlType = (config.getSqlType() != null) ? config.getSqlType() : toSqlType(getDelegate().getDao().getDatabase().columnType(getDelegate().getDao().getTable().getTableName(),
						getConfig().getFieldName()));

				// Codes follow SqlType: 2 is INTEGER (range check) and 4 is TEXT (length check);
				// any other type throws.
				switch (sqlType.getCode()) {
				case 2: // Inteiro
					checkRange();
					break;
				case 4: // Texto
					checkLength();
					break;
				default:
					throw new CoreException("Método para analisar " + sqlType + " ainda não foi implementado");
				}
			}
			return this;
		}

		/**
		 * For each DAO primary key, requires a value with minimum 1. A missing key throws, an
		 * integer key below 1 throws, and a text key needs at least one character; a key id
		 * holding 0 fails the range check.
		 */
		public Validator requireAll() {
			for (Field field : getDelegate().getDao().getPrimaryKeys()) {
				validateField(new Config(field.getName()).setMinimum(1));
			}
			return this;
		}

		/**
		 * True when the record has no field of that name (compared ignoring case) or that field's
		 * value is null.
		 */
		private boolean isFieldMissing() {
			Field field = getDelegate().getCurrentRecord().get(getConfig().getFieldName());
			return field == null || field.getValue() == null;
		}

		/**
		 * Measures the length of the value's toString; a bound of 0 or less is not checked. With
		 * maximum 10, an 11-character value throws.
		 */
		private void checkLength() {
			Object curValue = getDelegate().getCurrentRecord().get(getConfig().getFieldName()).getValue();
			if (getConfig().getMinimum() > 0) {
				if (curValue.toString().length() < getConfig().getMinimum()) {
					throw new CoreException(String.format("Comprimento do campo %s deve ser de pelo menos %s caracteres", getConfig().getFieldName(), getConfig().getMinimum()));
				}
			}
			if (getConfig().getMaximum() > 0) {
				if (curValue.toString().length() > getConfig().getMaximum()) {
					throw new CoreException(String.format("Comprimento do campo %s deve ser de no máximo %s caracteres", getConfig().getFieldName(), getConfig().getMaximum()));
				}
			}
		}

		private void fillWithMinimum() {
			getDelegate().getCurrentRecord().setValue(getConfig().getFieldName(), getConfig().getMinimum());
		}

		private void fillWithNow() {
			// Current time in seconds since the epoch, passed through Math.round into an int.
			int now = Math.round(System.currentTimeMillis() / 1000);
			getDelegate().getCurrentRecord().setValue(getConfig().getFieldName(), now);
		}

		/**
		 * Parses the value as an int, so a non-numeric value throws NumberFormatException; a bound
		 * of 0 or less is skipped. An out-of-range value is replaced by the minimum when
		 * defaultToMinimum is set, else it throws; with minimum 1 and maximum 10, both 0 and 11
		 * fail. Both bounds test the value read on entry.
		 */
		private void checkRange() {
			Object curValue = getDelegate().getCurrentRecord().get(getConfig().getFieldName()).getValue();
			if (getConfig().getMinimum() > 0) {
				if (Integer.parseInt(curValue.toString()) < getConfig().getMinimum()) {
					if (getConfig().isDefaultToMinimum()) {
						fillWithMinimum();
					} else {
						throw new CoreException(String.format("Valor do campo %s deve ser de pelo menos %s", getConfig().getFieldName(), getConfig().getMinimum()));
					}
				}
			}
			if (getConfig().getMaximum() > 0) {
				if (Integer.parseInt(curValue.toString()) > getConfig().getMaximum()) {
					if (getConfig().isDefaultToMinimum()) {
						fillWithMinimum();
					} else {
						throw new CoreException(String.format("Valor do campo %s deve ser menor que %s", getConfig().getFieldName(), getConfig().getMaximum()));
					}
				}
			}
		}

		/**
		 * Maps a column FieldType to the SqlType with the same code, 1 to 6; any other code
		 * throws.
		 */
		private SqlType toSqlType(Field.FieldType fieldType) {
			SqlType sqlType = null;
			switch (fieldType.getCode()) {
			case 1:
				sqlType = SqlType.NULL;
				break;
			case 2:
				sqlType = SqlType.INTEGER;
				break;
			case 3:
				sqlType = SqlType.REAL;
				break;
			case 4:
				sqlType = SqlType.TEXT;
				break;
			case 5:
				sqlType = SqlType.BLOB;
				break;
			case 6:
				sqlType = SqlType.NUMERIC;
				break;
			default:
				throw new CoreException("Type em BusinessDelegate não mapeado");
			}
			return sqlType;
		}
	}

	/**
	 * Record being acted on. It is shared with the DAO, which reads its fields for keys and writes
	 * loaded rows into it.
	 */
	private Record currentRecord;
	/**
	 * When non-null, getRecord returns this instead of the DAO's record.
	 */
	private Record presetRecord;

	/**
	 * The record must not be null; trimAll turns each non-null value into its trimmed string.
	 * maxRows starts at 0, so no cap applies until a subclass sets one.
	 */
	public BusinessDelegate(Record currentRecord) {
		this.currentRecord = currentRecord.trimAll();
		initDao();
		setValidator(new Validator(this));
		setMaxRows(0);
	}

	/**
	 * A class name without a dot throws.
	 */
	private void initDao() {
		String className = getClass().getName();

		int lastDot = className.lastIndexOf(".");
		if (lastDot == -1) {
			throw new CoreException();
		}

		// O DAO fica no mesmo pacote: troca-se o sufixo de 2 letras da classe por "DAO"
		String pkg = className.substring(0, lastDot + 1);
		String bdClass = className.substring(lastDot + 1);
		// Drops the last two characters of the simple name and appends DAO, so pkg.FooXY loads
		// pkg.FooDAO. That class needs a public no-arg constructor; any failure becomes a
		// CoreException carrying the cause's message.
		String daoClass = bdClass.substring(0, bdClass.length() - 2) + "DAO";

		try {
			setDao((DataAccessObject) Class.forName(pkg + daoClass).newInstance());
			getDao().setRecord(this.currentRecord);
		} catch (Exception oEx) {
			throw new CoreException(oEx.getMessage());
		}

	}

	/**
	 * Returns the preset record if one is set, otherwise the DAO's record, which getDao has just
	 * bound to currentRecord.
	 */
	public Record getRecord() {
		return getPresetRecord() == null ? getDao().getRecord() : getPresetRecord();
	}

	protected Record getCurrentRecord() {
		return currentRecord;
	}

	/**
	 * Binding here re-resolves the primary keys from currentRecord's values, so callers get keys
	 * matching the record as it is now.
	 */
	protected DataAccessObject getDao() {
		dao.setRecord(this.currentRecord);
		return dao;
	}

	private void setDao(DataAccessObject dao) {
		this.dao = dao;
	}

	public boolean delete() {
		getValidator().requireAll();
		return getDao().delete();
	}

	/**
	 * Clears the preset record, then updates the row addressed by the current primary keys.
	 */
	public boolean update() {
		getValidator().requireAll();
		return this.withPresetRecord(null).getDao().update();
	}

	/**
	 * With a cap set, reads page 1 at one row per page. When the total already reaches the cap,
	 * that first row becomes the current record and is deleted (requireAll runs on it), then the
	 * original record is rebound. With maxRows 100 and 100 stored rows, one row is removed, so the
	 * insert leaves 100.
	 */
	private void enforceLimit() {
		if (getMaxRows() != 0) {
			QueryResult qr = getDao().select(null, new String[] { "*" }, null, 1, 1);
			if (qr.getTotalRecords() >= this.getMaxRows()) {
				Record hold = this.currentRecord;
				this.currentRecord = qr.getTypedRecords()[0];
				getDao().setRecord(this.currentRecord);
				this.delete();
				this.currentRecord = hold;
				getDao().setRecord(this.currentRecord);
			}
		}
	}

	/**
	 * All rows with no condition, requested as page 1 of queryPage with 0 rows per page.
	 */
	public QueryResult query(OrderByClause orderBy) {
		return queryPage(orderBy, 0, 1);
	}

	public QueryResult queryWhere(QueryBuilder qb, OrderByClause orderBy) {
		return queryWith(qb, new String[] { "*" }, orderBy, 0, 1);
	}

	public QueryResult queryPage(OrderByClause orderBy, int recordsPerPage, int pageNumber) {
		QueryBuilder qb = new QueryBuilder();
		return queryWith(qb, new String[] { "*" }, orderBy, recordsPerPage, pageNumber);
	}

	public QueryResult queryWith(QueryBuilder qb, String[] columns, OrderByClause orderBy, int recordsPerPage, int pageNumber) {
		return getDao().select(qb, columns, orderBy, recordsPerPage, pageNumber);
	}

	/**
	 * Requires the keys, then loads the matching row into the current record; returns false when
	 * no row matches.
	 */
	public boolean exists() {
		getValidator().requireAll();
		return getDao().loadAll();
	}

	/**
	 * True when at least one row matches every field of the current record, joined with AND.
	 */
	public boolean hasMatchingRow() {
		return getDao().matches();
	}

	public boolean insert() {
		enforceLimit();
		return this.withPresetRecord(null).getDao().insert();
	}

	/**
	 * Deletes the row with the current keys without running requireAll; the DAO still throws if a
	 * key has no value.
	 */
	public BusinessDelegate reset() {
		getDao().delete();
		return this;
	}

	/**
	 * Rows matching every field of the current record, or all rows when the record has no fields.
	 */
	public Record[] getAll() {
		return getDao().selectAll();
	}

	public boolean increment(String fieldName) {
		return adjust(fieldName, AdjustType.ADD);
	}

	public boolean adjust(String fieldName, AdjustType adjustType) {
		return adjustBy(fieldName, adjustType, 1);
	}

	/**
	 * Requires the keys and a step of at least 1, loads the stored row into the current record,
	 * then parses the field as an int, applies the step and updates. A stored 5 adjusted by REMOVE
	 * with 2 is written back as 3. Returns false when no row matches the keys.
	 */
	public boolean adjustBy(String fieldName, AdjustType adjustType, int adjustedValue) {
		getValidator().requireAll();

		if (adjustedValue < 1) {
			throw new CoreException("O parâmetro precisa ser maior que zero");
		}

		if (!getDao().loadAll()) {
			return false;
		}

		// Carregar os campos
		currentRecord.setFields(getRecord().getFields());

		int currentValue = Integer.parseInt(getRecord().get(fieldName).getValue().toString());

		if (adjustType == AdjustType.ADD) {
			currentValue += adjustedValue;
		} else {
			currentValue -= adjustedValue;
		}

		currentRecord.setValue(fieldName, currentValue);

		return getDao().update();
	}

	public int count() {
		return getDao().count();
	}

	// C/G/S
	protected Validator getValidator() {
		return validator;
	}

	private void setValidator(Validator validator) {
		this.validator = validator;
	}

	private int getMaxRows() {
		return maxRows;
	}

	/**
	 * 0 disables the cap; once the stored total reaches it, enforceLimit deletes one row before
	 * each insert.
	 */
	protected BusinessDelegate setMaxRows(int maxRows) {
		this.maxRows = maxRows;
		return this;
	}

	private Record getPresetRecord() {
		return presetRecord;
	}

	private void setPresetRecord(Record presetRecord) {
		this.presetRecord = presetRecord;
	}

	/**
	 * Fluent setter; passing null makes getRecord fall back to the DAO's record.
	 */
	protected BusinessDelegate withPresetRecord(Record presetRecord) {
		setPresetRecord(presetRecord);
		return this;
	}

	/**
	 * Rules for one field, built fluently from the field name. Bounds of 0 are not checked, and
	 * provided lets a missing field pass untouched. defaultToMinimum and defaultToNow fill a
	 * missing field, with defaultToMinimum taking precedence.
	 */
	public class Config {
		private String fieldName;
		private SqlType sqlType;
		private int minimum;
		private int maximum;
		private boolean provided;
		private boolean defaultToMinimum;
		private boolean defaultToNow;

		public Config(String fieldName) {
			this(fieldName, null);
		}

		public Config(String fieldName, SqlType sqlType) {
			setFieldName(fieldName);
			setSqlType(sqlType);
			setMinimum(0);
			setMaximum(0);
			setProvided(false);
			setDefaultToMinimum(false);
			setDefaultToNow(false);
		}

		public String getFieldName() {
			return fieldName;
		}

		private void setFieldName(String fieldName) {
			this.fieldName = fieldName;
		}

		protected SqlType getSqlType() {
			return sqlType;
		}

		private void setSqlType(SqlType sqlType) {
			this.sqlType = sqlType;
		}

		public int getMinimum() {
			return minimum;
		}

		public Config setMinimum(int minimum) {
			this.minimum = minimum;
			return this;
		}

		public int getMaximum() {
			return maximum;
		}

		public Config setMaximum(int maximum) {
			this.maximum = maximum;
			return this;
		}

		public boolean isProvided() {
			return provided;
		}

		public Config setProvided(boolean provided) {
			this.provided = provided;
			return this;
		}

		public boolean isDefaultToMinimum() {
			return defaultToMinimum;
		}
		public Config setDefaultToMinimum(boolean defaultToMinimum) {
			this.defaultToMinimum = defaultToMinimum;
			return this;
		}

		public boolean isDefaultToNow() {
			return defaultToNow;
		}

		public Config setDefaultToNow(boolean defaultToNow) {
			this.defaultToNow = defaultToNow;
			return this;
		}
	}

	/**
	 * Codes match the Field.FieldType codes that toSqlType maps, and validateField switches on
	 * them.
	 */
	public enum SqlType {
		NULL(1), INTEGER(2), REAL(3), TEXT(4), BLOB(5), NUMERIC(6);

		private int code;

		SqlType(int code) {
			setCode(code);
		}

		private void setCode(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

}
