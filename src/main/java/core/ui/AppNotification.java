/*
 * Builds and posts Android notifications through one shared, chainable instance. Its serializable
 * state (id, flags and up to five action entries) is kept by Java serialization in the app's
 * private file notification.obj. getInstance first tries to restore that file and otherwise
 * constructs defaults; either way initBuilder supplies a fresh Notification.Builder, because the
 * builder, intent and pending intent are transient. Callers configure the builder through the
 * setters and enable methods, then call show. show attaches a broadcast PendingIntent aimed at
 * Receiver, posts under the current id and replaces the builder. Each setActions call rewrites the
 * file.
 */
package core.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;

import com.garvinor.core.R;

import core.CoreConfig;
import core.service.Receiver;
import core.util.StringUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class AppNotification
        implements
        Serializable {
    public static final Uri DEFAULT_SOUND_URI = Settings.System.DEFAULT_NOTIFICATION_URI;
    /**
     * Both equal 0, the value of the DEFAULT entry of the enums nested at the end of this class.
     */
    public static final int DEFAULT_LIGHT_COLOR = Light.Color.DEFAULT.getValue();
    public static final int DEFAULT_VIBRATE = Vibration.Pattern.DEFAULT.getValue();
    /**
     * Once set, it is never cleared, so id and flag changes made by one caller are seen by every
     * later caller in the process.
     */
    private static AppNotification instance;
    private int id;
    /**
     * Transient fields come back null from the file: initBuilder restores the builder, and show
     * rebuilds the intent and pending intent before using them.
     */
    private transient PendingIntent pendingIntent;
    /**
     * Kept newest last and capped at five by setActions; each entry carries the notification id
     * that was current when it was added.
     */
    private ActionEntry[] actions;
    private boolean sticky;
    private String action;
    /**
     * These flags are serialized and outlive each builder, so after show has replaced the builder,
     * enableSound and enableLight still combine with flags set earlier.
     */
    private boolean soundEnabled;
    private boolean lightEnabled;
    private boolean vibrateEnabled;
    private transient Notification.Builder builder;
    private transient Intent intent;

    //<editor-fold desc="Construtor">
    private AppNotification() {
        setId(1);
        setActions(new ActionEntry[]{});
        setSticky(true);
        setSoundEnabled(false);
        setVibrateEnabled(false);
        setAction("core.ui.Notification.DEFAULT_ACTION");
        initBuilder();
    }

    public static AppNotification getInstance() {
        // The saved file is read once per process; later calls share the cached instance.
        if (instance == null) {
            // loadFromFile returns null for a missing, unreadable or incompatible file, which
            // falls through to a new default instance.
            instance = loadFromFile();
        }
        if (instance == null) {
            instance = new AppNotification();
        }
        return instance;
    }

    public AppNotification show() {
        // The intent must exist before buildPendingIntent reads it, and the content intent must be
        // on the builder before the notification is built.
        buildIntent();
        buildPendingIntent();
        getBuilder().setContentIntent(getPendingIntent());
        NotificationManager manager = (NotificationManager) CoreConfig.context.getSystemService(Context.NOTIFICATION_SERVICE);

        //compatibilidade JELLY_BEAN
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // Notification.Builder.build() exists only from API 16; older versions offer
            // getNotification().
            manager.notify(getId(), getBuilder().getNotification());
        } else {
            manager.notify(getId(), getBuilder().build());
        }

        //recria o builder para mostrar a próxima notificação
        initBuilder();
        // The builder was replaced just above, so content, icons and defaults set before show
        // apply to that one notification and must be set again for the next.
        return this;
    }

    /**
     * Keeps every entry with a different id, returns the last entry with the given id (null when
     * none matched), and persists the shorter array through setActions.
     */
    protected ActionEntry removeAction(int id) {
        ArrayList<ActionEntry> items = new ArrayList<ActionEntry>();
        ActionEntry removedAction = null;
        for (ActionEntry entry : getActions()) {
            if (entry.getId() != id) {
                items.add(entry);
            } else {
                removedAction = entry;
            }
        }
        setActions(items.toArray(new ActionEntry[]{}));
        return removedAction;
    }

    public AppNotification cancel() {
        NotificationManager manager = (NotificationManager) CoreConfig.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only the one under the
        // current id; the emptied action buffer is then saved.
        manager.cancelAll();
        setActions(new ActionEntry[]{});
        return this;
    }
    //</editor-fold>

    //<editor-fold desc="Getters e setters">
    private int getId() {
        return id;
    }

    /**
     * show and putAction read the id later, so set it before them; posting twice under the same id
     * replaces the earlier notification.
     */
    public AppNotification setId(int id) {
        this.id = id;
        return this;
    }
    //</editor-fold>

    //<editor-fold desc="Builder">
    public AppNotification enableSound() {
        // setDefaults replaces the whole defaults mask, so later matching branches overwrite this
        // one; e.g. with light on and vibrate off, the first and third branches both leave
        // DEFAULT_LIGHTS | DEFAULT_SOUND.
        getBuilder().setDefaults(Notification.DEFAULT_SOUND);

        setSoundEnabled(true);
        if (isLightEnabled()) {
            getBuilder().setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
        }
        if (isLightEnabled() && isVibrateEnabled()) {
            getBuilder().setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        }
        if (isLightEnabled() && !isVibrateEnabled()) {
            getBuilder().setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
        }
        if (!isLightEnabled() && isVibrateEnabled()) {
            getBuilder().setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        }
        return this;
    }

    public AppNotification enableLight() {
        // Only the sound flag is combined here: with sound already enabled the plain lights mask
        // is replaced by lights plus sound.
        getBuilder().setDefaults(Notification.DEFAULT_LIGHTS);

        setLightEnabled(true);
        if (isSoundEnabled()) {
            getBuilder().setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
        }
        return this;
    }

    public AppNotification setContent(String title, String text) {
        getBuilder().setContentTitle(title);
        getBuilder().setContentText(text);
        return this;
    }

    public AppNotification setTicker(String message) {
        getBuilder().setTicker(message);
        return this;
    }

    public AppNotification setTickerResource(int resId) {
        return setTicker(StringUtils.getStringResource(resId));
    }

    public AppNotification setSmallIcon(int resId) {
        try {
            // Any exception from the builder is printed and swallowed, so the chain continues with
            // the icon set before, by default the app icon from initBuilder.
            getBuilder().setSmallIcon(resId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return this;
    }

    public AppNotification setLargeIcon(int resId) {
        // Decodes with the resources of Profile's current content; decodeResource gives null when
        // the resource cannot be decoded as an image.
        Bitmap icon = BitmapFactory.decodeResource(Profile.getInstance().getContent().getResources(), resId);
        getBuilder().setLargeIcon(icon);
        return this;
    }

    private void loadThemeColor() {
        try {
            TypedValue backgroundColor = new TypedValue();
            CoreConfig.context.getTheme().resolveAttribute(R.attr.coreThemeBackground, backgroundColor, true);
            setColor(backgroundColor.data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public AppNotification setColor(int argb) {
        // Builder.setColor exists only from API 21, so on older versions the color is dropped
        // without error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getBuilder().setColor(argb);
        }
        return this;
    }

    //<editor-fold desc="Ação">
    public AppNotification addAction(String title, Object... args) {
        //cria uma nova entrada de ação
        ActionEntry entry = new ActionEntry(getId(), title, args);

        //coloca no buffer
        putAction(entry);

        return this;
    }

    /**
     * addAction creates the entry with the current id and passes it here. Any older entry with
     * that id is dropped and the new one appended; e.g. with entries for ids 2 and 3 and current
     * id 2, the result is 3 then the new 2. Args must be serializable, or the save only prints an
     * error.
     */
    private AppNotification putAction(ActionEntry entry) {
        //adiciona novos, sem os itens com esse id
        ArrayList<ActionEntry> items = new ArrayList<ActionEntry>();
        for (ActionEntry data : getActions()) {
            if (data.getId() != getId()) {
                items.add(data);
            }
        }

        //insere no seguimento
        items.add(entry);

        //cria o array de definições
        setActions(items.toArray(new ActionEntry[]{}));

        return this;
    }
    //</editor-fold>
    //</editor-fold>

    //<editor-fold desc="Intent">
    private void setAction(String action) {
        this.action = action;
    }

    private Intent getIntent() {
        return intent;
    }

    private void setIntent(Intent intent) {
        this.intent = intent;
    }

    private void buildIntent() {
        Intent intent = new Intent(CoreConfig.context, Receiver.class);
        // Suffixing the id gives each notification its own action. Since every pending intent uses
        // request code 0, the differing action is what keeps them apart per id; e.g. id 3 gets
        // "...DEFAULT_ACTION.3".
        intent.setAction("core.ui.Notification.DEFAULT_ACTION." + getId());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        setIntent(intent);
    }

    private void buildPendingIntent() {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(CoreConfig.context, 0, getIntent(), 0);
        setPendingIntent(pendingIntent);
    }
    //</editor-fold>

    //<editor-fold desc="Getters e setters">
    protected PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    private void setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public Notification.Builder getBuilder() {
        return builder;
    }

    private void setBuilder(Notification.Builder builder) {
        this.builder = builder;
    }
    //</editor-fold>

    //<editor-fold desc="Builder">
    private void initBuilder() {
        //instancia o builder
        Notification.Builder builder = new Notification.Builder(CoreConfig.context)
                .setContentTitle("Title")
                .setContentText("Text")
                .setSmallIcon(CoreConfig.context.getApplicationInfo().icon)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);

        // Each fresh builder starts from placeholder title and text, the app icon, the current
        // time and auto-cancel on tap; loadThemeColor then adds the theme color.
        setBuilder(builder);

        //tema (se existir)
        loadThemeColor();
    }
    //</editor-fold>

    //<editor-fold desc="Getters e setters">
    protected boolean isSticky() {
        return sticky;
    }

    private AppNotification setSticky(boolean flag) {
        this.sticky = flag;
        return this;
    }

    public ActionEntry[] getActions() {
        return actions;
    }

    public void setActions(ActionEntry[] actions) {
        this.actions = actions;

        //limita 5 ações na memória (as mais novas)
        if (actions != null && actions.length > 5) {
            // Keeps the five newest, which are the last; e.g. seven entries are cut to positions 2
            // through 6.
            this.actions = Arrays.copyOfRange(actions, actions.length - 5, actions.length);
        }

        //salva
        saveToFile();
    }

    private boolean isVibrateEnabled() {
        return vibrateEnabled;
    }

    private void setVibrateEnabled(boolean vibrateEnabled) {
        this.vibrateEnabled = vibrateEnabled;
    }

    private boolean isSoundEnabled() {
        return soundEnabled;
    }

    private void setSoundEnabled(boolean flag) {
        soundEnabled = flag;
    }

    private boolean isLightEnabled() {
        return lightEnabled;
    }

    private void setLightEnabled(boolean lightEnabled) {
        this.lightEnabled = lightEnabled;
    }
    //</editor-fold>

    //<editor-fold desc="setWhen">
    public AppNotification setWhen(long systemTime) {
        getBuilder().setWhen(systemTime);
        return this;
    }

    public AppNotification setWhenNow() {
        return setWhen(System.currentTimeMillis());
    }
    //</editor-fold>

    //<editor-fold desc="Persistência">
    private void saveToFile() {
        // MODE_PRIVATE overwrites the previous file, and any failure while writing is printed and
        // ignored.
        try (FileOutputStream fileOutputStream = CoreConfig.context.openFileOutput("notification.obj", Context.MODE_PRIVATE);
             ObjectOutputStream os = new ObjectOutputStream(fileOutputStream)) {
            os.writeObject(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static AppNotification loadFromFile() {
        AppNotification saved = null;
        ObjectInputStream objin = null;
        FileInputStream fis = null;
        try {
            fis = CoreConfig.context.openFileInput("notification.obj");
            objin = new ObjectInputStream(fis);
            // Any failure, including a stored class that no longer matches, is silently dropped
            // and leaves saved null.
            saved = (AppNotification) objin.readObject();
        } catch (Exception ex) {
        } finally {
            // Closing the object stream also closes the file stream under it, so fis is closed
            // directly only when the object stream was never created.
            if (objin != null) {
                try {
                    objin.close();
                } catch (Exception ignore) {
                }
            } else if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ignore) {
                }
            }
        }

        //temos sessão, reaplique para a notification funcionar (se não for assim o builder não funciona)
        if (saved != null) {
            // The restored object has no builder because that field is transient; without this
            // call every builder method would hit null.
            saved.initBuilder();
        }

        return saved;
    }
    //</editor-fold>

    //<editor-fold desc="Classes de apoio">
    public class ActionEntry implements Serializable {
        /**
         * ActionEntry is an inner class, so serializing it also writes its enclosing
         * AppNotification.
         */
        private int id;
        private String title;
        private Object[] args;
        private boolean autoCancel;

        public ActionEntry(int id, String title, Object[] args) {
            setId(id);
            setAutoCancel(isSticky());
            setTitle(title);
            setArgs(args);
        }

        public void setAutoCancel(boolean flag) {
            autoCancel = flag;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public Object[] getArgs() {
            return args;
        }

        private void setArgs(Object[] args) {
            this.args = args;
        }

        public int getId() {
            return id;
        }

        private void setId(int id) {
            this.id = id;
        }
    }
    //</editor-fold>

    //<editor-fold desc="Interfaces, classes e callbacks">
    public static class Light {
        public enum Color {
            //<editor-fold desc="Entradas">
            DEFAULT(0),
            NONE(1),
            WHITE(2),
            RED(3),
            YELLOW(4),
            GREEN(5),
            CYAN(6),
            BLUE(7),
            PURPLE(8);
            //</editor-fold>

            //<editor-fold desc="Propriedades">
            int value;
            //</editor-fold>

            //<editor-fold desc="Construtor">
            Color(int value) {
                setValue(value);
            }
            //</editor-fold>

            //<editor-fold desc="Getters e setters">
            private void setValue(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
            //</editor-fold>
        }
    }

    public static class Vibration {
        public enum Pattern {
            //<editor-fold desc="Entradas">
            DEFAULT(0),
            OFF(1),
            SHORT(2),
            LONG(3);
            //</editor-fold>

            //<editor-fold desc="Propriedades">
            private int value;
            //</editor-fold>

            //<editor-fold desc="Construtor">
            Pattern(int value) {
                setValue(value);
            }
            //</editor-fold>

            //<editor-fold desc="Getters e setters">
            public int getValue() {
                return value;
            }

            private void setValue(int value) {
                this.value = value;
            }
            //</editor-fold>
        }
    }
    //</editor-fold>
}
