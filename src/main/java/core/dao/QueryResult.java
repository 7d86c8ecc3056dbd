/*
 * Extends a result page with the same rows turned into instances of the DAO's record class, built
 * once in the constructor. Each instance comes from that class's no-arg constructor and receives
 * one row's fields; any failure becomes a CoreException.
 */
package core.dao;

import core.CoreException;
import core.database.ResultPage;
import core.database.Row;

import java.lang.reflect.Array;

public class QueryResult extends ResultPage {
	private Record[] typedRecords;
	private DataAccessObject dao;

	protected QueryResult(int pageSize, int pageNumber, int totalRecords, Row[] records, DataAccessObject dao) {
		super(pageSize, pageNumber, totalRecords, records);
		setDao(dao);
		fillRecords();
	}

	/**
	 * The typed array has the record's runtime class and the same length and order as the rows; an
	 * empty page gives an empty array.
	 */
	private void fillRecords() {
		int totalRows = getRecords().length;
		Object newRows = Array.newInstance(getDao().getRecord().getClass(), totalRows);

		for (int i = 0; i != totalRows; i++) {
			Record rec;
			try {
				rec = (Record) Class.forName(getDao().getRecord().getClass().getName()).newInstance();
				rec.setFields(getRecords()[i].getFields());
				Array.set(newRows, i, rec);
			} catch (Exception e1) {
				throw new CoreException(e1.getMessage(),e1.getStackTrace());
			}
		}

		setTypedRecords((Record[]) newRows);
	}

	// C/G/S
	public Record[] getTypedRecords() {
		return typedRecords;
	}

	private void setTypedRecords(Record[] typedRecords) {
		this.typedRecords = typedRecords;
	}

	private DataAccessObject getDao() {
		return dao;
	}

	private void setDao(DataAccessObject dao) {
		this.dao = dao;
	}

}
