/*
 * Fills a TableLayout from an array of DataChain records, asking a ViewFactory for one view per
 * record. build checks that records and factory are set, clears the table, applies column flags,
 * creates enough rows and fills them one record per cell or one record per row. Each produced view
 * is stored back in its record under "view". setMode resets cells per row to 1, so it must come
 * before setCellsPerRow.
 */
package core.ui.view;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import core.CoreConfig;
import core.CoreException;
import core.ui.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TableBuilder implements Iterable<DataChain> {
	public TableBuilder(int tableId) {
		this(((Activity)CoreConfig.context).findViewById(tableId));
	}
	public TableBuilder(TableLayout table) {
		setTable(table);
		setInflater(((Activity)CoreConfig.context).getLayoutInflater());
		setRowLayouts(new int[0]);
		setCellLayouts(new int[0]);
		setMode(BuildMode.CELL);
		setCellsPerRow(3).setShrinkAllColumns(true).setStretchAllColumns(true);
	}
	private DataChain[] models;
	public DataChain[] getModels() {
		return models;
	}
	private void storeModels(DataChain[] models) {
		this.models = models;
		ArrayList<DataChain> list = new ArrayList<DataChain>();
		for (DataChain model : models)
			list.add(model);
		// This resolves to the private ArrayList overload, not the public Iterable one, so it does
		// not loop back into setModels.
		setModelList(list);
	}
	public TableBuilder setModels(DataChain... models) {
		storeModels(models);
		return this;
	}
	public TableBuilder setModelList(Iterable<DataChain> models) {
		List<DataChain> list = new ArrayList<DataChain>();
		for (DataChain model : models) {
			list.add(model);
		}
		return setModels(list.toArray(new DataChain[list.size()]));
	}
	private void createRows() {
		int rowCount = countRows();
		int layoutCount = getRowLayouts().length;
		TableRow []rows = new TableRow[rowCount];
		// Row layouts are used in turn and wrap around; a 0 entry, or an empty layout array, gives
		// a plain TableRow instead. With layouts {A, 0} and three rows the result is A, plain, A.
		int layoutIndex = -1;
		for (int i = 0; i != rowCount; i ++) {
			layoutIndex++;
			if (layoutIndex >= layoutCount) layoutIndex = 0;
			boolean dynamic = (layoutCount > 0 ? getRowLayouts()[layoutIndex] == 0 : true);
			if (dynamic) {
				rows[i] = new TableRow(CoreConfig.context);
			} else {
				// The layout is inflated without a parent, and its root must be a TableRow for the
				// cast to succeed.
				rows[i] = (TableRow)getInflater().inflate(getRowLayouts()[layoutIndex], null);
			}
			getTable().addView(rows[i]);
			
			
		}
		setRows(rows);
	}
	private void applyColumnSettings() {
		clearTable();
		// Only true flags are pushed to the table; a false flag leaves the table's current setting
		// as it is.
		if (isShrinkAllColumns()) {
			getTable().setShrinkAllColumns(true);
		}
		if (isStretchAllColumns()) {
			getTable().setStretchAllColumns(true);
		}
	}
	private void clearTable() {
		getTable().removeAllViews();
	}
	private ArrayList<DataChain> modelList;
	/**
	 * Getter de atributo
	 * @return ArrayList<DataChain>
	 */
	private ArrayList<DataChain> getModelList() {
		return modelList;
	}
	/**
	 * Setter de atributo
	 * @param modelList
	 */
	private void setModelList(ArrayList<DataChain> modelList) {
		this.modelList = modelList;
	}
	public int getModelCount() {
		return getModels().length;
	}
	@Override
	public Iterator<DataChain> iterator() {
		return getModelList().iterator();
	}
	private int[] cellLayouts;
	/**
	 * Getter de atributo
	 * @return int[]
	 */
	private int[] getCellLayouts() {
		return cellLayouts;
	}
	/**
	 * Setter de atributo
	 * @param cellLayouts
	 */
	public TableBuilder setCellLayouts(int... cellLayouts) {
		this.cellLayouts = cellLayouts;
		return this;
	}
	private TableLayout table;
	private TableLayout getTable() {
		return table;
	}
	private void setTable(TableLayout table) {
		this.table = table;
	}
	private LayoutInflater inflater;
	private LayoutInflater getInflater() {
		return inflater;
	}
	private void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}
	private ViewFactory listener;
	private ViewFactory getListener() {
		return listener;
	}
	public TableBuilder setListener(ViewFactory listener) {
		this.listener = listener;
		return this;
	}
	private TableRow[] rows;
	public TableRow[] getRows() {
		return rows;
	}
	private void setRows(TableRow[] rows) {
		this.rows = rows;
	}
	private int cellsPerRow;
	private int getCellsPerRow() {
		return cellsPerRow;
	}
	public TableBuilder setCellsPerRow(int cellsPerRow) {
		this.cellsPerRow = cellsPerRow;
		return this;
	}
	private void populate() {
		if (getMode() == BuildMode.CELL) {
			populateByCell();
		}
		if (getMode() == BuildMode.ROW) {
			populateByRow();
		}
	}
	private void populateByRow() {
		int modelIndex = -1;
		// The rows added by createRows are removed again. Each one serves only as the convert
		// view, and the view the factory returns, cast to TableRow, takes its place.
		getTable().removeAllViews();
		// build forces one cell per row in ROW mode, so the row count equals the model count and
		// modelIndex stays in range.
		for (TableRow row : getRows()) {
			modelIndex++;
			TableRow cell = (TableRow)getListener().createView(this,new ViewContext(getModels()[modelIndex],modelIndex,row,null,getInflater()));
			getTable().addView(cell);
			getModels()[modelIndex].put("view", cell);
		}
	}
	private void populateByCell() {
		int cellsPerRow = getCellsPerRow();
		int modelIndex = -1;
		int layoutIndex = -1;
		int modelCount = getModelCount();
		int layoutCount = getCellLayouts().length;
		for (TableRow row : getRows()) {
			for (int i = 0; i != cellsPerRow; i++) {
				modelIndex++;
				layoutIndex++;
				// Both indexes advance before this check, so once the models run out every
				// remaining row breaks at once. With 7 models at 3 per row the rows get 3, 3 and 1
				// cells.
				if (modelIndex >= modelCount) break;
				View converted = null;
				if (getCellLayouts().length>0) {
					// Cell layouts cycle like row layouts; an entry of zero or less hands the
					// factory a null view to build from scratch.
					if (layoutIndex >= layoutCount) layoutIndex = 0;
					if (getCellLayouts()[layoutIndex] > 0) {
						converted = getInflater().inflate(getCellLayouts()[layoutIndex], null);
					}
				}
				View cell = getListener().createView(this,new ViewContext(getModels()[modelIndex],modelIndex,converted,null,getInflater()));
				row.addView(cell);
				getModels()[modelIndex].put("view", cell);
			}
		}
	}
	public TableBuilder build() {
		if (getModels() == null) throw new CoreException("Datamodels not setted");
		if (getListener() == null) throw new CoreException("setOnViewListener não definido");
		// The order matters: counting rows reads cellsPerRow, and populating needs the rows just
		// created. applyColumnSettings clears the table, so a rebuild replaces the earlier
		// content.
		if (getMode() == BuildMode.ROW) setCellsPerRow(1);
		applyColumnSettings();
		createRows();
		populate();
		return this;
	}
	private boolean shrinkAllColumns;
	private boolean isShrinkAllColumns() {
		return shrinkAllColumns;
	}
	public TableBuilder setShrinkAllColumns(boolean shrinkAllColumns) {
		this.shrinkAllColumns = shrinkAllColumns;
		return this;
	}
	public TableBuilder setStretchAllColumns(boolean stretchAllColumns) {
		this.stretchAllColumns = stretchAllColumns;
		return this;
	}
	private boolean stretchAllColumns;
	private boolean isStretchAllColumns() {
		return stretchAllColumns;
	}
	private int[] rowLayouts;
	private int[] getRowLayouts() {
		return rowLayouts;
	}
	public TableBuilder setRowLayouts(int... rowLayouts) {
		this.rowLayouts = rowLayouts;
		return this;
	}
	private int countRows() {
		int result;
		int models = getModels().length;
		// Fewer models than cells per row still need one row. Otherwise integer division counts
		// the full rows and a remainder adds one, so 7 models at 3 per row give 2 plus 1, which is
		// 3 rows.
		if (models == 0) result = 0;
		else if (models < getCellsPerRow()) result = 1;
		else {
			int rest = (models % getCellsPerRow()); 
			result = (int)Math.ceil((getModels().length / getCellsPerRow()));
			if (rest > 0) result++;
		}
		return result;
	}
	private BuildMode mode;
	private BuildMode getMode() {
		return mode;
	}
	public TableBuilder setMode(BuildMode mode) {
		this.mode = mode;
		// Because this resets cells per row, the constructor and configure call setCellsPerRow
		// after it.
		setCellsPerRow(1);
		return this;
	}
	public enum BuildMode {
		CELL, ROW
	}
	public TableBuilder configure(BuildMode mode,int layoutId,int cellsPerRow,ViewFactory listener) {
		setMode(mode);
		if (mode == BuildMode.CELL) {
			setCellLayouts(new int[]{layoutId});
		} else {
			setRowLayouts(new int[]{layoutId});
		}
		setListener(listener);
		setCellsPerRow(cellsPerRow);
		return this;
	}
	/**
	 * Keeps the builder's current cells per row (3 unless set); build makes it 1 in ROW mode.
	 */
	public TableBuilder configure(BuildMode mode,int layoutId,ViewFactory listener) {
		return configure(mode,layoutId,getCellsPerRow(),listener);
	}
}
