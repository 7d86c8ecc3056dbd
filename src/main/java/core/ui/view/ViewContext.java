/*
 * Carries what a ViewFactory needs to build one item: the record, its position, the view to fill,
 * the parent, an inflater, and a ViewFinder rooted at that view. setView keeps the view, the
 * finder's root and the record's "view" entry in step.
 */
package core.ui.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import core.CoreConfig;
import core.ui.Activity;
import core.ui.ViewFinder;

public class ViewContext {
	public ViewContext(DataChain dataModel,int position,View convertView, ViewGroup parent,LayoutInflater inflater) {
		setModel(dataModel);
		setPosition(position);
		setParent(parent);
		setInflater(inflater);
		setActivity((Activity)CoreConfig.context);
		// The finder and the model must exist before setView runs, because setView updates both.
		this.properties = new ViewFinder().setRetainRoot(true).withRoot(convertView);
		setView(convertView);
	}
	private int position;
	public int getPosition() {
		return position;
	}
	/**
	 * Setter de atributo
	 * @param position
	 */
	private void setPosition(int position) {
		this.position = position;
	}
	private View view;
	public View getView() {
		return view;
	}
	public void setView(View view) {
		this.view = view;
		this.properties.withRoot(view);
		getModel().put("view", view);
	}
	private ViewGroup parent;
	public ViewGroup getParent() {
		return parent;
	}
	/**
	 * Setter de atributo
	 * @param parent
	 */
	private void setParent(ViewGroup parent) {
		this.parent = parent;
	}
	private LayoutInflater inflater;
	public LayoutInflater getInflater() {
		return inflater;
	}
	public View inflate(int layoutId) {
		// Inflates without attaching to the parent; when the parent is null, as in TableBuilder's
		// calls, no parent layout parameters are applied.
		return getInflater().inflate(layoutId, getParent(), false);
	}
	/**
	 * Setter de atributo
	 * @param inflater
	 */
	private void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}
	private DataChain model;
	public DataChain getModel() {
		return model;
	}
	/**
	 * Setter de atributo
	 * @param dataModel
	 */
	private void setModel(DataChain dataModel) {
		this.model = dataModel;
	}
	/**
	 * Setter de atributo
	 * @param activity
	 */
	private void setActivity(Activity activity) {
		this.activity = activity;
	}
	private Activity activity;
	public ViewFinder properties;
}
