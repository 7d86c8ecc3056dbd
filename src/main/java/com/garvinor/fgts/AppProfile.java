/*
 * onStart registers what the Profile needs before pages can open: preference fields with their
 * defaults, the tables defined by the two DAOs, and a background job on an hourly interval. The
 * call methods are the entry points other code uses to open a page. Each one passes a page name,
 * and any argument, to buildPage.
 */
package com.garvinor.fgts;

import com.garvinor.fgts.misc.AppConstants;
import com.garvinor.fgts.mvc.EmployeeDAO;
import com.garvinor.fgts.mvc.EmployerDAO;

import core.database.DatabaseConfig;
import core.preferences.FieldType;
import core.preferences.PreferenceField;
import core.preferences.PreferencesConfig;
import core.ui.Profile;
import core.ui.ServiceScheduler;
import core.ui.view.DataChain;

/**
 * Perfil do app: configura preferências, banco e atualização em segundo plano, e liga cada página
 * ("call<Página>") ao método que a monta em AppContent ("build<Página>").
 */
public class AppProfile extends Profile
{
    /**
     * Nothing to prepare, because all setup happens in onStart.
     */
    @Override
    protected void onPrepare()
    {
    }

    @Override
    protected void onStart()
    {
        // Each field gets its type and the default value used when nothing is stored. Auto-update
        // over wifi starts off, balance-change notifications and sound start on, and
        // lastAutoUpdateSync starts at 0.
        setStore(new PreferencesConfig().addFields(
            new PreferenceField("updateVersion1", false, FieldType.BOOLEAN),
            new PreferenceField("settingsAutoUpdateWifi", false, FieldType.BOOLEAN),
            new PreferenceField("settingsNotificationChangeBalance", true, FieldType.BOOLEAN),
            new PreferenceField("settingsNotificationSound", true, FieldType.BOOLEAN),
            new PreferenceField("registerWarningDisable", false, FieldType.BOOLEAN),
            new PreferenceField("lastAutoUpdateSync", 0, FieldType.INTEGER)
        ));
        // The table definitions come from the DAOs, so a new column is declared there, not here.
        setDatabaseConfig(new DatabaseConfig().addTables(
            EmployeeDAO.getTableDefinition(),
            EmployerDAO.getTableDefinition()
        ));
        // getContent() is cast to AppContent, which the Profile creates as this app's content
        // controller. That way checkAutoUpdate runs through the same fragment and startup code as
        // the pages.
        getServiceScheduler()
            .setListener(new ServiceScheduler.ServiceCallback()
            {
                @Override
                public void onRun(Object sender, ServiceScheduler.ServiceController controller)
                {
                    ((AppContent)getContent()).getFragment().getStartup().checkAutoUpdate();
                }
            })
            .setInterval(ServiceScheduler.Interval.HOUR);
    }

    public void callSettings()
    {
        buildPage("settings");
    }

    public void callHelpView()
    {
        buildPage("helpView");
    }

    public void callCalendarView()
    {
        buildPage("calendarView");
    }

    public void callEmployeeList()
    {
        buildPage("employeeList");
    }

    public void callEmployeeAdd()
    {
        buildPage("employeeAdd");
    }

    public void callEmployeeRegisterData()
    {
        buildPage("employeeRegisterData");
    }

    public void callEmployeeRegisterPassword(DataChain employee)
    {
        // The worker data travels as the page argument and reaches
        // AppContent.buildEmployeeRegisterPassword.
        buildPage("employeeRegisterPassword", employee);
    }

    public void callEmployerList(Integer employeeId)
    {
        // The worker's id is the page argument passed on to AppContent.buildEmployerList.
        buildPage("employerList", employeeId);
    }

    public void callEmployerView(Integer employerId)
    {
        buildPage("employerView", employerId);
    }
}
