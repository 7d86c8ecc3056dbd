/*
 * Collects ordering terms as "column DIRECTION" strings and renders them joined by commas.
 * orderBy("name", ASC) followed by orderBy("id", DESC) gives "name ASC,id DESC". A new clause has
 * size 0, which DataAccessObject treats as no ordering.
 */
package core.database;

import android.text.TextUtils;

import core.CoreException;

import java.util.ArrayList;
import java.util.List;

public class OrderByClause {
	private String[] orderColumns;
	/**
	 * Determinar o sentido do ordenamento
	 *
	 */
	public enum SortDirection {
		ASC, DESC;
	}

	public OrderByClause() {
		setOrderColumns(new String[0]);
	}

	public OrderByClause orderBy(String columnName, SortDirection direction) {
		if (columnName == null) {
			throw new CoreException("Parâmetro columnName é nulo");
		}
		if (direction == null) {
			throw new CoreException("Parâmetro direction é nulo");
		}
		return appendOrder(String.format("%s %s", columnName, direction == SortDirection.ASC ? "ASC" : "DESC"));
	}

	/**
	 * Copies the terms into a new, longer array, so they keep their call order.
	 */
	private OrderByClause appendOrder(String orderString) {
		List<String> oc = new ArrayList<String>();
		for (String column : getOrderColumns()) {
			oc.add(column);
		}
		oc.add(orderString);
		setOrderColumns(oc.toArray(new String[0]));
		return this;
	}

	/**
	 * Descobrir o tamanho da cláusula
	 * 
	 * @return int
	 */
	public int size() {
		return getOrderColumns().length;
	}

	@Override
	public String toString() {
		return TextUtils.join(",", getOrderColumns());
	}

	private String[] getOrderColumns() {
		return orderColumns;
	}

	private void setOrderColumns(String[] orderColumns) {
		this.orderColumns = orderColumns;
	}
}
