package com.garvinor.fgts.mvc;

import com.garvinor.fgts.misc.FgtsImporter;

import core.dao.Record;
import core.util.StringUtils;

/**
 * A worker (table employee): id, title (name), nis, password, balance (text as shown, e.g.
 * "R$ 1.234,56"), timeUpdate and timeLastOn (epoch seconds).
 */
public class EmployeeVO extends Record
{
    /**
     * Returns this so that fields can be set in a chain.
     */
    public EmployeeVO withField(String name, Object value)
    {
        setValue(name, value);
        return this;
    }

    /**
     * Logs in on the FGTS server and imports the worker. A worker already stored with this NIS
     * is updated, not added again. Returns the stored worker with its id.
     */
    public static EmployeeVO fromCredentials(String nis, String password)
    {
        // Looked up by NIS, so importing the same worker again updates the row that is already
        // stored.
        EmployeeVO[] stored = (EmployeeVO[])new EmployeeBD(new EmployeeVO().withField("nis", nis)).getAll();
        EmployeeVO employee = stored.length > 0 ? stored[0] : new EmployeeVO().withField("nis", nis);
        // The import stores the worker and gives a new worker its id.
        new FgtsImporter().loadEmployers(employee.withField("password", password));
        return employee;
    }

    public static void updateLastOn(int id)
    {
        // update() updates the row by its primary key; only timeLastOn changes.
        new EmployeeBD(new EmployeeVO()
            .withField("id", id)
            .withField("timeLastOn", (int)(System.currentTimeMillis() / 1000))
        ).update();
    }

    /**
     * True when the balance has no nonzero digit, which includes a balance without any digits.
     */
    public boolean isZeroBalance()
    {
        // "R$ 0,00" has no digit other than zero.
        return Long.parseLong("0" + StringUtils.digitsOnly(get("balance").toString())) == 0;
    }
}
