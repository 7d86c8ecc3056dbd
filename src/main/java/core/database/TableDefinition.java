/*
 * Describes a table by its name and column Fields, and renders a CREATE TABLE statement from each
 * column's own definition text.
 */
package core.database;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition {

	private String tableName;
	private Field[] columns;

	public TableDefinition() {

	}

	public TableDefinition(String tableName) {
		this(tableName, new Field[0]);
	}

	public TableDefinition(String tableName, Field... columns) {
		setTableName(tableName);
		setColumns(columns);
	}

	public String getTableName() {
		return tableName;
	}

	public TableDefinition setTableName(String tableName) {
		this.tableName = tableName;
		return this;
	}

	public Field[] getColumns() {
		return columns;
	}

	public TableDefinition setColumns(Field[] columns) {
		this.columns = columns;
		return this;
	}

	/**
	 * Column definitions are joined by commas, with no spaces, inside the parentheses. For table
	 * item with two columns and true, the result is "CREATE TABLE IF NOT EXISTS
	 * item(<first>,<second>)".
	 */
	public String toSql(boolean createIfNotExists) {
		List<String> columnDefinitions = new ArrayList<String>();
		for (Field field : getColumns()) {
			columnDefinitions.add(field.getDefinition());
		}

		String sql = "";
		sql += "CREATE TABLE ";
		sql += createIfNotExists ? "IF NOT EXISTS " : "";
		sql += getTableName();
		sql += "(";
		sql += TextUtils.join(",", columnDefinitions);
		sql += ")";

		return sql;
	}

	@Override
	public String toString() {
		return getTableName().toString();
	}

}
