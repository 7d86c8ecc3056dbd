/*
 * Drives every screen of an app that stores workers by NIS and password, imports their employer
 * accounts through FgtsImporter, and shows balances, history, pendencies, a payment calendar and
 * help texts. Each screen is an inner class that a getter on the fragment creates on first use and
 * keeps in a field, so state placed on a screen object before navigating, such as a tab or an
 * employee, is still there when its show method runs. Screens switch by route name through
 * Profile.navigate, redraw and back. Each show method replaces the layout, action bar, options
 * menu and back listener before binding data. Network work goes through ApiRequest, whose
 * background step hands a DataChain to the complete listener on success or error.
 */
package com.garvinor.fgts;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garvinor.fgts.misc.AppConstants;
import com.garvinor.fgts.misc.FgtsImporter;
import com.garvinor.fgts.mvc.EmployeeBD;
import com.garvinor.fgts.mvc.EmployeeVO;
import com.garvinor.fgts.mvc.EmployerBD;
import com.garvinor.fgts.mvc.EmployerVO;

import core.ApiRequest;
import core.CoreConfig;
import core.CoreException;
import core.dao.BusinessDelegate;
import core.dao.Record;
import core.database.Field;
import core.database.OrderByClause;
import core.database.QueryBuilder;
import core.net.NetworkState;
import core.support.XmlReader;
import core.ui.ActionBarHelper;
import core.ui.AppNotification;
import core.ui.BaseController;
import core.ui.BaseFragment;
import core.ui.MenuController;
import core.ui.Profile;
import core.ui.ViewFinder;
import core.ui.dialog.ConfirmDialog;
import core.ui.dialog.DialogBuilder;
import core.ui.view.DataChain;
import core.ui.view.ModelListAdapter;
import core.ui.view.TableBuilder;
import core.ui.view.ViewContext;
import core.ui.view.ViewFactory;
import core.util.DateMaskWatcher;
import core.util.FileUtils;
import core.util.ScreenshotSharer;
import core.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Owns one instance of each screen and helper. The getters below are the only place these are
 * constructed, and the inner classes reach each other only through those getters, never with new.
 */
public class AppFragment extends BaseFragment
{
    /**
     * Each of these fields stays null until its getter first runs. From then on the same object is
     * reused, which is what lets per-screen fields survive between navigations.
     */
    private MainScreen mainScreen;
    private StartupScreen startup;
    private SettingsScreen settingsScreen;
    private FormatHelper formatHelper;
    private AutoUpdate autoUpdate;
    private EmployeeRegisterDataScreen employeeRegisterData;
    private EmployeeRegisterPasswordScreen employeeRegisterPassword;
    private EmployeeAddScreen employeeAdd;
    private EmployeeListScreen employeeList;
    private EmployerListScreen employerList;
    private EmployerViewScreen employerView;
    private CalendarScreen calendarScreen;
    private HelpScreen helpScreen;

    /**
     * Lazy getter. The grid state built by show lives on this single instance.
     */
    protected MainScreen getMainScreen()
    {
        if(mainScreen == null)
        {
            mainScreen = new MainScreen();
        }
        return mainScreen;
    }
    /**
     * One shared formatter used by every screen for NIS, status, time and row colours.
     */
    protected FormatHelper getFormatHelper()
    {
        if(formatHelper == null)
        {
            formatHelper = new FormatHelper();
        }
        return formatHelper;
    }
    /**
     * Shared by StartupScreen, which runs the update, and EmployerListScreen, which borrows
     * isWorkingHours.
     */
    protected AutoUpdate getAutoUpdate()
    {
        if(autoUpdate == null)
        {
            autoUpdate = new AutoUpdate();
        }
        return autoUpdate;
    }
    protected StartupScreen getStartup()
    {
        if(startup == null)
        {
            startup = new StartupScreen();
        }
        return startup;
    }
    protected SettingsScreen getSettingsScreen()
    {
        if(settingsScreen == null)
        {
            settingsScreen = new SettingsScreen();
        }
        return settingsScreen;
    }
    /**
     * The instance is created once, so the package name set in the EmployeeListScreen constructor
     * is assigned a single time for the fragment's life.
     */
    protected EmployeeListScreen getEmployeeList()
    {
        if(employeeList == null)
        {
            employeeList = new EmployeeListScreen();
        }
        return employeeList;
    }
    protected EmployeeAddScreen getEmployeeAdd()
    {
        if(employeeAdd == null)
        {
            employeeAdd = new EmployeeAddScreen();
        }
        return employeeAdd;
    }
    protected EmployeeRegisterDataScreen getEmployeeRegisterData()
    {
        if(employeeRegisterData == null)
        {
            employeeRegisterData = new EmployeeRegisterDataScreen();
        }
        return employeeRegisterData;
    }
    /**
     * The same instance must come back each time because it carries the employee DataChain stored
     * by setEmployee.
     */
    protected EmployeeRegisterPasswordScreen getEmployeeRegisterPassword()
    {
        if(employeeRegisterPassword == null)
        {
            employeeRegisterPassword = new EmployeeRegisterPasswordScreen();
        }
        return employeeRegisterPassword;
    }
    protected EmployerListScreen getEmployerList()
    {
        if(employerList == null)
        {
            employerList = new EmployerListScreen();
        }
        return employerList;
    }
    protected CalendarScreen getCalendarScreen()
    {
        if(calendarScreen == null)
        {
            calendarScreen = new CalendarScreen();
        }
        return calendarScreen;
    }
    /**
     * EmployerListScreen sets the tab on this instance just before navigating to employerView, and
     * that only takes effect because this getter returns the same object each time.
     */
    protected EmployerViewScreen getEmployerView()
    {
        if(employerView == null)
        {
            employerView = new EmployerViewScreen();
        }
        return employerView;
    }
    protected HelpScreen getHelpScreen()
    {
        if(helpScreen == null)
        {
            helpScreen = new HelpScreen();
        }
        return helpScreen;
    }

    /**
     * Startup work: it binds the options-menu ids to their handlers, runs the conditional
     * background update and performs a one-time rewrite of stored employer records.
     */
    protected class StartupScreen
    {
        protected void setupMenu()
        {
            // Each addItem ties a menu id to a handler once. Individual screens later only show or
            // hide these ids through getOptionsMenu, so a handler registered here fires on
            // whichever screen shows that item.
            getAppContext().getMenu()
                .addItem(R.id.coreActionRate, new MenuController.MenuItemListener()
                {
                    @Override
                    public void onItemSelected(Object tag, MenuItem item)
                    {
                        getAppContext().openMarketPage();
                    }
                })
                .addItem(R.id.actionHelp, new MenuController.MenuItemListener()
                {
                    @Override
                    public void onItemSelected(Object tag, MenuItem item)
                    {
                        Profile.getInstance().navigate("helpView");
                    }
                })
                .addItem(R.id.coreActionSettings, new MenuController.MenuItemListener()
                {
                    @Override
                    public void onItemSelected(Object tag, MenuItem item)
                    {
                        Profile.getInstance().navigate("settings");
                    }
                })
                .addItem(R.id.coreActionShareToFriend, new MenuController.MenuItemListener()
                {
                    @Override
                    public void onItemSelected(Object tag, MenuItem item)
                    {
                        getShareHelper().shareApp();
                    }
                })
                .addItem(R.id.coreActionAbout, new MenuController.MenuItemListener()
                {
                    @Override
                    public void onItemSelected(Object tag, MenuItem item)
                    {
                        Profile.getInstance().navigate("about");
                    }
                });
            // Sets the action bar home icon to the back arrow for the screens that turn on
            // home-as-up.
            getAppContext().getActionBarHelper().setHomeIcon(ActionBarHelper.HomeIcon.BACK);
        }

        /**
         * Only delegates. Whether anything runs is decided by AutoUpdate.shouldAutoUpdate, which
         * checks network, settings, weekday hours and the interval.
         */
        protected void checkAutoUpdate()
        {
            getAutoUpdate().runAutoUpdate();
        }

        // One-time migration: saves every stored employer again
        protected void migrateData()
        {
            // The flag is written only after the loop finishes. If a save throws partway through,
            // the flag stays unset and the whole pass runs again on the next start.
            if(!getPreferences().getValue("updateVersion1").asBoolean())
            {
                for(Record record : new EmployerBD(new EmployerVO()).getAll())
                {
                    // Each stored record is wrapped in a fresh EmployerBD and written back
                    // unchanged through save.
                    new EmployerBD(record).save();
                }
                getPreferences().setValue("updateVersion1", true);
            }
        }
    }

    /**
     * Home screen: a grid of fixed shortcuts plus one tile that promotes an app picked at random
     * from appItems on each show.
     */
    protected class MainScreen
    {
        /**
         * Candidate apps for the promo tile. buildAppItems fills this list and pickRandomItem
         * reads it.
         */
        private List<DataChain> appItems;

        protected void show()
        {
            setLayout(R.layout.screen_main);

            // No up arrow and an empty title, since this is the root screen.
            getActionBar().setHomeAsUp(false).setTitle("");
            // Only the share-app action stays visible here.
            getOptionsMenu().collapse().showItems(R.id.coreActionShareToFriend).invalidate();

            // Clears any back handler left behind by the previous screen.
            setBackListener(null);

            // Order matters: buildMenuItems calls pickRandomItem, which reads appItems, so
            // buildAppItems must run first.
            buildAppItems();
            buildMenuItems();
        }

        private void buildAppItems()
        {
            // Each entry carries a title and description as string resource ids, a drawable id,
            // and a package name. The package name is used for the installed check, the launch and
            // the store link.
            List<DataChain> apps = new ArrayList<>();
            apps.add(new DataChain()
                .put("title", R.string.mainBolsaFamilia)
                .put("description", R.string.bolsaAppDescription)
                .put("image", R.drawable.ic_main_bolsa)
                .put("package", "com.garvinor.bolsafamilia")
            );
            apps.add(new DataChain()
                .put("title", R.string.mainBolsaFamilia)
                .put("description", R.string.bolsaAppDescription)
                .put("image", R.drawable.ic_main_bolsa)
                .put("package", "com.garvinor.bolsafamilia")
            );
            apps.add(new DataChain()
                .put("title", R.string.mainSeguro)
                .put("description", R.string.seguroAppDescription)
                .put("image", R.drawable.ic_main_seguro)
                .put("package", "com.garvinor.segurodesemprego")
            );
            setAppItems(apps);
        }
        private boolean isAppInstalled(String packageName)
        {
            // getLaunchIntentForPackage returns null when the package has no launchable activity
            // on the device, so null is read as not installed.
            Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
            return (intent != null);
        }
        private void launchApp(String packageName)
        {
            // Only reached after isAppInstalled returned true for the same package, so the intent
            // passed to startActivity is not null here.
            Intent intent = getActivity()
                .getPackageManager()
                    .getLaunchIntentForPackage(packageName);
            getActivity().startActivity(intent);
        }
        private void openStore(String packageName)
        {
            getAppContext().openMarket(packageName);
        }
        /**
         * Needs a non-empty appItems list. nextInt throws on size 0.
         */
        private DataChain pickRandomItem()
        {
            // With the three entries built in buildAppItems, the index falls in 0 to 2.
            int randomIndex = new Random().nextInt(getAppItems().size());
            return getAppItems().get(randomIndex);
        }

