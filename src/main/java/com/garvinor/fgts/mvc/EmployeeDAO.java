/*
 * Defines the employee table that AppProfile registers in its database config. The DAO adds
 * nothing to DataAccessObject.
 */
package com.garvinor.fgts.mvc;

import core.dao.DataAccessObject;
import core.database.Field;
import core.database.Field.FieldType;
import core.database.TableDefinition;

public class EmployeeDAO extends DataAccessObject
{
    public EmployeeDAO()
    {
        super();
    }

    public static TableDefinition getTableDefinition()
    {
        // id is auto-incremented on insert, and that generated id is what a new worker gets back.
        // balance holds display text, and timeUpdate and timeLastOn hold integer seconds.
        return new TableDefinition("employee",
            new Field("id", FieldType.INTEGER).setPrimaryKey(true).setAutoIncrement(true),
            new Field("title", FieldType.TEXT),
            new Field("nis", FieldType.TEXT),
            new Field("password", FieldType.TEXT),
            new Field("balance", FieldType.TEXT),
            new Field("timeUpdate", FieldType.INTEGER),
            new Field("timeLastOn", FieldType.INTEGER)
        );
    }
}
