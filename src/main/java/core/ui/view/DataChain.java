/*
 * Subclass of Record whose put, putAll and merge call the base setValue, setFields and copyFrom
 * and return this for chaining; the overridden base methods route back through them.
 */
package core.ui.view;

import core.database.Field;

public class DataChain extends core.dao.Record {
	@SuppressWarnings("deprecation")
	@Override
	public core.dao.Record copyFrom(core.dao.Record o) {
		return merge(o);
	}
	@SuppressWarnings("deprecation")
	@Override
	public core.dao.Record setValue(String fieldName, Object value) {
		return put(fieldName,value);
	}
	@SuppressWarnings("deprecation")
	@Override
	public core.dao.Record setFields(Field[] fields) {
		return putAll(fields);
	}
	public DataChain(Field... fields) {
		super(fields);
	}
	public DataChain put(String fieldName, Object value) {
		// The super call is needed here, because a plain setValue would dispatch to the override,
		// which calls put again and recurses.
		super.setValue(fieldName, value);
		return this;
	}
	public DataChain putAll(Field[] fields) {
		super.setFields(fields);
		return this;
	}
	public DataChain merge(core.dao.Record o) {
		super.copyFrom(o);
		return this;
	}
	
}