        private void buildMenuItems()
        {
            // Each tile stores a title resource id, an image resource id and an OnClickListener
            // under "action". The grid factory below attaches that listener to the tile view.
            List<DataChain> menu = new ArrayList<>();
            menu.add(new DataChain()
                .put("title", R.string.mainBalance)
                .put("image", R.drawable.ic_main_balance)
                .put("action", new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Profile.getInstance().navigate("employeeList");
                    }
                })
            );
            menu.add(new DataChain()
                .put("title", R.string.mainCalendar)
                .put("image", R.drawable.ic_main_calendar)
                .put("action", new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Profile.getInstance().navigate("calendarView");
                    }
                })
            );
            menu.add(new DataChain()
                .put("title", R.string.mainHelp)
                .put("image", R.drawable.ic_main_help)
                .put("action", new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Profile.getInstance().navigate("helpView");
                    }
                })
            );
            menu.add(new DataChain()
                .put("title", R.string.coreActionSettings)
                .put("image", R.drawable.ic_main_settings)
                .put("action", new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Profile.getInstance().navigate("settings");
                    }
                })
            );
            menu.add(new DataChain()
                .put("title", R.string.coreActionRate)
                .put("image", R.drawable.ic_main_rate_us)
                .put("action", new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        getAppContext().openMarketPage();
                    }
                })
            );
            // Picked once per show and kept final so the click listener below can capture it. The
            // promo tile borrows that entry's title and image.
            final DataChain randomItem = pickRandomItem();
            menu.add(new DataChain()
                .put("title", randomItem.get("title"))
                .put("image", randomItem.get("image"))
                .put("action", new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // If the package can be launched it is opened directly. Otherwise a dialog
                        // describes the app and offers a store link.
                        if(isAppInstalled(randomItem.get("package").toString()))
                        {
                            launchApp(randomItem.get("package").toString());
                        }
                        else
                        {
                            AppFragment.this.getDialogBuilder()
                                .setTitle(randomItem.get("title").getIntValue())
                                .setContentLayout(R.layout.popup_app, new DialogBuilder.ContentListener()
                                {
                                    @Override
                                    public void onContentReady(Object tag, DialogBuilder.ContentEvent event)
                                    {
                                        // The dialog content reads the picked entry's image and
                                        // description as resource ids through getIntValue.
                                        event.content
                                            .imageView(R.id.imageView1)
                                            .setImageResource(randomItem.get("image").getIntValue());
                                        event.content
                                            .textView(R.id.textView1)
                                            .setText(randomItem.get("description").getIntValue());
                                    }
                                })
                                .addPositiveButton("Baixar", new DialogBuilder.ButtonListener()
                                {
                                    @Override
                                    public void onButtonClick(Object tag, DialogBuilder.ClickEvent event)
                                    {
                                        // Opens the store page for the same package that failed
                                        // the installed check.
                                        openStore(randomItem.get("package").toString());
                                    }
                                })
                                .addCancelButton()
                                .show();
                        }
                    }
                })
            );
            // Binds the tile list to the grid. Each tile view shows its image and title resource
            // and gets the listener stored under "action".
            new ModelListAdapter(R.id.gridView1)
                .setItems(menu)
                .setViewListener(R.layout.component_main_item, new ViewFactory()
                {
                    @Override
                    public View createView(Object tag, ViewContext ctx)
                    {
                        ctx.properties.imageView(R.id.imageView1).
                            setImageResource(ctx.getModel().get("image").getIntValue());
                        ctx.properties.textView(R.id.textView1)
                            .setText(ctx.getModel().get("title").getIntValue());
                        // The "action" value is cast back to OnClickListener, so every entry added
                        // to menu above must carry one.
                        ctx.getView().setOnClickListener((View.OnClickListener)ctx.getModel().get("action").getValueAsObject());
                        return ctx.getView();
                    }
                })
                .bind();
        }

        private List<DataChain> getAppItems()
        {
            return appItems;
        }
        private void setAppItems(List<DataChain> appItems)
        {
            this.appItems = appItems;
        }
    }

    /**
     * Shared formatting and styling helpers: NIS punctuation, status labels, relative and absolute
     * dates from epoch seconds, alternating row colours and status colours. Methods that return
     * FormatHelper can be chained.
     */
    protected class FormatHelper
    {
        public String formatNis(String value)
        {
            // Non-digits are stripped first, so already punctuated input is reformatted the same
            // way. For example "123.45678.90-1" becomes "12345678901" and then "123.45678.90-1"
            // again.
            String rawNis = StringUtils.digitsOnly(value);
            // Any other digit count comes back as bare digits. A 10-digit NIS, which the forms
            // accept, is shown without punctuation.
            if(rawNis.length() != 11)
            {
                return rawNis;
            }
            // Groups of 3, 5, 2 and 1 digits: "12345678901" becomes "123.45678.90-1".
            StringBuilder formatted = new StringBuilder();
            formatted.append(rawNis.substring(0, 3)).append(".");
            formatted.append(rawNis.substring(3, 8)).append(".");
            formatted.append(rawNis.substring(8, 10)).append("-");
            formatted.append(rawNis.substring(10));

            return formatted.toString();
        }
        /**
         * "A" and "I" map to the localized active and inactive labels, ignoring case. Any other
         * value is returned unchanged. A null value throws NullPointerException from
         * equalsIgnoreCase.
         */
        public String formatStatus(String value)
        {
            if (value.equalsIgnoreCase("A"))
            {
                value = getResources().getString(R.string.statusActive);
            }
            else if (value.equalsIgnoreCase("I"))
            {
                value = getResources().getString(R.string.statusInactive);
            }
            return value;
        }
        public String formatTimeAgo(int timestamp)
        {
            String result;
            // Both sides are in seconds since the epoch. A timestamp in the future gives a
            // negative difference, which falls into the "now" branch.
            int timeAgo = (int)(Calendar.getInstance().getTimeInMillis() / 1000) - timestamp;
            // Under two minutes is "now", for example 90 seconds.
            if(timeAgo < 60 * 2)
            {
                result = getResources().getString(R.string.timeNow);
            }
            else if(timeAgo / 60 < 60)
            {
                result = getResources().getString(R.string.timeMinutes, timeAgo / 60);
            }
            else if (timeAgo / (60 * 60) <= 1)
            {
                result = getResources().getString(R.string.timeHour);
            }
            else if((timeAgo / (60 * 60)) < 24)
            {
                result = getResources().getString(R.string.timeHours, timeAgo / (60 * 60));
            }
            else if((timeAgo / (60 * 60 * 24)) <= 1)
            {
                result = getResources().getString(R.string.timeDay);
            }
            else if ((timeAgo / (60 * 60 * 24)) < 7)
            {
                result = getResources().getString(R.string.timeDays, timeAgo / (60 * 60 * 24));
            }
            else if ((timeAgo / (60 * 60 * 24 * 7)) <= 1)
            {
                result = getResources().getString(R.string.timeWeek);
            }
            else if((timeAgo / (60 * 60 * 24 * 7)) < 4)
            {
                result = getResources().getString(R.string.timeWeeks, timeAgo / (60 * 60 * 24 * 7));
            }
            else if((timeAgo / (60 * 60 * 24 * 7 * 4)) <= 1)
            {
                result = getResources().getString(R.string.timeMonth);
            }
            else if ((timeAgo / (60 * 60 * 24 * 7 * 4)) < 12)
            {
                result = getResources().getString(R.string.timeMonths, timeAgo / (60 * 60 * 24 * 7 * 4));
            }
            else if((timeAgo / (60 * 60 * 24 * 7 * 4 * 12)) <= 1)
            {
                result = getResources().getString(R.string.timeYear);
            }
            else
            {
                result = getResources().getString(R.string.timeYears, timeAgo / (60 * 60 * 24 * 7 * 4 * 12));
            }
            return result;
        }
        public String formatDate(int timestamp)
        {
            Calendar calendar = Calendar.getInstance();
            // Multiplying by 1000L makes the arithmetic long before it happens, so seconds past
            // the int millisecond range do not wrap.
            calendar.setTimeInMillis(timestamp * 1000L);

            // The dateFormat resource receives day, month and year in that order. MONTH is
            // zero-based in Calendar, so January becomes 1.
            return String.format(
                Locale.getDefault(),
                getResources().getString(R.string.dateFormat),
                    calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.YEAR)
            );
        }
        /**
         * Current time in whole seconds as an int. This is the unit stored in lastAutoUpdateSync
         * and compared against employee timeUpdate values.
         */
        public int currentTimestamp()
        {
            return (int) Math.floor(Calendar.getInstance().getTimeInMillis() / 1000);
        }

        /**
         * Position 0, 2, 4 and so on get lineOdd, and 1, 3, 5 get lineEven. In tables whose
         * position 0 is a header row, the first data row therefore gets lineEven.
         */
        public FormatHelper applyRowColor(View view, int position)
        {
            // getColor(int, Theme) exists only from API 23, so older devices use the one-argument
            // form.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                view.setBackgroundColor(
                    getResources().getColor(
                        position % 2 == 1 ? R.color.lineEven : R.color.lineOdd,
                        null
                    )
                );
            }
            else
            {
                view.setBackgroundColor(
                    getResources().getColor(
                            position % 2 == 1 ? R.color.lineEven : R.color.lineOdd
                    )
                );
            }
            return this;
        }
        /**
         * Broadcasts an intent with a fixed action and the app id under "PACKAGE", for any
         * receiver registered for that action.
         */
        protected void sendSyncRequest()
        {
            Intent updateIntent = new Intent("com.garvinor.employee.SYNC_REQUEST");
            updateIntent.putExtra("PACKAGE", CoreConfig.appId);
            CoreConfig.context.sendBroadcast(updateIntent);
        }

        /**
         * Compares the text already on the view with the localized active label, so it must run
         * after setText with formatStatus output. Any other text, including an unmapped code, gets
         * the inactive colour.
         */
        public FormatHelper applyStatusColor(TextView textView)
        {
            int color;
            if(textView.getText().equals(getResources().getString(R.string.statusActive)))
            {
                color = R.color.statusActive;
            }
            else
            {
                color = R.color.statusInactive;
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                textView.setTextColor(getResources().getColor(color, null));
            }
            else
            {
                textView.setTextColor(getResources().getColor(color));
            }

            return this;
        }
    }

    /**
     * Settings list of section headers and checkbox rows backed by preferences. Every checkbox
     * change writes all checkbox values at once, so there is no separate save step.
     */
    protected class SettingsScreen
    {
        /**
         * Holds the same models handed to the adapter. saveSettings reads the "value" entries from
         * here, so a row's change reaches preferences only through these objects.
         */
        private DataChain[] settingsItems;

        protected void show()
        {
            setLayout(R.layout.screen_settings);
            getOptionsMenu().collapse().invalidate();
            getActionBar().setHomeAsUp(true).setTitle(R.string.coreActionSettings);

            // Back returns to the previous screen through Profile, because settings opens from
            // both the home grid and the options menu.
            setBackListener(new BaseController.Callback()
            {
                @Override
                public void onBack(Object tag)
                {
                    Profile.getInstance().back();
                }
            });

            buildSettingsList();
        }

        private void saveSettings()
        {
            // Only type 1 items carry a preference key and a value. Type 0 headers are skipped.
            for (DataChain settingsItem : getSettingsItems())
            {
                if (settingsItem.get("type").getIntValue() == 1)
                {
                    getPreferences().setValue(
                        settingsItem.get("field").toString(),
                        settingsItem.get("value").getBooleanValue()
                    );
                }
            }
        }

        private void buildSettingsList()
        {
            // Type 0 is a header with a title. Type 1 is a checkbox row with a title, a
            // description, "field" as its preference key, and "value" read from preferences when
            // the screen opens.
            DataChain[] settingsItems = new DataChain[]
            {
                new DataChain()
                    .put("type", 0)
                    .put("title", R.string.settingsAutoUpdateHeader),
                new DataChain()
                    .put("type", 1)
                    .put("title", R.string.settingsAutoUpdateWifi)
                    .put("description", R.string.settingsAutoUpdateWifiDescription)
                    .put("field", "settingsAutoUpdateWifi")
                    .put("value", getPreferences().getValue("settingsAutoUpdateWifi").asBoolean()),
                new DataChain()
                    .put("type", 0)
                    .put("title", R.string.settingsNotificationHeader),
                new DataChain()
                    .put("type", 1)
                    .put("title", R.string.settingsNotificationChangeBalance)
                    .put("description", R.string.settingsNotificationChangeBalanceDescription)
                    .put("field", "settingsNotificationChangeBalance")
                    .put("value", getPreferences().getValue("settingsNotificationChangeBalance").asBoolean()),
                new DataChain()
                    .put("type", 1)
                    .put("title", R.string.settingsNotificationSound)
                    .put("description", R.string.settingsNotificationSoundDescription)
                    .put("field", "settingsNotificationSound")
                    .put("value", getPreferences().getValue("settingsNotificationSound").asBoolean())
            };
            // Stored before bind so that saveSettings, triggered from any row, walks the same
            // array the rows were built from.
            setSettingsItems(settingsItems);
            new ModelListAdapter(R.id.listView1)
                .setItems(settingsItems)
                .setViewListener(new ViewFactory()
                {
                    @Override
                    public View createView(Object tag, ViewContext ctx)
                    {
                        // The row layout is chosen per model type. A type other than 0 or 1 leaves
                        // the view ctx already holds.
                        switch (ctx.getModel().get("type").getIntValue())
                        {
                            case 0:
                                ctx.setView(
                                    getActivity().getLayoutInflater().inflate(
                                        R.layout.component_settings_header_item,
                                        null
                                    )
                                );
                                ctx.properties.textView(R.id.textView1).setText(ctx.getModel().get("title").getIntValue());
                                break;
                            case 1:
                                ctx.setView(
                                    getActivity().getLayoutInflater().inflate(
                                        R.layout.component_settings_checkbox_item,
                                        null
                                    )
                                );
                                ctx.properties.textView(R.id.textView1).setText(ctx.getModel().get("title").getIntValue());

                                // A description may be a string resource id (Integer) or literal
                                // text, and each is handled.
                                boolean isRes = (ctx.getModel().get("description").getValue() instanceof Integer);
                                ctx.properties.textView(R.id.textView2).setText(
                                    isRes ?
                                        getResources().getString(ctx.getModel().get("description").getIntValue()) :
                                        ctx.getModel().get("description").toString()
                                );

                                // Tapping anywhere on the row flips the checkbox. That fires the
                                // checkbox listener below, which saves.
                                ctx.properties.view(R.id.viewGroup1).setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        ctx.properties.checkBox(R.id.checkBox1).setChecked(
                                            !ctx.properties.checkBox(R.id.checkBox1).isChecked()
                                        );
                                    }
                                });
                                // The listener is detached while the stored value is applied, so
                                // restoring the state during binding does not write preferences.
                                // It is attached again right after.
                                ctx.properties.checkBox(R.id.checkBox1).setOnCheckedChangeListener(null);
                                ctx.properties.checkBox(R.id.checkBox1).setChecked(ctx.getModel().get("value").getBooleanValue());
                                ctx.properties.checkBox(R.id.checkBox1).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                                {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                                    {
                                        // The model is updated first, so saveSettings writes the
                                        // new value together with every other checkbox.
                                        ctx.getModel().put("value", isChecked);
                                        saveSettings();
                                    }
                                });
                                break;
                        }

                        // Clears a click listener a reused view may carry. A new one is set only
                        // when the model has an "action".
                        ctx.getView().setOnClickListener(null);
                        if(ctx.getModel().hasAll("action"))
                        {
                            ctx.getView().setOnClickListener((View.OnClickListener)ctx.getModel().get("action").getValue());
                        }
                        return ctx.getView();
                    }
                })
                .bind();
        }

        private DataChain[] getSettingsItems()
        {
            return settingsItems;
        }
        private void setSettingsItems(DataChain[] settingsItems)
        {
            this.settingsItems = settingsItems;
        }
    }

    /**
     * Background refresh of every stored employee. It runs only when the network, the Wi-Fi-only
     * setting, weekday hours and the time since the last run all allow it, and it posts a
     * notification for each employee whose import returned employers.
     */
    protected class AutoUpdate
    {
        private boolean shouldAutoUpdate()
        {
            boolean result = false;
            NetworkState networkState = new NetworkState();
            // Needs a connection. If the Wi-Fi-only setting is on, Wi-Fi must be the connection.
            // The local time must also be inside working hours.
            if(
                networkState.isConnected() &&
                    (
                        !getPreferences().getValue("settingsAutoUpdateWifi").asBoolean() ||
                        networkState.isWifiConnected()
                    ) && isWorkingHours()
                )
            {
                int timestamp = getFormatHelper().currentTimestamp();
                // lastAutoUpdateSync is in seconds. A run is due once autoUpdateIntervalHours hours have passed
                // since it, e.g. autoUpdateIntervalHours 3 and last sync 1000 means due from 11800.
                if(
                    getPreferences().getValue("lastAutoUpdateSync").asInt() +
                    (
                        AppConstants.autoUpdateIntervalHours * 60 * 60
                    ) <= timestamp
                )
                {
                    result = true;
                }
            }
            return result;
        }

        protected void runAutoUpdate()
        {
            if(shouldAutoUpdate())
            {
                // Runs synchronously on the thread that called runAutoUpdate, with one importer
                // shared by every employee.
                EmployeeVO[] employees = (EmployeeVO[])new EmployeeBD(new EmployeeVO()).getAll();
                FgtsImporter fgtsImporter = new FgtsImporter();
                for(EmployeeVO employee : employees)
                {
                    List<EmployerVO> employers = fgtsImporter.loadEmployers(employee);
                    // An employee is notified only when the importer's list for them is non-empty.
                    if(employers.size() != 0)
                    {
                        showNotification(employee);
                    }
                }
                // Recorded once after the loop, however many notifications were sent. An exception
                // inside the loop skips this, so the next check tries again.
                getPreferences().setValue("lastAutoUpdateSync", getFormatHelper().currentTimestamp());
            }
        }

        /**
         * Monday to Friday, hour 8 through 17 local time, which is 08:00 to 17:59. For example
         * Friday 17:30 is true, Monday 07:59 is false, and any Saturday is false.
         */
        private boolean isWorkingHours()
        {
            boolean result = true;
            Calendar calendar = Calendar.getInstance();
            int day = calendar.get(Calendar.DAY_OF_WEEK);
            if(day == Calendar.SUNDAY || day == Calendar.SATURDAY)
            {
                result = false;
            }
            else
            {
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                if (hour < 8 || hour > 17)
                {
                    result = false;
                }
            }
            return result;
        }

        public void showNotification(EmployeeVO employeeVO)
        {
            AppNotification notification = getNotification();
            // The employee id is both the notification id and the argument of the "employerList"
            // action, the same route and argument the list screens use to open that employee.
            notification.setId(employeeVO.get("id").getIntValue())
                .setSmallIcon(R.drawable.ic_notify)
                .setLargeIcon(R.drawable.ic_launcher)
                .setContent(
                    getResources().getString(R.string.notificationTitle),
                    StringUtils.toTitleCase(employeeVO.get("title").toString(), true)
                )
                .setTickerResource(R.string.notificationTicker)
                .addAction("employerList", employeeVO.get("id").getIntValue())
                .setWhenNow()
                .enableLight()
                .setColor(Color.parseColor("#01579B"))
            ;

            // Sound is added only when the notification-sound setting is on. Light is always on.
            if (getPreferences().getValue("settingsNotificationSound").asBoolean())
            {
                notification.enableSound();
            }

            notification.show();
        }
    }

    /**
     * Form that adds an employee from NIS and password. The menu item, the keyboard action on the
     * password field and the submit button all call the same submit.
     */
    protected class EmployeeAddScreen
    {
        protected void show()
        {
            setLayout(R.layout.screen_employee_form_add);
            getActionBar().setHomeAsUp(true).setTitle(R.string.employeeAddTitle);

            setBackListener(new BaseController.Callback()
            {
                @Override
                public void onBack(Object tag)
                {
                    Profile.getInstance().navigate("employeeList");
                }
            });
            // The submit action is the only item shown in the collapsed menu.
            getOptionsMenu().collapse().showItems(R.id.coreActionSubmit).addItem(R.id.coreActionSubmit, new MenuController.MenuItemListener()
            {
                @Override
                public void onItemSelected(Object tag, MenuItem item)
                {
                    submit();
                }
            }).invalidate();

            // Both groups open the multi-field registration form instead of this two-field form.
            layout.view(R.id.viewGroup1).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Profile.getInstance().navigate("employeeRegisterData");
                }
            });
            layout.view(R.id.viewGroup2).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Profile.getInstance().navigate("employeeRegisterData");
                }
            });

            layout.textView(R.id.editText1).requestFocus();


            // Any editor action on the password field submits. Returning true consumes the event.
            layout.editText(R.id.editText2).setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    submit();
                    return true;
                }
            });

            layout.button(R.id.coreButtonSubmit).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    submit();
                }
            });

            getKeyboard().hide();
        }

        private void submit()
        {
            if(!validateForm())
            {
                return;
            }
            // Only digits of the NIS are sent, so masks and spaces never reach the request. The
            // password is sent exactly as typed.
            final String nis = StringUtils.digitsOnly(layout.textView(R.id.editText1).getText().toString());
            final String password = layout.textView(R.id.editText2).getText().toString();

            // Start shows a progress dialog bound to the request. The background step turns the
            // credentials into an EmployeeVO. The complete listener hides progress and either
            // reports the error or opens the employee.
            new ApiRequest()
                .setStartListener(new ApiRequest.StartListener()
                {
                    @Override
                    public void onStart(Object tag, ApiRequest.ViewHolder event)
                    {
                        getProgress().setRequest(event.getRequest()).show();
                    }
                })
                .setBackgroundListener(new ApiRequest.BackgroundListener()
                {
                    @Override
                    public void onBackground(Object tag, ApiRequest.ResultBuilder event)
                    {
                        // Values come from the result view set by setResultView below, not from
                        // the layout, so the background step never touches views.
                        EmployeeVO employeeVO = EmployeeVO.fromCredentials(
                            event.getResultView().get("nis").toString(),
                            event.getResultView().get("password").toString()
                        );
                        // The background step hands the built employee to the complete listener,
                        // which receives both the error and the success results.
                        event.withPendingView(new DataChain()
                            .put("employee", employeeVO)
                        );
                    }
                })
                .setCompleteListener(new ApiRequest.CompleteListener()
                {
                    @Override
                    public void onComplete(Object tag, final ApiRequest.Result result)
                    {
                        getProgress().hide();
                        if(result.hasError())
                        {
                            result.getError().printStackTrace();
                            // A non-empty error message opens a dialog. An empty or missing one goes
                            // to a toast.
                            if(result.getError().getMessage() != null && result.getError().getMessage().length() > 0)
                            {
                                getDialogBuilder()
                                    .setContentLayout(R.layout.popup_register_invalid, new DialogBuilder.ContentListener()
                                    {
                                        @Override
                                        public void onContentReady(Object tag, DialogBuilder.ContentEvent event)
                                        {
                                            event.content
                                                .textView(R.id.textView1)
                                                .setText(result.getError().getMessage())
                                            ;
                                        }
                                    })
                                    .setTitle(R.string.errorMessageTitle)
                                    .addPositiveButton(new DialogBuilder.ButtonListener()
                                    {
                                        @Override
                                        public void onButtonClick(Object tag, DialogBuilder.ClickEvent event)
                                        {
                                        }
                                    })
                                    .show();
                            }
                            else
                            {
                                getToast().showMessage(result.getError().getMessage());
                            }
                        }
                        else
                        {
                            // The employee built in the background step is read back from the
                            // pending view, and its id selects the employer list to open.
                            EmployeeVO employeeVO = (EmployeeVO)result.getView().get("employee").getValueAsObject();
                            Profile.getInstance().navigate("employerList", employeeVO.get("id").getIntValue());
                            getToast().showMessage(R.string.employeeAdded);
                        }
                    }
                })
                .setCancelListener(new ApiRequest.CancelListener()
                {
                    @Override
                    public void onCancel(Object tag, ApiRequest.ViewHolder event)
                    {
                    }
                })
                .setResultView(new DataChain()
                    .put("nis", nis)
                    .put("password", password)
                )
                .execute();
        }
        /**
         * Checks run in order and stop at the first failure, which shows a toast and focuses that
         * field: empty NIS, NIS not 10 or 11 digits, empty password, then a password outside 6 to
         * 8 characters. For example "1234567890" with "abc123" passes.
         */
        private boolean validateForm()
        {
            boolean result = true;
            String nis = StringUtils.digitsOnly(layout.textView(R.id.editText1).getText().toString());
            if(nis.length() == 0)
            {
                result = false;
                getToast().showMessage(R.string.employeeNisEmptyError);
                layout.textView(R.id.editText1).requestFocus();
            }
            else if(nis.length() < 10 || nis.length() > 11)
            {
                result = false;
                getToast().showMessage(R.string.employeeNisInvalidError);
                layout.textView(R.id.editText1).requestFocus();
            }
            else
            {
                String password = layout.textView(R.id.editText2).getText().toString();
                if(password.length() == 0)
                {
                    result = false;
                    getToast().showMessage(R.string.employeePasswordEmptyError);
                    layout.textView(R.id.editText2).requestFocus();
                }
                else if(password.length() < 6 || password.length() > 8)
                {
                    result = false;
                    getToast().showMessage(R.string.employeePasswordInvalidError);
                    layout.textView(R.id.editText2).requestFocus();
                }
            }
            return result;
        }
    }

    /**
     * List of stored employees with tap-to-open, a per-row remove control, long-press
     * multi-selection with bulk remove, and a banner promoting another app.
     */
    protected class EmployeeListScreen
    {
        /**
         * Row models shared with the adapter. Selection lives in each row's "checked" flag, and
         * SelectionController indexes this array by adapter position.
         */
        private DataChain[] employeeRows;
        /**
         * Kept so SelectionController can notify the adapter after changing flags.
         */
        private ModelListAdapter listAdapter;
        /**
         * Package that showAd checks for and links to.
         */
        private String packageName;

        protected EmployeeListScreen()
        {
            setPackageName("com.garvinor.pis");
        }
        protected void show()
        {
            EmployeeBD employeeBD = new EmployeeBD(new EmployeeVO());
            // With no stored employees the empty layout is shown and nothing else is built.
            if(employeeBD.count() == 0)
            {
                showEmpty();
            }
            else
            {
                // A new controller on every show, together with rows rebuilt with checked set to
                // false, means a redraw always drops the selection.
                setSelection(new SelectionController());
                setLayout(R.layout.screen_employee_list);
                getActionBar().setHomeAsUp(true).setTitle(R.string.employeeListTitle);
                // The remove item is registered but hidden. enterSelectionMode shows it once a row
                // is checked.
                getOptionsMenu()
                    .expand()
                    .hideItems(
                        R.id.coreActionSubmit,
                        R.id.coreActionShare,
                        R.id.coreActionRefresh,
                        R.id.coreActionRemove
                    ).addItem(R.id.coreActionRemove, new MenuController.MenuItemListener()
                    {
                        @Override
                        public void onItemSelected(Object tag, MenuItem item)
                        {
                            getSelection().removeSelected(true);
                        }
                    })
                    .invalidate()
                ;

                setBackListener(new BaseController.Callback()
                {
                    @Override
                    public void onBack(Object tag)
                    {
                        // Back first clears a selection if there is one. Only a second back goes
                        // to the main screen.
                        if(getSelection().hasSelection())
                        {
                            getSelection().resetSelection();
                        }
                        else
                        {
                            Profile.getInstance().navigate("main");
                        }
                    }
                });
                layout.view(R.id.fab).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Profile.getInstance().navigate("employeeAdd");
                    }
                });
                buildList();
                showAd();

                // Opening the list dismisses the app's notification.
                getNotification().cancel();
            }
        }
        private void showAd()
        {
            // When the promoted package can be launched the banner is hidden. Otherwise a random
            // text is shown and a tap opens its store page.
            if(isPisInstalled())
            {
                layout.view(R.id.viewGroup2).setVisibility(View.GONE);
            }
            else
            {
                String[] pisAdText = getResources().getStringArray(R.array.pisAd);
                // nextInt requires the pisAd array to be non-empty. The index falls in 0 to
                // length-1.
                int randomPosition = new Random().nextInt(pisAdText.length);
                layout.textView(R.id.textView1).setText(pisAdText[randomPosition]);
                layout.view(R.id.viewGroup2).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        getAppContext().openMarket(getPackageName());
                    }
                });
            }
        }
        private boolean isAppInstalled(String packageName)
        {
            Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
            return (intent != null);
        }
        private boolean isPisInstalled()
        {
            return isAppInstalled(getPackageName());
        }
        /**
         * Empty state: a blank title, the list actions hidden, the add button, and back going to
         * main.
         */
        protected void showEmpty()
        {
            setLayout(R.layout.screen_employee_list_empty);
            getActionBar().setTitle("");

            getOptionsMenu().expand().
                hideItems(
                    R.id.coreActionSubmit,
                    R.id.coreActionShare,
                    R.id.coreActionRefresh,
                    R.id.coreActionRemove
                ).
                invalidate()
            ;

            layout.view(R.id.fab).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Profile.getInstance().navigate("employeeAdd");
                }
            });
            setBackListener(new BaseController.Callback()
            {
                @Override
                public void onBack(Object tag)
                {
                    Profile.getInstance().navigate("main");
                }
            });
        }
        /**
         * With confirm true it only opens a dialog, whose confirm button calls this method again
         * with false to delete.
         */
        private void removeEmployee(final int id, boolean confirm)
        {
            if(confirm)
            {
                getConfirmDialog()
                    .setMessageRes(R.string.removeConfirmAdditional)
                    .setConfirmListener(new ConfirmDialog.ConfirmListener()
                    {
                        @Override
                        public void onConfirm(Object tag, DialogInterface dialog, int which)
                        {
                            removeEmployee(id, false);
                        }
                    })
                    .show();
            }
            else
            {
                // Deletes by id alone, then redraws so the list is rebuilt from storage.
                new EmployeeBD(new EmployeeVO().withField("id", id)).delete();
                getToast().showMessage(R.string.removeOk);
                Profile.getInstance().redraw();
            }
        }

        private void buildList()
        {
            EmployeeBD employeeBD = new EmployeeBD(new EmployeeVO());
            List<DataChain> employeeList = new ArrayList<>();
            // Most recently opened employees come first, by timeLastOn descending.
            for(Record record : employeeBD.query(
                new OrderByClause().orderBy("timeLastOn", OrderByClause.SortDirection.DESC)
            ).getTypedRecords())
            {
                // merge copies the stored record's fields into the row, and "checked" starts
                // false.
                employeeList.add(new DataChain()
                    .merge(record)
                    .put("checked", false)
                );
            }
            // toArray copies references, so this array and the adapter's list hold the same
            // DataChain objects in the same order.
            setEmployeeRows(employeeList.toArray(new DataChain[employeeList.size()]));
            // A boolean resource decides whether rows alternate colours.
            boolean stripe = getResources().getBoolean(R.bool.employeeListAlternateBackground);

            ModelListAdapter modelListAdapter = new ModelListAdapter(R.id.listView1)
                .setItems(employeeList)
                .setViewListener(R.layout.component_employee_item, new ViewFactory()
                {
                    @Override
                    public View createView(Object tag, final ViewContext ctx)
                    {
                        ctx.properties.textView(R.id.textView1).setText(ctx.getModel().get("title").toString());
                        ctx.properties.textView(R.id.textView2)
                            .setText(getFormatHelper().formatNis(ctx.getModel().get("nis").toString()));
                        ctx.properties.textView(R.id.textView3)
                            .setText(getFormatHelper().formatTimeAgo(ctx.getModel().get("timeLastOn").getIntValue()));

                        // Wires the row checkbox and long press to the selection state.
                        getSelection().bindRow(ctx);

                        // The row's own remove control always asks for confirmation first.
                        ctx.properties.view(R.id.viewGroup1)
                            .setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    removeEmployee(ctx.getModel().get("id").getIntValue(), true);
                                }
                            });
                        if (stripe)
                        {
                            getFormatHelper().applyRowColor(ctx.getView(), ctx.getPosition());
                        }
                        // A row tap opens that employee's employer list by id.
                        ctx.getView().setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                Profile.getInstance().navigate("employerList", ctx.getModel().get("id").getIntValue());
                            }
                        });
                        return ctx.getView();
                    }
                })
            ;
            // Stored before bind so refreshSelectionState can reach the adapter from any row
            // callback.
            setListAdapter(modelListAdapter);
            modelListAdapter
                .bind();
        }

        private SelectionController selection;
        private SelectionController getSelection()
        {
            return selection;
        }
        private void setSelection(SelectionController selection)
        {
            this.selection = selection;
        }

        /**
         * Multi-selection over employeeRows. Every change to a "checked" flag goes through
         * refreshSelectionState, which rebinds the rows and then turns selection mode on or off to
         * match.
         */
        private class SelectionController
        {
            protected void enterSelectionMode()
            {
                // Shows the remove action and the select-all bar, and uses the count of checked
                // rows as the title.
                getOptionsMenu().showItems(R.id.coreActionRemove).invalidate();
                layout.view(R.id.viewGroup1).setVisibility(View.VISIBLE);
                getActionBar().setTitle(String.valueOf(countSelected()));

                CheckBox selectAll = layout.withRootId(R.id.viewGroup1).checkBox(R.id.checkBox1);
                // Detached while the box is synced with allSelected, so setting it here does not
                // run selectAll or clearSelection.
                selectAll.setOnCheckedChangeListener(null);
                selectAll.setChecked(allSelected());
                selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // Checking selects every row. Unchecking clears all, which also leaves
                        // selection mode because hasSelection becomes false.
                        if(isChecked)
                        {
                            selectAll();
                        }
                        else
                        {
                            clearSelection();
                        }
                        refreshSelectionState();
                    }
                });
            }
            protected void removeSelected(boolean confirm)
            {
                // Does nothing when no row is checked. Otherwise it confirms, then deletes on the
                // second call with confirm false.
                if(hasSelection())
                {
                    if(confirm)
                    {
                        getConfirmDialog()
                            .setMessageRes(R.string.removeConfirm)
                            .setConfirmListener(new ConfirmDialog.ConfirmListener()
                            {
                                @Override
                                public void onConfirm(Object tag, DialogInterface dialog, int which)
                                {
                                    removeSelected(false);
                                }
                            })
                            .show();
                    }
                    else
                    {
                        // Deletes each checked row by id. The redraw then rebuilds the list and a
                        // fresh controller.
                        for(DataChain dataChain : getEmployeeRows())
                        {
                            if(dataChain.get("checked").getBooleanValue())
                            {
                                EmployeeVO employeeVO = new EmployeeVO().withField("id", dataChain.get("id").getIntValue());
                                new EmployeeBD(employeeVO).delete();
                            }
                        }

                        getToast().showMessage(R.string.removeOk);
                        Profile.getInstance().redraw();
                    }
                }
            }
            protected void exitSelectionMode()
            {
                getOptionsMenu().hideItems(R.id.coreActionRemove).invalidate();
                layout.view(R.id.viewGroup1).setVisibility(View.GONE);
                // Restores the normal title replaced by the selection count.
                getActionBar().setTitle(R.string.employeeListTitle);
            }
            protected int countSelected()
            {
                int selectCount = 0;
                for (DataChain dataChain : getEmployeeRows())
                {
                    if(dataChain.get("checked").getBooleanValue())
                    {
                        selectCount++;
                    }
                }
                return selectCount;
            }
            private boolean allSelected()
            {
                // For example three rows with three checked is true. An empty array would also
                // give true, but show never builds the list with zero employees.
                return countSelected() == getEmployeeRows().length;
            }
            protected void clearSelection()
            {
                for (DataChain dataChain : getEmployeeRows())
                {
                    dataChain.put("checked", false);
                }
            }
            protected void selectAll()
            {
                for (DataChain dataChain : getEmployeeRows())
                {
                    dataChain.put("checked", true);
                }
            }
            protected void resetSelection()
            {
                clearSelection();
                refreshSelectionState();
            }
            protected boolean hasSelection()
            {
                return countSelected() > 0;
            }
            protected void refreshSelectionState()
            {
                // Notifying the adapter rebinds the visible rows, so bindRow shows or hides every
                // checkbox according to the new selection.
                getListAdapter().notifyDataSetChanged();
                if(hasSelection())
                {
                    enterSelectionMode();
                }
                else
                {
                    exitSelectionMode();
                }
            }
            private void bindRow(final ViewContext ctx)
            {
                // Checkboxes appear on every row as soon as any row is checked, and vanish when
                // none is.
                ctx.properties.view(R.id.checkBox1).setVisibility(getSelection().hasSelection() ? View.VISIBLE : View.GONE);
                // Detached while the stored flag is applied, so binding a row does not select or
                // deselect it.
                ctx.properties.checkBox(R.id.checkBox1).setOnCheckedChangeListener(null);
                ctx.properties.checkBox(R.id.checkBox1).setChecked(ctx.getModel().get("checked").getBooleanValue());
                ctx.properties.checkBox(R.id.checkBox1).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        if(isChecked)
                        {
                            // The adapter position doubles as the index into employeeRows, which
                            // holds because both share one order.
                            getSelection().selectItem(ctx.getPosition());
                        }
                        else
                        {
                            getSelection().deselectItem(ctx.getPosition());
                        }
                    }
                });
                // A long press checks the row and, through refreshSelectionState, enters selection
                // mode.
                ctx.getView().setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        getSelection().selectItem(ctx.getPosition());
                        return true;
                    }
                });
            }
            protected void selectItem(int which)
            {
                getEmployeeRows()[which].put("checked", true);
                refreshSelectionState();
            }
            protected void deselectItem(int which)
            {
                getEmployeeRows()[which].put("checked", false);
                refreshSelectionState();
            }
        }

        private DataChain[] getEmployeeRows()
        {
            return employeeRows;
        }
        private void setEmployeeRows(DataChain[] employeeRows)
        {
            this.employeeRows = employeeRows;
        }

        private ModelListAdapter getListAdapter() {
            return listAdapter;
        }

        private void setListAdapter(ModelListAdapter listAdapter) {
            this.listAdapter = listAdapter;
        }

        private String getPackageName() {
            return packageName;
        }

        private void setPackageName(String packageName) {
            this.packageName = packageName;
        }
    }

    /**
     * Registration form of nine personal fields. It is checked locally, then by
     * FgtsImporter.getRegistrationErrors in the background, and on success the fields are handed
     * to the password screen.
     */
    protected class EmployeeRegisterDataScreen
    {
        protected void show()
        {
            setLayout(R.layout.screen_employee_register_form_data);
            getActionBar().setTitle(R.string.newPassword).setHomeAsUp(true);
            getOptionsMenu().collapse().showItems(R.id.coreActionSubmit).addItem(R.id.coreActionSubmit, new MenuController.MenuItemListener()
            {
                @Override
                public void onItemSelected(Object tag, MenuItem item)
                {
                    submit();
                }
            }).showItems();

            setBackListener(new BaseController.Callback()
            {
                @Override
                public void onBack(Object tag)
                {
                    Profile.getInstance().navigate("employeeList");
                }
            });

            layout.textView(R.id.editText1).requestFocus();
            // The keyboard action on the last field submits.
            layout.editText(R.id.editText9).setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    submit();
                    return true;
                }
            });
            // Masks the birthday field, editText5, which submit stores under "birthday". Each
            // change is reformatted as a date value.
            new DateMaskWatcher(R.id.editText5).setFormatter(new DateMaskWatcher.TextFormatter()
            {
                @Override
                public String format(Object tag, DateMaskWatcher.TextChangeEvent event)
                {
                    return event.toDateValue().getFormatted();
                }
            }).attach();
            layout.button(R.id.coreButtonSubmit).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    submit();
                }
            });

            getKeyboard().hide();

            // Shown on each visit until the user ticks the checkbox in the dialog.
            showWarningOnce();
        }
        private void showWarningOnce()
        {
            if(!getPreferences().getValue("registerWarningDisable").asBoolean())
            {
                getDialogBuilder()
                    .setTitle(R.string.warningTitle)
                    .setContentLayout(R.layout.popup_register_warning, new DialogBuilder.ContentListener()
                    {
                        @Override
                        public void onContentReady(Object tag, DialogBuilder.ContentEvent event)
                        {
                            // The preference follows the checkbox on each toggle, so unticking
                            // before closing keeps the warning on.
                            event.content.checkBox(R.id.checkBox1).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                            {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                                {
                                    getPreferences().setValue(
                                        "registerWarningDisable",
                                        isChecked
                                    );
                                }
                            });
                        }
                    })
                    .addPositiveButton(R.string.warningOk, new DialogBuilder.ButtonListener()
                    {
                        @Override
                        public void onButtonClick(Object tag, DialogBuilder.ClickEvent event)
                        {
                        }
                    })
                    .show();
            }
        }
        private void submit()
        {
            if(!validateFields())
            {
                return;
            }
            // Field texts are taken as typed. Unlike the add form, the NIS is not reduced to
            // digits here.
            DataChain formFields = new DataChain();
            formFields.put("nis", layout.textView(R.id.editText1).getText().toString())
                .put("name", layout.textView(R.id.editText2).getText().toString())
                .put("father", layout.textView(R.id.editText3).getText().toString())
                .put("mother", layout.textView(R.id.editText4).getText().toString())
                .put("birthday", layout.textView(R.id.editText5).getText().toString())
                .put("city", layout.textView(R.id.editText6).getText().toString())
                .put("cpf", layout.textView(R.id.editText7).getText().toString())
                .put("rg", layout.textView(R.id.editText8).getText().toString())
                .put("voterRegistration", layout.textView(R.id.editText9).getText().toString())
            ;

            new ApiRequest()
                .setStartListener(new ApiRequest.StartListener()
                {
                    @Override
                    public void onStart(Object tag, ApiRequest.ViewHolder event)
                    {
                        getProgress().setRequest(event.getRequest()).show();
                    }
                })
                .setBackgroundListener(new ApiRequest.BackgroundListener()
                {
                    @Override
                    public void onBackground(Object tag, ApiRequest.ResultBuilder event)
                    {
                        FgtsImporter fgtsImporter = new FgtsImporter();
                        // The importer returns a list of messages, and an empty list means the
                        // data is valid.
                        List<String> errorList = fgtsImporter.getRegistrationErrors(event.getResultView());
                        boolean isValid = (errorList.size() == 0);
                        event.withPendingView(new DataChain()
                            .put("isValid", isValid)
                            .put("invalidList", errorList)
                        );
                    }
                })
                .setCompleteListener(new ApiRequest.CompleteListener()
                {
                    @Override
                    public void onComplete(Object tag, final ApiRequest.Result result)
                    {
                        getProgress().hide();
                        if(result.hasError())
                        {
                            // A failed request shows its error message in the same invalid-data
                            // dialog used for validation errors.
                            getDialogBuilder()
                                .setContentLayout(R.layout.popup_register_invalid, new DialogBuilder.ContentListener()
                                {
                                    @Override
                                    public void onContentReady(Object tag, DialogBuilder.ContentEvent event)
                                    {
                                        event.content
                                            .textView(R.id.textView1)
                                            .setText(result.getError().getMessage());
                                    }
                                })
                                .addPositiveButton(new DialogBuilder.ButtonListener()
                                {
                                    @Override
                                    public void onButtonClick(Object tag, DialogBuilder.ClickEvent event)
                                    {

                                    }
                                })
                                .show();
                            if(result.getError().getMessage() != null && result.getError().getMessage().contains("index"))
                            {
                                List<String> errorLog = new ArrayList<>();
                                errorLog.add(result.getError().getMessage());
                                errorLog.add("=");
                                errorLog.add("=");
                                for(Field f : result.getResultView().getFields())
                                {
                                    errorLog.add(f.getName() + "=" + f.getValue());
                                }
                            }
                            result.getError().printStackTrace();
                        }
                        else
                        {
                            // Invalid data lists every message, separated by a blank line, inside
                            // the errorRegisterFields text. A Help button leads to the help
                            // screen.
                            if(!result.getView().get("isValid").getBooleanValue())
                            {
                                final String invalidFields = TextUtils.join(
                                    "\n\n",
                                    (List)(result.getView().get("invalidList").getValueAsObject())
                                );
                                getDialogBuilder()
                                    .setContentLayout(R.layout.popup_register_invalid, new DialogBuilder.ContentListener()
                                    {
                                        @Override
                                        public void onContentReady(Object tag, DialogBuilder.ContentEvent event)
                                        {
                                            event.content
                                                .textView(R.id.textView1)
                                                .setText(getResources().getString(R.string.errorRegisterFields, invalidFields));
                                        }
                                    })
                                    .addNeutralButton(
                                        getResources().getString(R.string.helpTitle),
                                        new DialogBuilder.ButtonListener()
                                        {
                                            @Override
                                            public void onButtonClick(Object tag, DialogBuilder.ClickEvent event)
                                            {
                                                Profile.getInstance().navigate("helpView");
                                            }
                                        }
                                    )
                                    .addPositiveButton(new DialogBuilder.ButtonListener()
                                    {
                                        @Override
                                        public void onButtonClick(Object tag, DialogBuilder.ClickEvent event)
                                        {
                                        }
                                    })
                                    .show()
                                ;
                            }
                            else
                            {
                                // Valid data navigates with the request's result view, which
                                // setResultView filled with formFields, as the argument for the
                                // password screen.
                                Profile.getInstance().navigate(
                                    "employeeRegisterPassword",
                                    result.getResultView()
                                );
                            }
                        }
                    }
                })
                .setResultView(formFields)
                .execute()
            ;
        }
        /**
         * The NIS must have 10 or 11 digits. After that every one of the nine fields, NIS
         * included, needs at least 3 characters; for example a city of "Rio" passes and "SP"
         * fails. The first short field gets the toast and focus.
         */
        private boolean validateFields()
        {
            boolean result = false;

            String nis = StringUtils.digitsOnly(layout.textView(R.id.editText1).getText().toString());

            if(nis.length() == 0)
            {
                getToast().showMessage(R.string.employeeNisEmptyError);
                layout.textView(R.id.editText1).requestFocus();
            }
            else if(nis.length() < 10 || nis.length() > 11)
            {
                getToast().showMessage(R.string.employeeNisInvalidError);
                layout.textView(R.id.editText1).requestFocus();
            }
            else
            {
                result = true;
                // Listed in form order, so focus lands on the topmost short field.
                int[] allInputTextBoxes = new int[]{
                    R.id.editText1, R.id.editText2, R.id.editText3, R.id.editText4, R.id.editText5,
                    R.id.editText6, R.id.editText7, R.id.editText8, R.id.editText9
                };
                for(int id : allInputTextBoxes)
                {
                    if(layout.textView(id).getText().toString().length() < 3)
                    {
                        result = false;
                        getToast().showMessage(R.string.errorFillAllFields);
                        layout.textView(id).requestFocus();
                        break;
                    }
                }
            }
            return result;
        }
    }

    /**
     * Second registration step. It takes the registration data set by setEmployee, asks for a
     * password twice, and imports the employee through FgtsImporter.
     */
    protected class EmployeeRegisterPasswordScreen
    {
        /**
         * Registration fields from the data screen. show reads its "nis", so it must be set before
         * show runs.
         */
        private DataChain employee;
        /**
         * Copied from the field in submit, so the background step reads a String rather than a
         * view.
         */
        private String password;

        protected void show()
        {
            setLayout(R.layout.screen_employee_register_form_password);
            getActionBar().setTitle("").setHomeAsUp(true);
            getOptionsMenu()
                .collapse()
                .showItems(R.id.coreActionSubmit)
                .addItem(R.id.coreActionSubmit, new MenuController.MenuItemListener()
                {
                    @Override
                    public void onItemSelected(Object tag, MenuItem item)
                    {
                        submit();
                    }
                })
                .showItems()
            ;
            setBackListener(new BaseController.Callback() {
                @Override
                public void onBack(Object tag)
                {
                    Profile.getInstance().navigate("employeeRegisterData");
                }
            });

            // Shows the NIS from the registration data, punctuated by formatNis.
            layout.textView(R.id.editText1).setText(
                getFormatHelper().formatNis(getEmployee().get("nis").toString())
            );
            layout.textView(R.id.editText2).requestFocus();


            layout.editText(R.id.editText3).setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    submit();
                    return true;
                }
            });

            layout.button(R.id.coreButtonSubmit).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    submit();
                }
            });

            getKeyboard().hide();
        }

        private void submit()
        {
            if(!validateFields())
            {
                return;
            }
            // Must run before execute, because the background step reads the password through
            // getPassword.
            setPassword(layout.textView(R.id.editText2).getText().toString());

            new ApiRequest()
                .setStartListener(new ApiRequest.StartListener()
                {
                    @Override
                    public void onStart(Object tag, ApiRequest.ViewHolder event)
                    {
                        getProgress().setRequest(event.getRequest()).show();
                    }
                })
                .setBackgroundListener(new ApiRequest.BackgroundListener()
                {
                    @Override
                    public void onBackground(Object tag, ApiRequest.ResultBuilder event)
                    {
                        FgtsImporter fgtsImporter = new FgtsImporter();
                        // Combines the stored registration fields with the chosen password. The
                        // resulting EmployeeVO is passed on to the complete listener.
                        EmployeeVO employee = fgtsImporter.importEmployee(
                            getEmployee(),
                            getPassword()
                        );
                        event.withPendingView(new DataChain()
                            .put("employee", employee)
                        );
                    }
                })
                .setCompleteListener(new ApiRequest.CompleteListener()
                {
                    @Override
                    public void onComplete(Object tag, final ApiRequest.Result result)
                    {
                        getProgress().hide();
                        if(result.hasError())
                        {
                            result.getError().printStackTrace();
                            if(result.getError().getMessage() != null && result.getError().getMessage().length() > 0)
                            {
                                getDialogBuilder()
                                    .setContentLayout(R.layout.popup_register_invalid, new DialogBuilder.ContentListener()
                                    {
                                        @Override
                                        public void onContentReady(Object tag, DialogBuilder.ContentEvent event)
                                        {
                                            event.content
                                                .textView(R.id.textView1)
                                                .setText(result.getError().getMessage())
                                            ;
                                        }
                                    })
                                    .setTitle(R.string.errorMessageTitle)
                                    .addPositiveButton(new DialogBuilder.ButtonListener()
                                    {
                                        @Override
                                        public void onButtonClick(Object tag, DialogBuilder.ClickEvent event)
                                        {
                                        }
                                    })
                                    .show();
                            }
                            else
                            {
                                getToast().showMessage(result.getError().getMessage());
                            }
                        }
                        else
                        {
                            // Success ends the same way as the add form: open the employee's
                            // employer list and confirm with a toast.
                            EmployeeVO employeeVO = (EmployeeVO)result.getView().get("employee").getValueAsObject();
                            Profile.getInstance().navigate("employerList", employeeVO.get("id").getIntValue());
                            getToast().showMessage(R.string.employeeAdded);
                        }
                    }
                })
                .execute()
            ;
        }
        /**
         * Checks in order and stops at the first failure: empty password, a length outside 6 to 8,
         * an empty confirmation, then a mismatch. For example "abc123" confirmed as "abc124" fails
         * on the mismatch.
         */
        private boolean validateFields()
        {
            boolean result = false;
            String password = layout.textView(R.id.editText2).getText().toString();
            if(password.length() == 0)
            {
                getToast().showMessage(R.string.employeePasswordEmptyError);
                layout.textView(R.id.editText2).requestFocus();
            }
            else if(password.length() < 6 || password.length() > 8)
            {
                getToast().showMessage(R.string.employeePasswordInvalidError);
                layout.textView(R.id.editText2).requestFocus();
            }
            else if (layout.textView(R.id.editText3).getText().toString().length() == 0)
            {
                getToast().showMessage(R.string.employeeConfirmPasswordEmptyError);
                layout.textView(R.id.editText3).requestFocus();
            }
            else if(!layout.textView(R.id.editText2).getText().toString()
                .equals(layout.textView(R.id.editText3).getText().toString()))
            {
                // On mismatch, focus goes back to the first password field.
                layout.textView(R.id.editText2).requestFocus();
                getToast().showMessage(R.string.employeeConfirmPasswordInvalidError);
            }
            else
            {
                result = true;
            }

            return result;
        }

        private DataChain getEmployee()
        {
            return employee;
        }
        protected EmployeeRegisterPasswordScreen setEmployee(DataChain employee)
        {
            this.employee = employee;
            return this;
        }

        private String getPassword()
        {
            return password;
        }
        private void setPassword(String password)
        {
            this.password = password;
        }
    }

    /**
     * One employee's employers: a header with name, NIS and balance, a table of employers, manual
     * and stale-data sync, and text or screenshot sharing.
     */
    protected class EmployerListScreen
    {
        /**
         * Set by loadEmployee. buildScreen reads it throughout, so it must be loaded before show.
         */
        private EmployeeVO employee;

        public void show()
        {
            buildScreen();
        }

        private void buildScreen()
        {
            setLayout(R.layout.screen_employer_list);
            // The subtitle is the relative time since the employee's timeUpdate, lower-cased,
            // inside the lastSync text.
            getActionBar()
                .setHomeAsUp(true)
                .setTitleAndSubtitle(
                    R.string.employerListTitle,
                    getResources()
                        .getString(
                            R.string.lastSync,
                            getFormatHelper()
                                .formatTimeAgo(getEmployee().get("timeUpdate").getIntValue())
                                .toLowerCase(Locale.getDefault())
                        )
                );
            getOptionsMenu().expand()
                .hideItems(
                    R.id.coreActionSubmit,
                    R.id.coreActionRemove
                )
                .addItem(R.id.coreActionShare, new MenuController.MenuItemListener()
                {
                    @Override
                    public void onItemSelected(Object tag, MenuItem item)
                    {
                        requestShare();
                    }
                })
                .addItem(R.id.coreActionRefresh, new MenuController.MenuItemListener()
                {
                    @Override
                    public void onItemSelected(Object tag, MenuItem item)
                    {
                        syncEmployers();
                    }
                })
                .invalidate()
            ;

            setBackListener(new BaseController.Callback()
            {
                @Override
                public void onBack(Object tag)
                {
                    Profile.getInstance().navigate("employeeList");
                }
            });

            // Header and table are built from stored data first. The visit is then recorded, and
            // only after that may refreshIfStale start a sync whose completion redraws.
            bindEmployeeHeader();
            buildEmployerList();

            // Passes the employee id to updateLastOn. The employee list orders by the timeLastOn
            // field.
            EmployeeVO.updateLastOn(getEmployee().get("id").getIntValue());

            refreshIfStale();
        }

        private void refreshIfStale()
        {
            NetworkState networkState = new NetworkState();
            // Unlike the background update, this check ignores the Wi-Fi-only setting. It needs
            // only a connection and working hours.
            if(networkState.isConnected() && getAutoUpdate().isWorkingHours())
            {
                int timestamp = getFormatHelper().currentTimestamp();
                // With hoursPerDay H and a timeUpdate of T seconds, a sync starts once the current
                // time reaches T + H*3600.
                if(
                    getEmployee().get("timeUpdate").getIntValue() +
                    (
                        AppConstants.hoursPerDay * 60 * 60
                    ) <= timestamp
                )
                {
                    syncEmployers();
                }
            }
        }
        private void syncEmployers()
        {
            new ApiRequest()
                .setStartListener(new ApiRequest.StartListener()
                {
                    @Override
                    public void onStart(Object tag, ApiRequest.ViewHolder event)
                    {
                        getProgress().setRequest(event.getRequest()).show();
                    }
                })
                .setBackgroundListener(new ApiRequest.BackgroundListener()
                {
                    @Override
                    public void onBackground(Object tag, ApiRequest.ResultBuilder event)
                    {
                        FgtsImporter fgtsImporter = new FgtsImporter();
                        List<EmployerVO> loadedEmployers = fgtsImporter.loadEmployers(getEmployee());
                        // Only the count crosses to the complete listener. buildEmployerList reads
                        // employers from EmployerBD, not from this result.
                        event.withPendingView(new DataChain().put("total", loadedEmployers.size()));
                    }
                })
                .setCompleteListener(new ApiRequest.CompleteListener()
                {
                    @Override
                    public void onComplete(Object tag, ApiRequest.Result event)
                    {
                        getProgress().hide();
                        if(event.hasError())
                        {
                            event.getError().printStackTrace();
                            getToast().showMessage(event.getError().getMessage());
                        }
                        else
                        {
                            int total = event.getView().get("total").getIntValue();

                            String message;
                            // Zero gets its own text. Any other total picks the plural form for
                            // that count and formats the count into it.
                            switch (total)
                            {
                                case 0:
                                    message = getResources().getString(R.string.updateCompanyNone);
                                    break;
                                default:
                                    message = getResources().getQuantityString(R.plurals.updateCompanyPlural, total, total);
                                    break;
                            }

                            getToast().showMessage(message);

                            Profile.getInstance().redraw();
                        }
                    }
                })
                .execute();
        }

        private void bindEmployeeHeader()
        {
            // The header layout is inflated and attached inside viewGroup1. The ViewFinder is
            // rooted there, so the lookups reach only header views.
            getActivity()
                .getLayoutInflater()
                .inflate(R.layout.fragment_employee_balance, layout.viewGroup(R.id.viewGroup1));

            ViewFinder headerView = new ViewFinder().
                withRoot(layout.viewGroup(R.id.viewGroup1)).
                setRetainRoot(true)
            ;
            headerView.textView(R.id.textView1).setText(getEmployee().get("title").toString());
            headerView.textView(R.id.textView2).setText(
                getFormatHelper().formatNis(getEmployee().get("nis").toString())
            );
            headerView.textView(R.id.textView3).setText(
                getEmployee().get("balance").toString()
            );

            // For a zero balance the viewGroup3 section of the header is hidden.
            if(getEmployee().isZeroBalance())
            {
                headerView.view(R.id.viewGroup3).setVisibility(View.GONE);
            }
        }

        private void buildEmployerList()
        {
            List<DataChain> companyList = new ArrayList<>();
            // Employers of this employee, with the accountStatus order ascending first, then
            // newest admission first.
            for(Record employer : new EmployerBD(new EmployerVO()).queryWhere(
                    new QueryBuilder().appendCondition(new Field("employeeId", getEmployee().get("id"))),
                    new OrderByClause()
                        .orderBy("accountStatus", OrderByClause.SortDirection.ASC)
                        .orderBy("admissionTime", OrderByClause.SortDirection.DESC)
                ).getTypedRecords()
                )
            {
                companyList.add(new DataChain()
                    .merge(employer)
                );
            }

            // The empty notice in viewGroup2 shows only when the employee has no employers.
            layout.view(R.id.viewGroup2).setVisibility(companyList.size() != 0 ? View.GONE : View.VISIBLE);

            final boolean stripe = getResources().getBoolean(R.bool.employerListAlternateBackground);

            new TableBuilder(R.id.tableLayout1)
                .setModelList(companyList)
                .configure(TableBuilder.BuildMode.ROW, R.layout.component_employer_item, new ViewFactory()
                {
                    @Override
                    public View createView(Object tag, final ViewContext ctx)
                    {
                        ctx.properties.textView(R.id.textView1).setText(ctx.getModel().get("title").toString());
                        ctx.properties.textView(R.id.textView2).setText(
                            getFormatHelper().formatStatus(ctx.getModel().get("accountStatus").toString())
                        );
                        ctx.properties.textView(R.id.textView3).setText(ctx.getModel().get("admissionDate").toString());

                        String lastActivity = "";
                        try
                        {
                            // Takes the first line of the history and the text before its first
                            // semicolon, for example "d1;desc;v1\nd2;..." gives "d1". Any
                            // exception leaves the cell empty.
                            lastActivity = ctx.getModel().get("history").toString().split("\n")[0].split(";")[0];
                        }
                        catch(Exception e)
                        {
                        }


                        ctx.properties.textView(R.id.textView6).setText(lastActivity);

                        ctx.properties.textView(R.id.textView4).setText(ctx.getModel().get("balance").toString());
                        // The pendency count picks its plural text, and its row is hidden when the
                        // count is 0.
                        ctx.properties.textView(R.id.textView5).setText(getResources().getQuantityString(
                            R.plurals.pendencyPlural,
                            ctx.getModel().get("totalPendencies").getIntValue(),
                            ctx.getModel().get("totalPendencies").getIntValue()
                        ));

                        ctx.properties.view(R.id.viewGroup1).setVisibility(
                            ctx.getModel().get("totalPendencies").getIntValue() > 0 ? View.VISIBLE : View.GONE
                        );

                        // Must follow the setText above, since the colour is chosen from the
                        // displayed status label.
                        getFormatHelper().applyStatusColor(ctx.properties.textView(R.id.textView2));

                        ctx.getView().setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                try
                                {
                                    // The shared EmployerViewScreen is reset to the history tab,
                                    // so an employer always opens on history regardless of the tab
                                    // last viewed.
                                    getEmployerView().setTab(EmployerVO.Tab.HISTORY);
                                    Profile.getInstance().navigate("employerView", ctx.getModel().get("id").getIntValue());
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });

                        if (stripe)
                        {
                            getFormatHelper().applyRowColor(ctx.getView(), ctx.getPosition());
                        }

                        return ctx.getView();
                    }
                }).build();
        }

        /**
         * Offers two choices: a text summary or a screenshot of the whole scrolled list.
         */
        private void requestShare()
        {
            getShareHelper().showShareOptions(new ActionCallback()
            {
                @Override
                public void onAction()
                {
                    shareSummary();
                }
            }, new ActionCallback()
            {
                @Override
                public void onAction()
                {
                    shareWithFullScroll();
                }
            });
        }
        private void shareSummary()
        {
            List<String> companyList = new ArrayList<>();
            // Repeats the table's query and order, so the shared text lists employers in the same
            // order as the screen.
            for(Record employer : new EmployerBD(new EmployerVO()).queryWhere(
                    new QueryBuilder().appendCondition(new Field("employeeId", getEmployee().get("id"))),
                    new OrderByClause()
                        .orderBy("accountStatus", OrderByClause.SortDirection.ASC)
                        .orderBy("admissionTime", OrderByClause.SortDirection.DESC)
                ).getTypedRecords()
                )
            {
                StringBuilder company = new StringBuilder();
                company.append(employer.get("title").toString()).append("\n")
                    .append(getResources().getString(R.string.accountStatus)).append(": ")
                    .append(getFormatHelper().formatStatus(employer.get("accountStatus").toString())).append("\n")
                    .append(getResources().getString(R.string.admissionDate)).append(": ")
                    .append(employer.get("admissionDate").toString()).append("\n")
                    .append(getResources().getString(R.string.balance)).append(": ")
                    .append(employer.get("balance").toString())
                ;
                companyList.add(company.toString());
            }

            StringBuilder builder = new StringBuilder();

            ViewFinder headerView = new ViewFinder().
                withRoot(layout.viewGroup(R.id.viewGroup1)).
                setRetainRoot(true)
                ;
            // Header values are read from the displayed views, so the shared NIS carries the same
            // punctuation as the screen.
            builder.append(headerView.textView(R.id.textView1).getText().toString()).append("\n")
                .append(getResources().getString(R.string.pisPasep)).append(": ")
                .append(headerView.textView(R.id.textView2).getText().toString()).append("\n")
                .append(getResources().getString(R.string.totalBalance)).append(": ")
                .append(headerView.textView(R.id.textView3).getText().toString()).append("\n")
                .append("\n")
                .append(TextUtils.join("\n\n", companyList))
            ;

            getShareHelper().shareTextWithTitle(builder.toString(), R.string.employerListShareTitle);
        }
        private void shareWithFullScroll()
        {
            View rootView = layout.view(R.id.coreViewGroupRoot);
            // The root view's parent is cast to ScrollView. Its fillViewport is turned off while
            // the screenshot is taken, then restored to the value read here.
            final boolean currentState = ((ScrollView)rootView.getParent()).isFillViewport();
            getShareHelper().shareLayout(new ScreenshotSharer.StartListener()
            {
                @Override
                public void onStart(Object tag, ScreenshotSharer.StartEvent event)
                {
                    ((ScrollView)event.content.view(R.id.coreViewGroupRoot).getParent())
                        .setFillViewport(false);
                }
            }, new ScreenshotSharer.EndListener()
            {
                @Override
                public void onEnd(Object tag, ScreenshotSharer.EndEvent event)
                {
                    ((ScrollView)event.content.view(R.id.coreViewGroupRoot).getParent())
                        .setFillViewport(currentState);
                }
            });
        }

        private EmployeeVO getEmployee()
        {
            return employee;
        }
        private void setEmployee(EmployeeVO employee)
        {
            this.employee = employee;
        }
        /**
         * Loads the employee by id. When no such record exists the previous employee stays in
         * place.
         */
        protected EmployerListScreen loadEmployee(int id)
        {
            BusinessDelegate delegate = new EmployeeBD(new EmployeeVO().withField("id", id));
            if(delegate.exists())
            {
                setEmployee((EmployeeVO)delegate.getRecord());
            }
            return this;
        }
    }

    /**
     * Help screen built from a bundled XML resource as expandable title and content rows, with
     * copy on long press and text or screenshot sharing.
     */
    protected class HelpScreen
    {
        private TableBuilder helpList;
        private XmlReader helpContent;

        protected void show()
        {
            setLayout(R.layout.screen_help_view);
            getActionBar().setHomeAsUp(true).setTitle(R.string.helpTitle);
            getOptionsMenu()
                .expand()
                .hideItems(
                    R.id.coreActionRefresh,
                    R.id.coreActionRemove,
                    R.id.coreActionSubmit
                )
                .addItem(R.id.coreActionShare, new MenuController.MenuItemListener()
                {
                    @Override
                    public void onItemSelected(Object tag, MenuItem item)
                    {
                        shareHelp();
                    }
                })
                .invalidate()
            ;

            setBackListener(new BaseController.Callback()
            {
                @Override
                public void onBack(Object tag)
                {
                    Profile.getInstance().back();
                }
            });

            // Only loadItems is guarded. Any exception while building the rows sends the user to
            // the main screen.
            loadHelpFile();
            try
            {
                loadItems();
            }
            catch(Exception e)
            {
                Profile.getInstance().navigate("main");
            }
        }

        private void loadHelpFile()
        {
            // The raw resource is copied to a temporary file, and XmlReader reads from that file.
            File f = FileUtils.createTempFile();
            FileUtils.copyRawResource(R.raw.help, f);
            setHelpContent(new XmlReader(f));
        }

        private void shareHelp()
        {
            getShareHelper().showShareOptions(new ActionCallback() {

                @Override
                public void onAction()
                {
                    shareAsText();
                }
            }, new ActionCallback() {

                @Override
                public void onAction()
                {
                    // The current fillViewport is captured before the screenshot, turned off while
                    // it is taken, and restored afterwards.
                    boolean fillViewport = layout.scrollView(R.id.coreScrollView).isFillViewport();
                    getShareHelper().shareLayout(new ScreenshotSharer.StartListener() {

                        @Override
                        public void onStart(Object tag, ScreenshotSharer.StartEvent event)
                        {
                            layout.scrollView(R.id.coreScrollView).setFillViewport(false);
                        }
                    }, new ScreenshotSharer.EndListener() {

                        @Override
                        public void onEnd(Object tag, ScreenshotSharer.EndEvent event)
                        {
                            layout.scrollView(R.id.coreScrollView).setFillViewport(fillViewport);
                        }
                    });
                }
            });
        }
        private void shareAsText()
        {
            StringBuilder shareBuilder = new StringBuilder();
            // Starts with the item count in the helpTotal text, followed by a blank line.
            shareBuilder.append(
                getResources().getString(
                    R.string.helpTotal,
                    getHelpList().getModels().length
                )
            ).append("\n").append("\n");

            for(DataChain helpItem : getHelpList())
            {
                shareBuilder.append(helpItem.get("title").toString()).append("\n");
                // Content is included only for items the user has expanded. Collapsed ones share
                // just their title.
                if(helpItem.get("visible").getBooleanValue())
                {
                    shareBuilder.append(helpItem.get("content").toString()).append("\n");
                }
                shareBuilder.append("\n");
            }

            // The trim removes the trailing blank lines the loop leaves.
            getShareHelper().shareTextWithTitle(shareBuilder.toString().trim(), R.string.helpTitle);
        }
        private void loadItems()
        {
            ArrayList<DataChain> helpItems = new ArrayList<DataChain>();
            // Row count is the number of item elements. The paths index items from 1, so i = 0
            // reads "item[1]/title".
            int totalHelp = getHelpContent().count("item");
            for(int i = 0; i != totalHelp; i++)
            {
                helpItems.add(new DataChain()
                    .put("title", getHelpContent().evaluate(
                        String.format(
                            Locale.getDefault(),
                            "item[%d]/title",
                            i + 1
                        )
                    ))
                    .put("content", getHelpContent().evaluate(
                        String.format(
                            Locale.getDefault(),
                            "item[%d]/content",
                            i + 1
                        )
                    ))
                    .put("visible", false)
                );
            }
            setHelpList(
                new TableBuilder(R.id.tableLayout1)
                    .setModelList(helpItems)
                    .configure(TableBuilder.BuildMode.ROW, R.layout.component_help_item, new ViewFactory()
                    {
                        @Override
                        public View createView(Object tag, final ViewContext ctx)
                        {
                            ctx.properties.textView(R.id.textView1).setText(ctx.getModel().get("title").toString());
                            ctx.properties.textView(R.id.textView2).setText(ctx.getModel().get("content").toString());
                            ctx.getView().setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // A tap flips the model's "visible" flag and shows or hides
                                    // the content with a matching icon. The model keeps the state
                                    // that shareAsText reads.
                                    ctx.getModel().put("visible",
                                        !ctx.getModel().get("visible").getBooleanValue()
                                    );
                                    if(ctx.getModel().get("visible").getBooleanValue())
                                    {
                                        ctx.properties
                                            .imageView(R.id.imageView1)
                                            .setImageResource(R.drawable.ic_less);
                                        ctx.properties.view(R.id.textView2).setVisibility(View.VISIBLE);
                                    }
                                    else
                                    {
                                        ctx.properties.textView(R.id.textView2).setVisibility(View.GONE);
                                        ctx.properties
                                            .imageView(R.id.imageView1)
                                            .setImageResource(R.drawable.ic_more);
                                    }
                                }
                            });
                            ctx.getView().setOnLongClickListener(new View.OnLongClickListener()
                            {
                                @Override
                                public boolean onLongClick(View v)
                                {
                                    // A long press copies the item's content to the clipboard and
                                    // confirms with a toast.
                                    StringUtils.copyToClipboard(ctx.getModel().get("content").toString());
                                    getToast().showMessage(R.string.coreMessageContentCopied);
                                    return true;
                                }
                            });
                            // Help rows are always striped. No resource flag is checked here.
                            getFormatHelper().applyRowColor(ctx.getView(), ctx.getPosition());
                            return ctx.getView();
                        }
                    })
                    .build()
            );
        }

        private TableBuilder getHelpList()
        {
            return helpList;
        }
        private void setHelpList(TableBuilder helpList)
        {
            this.helpList = helpList;
        }

        private XmlReader getHelpContent()
        {
            return helpContent;
        }
        private void setHelpContent(XmlReader helpContent)
        {
            this.helpContent = helpContent;
        }
    }

    /**
     * Calendar table read from a bundled XML resource, with a header row, and text or screenshot
     * sharing.
     */
    protected class CalendarScreen
    {
        private XmlReader calendarData;
        private TableBuilder calendarList;

        protected void show()
        {
            setLayout(R.layout.screen_calendar_view);
            getActionBar().setHomeAsUp(true).setTitle("");
            getOptionsMenu()
                .collapse()
                .showItems(R.id.coreActionShare)
                .addItem(R.id.coreActionShare, new MenuController.MenuItemListener()
                {
                    @Override
                    public void onItemSelected(Object tag, MenuItem item)
                    {
                        shareCalendar();
                    }
                })
                .invalidate()
            ;

            setBackListener(new BaseController.Callback()
            {
                @Override
                public void onBack(Object tag)
                {
                    Profile.getInstance().back();
                }
            });

            loadData();
            buildList();
        }

        private void buildList()
        {
            ArrayList<DataChain> calendar = new ArrayList<DataChain>();
            // A model holding only "header" comes first, so position 0 is the header row and the
            // data rows start at position 1.
            calendar.add(new DataChain().put("header", true));
            int totalDate = getCalendarData().count("item");
            // Paths index items from 1, so i = 0 reads "item[1]/born", "item[1]/dateBegin" and
            // "item[1]/dateEnd".
            for(int i = 0; i != totalDate; i++)
            {
                calendar.add(new DataChain()
                    .put("born", getCalendarData().evaluate(
                        String.format(
                            Locale.getDefault(),
                            "item[%d]/born",
                            i + 1
                        )
                    ))
                    .put("dateBegin", getCalendarData().evaluate(
                        String.format(
                            Locale.getDefault(),
                            "item[%d]/dateBegin",
                            i + 1
                        )
                    ))
                    .put("dateEnd", getCalendarData().evaluate(
                        String.format(
                            Locale.getDefault(),
                            "item[%d]/dateEnd",
                            i + 1
                        )
                    ))
                );
            }
            setCalendarList(
                new TableBuilder(R.id.tableLayout1)
                    .setModelList(calendar)
                    .configure(TableBuilder.BuildMode.ROW, R.layout.component_calendar_item, new ViewFactory()
                    {
                        @Override
                        public View createView(Object tag, final ViewContext ctx)
                        {
                            // The header model gets its own layout in place of the row layout and
                            // no striping.
                            if(ctx.getModel().hasAll("header"))
                            {
                                ctx.setView(ctx.inflate(R.layout.component_calendar_header_item));
                            }
                            else
                            {
                                // The data holds a literal backslash followed by n, and it becomes
                                // a real line break for display.
                                ctx.properties.textView(R.id.textView1).setText(
                                    ctx.getModel().get("born").toString().replace("\\n", "\n")
                                );
                                ctx.properties.textView(R.id.textView2).setText(
                                    ctx.getModel().get("dateBegin").toString()
                                );
                                ctx.properties.textView(R.id.textView3).setText(
                                    ctx.getModel().get("dateEnd").toString()
                                );

                                getFormatHelper().applyRowColor(ctx.getView(), ctx.getPosition());
                            }

                            return ctx.getView();
                        }
                    })
                    .build()
            );
        }

        private void shareCalendar()
        {
            getShareHelper().showShareOptions(new ActionCallback() {

                @Override
                public void onAction()
                {
                    shareAsText();
                }
            }, new ActionCallback() {

                @Override
                public void onAction()
                {
                    boolean fillViewport = layout.scrollView(R.id.coreScrollView).isFillViewport();
                    getShareHelper().shareLayout(new ScreenshotSharer.StartListener() {

                        @Override
                        public void onStart(Object tag, ScreenshotSharer.StartEvent event)
                        {
                            layout.scrollView(R.id.coreScrollView).setFillViewport(false);
                        }
                    }, new ScreenshotSharer.EndListener() {

                        @Override
                        public void onEnd(Object tag, ScreenshotSharer.EndEvent event)
                        {
                            layout.scrollView(R.id.coreScrollView).setFillViewport(fillViewport);
                        }
                    });
                }
            });
        }
        private void shareAsText()
        {
            StringBuilder shareBuilder = new StringBuilder();
            shareBuilder.append(getResources().getString(R.string.calendarInactiveTitle))
                .append("\n").append("\n");

            for(DataChain calendarItem : getCalendarList())
            {
                if(calendarItem.hasAll("header"))
                {
                    // For the header model, the two header labels are written with their line
                    // breaks turned into spaces.
                    shareBuilder.append(
                        getResources().getString(R.string.calendarBornHeader).replace("\n", " ")
                    ).append(": ");
                    shareBuilder.append(
                        getResources().getString(R.string.calendarDateBeginHeader).replace("\n", " ")
                    ).append(": ");
                }
                else
                {
                    // The same literal backslash-n is shared as a comma and a space, followed by
                    // the begin and end dates.
                    shareBuilder.append(calendarItem.get("born").toString().replace("\\n", ", "))
                        .append(": ");
                    shareBuilder.append(calendarItem.get("dateBegin").toString()).append(" at\u00e9 ");
                    shareBuilder.append(calendarItem.get("dateEnd").toString());
                }
                shareBuilder.append("\n");
            }

            getShareHelper().shareTextWithTitle(shareBuilder.toString().trim(), R.string.mainCalendar);
        }
        /**
         * Same temp-file approach as the help screen, with the calendar resource.
         */
        private void loadData()
        {
            File f = FileUtils.createTempFile();
            FileUtils.copyRawResource(R.raw.calendar, f);
            setCalendarData(new XmlReader(f));
        }

        private XmlReader getCalendarData()
        {
            return calendarData;
        }
        private void setCalendarData(XmlReader calendarData)
        {
            this.calendarData = calendarData;
        }

        private TableBuilder getCalendarList()
        {
            return calendarList;
        }
        private void setCalendarList(TableBuilder calendarList)
        {
            this.calendarList = calendarList;
        }
    }

    /**
     * Detail view of one employer with tabs for history, full details and, when there are any,
     * pendencies. It also offers a manual sync and sharing by tab.
     */
    protected class EmployerViewScreen
    {
        /**
         * Owner of the employer, loaded together with it in loadEmployer from the employer's
         * employeeId.
         */
        private EmployeeVO employee;
        private EmployerVO employer;
        /**
         * Selected tab, read by buildTabs and showSelectedTab. It persists on this shared instance
         * between redraws.
         */
        private EmployerVO.Tab tab;

        protected EmployerViewScreen()
        {
            // New instances start on history. EmployerListScreen also resets this before each
            // navigation here.
            setTab(EmployerVO.Tab.HISTORY);
        }

        protected void show()
        {
            setLayout(R.layout.screen_employer_view);
            getActionBar().setTitle("").setHomeAsUp(true);
            getOptionsMenu()
                .expand()
                .hideItems(
                    R.id.coreActionSubmit,
                    R.id.coreActionRemove
                )
                .addItem(R.id.coreActionRefresh, new MenuController.MenuItemListener()
                {
                    @Override
                    public void onItemSelected(Object tag, MenuItem item)
                    {
                        syncEmployer();
                    }
                })
                .addItem(R.id.coreActionShare, new MenuController.MenuItemListener()
                {
                    @Override
                    public void onItemSelected(Object tag, MenuItem item)
                    {
                        // Constructing EmployerShare opens the share options straight away.
                        new EmployerShare();
                    }
                })
                .invalidate()
            ;

            setBackListener(new BaseController.Callback()
            {
                @Override
                public void onBack(Object tag)
                {
                    // Back returns to the employer list of this employer's owner.
                    Profile.getInstance().navigate("employerList", getEmployee().get("id").getIntValue());
                }
            });

            // Tab buttons are built before the content of the selected tab is inflated.
            buildTabs();
            showSelectedTab();
        }

        /**
         * Share flow for the current tab. The constructor runs it immediately, so each instance
         * handles one share request.
         */
        class EmployerShare
        {
            private final String separator = ": ";

            public EmployerShare()
            {
                runShare();
            }

            private void runShare()
            {
                getShareHelper().showShareOptions(new ActionCallback()
                {
                    @Override
                    public void onAction()
                    {
                        shareByTab();
                    }
                }, new ActionCallback()
                {
                    @Override
                    public void onAction()
                    {
                        // A screenshot of a long page can exhaust memory. That error is caught
                        // here and reported with a toast.
                        try
                        {
                            shareWithFullScroll();
                        }
                        catch(OutOfMemoryError error)
                        {
                            getToast().showMessage(R.string.shareOutofMemoryError);
                            error.printStackTrace();
                        }
                    }
                });
            }
            /**
             * Reads the resume header, textView1 to textView7, so it matches only the history and
             * pendencies tabs, which inflate that header.
             */
            private String buildHeaderText()
            {
                ViewFinder headerView = new ViewFinder().
                        withRoot(layout.viewGroup(R.id.viewGroup1)).
                        setRetainRoot(true)
                        ;

                StringBuilder builder = new StringBuilder();
                builder.append(getResources().getString(R.string.name)).append(separator)
                        .append(headerView.textView(R.id.textView1).getText()).append("\n")
                        .append(getResources().getString(R.string.pisPasep)).append(separator)
                        .append(headerView.textView(R.id.textView2).getText()).append("\n")
                        .append(getResources().getString(R.string.company)).append(separator)
                        .append(headerView.textView(R.id.textView3).getText()).append("\n")
                        .append(getResources().getString(R.string.accountStatus)).append(separator)
                        .append(headerView.textView(R.id.textView4).getText()).append("\n")
                        .append(getResources().getString(R.string.admissionDate)).append(separator)
                        .append(headerView.textView(R.id.textView5).getText()).append("\n")
                        .append(getResources().getString(R.string.balance)).append(separator)
                        .append(headerView.textView(R.id.textView6).getText()).append("\n")
                        .append(getResources().getString(R.string.dateUpdateIn)).append(separator)
                        .append(headerView.textView(R.id.textView7).getText())
                ;
                return builder.toString();
            }
            private String buildHistoryText()
            {
                StringBuilder historyBuilder = new StringBuilder();
                // A localized "date;description;value" line is written first, followed by the raw
                // history in the same semicolon format.
                historyBuilder
                        .append(getResources().getString(R.string.date)).append(";")
                        .append(getResources().getString(R.string.description)).append(";")
                        .append(getResources().getString(R.string.value)).append("\n")
                        .append(getEmployer().get("history"))
                ;
                return historyBuilder.toString();
            }
            private String buildPendenciesText()
            {
                StringBuilder pendencyBuilder = new StringBuilder();
                pendencyBuilder.append(getResources().getString(R.string.pendenciesHeader))
                    .append("\n").append(getEmployer().get("pendencies").toString());
                return pendencyBuilder.toString();
            }
            /**
             * Reads the eighteen views of the full-details layout, which is inflated only on the
             * details tab.
             */
            private String buildDetailsText()
            {
                ViewFinder headerView = new ViewFinder().
                        withRoot(layout.viewGroup(R.id.viewGroup1)).
                        setRetainRoot(true)
                        ;

                StringBuilder builder = new StringBuilder();
                builder
                        .append(getResources().getString(R.string.name)).append(separator)
                        .append(headerView.textView(R.id.textView1).getText()).append("\n")
                        .append(getResources().getString(R.string.pisPasep)).append(separator)
                        .append(headerView.textView(R.id.textView2).getText()).append("\n")
                        .append(getResources().getString(R.string.company)).append(separator)
                        .append(headerView.textView(R.id.textView3).getText()).append("\n")
                        .append(getResources().getString(R.string.companyRecord)).append(separator)
                        .append(headerView.textView(R.id.textView4).getText()).append("\n")
                        .append(getResources().getString(R.string.workingPapers)).append(separator)
                        .append(headerView.textView(R.id.textView5).getText()).append("\n")
                        .append(getResources().getString(R.string.accountType)).append(separator)
                        .append(headerView.textView(R.id.textView6).getText()).append("\n")
                        .append(getResources().getString(R.string.accountBase)).append(separator)
                        .append(headerView.textView(R.id.textView7).getText()).append("\n")
                        .append(getResources().getString(R.string.accountStatus)).append(separator)
                        .append(headerView.textView(R.id.textView8).getText()).append("\n")
                        .append(getResources().getString(R.string.locationCode)).append(separator)
                        .append(headerView.textView(R.id.textView9).getText()).append("\n")
                        .append(getResources().getString(R.string.category)).append(separator)
                        .append(headerView.textView(R.id.textView10).getText()).append("\n")
                        .append(getResources().getString(R.string.fgtsAccount)).append(separator)
                        .append(headerView.textView(R.id.textView11).getText()).append("\n")
                        .append(getResources().getString(R.string.admissionDate)).append(separator)
                        .append(headerView.textView(R.id.textView12).getText()).append("\n")
                        .append(getResources().getString(R.string.handlingDate)).append(separator)
                        .append(headerView.textView(R.id.textView13).getText()).append("\n")
                        .append(getResources().getString(R.string.optionDate)).append(separator)
                        .append(headerView.textView(R.id.textView14).getText()).append("\n")
                        .append(getResources().getString(R.string.interestRate)).append(separator)
                        .append(headerView.textView(R.id.textView15).getText()).append("\n")
                        .append(getResources().getString(R.string.rescissionValue)).append(separator)
                        .append(headerView.textView(R.id.textView16).getText()).append("\n")
                        .append(getResources().getString(R.string.balance)).append(separator)
                        .append(headerView.textView(R.id.textView17).getText()).append("\n")
                        .append(getResources().getString(R.string.dateUpdateIn)).append(separator)
                        .append(headerView.textView(R.id.textView18).getText())
                ;
                return builder.toString();
            }
            /**
             * Each tab shares what it shows: header plus history, full details, or header plus
             * pendencies.
             */
            private void shareByTab()
            {
                StringBuilder shareBuilder = new StringBuilder();
                if(getTab() == EmployerVO.Tab.HISTORY)
                {
                    shareBuilder.append(buildHeaderText()).append("\n").append("\n").append(buildHistoryText());
                }
                if(getTab() == EmployerVO.Tab.DETAILS)
                {
                    shareBuilder.append(buildDetailsText());
                }
                if(getTab() == EmployerVO.Tab.PENDENCIES)
                {
                    shareBuilder.append(buildHeaderText()).append("\n").append("\n").append(buildPendenciesText());
                }

                getShareHelper().shareTextWithTitle(shareBuilder.toString(), R.string.employerViewShareTitle);
            }
            private void shareWithFullScroll()
            {
                // Same fillViewport save, disable and restore around the screenshot as the
                // employer list.
                View rootView = layout.view(R.id.coreViewGroupRoot);
                final boolean currentState = ((ScrollView)rootView.getParent()).isFillViewport();
                getShareHelper().shareLayout(new ScreenshotSharer.StartListener()
                {
                    @Override
                    public void onStart(Object tag, ScreenshotSharer.StartEvent event)
                    {
                        ((ScrollView)event.content.view(R.id.coreViewGroupRoot).getParent())
                            .setFillViewport(false);
                    }
                }, new ScreenshotSharer.EndListener()
                {
                    @Override
                    public void onEnd(Object tag, ScreenshotSharer.EndEvent event)
                    {
                        ((ScrollView)event.content.view(R.id.coreViewGroupRoot).getParent())
                            .setFillViewport(currentState);
                    }
                });
            }
        }
        /**
         * Reloads every employer of the owner. Any nonzero total gives the same generic success
         * text, and the screen is then redrawn.
         */
        private void syncEmployer()
        {
            new ApiRequest()
                .setStartListener(new ApiRequest.StartListener()
                {
                    @Override
                    public void onStart(Object tag, ApiRequest.ViewHolder event)
                    {
                        // This request shows the progress dialog without attaching the request, unlike the
                        // other requests here.
                        getProgress().show();
                    }
                })
                .setBackgroundListener(new ApiRequest.BackgroundListener()
                {
                    @Override
                    public void onBackground(Object tag, ApiRequest.ResultBuilder event)
                    {
                        FgtsImporter fgtsImporter = new FgtsImporter();
                        // The count is the only thing carried back to the complete listener.
                        List<EmployerVO> loadedEmployers = fgtsImporter.loadEmployers(getEmployee());
                        event.withPendingView(new DataChain().put("total", loadedEmployers.size()));
                    }
                })
                .setCompleteListener(new ApiRequest.CompleteListener()
                {
                    @Override
                    public void onComplete(Object tag, ApiRequest.Result event)
                    {
                        getProgress().hide();
                        if(event.hasError())
                        {
                            event.getError().printStackTrace();
                            getToast().showMessage(event.getError().getMessage());
                        }
                        else
                        {
                            String message;
                            switch (event.getView().get("total").getIntValue())
                            {
                                case 0:
                                    message = getResources().getString(R.string.updateCompanyNone);
                                    break;
                                default:
                                    message = getResources().getString(R.string.updateCompanyOk);
                                    break;
                            }

                            getToast().showMessage(message);

                            Profile.getInstance().redraw();
                        }
                    }
                })
                .execute();
        }
        private void showSelectedTab()
        {
            // History and pendencies sit under the short resume header. Details replaces the
            // header with the full field list.
            if(getTab() == EmployerVO.Tab.HISTORY)
            {
                showResume();
                showHistory();
            }
            else if(getTab() == EmployerVO.Tab.DETAILS)
            {
                showDetails();
            }
            else if(getTab() == EmployerVO.Tab.PENDENCIES)
            {
                showResume();
                showPendencies();
            }
        }

        private void buildTabs()
        {
            // Old buttons are removed first, since each redraw rebuilds the tabs.
            layout.viewGroup(R.id.coreViewGroupTab).removeAllViews();

            List<EmployerVO.Tab> tabs = new ArrayList<>();
            tabs.add(EmployerVO.Tab.HISTORY);
            tabs.add(EmployerVO.Tab.DETAILS);
            // Pendencies appear as a tab only when the employer has at least one.
            if(getEmployer().get("totalPendencies").getIntValue() > 0)
            {
                tabs.add(EmployerVO.Tab.PENDENCIES);
            }

            for(final EmployerVO.Tab tab : tabs)
            {
                // The selected tab uses the "on" layout and the others the "off" layout.
                ViewGroup tabContainer = (ViewGroup)getActivity()
                    .getLayoutInflater()
                    .inflate(
                        tab == getTab() ? R.layout.component_employer_tab_on : R.layout.component_employer_tab_off,
                        layout.viewGroup(R.id.coreViewGroupTab)
                    );
                // inflate with a parent attaches the view and returns the parent, so the last
                // child is the tab just added.
                ViewGroup tabView = (ViewGroup)tabContainer.getChildAt(tabContainer.getChildCount() - 1);
                layout.withRoot(tabView).textView(R.id.textView1).setText(tab.getTitle());
                // Only unselected tabs react to taps. Selecting one stores it and asks for a
                // redraw.
                if(!tab.equals(getTab()))
                {
                    tabView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setTab(tab);
                            Profile.getInstance().redraw();
                        }
                    });
                }
            }
        }

        private void showPendencies()
        {
            getActivity()
                .getLayoutInflater()
                .inflate(R.layout.fragment_employer_pendency, layout.viewGroup(R.id.viewGroup2));
            ViewFinder pendencyView = new ViewFinder().
                    withRoot(layout.viewGroup(R.id.viewGroup2)).
                    setRetainRoot(true)
            ;
            List<DataChain> pendencyList = new ArrayList<>();
            pendencyList.add(new DataChain().put("header", true));

            // Each line of the stored pendencies becomes one row, after the header model.
            String[] pendencies = getEmployer().get("pendencies").toString().split("\n");
            for (String pendency : pendencies)
            {
                DataChain pendencyRow = new DataChain();
                pendencyRow.put("title", pendency);
                pendencyList.add(pendencyRow);
            }
            new TableBuilder(pendencyView.tableLayout(R.id.tableLayout1))
                    .setModelList(pendencyList)
                    .configure(TableBuilder.BuildMode.ROW, R.layout.component_employer_pendencies_line_item, new ViewFactory()
                    {
                        @Override
                        public View createView(Object tag, final ViewContext ctx)
                        {
                            if(ctx.getModel().hasAll("header"))
                            {
                                ctx.setView(ctx.inflate(R.layout.component_employer_pendencies_line_header_item));
                            }
                            else
                            {
                                ctx.properties.textView(R.id.textView1).setText(ctx.getModel().get("title").toString());

                                getFormatHelper().applyRowColor(ctx.getView(), ctx.getPosition());
                            }

                            return ctx.getView();
                        }
                    }).build()
            ;
        }

        private void showHistory()
        {
            getActivity()
                    .getLayoutInflater()
                    .inflate(R.layout.fragment_employer_history, layout.viewGroup(R.id.viewGroup2));
            ViewFinder historyView = new ViewFinder().
                    withRoot(layout.viewGroup(R.id.viewGroup2)).
                    setRetainRoot(true)
            ;

            List<DataChain> historyList = new ArrayList<>();
            historyList.add(new DataChain().put("header", true));
            // Each line must hold at least three semicolon fields: "d;desc;v" fills a row,
            // "d;desc;v;x" uses the first three, and "d;desc" throws and is skipped.
            String[] historyItems = getEmployer().get("history").toString().split("\n");
            for(String historyItem : historyItems)
            {
                String[] data = historyItem.split(";");
                DataChain historyRow = new DataChain();
                try
                {
                    historyRow
                        .put("date", data[0])
                        .put("description", data[1])
                        .put("value", data[2]);
                    historyList.add(historyRow);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            new TableBuilder(historyView.tableLayout(R.id.tableLayout1))
                .setModelList(historyList)
                .configure(TableBuilder.BuildMode.ROW, R.layout.component_employer_history_line_item, new ViewFactory()
                {
                    @Override
                    public View createView(Object tag, final ViewContext ctx)
                    {
                        if(ctx.getModel().hasAll("header"))
                        {
                            ctx.setView(ctx.inflate(R.layout.component_employer_history_line_header_item));
                        }
                        else
                        {
                            ctx.properties.textView(R.id.textView1).setText(ctx.getModel().get("date").toString());
                            ctx.properties.textView(R.id.textView2).setText(ctx.getModel().get("description").toString());
                            ctx.properties.textView(R.id.textView3).setText(ctx.getModel().get("value").toString());

                            getFormatHelper().applyRowColor(ctx.getView(), ctx.getPosition());
                        }

                        return ctx.getView();
                    }
                }).build()
            ;
        }
        private void showDetails()
        {
            getActivity()
                    .getLayoutInflater()
                    .inflate(R.layout.fragment_employer_full_details, layout.viewGroup(R.id.viewGroup1));
            ViewFinder headerView = new ViewFinder().
                    withRoot(layout.viewGroup(R.id.viewGroup1)).
                    setRetainRoot(true)
            ;
            // Employee name and punctuated NIS head the employer's fields. The last field is the
            // employee's timeUpdate as a date.
            headerView.textView(R.id.textView1).setText(getEmployee().get("title").toString());
            headerView.textView(R.id.textView2).setText(
                    getFormatHelper().formatNis(getEmployee().get("nis").toString())
            );
            headerView.textView(R.id.textView3).setText(getEmployer().get("title").toString());
            headerView.textView(R.id.textView4).setText(getEmployer().get("record").toString());
            headerView.textView(R.id.textView5).setText(getEmployer().get("workingPapers").toString());
            headerView.textView(R.id.textView6).setText(getEmployer().get("accountType").toString());
            headerView.textView(R.id.textView7).setText(getEmployer().get("accountBase").toString());
            headerView.textView(R.id.textView8).setText(
                    getFormatHelper().formatStatus(getEmployer().get("accountStatus").toString())
            );
            headerView.textView(R.id.textView9).setText(getEmployer().get("locationCode").toString());
            headerView.textView(R.id.textView10).setText(getEmployer().get("category").toString());
            headerView.textView(R.id.textView11).setText(getEmployer().get("fgtsAccount").toString());
            headerView.textView(R.id.textView12).setText(getEmployer().get("admissionDate").toString());
            headerView.textView(R.id.textView13).setText(getEmployer().get("handlingDate").toString());
            headerView.textView(R.id.textView14).setText(getEmployer().get("optionDate").toString());
            headerView.textView(R.id.textView15).setText(getEmployer().get("interestRate").toString());
            headerView.textView(R.id.textView16).setText(getEmployer().get("rescissionValue").toString());
            headerView.textView(R.id.textView17).setText(getEmployer().get("balance").toString());
            headerView.textView(R.id.textView18).setText(
                    getFormatHelper().formatDate(getEmployee().get("timeUpdate").getIntValue())
            );

            int[] allTextBoxes = new int[]{
                    R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4, R.id.textView5,
                    R.id.textView6, R.id.textView7, R.id.textView8, R.id.textView9, R.id.textView10,
                    R.id.textView11, R.id.textView12, R.id.textView13, R.id.textView14, R.id.textView15,
                    R.id.textView16, R.id.textView17, R.id.textView18
            };

            for(int id : allTextBoxes)
            {
                // A field with empty text hides its parent row, so missing data leaves no blank
                // label.
                if(headerView.textView(id).getText().toString().length() <= 0)
                {
                    ((View)headerView.textView(id).getParent()).setVisibility(View.GONE);
                }
            }

            // Runs after the status text is set, since the colour is chosen from that label.
            getFormatHelper().applyStatusColor(headerView.textView(R.id.textView8));
        }

        private void showResume()
        {
            getActivity()
                    .getLayoutInflater()
                    .inflate(R.layout.fragment_employer_resume_details, layout.viewGroup(R.id.viewGroup1));
            ViewFinder headerView = new ViewFinder().
                    withRoot(layout.viewGroup(R.id.viewGroup1)).
                    setRetainRoot(true)
            ;
            // Short header: name, NIS, employer title, status, admission date, balance and update
            // date.
            headerView.textView(R.id.textView1).setText(getEmployee().get("title").toString());
            headerView.textView(R.id.textView2).setText(
                    getFormatHelper().formatNis(getEmployee().get("nis").toString())
            );

            headerView.textView(R.id.textView3).setText(getEmployer().get("title").toString());
            headerView.textView(R.id.textView4).setText(
                    getFormatHelper().formatStatus(getEmployer().get("accountStatus").toString())
            );
            headerView.textView(R.id.textView5).setText(getEmployer().get("admissionDate").toString());
            headerView.textView(R.id.textView6).setText(getEmployer().get("balance").toString());
            headerView.textView(R.id.textView7).setText(
                    getFormatHelper().formatDate(getEmployee().get("timeUpdate").getIntValue())
            );

            getFormatHelper().applyStatusColor(headerView.textView(R.id.textView4));
        }

        /**
         * Loads the employer by id and then its owner by the employer's employeeId. It throws
         * CoreException when either record is missing.
         */
        protected EmployerViewScreen loadEmployer(int id)
        {
            BusinessDelegate delegate = new EmployerBD(new EmployerVO().withField("id", id));
            if(!delegate.exists())
            {
                throw new CoreException();
            }
            else
            {
                setEmployer((EmployerVO)delegate.getRecord());

                delegate = new EmployeeBD(new EmployeeVO().withField("id", getEmployer().get("employeeId")));
                if(!delegate.exists())
                {
                    throw new CoreException();
                }
                else
                {
                    setEmployee((EmployeeVO)delegate.getRecord());
                }
            }

            return this;
        }
        private EmployeeVO getEmployee()
        {
            return employee;
        }
        private void setEmployee(EmployeeVO employee)
        {
            this.employee = employee;
        }
        private EmployerVO getEmployer()
        {
            return employer;
        }
        private void setEmployer(EmployerVO employer)
        {
            this.employer = employer;
        }

        private EmployerVO.Tab getTab()
        {
            return tab;
        }
        /**
         * Returns this so callers can chain it before navigating.
         */
        protected EmployerViewScreen setTab(EmployerVO.Tab tab)
        {
            this.tab = tab;
            return this;
        }
    }

}
