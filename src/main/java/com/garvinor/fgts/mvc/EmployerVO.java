package com.garvinor.fgts.mvc;

import com.garvinor.fgts.R;

import core.dao.Record;

/**
 * An employer of a worker (table employer). history holds "date;description;value" lines,
 * newest first; pendencies one per line; accountStatus is "A" (active) or "I" (inactive).
 */
public class EmployerVO extends Record
{
    /**
     * Tabs of the employer page, each with its title string resource.
     */
    public enum Tab
    {
        HISTORY(R.string.tabHistory), DETAILS(R.string.tabDetails), PENDENCIES(R.string.tabPendencies);

        private final int title;

        Tab(int title)
        {
            this.title = title;
        }

        public int getTitle()
        {
            return title;
        }
    }

    /**
     * Returns this so that fields can be set in a chain.
     */
    public EmployerVO withField(String name, Object value)
    {
        setValue(name, value);
        return this;
    }
}
