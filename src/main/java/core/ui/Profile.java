/*
 * Drives an app's page navigation through one process-wide profile. getInstance() loads it by
 * reflection, and its constructor loads a matching content controller. navigate() records a
 * PendingCall in the history and clears the old page's menus, action bar, back listener and queued
 * requests. It then stores an Invoker that calls "call<Page>" by reflection, and calls start().
 * The first start() runs an asynchronous startup ApiRequest: prepare, splash, onStart, database,
 * content onStartup, then onInit, the stored invoker and service scheduling. Later start() calls
 * run the invoker at once. The call methods reach the content's "build<Page>" methods through
 * buildPage().
 */
package core.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;

import core.ApiRequest;
import core.CoreConfig;
import core.CoreException;
import core.database.Database;
import core.database.DatabaseConfig;
import core.preferences.PreferencesConfig;
import core.ui.ad.AdBanner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("ResultOfMethodCallIgnored")
public abstract class Profile {

    /**
     * The latest navigation step, set by navigate() and run against this profile by runInvoker();
     * it is null until the first navigate().
     */
    private Invoker invoker;
    /**
     * False until the first loadContent(). After that, every start() skips the startup request and
     * runs the invoker directly.
     */
    private boolean restoring;
    /**
     * While false, the startup request shows the splash. Here only the constructor sets it, to
     * false; subclasses may change it through setPrepared().
     */
    private boolean prepared;
    private BaseController content;
    /**
     * Navigation history, newest last. navigate() appends, back() removes, and currentCall() reads
     * the last entry.
     */
    private List<PendingCall> calls;
    private PermissionRequest permissionRequest;
    private ResultListener resultListener;
    protected static Profile instance;
    private ErrorHandler errorHandler;
    private boolean callInProgress;
    private AdBanner adBanner;
    /**
     * Set after onStart() in begin() or onPrepare() in the startup request has run. The startup
     * request's background step calls onStart() without checking it.
     */
    private boolean started;
    private ResultHandler resultHandler;
    private SplashScreen splash;

    public Profile() {
        // getInstance() assigns instance only after this constructor returns, so a second direct
        // construction is rejected once the singleton exists.
        if (instance != null) { throw new CoreException("Instancie Profile através de Profile.getInstance()"); }
        setRestoring(false);
        setStarted(false);
        setPrepared(false);
        setCalls(new ArrayList<PendingCall>());
        createContent();
    }

