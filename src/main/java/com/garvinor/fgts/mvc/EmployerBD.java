package com.garvinor.fgts.mvc;

import core.dao.BusinessDelegate;
import core.dao.Record;
import core.database.Field;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class EmployerBD extends BusinessDelegate
{
    public EmployerBD(Record record)
    {
        super(record);
    }

    /**
     * Stores a new employer (no id yet) or updates the stored one. admissionTime (for ordering)
     * and totalPendencies are worked out here from admissionDate and pendencies.
     */
    public boolean save()
    {
        Record employer = getCurrentRecord();
        // Worked out again on each save, so it always follows admissionDate; 0 when the date
        // doesn't parse.
        employer.setValue("admissionTime", toTime(employer.get("admissionDate")));

        int totalPendencies = 0;
        Field pendencies = employer.get("pendencies");
        if(pendencies != null && pendencies.getValue() != null)
        {
            // Blank lines don't count: "a\n\nb" gives 2 pendencies, and no pendencies give 0.
            for(String pendency : pendencies.toString().split("\n"))
            {
                if(pendency.trim().length() > 0)
                {
                    totalPendencies++;
                }
            }
        }
        employer.setValue("totalPendencies", totalPendencies);

        Field id = employer.get("id");
        // A missing, null or empty id means the employer has not been stored yet.
        if(id == null || id.getValue() == null || id.toString().length() == 0)
        {
            // insert() adds a new row and copies its id back into the record.
            return insert();
        }
        // update() updates the row by its primary key.
        return update();
    }

    // "dd/mm/yyyy" as epoch seconds; 0 when there is no valid date.
    private int toTime(Field date)
    {
        try
        {
            // With Locale.US, parsing doesn't change with the device language; the date is read in
            // the device's default time zone.
            return (int)(new SimpleDateFormat("dd/MM/yyyy", Locale.US).parse(date.toString()).getTime() / 1000);
        }
        catch(Exception e)
        {
            return 0;
        }
    }
}
