/*
 * Feeds an array of DataChain records to an Android list or grid. setItems stores the records,
 * bind attaches the adapter, and getView hands each position to a ViewFactory together with a
 * recycled or freshly inflated item view. The array backs count, lookup and ids, while a parallel
 * ArrayList of the same record objects backs iteration.
 */
package core.ui.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;

import core.CoreConfig;
import core.CoreException;
import core.ui.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ModelListAdapter extends BaseAdapter implements Iterable<DataChain>{
	public ModelListAdapter(int listViewId) {
		this(((Activity)CoreConfig.context).findViewById(listViewId));
	}
	public ModelListAdapter(AbsListView listView) {
		setListView(listView);
		setInflater(((Activity)CoreConfig.context).getLayoutInflater());
	}
	private DataChain[] items;
	/**
	 * Keeps the given array itself and copies it into a new ArrayList, so later writes to the
	 * caller's array change position lookup but not iteration.
	 */
	private void storeItems(DataChain[] items) {
		this.items = items;
		ArrayList<DataChain> list = new ArrayList<DataChain>();
		for (DataChain model : items)
			list.add(model);
		setItemList(list);
	}
	public ModelListAdapter setItems(DataChain... items) {
		storeItems(items);
		return this;
	}
	public ModelListAdapter setItems(Iterable<DataChain> items) {
		List<DataChain> list = new ArrayList<DataChain>();
		for (DataChain item : items) {
			list.add(item);
		}
		return setItems(list.toArray(new DataChain[list.size()]));
	}
	private DataChain[] getItems() {
		return items;
	}
	@Override
	public int getCount() { return getItems().length; }
	@Override
	public Object getItem(int index) { return getModel(index); }
	public DataChain getModel(int index) {
		return getItems()[index];
	}
	@Override
	public long getItemId(int position) {
		// Records with an id field use it as a stable item id; the others fall back to their
		// position, so position 4 without an id yields 4.
		if (getItems()[position].hasAll("id")) {
			return getItems()[position].get("id").getIntValue();
		}
		return position;
	}
	private LayoutInflater inflater;
	private LayoutInflater getInflater() {
		return inflater;
	}
	private void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}
	private ViewFactory viewListener;
	private boolean debug;
	@SuppressWarnings("unused")
	private boolean isDebug() {
		return debug;
	}
	private ViewFactory getViewListener() {
		return viewListener;
	}
	public ModelListAdapter setViewListener(ViewFactory viewListener) {
		this.viewListener = viewListener;
		return this;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = null;
		// Without a ViewFactory no view is built and null is returned.
		if (getViewListener() != null) {
			View itemView = convertView;
			// The item layout is inflated only when no recycled view is offered and a positive
			// layout id is set; with id 0 the factory gets convertView as is, possibly null.
			if (getItemLayoutId() > 0) {
				if (convertView == null) {
					itemView = getInflater().inflate(getItemLayoutId(), parent, false);
				}
			}
			try {
				result = getViewListener().createView(this,new ViewContext(getItems()[position],position,itemView,parent,getInflater()));
			} catch (Exception e) {
				// Outside debug mode a failure is rethrown as CoreException with the original
				// message and stack trace; in debug mode it is printed and an empty View is
				// returned for the row.
				if (!isDebug()) {
					throw new CoreException(e.getMessage(),e.getStackTrace());
				} else {
					e.printStackTrace();
					result = new View(CoreConfig.context);
				}
				
			}
		}
		return result;
	}
	private AbsListView listView;
	private AbsListView getListView() {
		return listView;
	}
	private void setListView(AbsListView listView) {
		this.listView = listView;
	}
	public ModelListAdapter bind() {
		// Tries ListView first, then GridView; any other AbsListView is left without this adapter
		// and no error is raised.
		try {
			((ListView)getListView()).setAdapter(this);
		} catch (ClassCastException e) {
			try {
				((GridView)getListView()).setAdapter(this);
			} catch (ClassCastException e2) {}
		}
		return this;
	}
	private int itemLayoutId;
	private int getItemLayoutId() {
		return itemLayoutId;
	}
	public ModelListAdapter setItemLayoutId(int itemLayoutId) {
		this.itemLayoutId = itemLayoutId;
		return this;
	}
	
	public ModelListAdapter setViewListener(int layoutId, ViewFactory listener) {
		setItemLayoutId(layoutId);
		setViewListener(listener);
		return this;
	}
	@Override
	public Iterator<DataChain> iterator() {
		return getItemList().iterator();
	}
	private ArrayList<DataChain> itemList;
	/**
	 * Getter de atributo
	 * @return ArrayList<DataChain>
	 */
	private ArrayList<DataChain> getItemList() {
		return itemList;
	}
	/**
	 * Setter de atributo
	 * @param itemList
	 */
	private void setItemList(ArrayList<DataChain> itemList) {
		this.itemList = itemList;
	}
}