    public static Profile getInstance() {
        if (instance == null) {
            try {
                // The subclass must be named AppProfile and live in the package named by
                // CoreConfig.appId; for example, appId "org.sample" loads org.sample.AppProfile.
                Class<?> clazz = Class.forName(CoreConfig.appId + "." + "App" + "Profile");
                instance = (Profile) clazz.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * Clears the singleton so the next getInstance() builds a fresh profile. Failures while
     * finishing content or destroying the banner are swallowed so that instance is still set to
     * null.
     */
    public static void reset() {
        if (instance != null) {
            try {
                instance.finishContent();
            } catch (Exception ignored) { }

            try {
                if (instance.getAdBanner() != null) { instance.getAdBanner().destroy(); }
            } catch (Exception ignored) { }
        }
        instance = null;
    }

    public BaseController getContent() {
        return content;
    }

    private void setContent(BaseController content) {
        this.content = content;
    }

    /**
     * Reached at the end of every navigate() through the chained setInvoker(...).start().
     */
    protected Profile start() {
        loadContent();
        return this;
    }

    protected abstract void onPrepare();

    protected abstract void onStart();

    /**
     * Loads the content class from the profile's own package by swapping the "Profile" suffix for
     * "Content"; for example, a.b.AppProfile loads a.b.AppContent.
     */
    protected void createContent() {
        String profileClassName = this.getClass().getName();
        int lastDot = profileClassName.lastIndexOf(".");
        if (lastDot == -1) {
            throw new CoreException();
        }
        String profilePackage = profileClassName.substring(0, lastDot + 1);
        String className = profileClassName.substring(lastDot + 1);
        // Drops the last 7 characters without checking the suffix. A class name shorter than 7
        // characters throws StringIndexOutOfBoundsException outside the try.
        String contentClassName = className.substring(0, className.length() - "Profile".length()) + "Content";
        try {
            Class<?> clazz = Class.forName(profilePackage + contentClassName);
            BaseController controller = (BaseController) clazz.newInstance();
            setContent(controller);
        } catch (Exception e) {
            // Any reflection failure, including a class that is not a BaseController, becomes a
            // CoreException that carries only the message.
            throw new CoreException(e.getMessage());
        }
    }

    /**
     * Reflective target of navigate("main"); it builds the content's main page.
     */
    public void callMain() {
        buildPage("main");
    }

    public void callAbout() {
        buildPage("about");
    }

    /**
     * callInProgress stops navigate() from pushing the replayed call a second time, so the history
     * is unchanged by a redraw, even one that throws.
     */
    public void redraw() {
        setCallInProgress(true);
        try {
            navigate(currentCall().getName(), currentCall().getArgs());
        } finally {
            setCallInProgress(false);
        }
    }

    /**
     * Removes the current entry and also pops the previous one, because navigate() pushes it
     * again. For example, [main, list, item] becomes [main], then navigate("list") leaves [main,
     * list]. With fewer than two entries it navigates to main, which appends a new entry.
     */
    public void back() {
        if (getCalls().size() < 2) {
            navigate("main");
        } else {
            getCalls().remove(getCalls().size() - 1);
            PendingCall previous = getCalls().remove(getCalls().size() - 1);
            navigate(previous.getName(), previous.getArgs());
        }
    }

    /**
     * onStart() runs at most once per profile, while the content's onStartup() runs on every call.
     */
    public Profile begin() {
        if (!isStarted()) {
            onStart();
            setStarted(true);
        }
        getContent().onStartup();
        return this;
    }

    private Profile loadContent() {

        // Both branches run the invoker; only the first call goes through the asynchronous
        // startup.
        if (isRestoring()) {

            runInvoker();

        } else {

            // Set before execute(), so a navigate() made before startup completes runs its invoker
            // at once instead of starting a second startup request.
            setRestoring(true);

            new ApiRequest()
                    .setStartListener(new ApiRequest.StartListener() {
                        @Override
                        public void onStart(Object sender, ApiRequest.ViewHolder holder) {
                            if (!isStarted()) {
                                onPrepare();
                                setStarted(true);
                            }
                            // Shows the splash before the background step, and only when a splash
                            // exists and prepared is still false.
                            if (getSplash() != null && !isPrepared()) { getSplash().show(); }
                        }
                    }).setBackgroundListener(new ApiRequest.BackgroundListener() {
                        @Override
                        public void onBackground(Object sender, ApiRequest.ResultBuilder builder) {
                            onStart();
                            // Uses the database only when setDatabaseConfig() supplied a config
                            // before startup.
                            if (CoreConfig.databaseConfig != null) { Database.getDefaultInstance(); }
                            getContent().onStartup();
                        }
                    }).setCompleteListener(new ApiRequest.CompleteListener() {
                        @Override
                        public void onComplete(Object sender, ApiRequest.Result result) {
                            // A background error is only printed. The splash is still hidden, and
                            // onInit() and the invoker still run.
                            if (result.getError() != null) { result.getError().printStackTrace(); }
                            if (getSplash() != null) { getSplash().waitAndHide(); }
                            getContent().onInit();
                            // Runs the navigation recorded before completion, so the first page is
                            // built only after the content's onInit().
                            runInvoker();
                            scheduleService();
                        }
                    }).execute();

        }
        return this;
    }

    /**
     * Starts the service only if it has not run in this process and no alarm is set. It also needs
     * the interval to be due, a callback to be set and running to be true. A positive delay (5000
     * ms by default) postpones start() on a Handler.
     */
    private void scheduleService() {
        if (CoreConfig.serviceRan) { return; }
        if (CoreConfig.alarmScheduled) { return; }
        if (!getServiceScheduler().isDue()) { return; }
        if (getServiceScheduler().getListener() == null) { return; }
        if (!getServiceScheduler().isRunning()) { return; }
        if (getServiceScheduler().getDelay() > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        getServiceScheduler().start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, getServiceScheduler().getDelay());
        } else {
            getServiceScheduler().start();
        }
    }

    private Invoker getInvoker() {
        return invoker;
    }

    protected Profile setInvoker(Invoker invoker) {
        this.invoker = invoker;
        return this;
    }

    protected PermissionRequest getPermissionRequest() {
        return permissionRequest;
    }

    protected Profile setPermissionRequest(PermissionRequest value) {
        this.permissionRequest = value;
        return this;
    }

    /**
     * The PermissionRequest constructor acts at once. If every permission is already granted,
     * onGranted() is called synchronously and the request is not stored, as it is complete.
     */
    public Profile requestPermissions(PermissionCallback callback, String... permissions) {
        PermissionRequest request = new PermissionRequest(callback, permissions);
        // Stores only a request still waiting for the user's answer, replacing any earlier one.
        if (!request.hasPermissions()) { this.permissionRequest = request; }
        return this;
    }

    protected ResultListener getResultListener() {
        return resultListener;
    }

    protected ResultHandler getResultHandler() {
        return resultHandler;
    }

    public ServiceScheduler getServiceScheduler() {
        return ServiceScheduler.getInstance();
    }

    /**
     * Calls the content listener's onFinish() once and then clears the listener, so later
     * navigate() or reset() calls do not fire it again.
     */
    protected void finishContent() {
        if (getContent().getListener() != null) {
            getContent().getListener().onFinish(this);
            getContent().setListener(null);
        }
    }

    public Profile navigate(String page) {
        return navigate(page, new Object[0]);
    }

    /**
     * The history entry is added before teardown, so back() and redraw() can replay this page with
     * the same arguments.
     */
    public Profile navigate(final String page, final Object... parameters) {
        // Builds the method name from the page; for example, "settings" gives "callSettings". An
        // empty page throws StringIndexOutOfBoundsException.
        final String methodName = "call" + page.substring(0, 1).toUpperCase(Locale.getDefault()) + page.substring(1);
        if (!isCallInProgress()) { getCalls().add(new PendingCall(page, parameters)); }
        finishContent();

        getContent().getOptionsMenu().clear();
        if (getContent().getContextMenu() != null) { getContent().getContextMenu().close(); }
        getContent().getActionBarHelper().reset();

        // The back listener of the page being left becomes the content's result listener, and the
        // new page starts with no back listener.
        getContent().setResultListener(getContent().getBackListener());
        getContent().setBackListener(null);
        try { getContent().getOptionsMenu().clear(); } catch (Exception ignored) { }

        // Cancels every ApiRequest the old page left on the content's stack, then empties the
        // stack.
        for (ApiRequest request : getContent().getStack()) { request.cancel(); }
        getContent().getStack().clear();
        setInvoker(new Invoker() {
            @Override
            public void invoke(Object target) {
                // Parameter types come from each argument's runtime class, so getDeclaredMethod
                // needs an exact match. A method declared with int or with a supertype is not
                // found, and a null argument throws NullPointerException.
                Class[] paramTypes = new Class[0];
                if (parameters != null) {
                    paramTypes = new Class[parameters.length];
                    for (int i = 0; i != parameters.length; i++) { paramTypes[i] = parameters[i].getClass(); }
                }
                Method method = null;
                try {
                    // "about" in any letter case calls callAbout() directly, without reflection.
                    if (methodName.equalsIgnoreCase("callAbout")) {
                        callAbout();
                    } else {
                        if (method == null) {
                            // A parameterless "main" is looked up on Profile itself. Every other
                            // method is looked up on the runtime class of the object passed to
                            // invoke.
                            if (methodName.equalsIgnoreCase("callMain") && parameters.length == 0) {
                                method = Profile.class.getDeclaredMethod(methodName, paramTypes);
                            } else {
                                // runInvoker() passes this profile, and getDeclaredMethod sees
                                // only methods declared on its concrete subclass, not inherited
                                // ones.
                                method = target.getClass().getDeclaredMethod(methodName, paramTypes);
                            }
                        }
                        if (parameters != null) {
                            method.invoke(target, parameters);
                        } else {
                            method.invoke(target);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    String message = e.getMessage();
                    // Takes the cause's stack trace when present, because Method.invoke wraps the
                    // called method's exception in InvocationTargetException.
                    StackTraceElement[] stackTrace = e.getCause() != null ? e.getCause().getStackTrace() : e.getStackTrace();
                    throw new CoreException(message, stackTrace);
                }
            }
        }).start();
        return this;
    }

    public Profile buildPage(String page) {
        return buildPage(page, new Object[0]);
    }

    /**
     * Calls "build<Page>" on the content by reflection, with the same exact runtime-type matching
     * as navigate(). "about" goes straight to buildAbout(). Only methods declared on the content's
     * own class are found.
     */
    public Profile buildPage(final String page, final Object... parameters) {
        String methodName = "build" + page.substring(0, 1).toUpperCase(Locale.getDefault()) + page.substring(1);
        Class[] paramTypes = new Class[0];
        if (parameters != null) {
            paramTypes = new Class[parameters.length];
            for (int i = 0; i != parameters.length; i++) {
                paramTypes[i] = parameters[i].getClass();
            }
        }
        try {
            if (methodName.equalsIgnoreCase("buildAbout")) {
                getContent().buildAbout();
            } else {
                Method method = getContent().getClass().getDeclaredMethod(methodName, paramTypes);
                method.invoke(getContent(), parameters);
            }
        } catch (Exception e) {
            String message = e.getMessage();
            StackTraceElement[] stackTrace = e.getCause() != null ? e.getCause().getStackTrace() : e.getStackTrace();
            throw new CoreException(message, stackTrace);
        }
        return this;
    }

    protected ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    /**
     * Checks permissions in its constructor. It either calls onGranted() at once or asks the
     * system for the missing permissions with request code 1.
     */
    public static class PermissionRequest {
        private PermissionCallback callback;
        private String[] permissions;
        private int requestCode;

        public PermissionRequest(PermissionCallback callback, String... permissions) {
            this.setRequestCode(1);
            this.setCallback(callback);
            this.setPermissions(permissions);
            if (this.hasPermissions()) {
                // Requires the profile singleton, and clears its pending request before reporting
                // success.
                Profile.getInstance().setPermissionRequest(null);
                callback.onGranted();
            } else {
                this.askPermissions();
            }

        }

        /**
         * Asks only for the permissions not yet granted, and uses CoreConfig.context as the
         * Activity.
         */
        private void askPermissions() {
            List<String> requiredPermissions = new ArrayList<>();
            for (String permission: getPermissions()) {
                if (ActivityCompat.checkSelfPermission(CoreConfig.context, permission) != PackageManager.PERMISSION_GRANTED) {
                    requiredPermissions.add(permission);
                }
            }
            ActivityCompat.requestPermissions((android.app.Activity) CoreConfig.context, requiredPermissions.toArray(new String[requiredPermissions.size()]), getRequestCode());
        }

        private boolean hasPermissions() {
            // Below API 23 (M) permissions are granted at install time, so no check is made and
            // the result is true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (String permission: getPermissions()) {
                    if (ActivityCompat.checkSelfPermission(CoreConfig.context, permission) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
            }
            return true;
        }

        protected int getRequestCode() {
            return requestCode;
        }

        private void setRequestCode(int requestCode) {
            this.requestCode = requestCode;
        }

        protected String[] getPermissions() {
            return permissions;
        }

        private void setPermissions(String[] permissions) {
            this.permissions = permissions;
        }

        protected PermissionCallback getCallback() {
            return callback;
        }

        private void setCallback(PermissionCallback callback) {
            this.callback = callback;
        }
    }

    public interface PermissionCallback {
        public void onGranted();
        public void onDenied();
    }

    protected boolean isRestoring() {
        return restoring;
    }

    protected void setRestoring(boolean restoring){
        this.restoring = restoring;
    }

    private boolean isPrepared() {
        return prepared;
    }

    protected void setPrepared(boolean prepared){
        this.prepared = prepared;
    }

    /**
     * With an empty history it returns a fresh main call, which is not added to the history.
     */
    public PendingCall currentCall() {
        PendingCall result;
        if (getCalls().size() == 0) {
            result = new PendingCall("main", new Object[0]);
        } else {
            result = getCalls().get(getCalls().size() - 1);
        }
        return result;
    }

    /**
     * One history entry: the page name as given to navigate() (not the "call" method name) and its
     * arguments.
     */
    public class PendingCall {
        private String name;
        private Object[] args;
        public PendingCall(String name, Object[] args) {
            this.setName(name);
            this.setArgs(args);
        }
        public String getName() {
            return name;
        }
        private void setName(String name) {
            this.name = name;
        }
        public Object[] getArgs() {
            return args;
        }
        private void setArgs(Object[] args) {
            this.args = args;
        }
    }

    public interface ResultListener {
        public void handle(Object origin, EmptyResult result);
    }

    public interface ResultHandler {
        public void handle(Object origin, ActivityResult result);
    }

    public interface ErrorHandler {
        public boolean handle(Object origin, IntentData intentData);
    }

    public static class EmptyResult {

    }

    public static class ActivityResult {

        private int requestCode;
        private int resultCode;
        private Intent data;

        public ActivityResult(int requestCode, int resultCode, Intent data) {
            this.setRequestCode(requestCode);
            this.setResultCode(resultCode);
            this.setData(data);
        }

        private void setRequestCode(int requestCode) {
            this.requestCode = requestCode;
        }

        private void setResultCode(int resultCode) {
            this.resultCode = resultCode;
        }

        private void setData(Intent data) {
            this.data = data;
        }
    }

    public static class IntentData {

        private Intent intent;
        private Bundle bundle;

        public IntentData(Intent intent, Bundle bundle) {
            this.setIntent(intent);
            this.setBundle(bundle);
        }

        private void setIntent(Intent intent) {
            this.intent = intent;
        }

        private void setBundle(Bundle bundle) {
            this.bundle = bundle;
        }
    }

    private boolean isCallInProgress() {
        return callInProgress;
    }

    private void setCallInProgress(boolean callInProgress) {
        this.callInProgress = callInProgress;
    }

    protected AdBanner getAdBanner() {
        return adBanner;
    }

    protected Profile setAdBanner(AdBanner adBanner) {
        this.adBanner = adBanner;
        return this;
    }

    private boolean isStarted() {
        return started;
    }

    private void setStarted(boolean started) {
        this.started = started;
    }

    /**
     * Writes process-wide CoreConfig state rather than a field of this profile.
     */
    protected Profile setStore(PreferencesConfig config) {
        CoreConfig.store = config;
        return this;
    }

    protected Profile setDatabaseConfig(DatabaseConfig config) {
        CoreConfig.databaseConfig = config;
        return this;
    }

    private List<PendingCall> getCalls() {
        return calls;
    }

    private void setCalls(List<PendingCall> calls) {
        this.calls = calls;
    }

    /**
     * Does nothing before the first navigate(); the profile itself is the reflection target.
     */
    private void runInvoker() {
        if (getInvoker() != null) {
            getInvoker().invoke(this);
        }
    }

    private SplashScreen getSplash() {
        return splash;
    }

    public interface Invoker {
        void invoke(Object instance);
    }

}
