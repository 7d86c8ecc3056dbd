/*
 * Holds one page of results built by Database.queryPage. pageCount is totalRecords divided by
 * pageSize, rounded up: 25 records at 10 per page give 3 pages. A pageSize of 0 or less gives 1
 * page, and zero total records give 0 pages. recordCount is the number of rows on this page only.
 */
package core.database;

public class ResultPage {

	private int pageNumber;

	private int pageCount;

	private int totalRecords;

	private int recordCount;

	private Row[] records;

	private int pageSize;

	protected ResultPage(int pageSize, int pageNumber, int totalRecords, Row[] records) {
		this.setPageSize(pageSize);
		this.setPageNumber(pageNumber);
		if(totalRecords > 0) this.setPageCount(pageSize > 0 ? ((int)Math.ceil((double)totalRecords / (double)pageSize)) : 1);
		else this.setPageCount(0);
		this.setTotalRecords(totalRecords);
		this.setRecords(records);
		this.setRecordCount(records.length);
	}

	public int getPageNumber() {
		return this.pageNumber;
	}

	private void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	private void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public int getTotalRecords() {
		return this.totalRecords;
	}

	private void setTotalRecords(int totalRecords) {
		this.totalRecords = totalRecords;
	}

	public Row[] getRecords() {
		return this.records;
	}

	private void setRecords(Row[] records) {
		this.records = records;
	}

	public int getPageSize() {
		return this.pageSize;
	}

	private void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	private void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}
}
