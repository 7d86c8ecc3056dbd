/*
 * Holds a record's fields as an array and looks up names without regard to case. Each change
 * builds a new array instead of editing the old one. Setting a field replaces any field of the
 * same name and moves it to the end.
 */
package core.dao;

import android.text.TextUtils;

import core.database.Field;

import java.util.ArrayList;
import java.util.List;

public abstract class Record {
	private Field[] fields;

	public Record() {
		this(new Field[0]);
	}

	public Record(Field... fields) {
		setFields(fields);
	}

	public Field[] getFields() {
		return fields;
	}

	/**
	 * Null becomes an empty array, so getFields never returns null.
	 */
	public Record setFields(Field[] fields) {
		this.fields = (fields == null ? new Field[0] : fields);
		return this;
	}

	public Record copyFrom(Record record) {
		setFields(record.getFields());
		return this;
	}

	public Record setValue(String fieldName, Object value) {
		return setField(new Field(fieldName, value));
	}

	/**
	 * Setting Name on [id, name] gives [id, Name].
	 */
	public Record setField(Field field) {
		List<Field> li = new ArrayList<Field>();
		for (Field f : getFields()) {
			if (!field.getName().equalsIgnoreCase(f.getName())) {
				li.add(f);
			}
		}
		li.add(field);
		setFields(li.toArray(new Field[0]));
		return this;
	}

	/**
	 * Replaces the value with its trimmed string form, so a number becomes a string; a null value
	 * stays null.
	 */
	public Record trimField(Field field) {
		Field localField = findField(field);
		if (localField != null) {
			localField.setValue(localField.getValue() == null ? null : localField.getValue().toString().trim());
			setField(localField);
		}
		return this;
	}

	/**
	 * The loop walks the array read on entry; setField swaps in new arrays, so each original field
	 * is visited once.
	 */
	public Record trimAll() {
		for (Field field : getFields()) {
			this.trimField(field);
		}
		return this;
	}

	public Field findField(Field compareField) {
		for (Field field : getFields()) {
			if (field.getName().equalsIgnoreCase(compareField.getName())) {
				return field;
			}
		}
		return null;
	}

	public Field get(String fieldName) {
		return findField(new Field(fieldName));
	}

	/**
	 * True only when a field of that name exists and its value is not null.
	 */
	public boolean hasValue(Field field) {
		Field localField = findField(field);
		if (localField == null) {
			return false;
		}
		return (localField.getValue() != null);
	}

	/**
	 * True when no names are given.
	 */
	public boolean hasAll(String... fieldNames) {
		for (String fieldName : fieldNames) {
			if (!hasValue(new Field(fieldName))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		List<String> li = new ArrayList<String>();
		for (Field field : getFields()) {
			li.add(String.format("\"%s\": \"%s\"", field.getName(), field.getValue()));
		}
		return new StringBuilder(super.toString()).append(" {").append(TextUtils.join(", ", li)).append("}").toString();
	}
}
