/*
 * An ordered set of fields for one record; addField copies into a new array on each call, keeping
 * insertion order and leaving the earlier array untouched.
 */
package core.database;

import java.util.ArrayList;

public class Row {

	private Field[] fields;

	public Row() {
		this(new Field[0]);
	}

	public Row(Field[] fields) {
		this.setFields(fields);
	}

	public Field[] getFields() {
		return this.fields;
	}

	public Row setFields(Field[] fields) {
		this.fields = fields;
		return this;
	}

	public Row addField(Field field) {
		ArrayList<Field> list = new ArrayList<Field>();
		for(Field _field : this.getFields()) list.add(_field);
		list.add(field);
		return this.setFields(list.toArray(new Field[0]));
	}
}
