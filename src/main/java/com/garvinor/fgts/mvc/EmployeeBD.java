/*
 * Wraps one worker record for insert, update and getAll, all inherited from BusinessDelegate.
 */
package com.garvinor.fgts.mvc;

import core.dao.BusinessDelegate;
import core.dao.Record;

public class EmployeeBD extends BusinessDelegate
{
    public EmployeeBD(Record record)
    {
        super(record);
    }
}
