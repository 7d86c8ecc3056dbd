/*
 * Defines the employer table that AppProfile registers. Each row belongs to one worker through
 * employeeId.
 */
package com.garvinor.fgts.mvc;

import core.dao.DataAccessObject;
import core.database.Field;
import core.database.Field.FieldType;
import core.database.TableDefinition;

public class EmployerDAO extends DataAccessObject
{
    public EmployerDAO()
    {
        super();
    }

    public static TableDefinition getTableDefinition()
    {
        // Most columns hold the server's text as received. admissionTime and totalPendencies are
        // worked out by EmployerBD.save: admissionTime is admissionDate in seconds, or 0 when it
        // can't be parsed, and totalPendencies is the count of non-blank pendency lines.
        // FgtsImporter finds a stored row by employeeId plus fgtsAccount.
        return new TableDefinition("employer",
            new Field("id", FieldType.INTEGER).setPrimaryKey(true).setAutoIncrement(true),
            new Field("employeeId", FieldType.INTEGER),
            new Field("title", FieldType.TEXT),
            new Field("record", FieldType.TEXT),
            new Field("workingPapers", FieldType.TEXT),
            new Field("accountType", FieldType.TEXT),
            new Field("accountBase", FieldType.TEXT),
            new Field("accountStatus", FieldType.TEXT),
            new Field("locationCode", FieldType.TEXT),
            new Field("category", FieldType.TEXT),
            new Field("fgtsAccount", FieldType.TEXT),
            new Field("admissionDate", FieldType.TEXT),
            new Field("admissionTime", FieldType.INTEGER),
            new Field("handlingDate", FieldType.TEXT),
            new Field("optionDate", FieldType.TEXT),
            new Field("interestRate", FieldType.TEXT),
            new Field("rescissionValue", FieldType.TEXT),
            new Field("balance", FieldType.TEXT),
            new Field("history", FieldType.TEXT),
            new Field("pendencies", FieldType.TEXT),
            new Field("totalPendencies", FieldType.INTEGER)
        );
    }
}
