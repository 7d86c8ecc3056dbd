/*
 * Builds every page on one shared AppFragment. Each build method gets it through getPage, asks it
 * for that page's screen, hands over any argument and shows the screen. onStartup runs the data
 * migration. onInit sets up the menu and then opens a page.
 */
package com.garvinor.fgts;

import core.ui.BaseController;
import core.ui.Profile;
import core.ui.ViewFinder;
import core.ui.view.DataChain;

/**
 * Controlador de conteúdo: guarda o AppFragment e monta cada página com a tela dele.
 */
public class AppContent extends BaseController
{
    /**
     * Created on first use by getFragment and kept afterwards, so every page is built on the same
     * AppFragment instance.
     */
    private AppFragment fragment;

    protected AppFragment getFragment()
    {
        if(fragment == null)
        {
            fragment = new AppFragment();
        }
        return fragment;
    }

    /**
     * A Activity pode ter sido recriada desde a última página: as buscas de views passam a ser
     * feitas na atual.
     */
    private AppFragment getPage()
    {
        getFragment().layout = new ViewFinder();
        return getFragment();
    }

    @Override
    public void onStartup()
    {
        getFragment().getStartup().migrateData();
    }

    @Override
    public void onInit()
    {
        getFragment().getStartup().setupMenu();
        // openRequestedPage opens and consumes a page asked for in the Intent, for example by a
        // notification tap, and returns false when there is none. Only in that case does the main
        // page open.
        if(!getActivity().openRequestedPage())
        {
            Profile.getInstance().navigate("main");
        }
    }

    public void buildMain()
    {
        getPage().getMainScreen().show();
    }

    public void buildSettings()
    {
        getPage().getSettingsScreen().show();
    }

    public void buildHelpView()
    {
        getPage().getHelpScreen().show();
    }

    public void buildCalendarView()
    {
        getPage().getCalendarScreen().show();
    }

    public void buildEmployeeList()
    {
        getPage().getEmployeeList().show();
    }

    public void buildEmployeeAdd()
    {
        getPage().getEmployeeAdd().show();
    }

    public void buildEmployeeRegisterData()
    {
        getPage().getEmployeeRegisterData().show();
    }

    public void buildEmployeeRegisterPassword(DataChain employee)
    {
        // setEmployee hands the worker data to the screen before show, so the screen has it when
        // it appears.
        getPage().getEmployeeRegisterPassword().setEmployee(employee).show();
    }

    public void buildEmployerList(Integer employeeId)
    {
        // loadEmployee gets the worker's id before show. The id arrives as the page argument from
        // AppProfile.callEmployerList.
        getPage().getEmployerList().loadEmployee(employeeId).show();
    }

    public void buildEmployerView(Integer employerId)
    {
        getPage().getEmployerView().loadEmployer(employerId).show();
    }
}
