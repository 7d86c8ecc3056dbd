package core.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import core.CoreConfig;
import core.ui.Activity;
import core.ui.AppNotification;

/**
 * Recebe o alarme do ServiceScheduler (inicia o Service) e o toque numa notificação (abre o app
 * na página da ação registrada para o id da notificação).
 */
public class Receiver extends BroadcastReceiver {

    private static final String SERVICE_ACTION = "core.ui.Service.ACTION_SERVICE_STARTED";
    private static final String NOTIFICATION_ACTION = "core.ui.Notification.DEFAULT_ACTION.";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Sem o app aberto, o contexto global ainda não existe.
        if (CoreConfig.context == null) {
            CoreConfig.context = context.getApplicationContext();
            CoreConfig.appId = context.getPackageName();
        }
        String action = intent.getAction();
        if (SERVICE_ACTION.equals(action)) {
            context.startService(new Intent(context, Service.class));
        } else if (action != null && action.startsWith(NOTIFICATION_ACTION)) {
            // The notification id is the text after the prefix: an action ending in
            // "DEFAULT_ACTION.7" gives 7.
            int id = Integer.parseInt(action.substring(NOTIFICATION_ACTION.length()));
            for (AppNotification.ActionEntry entry : AppNotification.getInstance().getActions()) {
                // Each action registered for this id opens the app on its page (its title) with
                // its arguments.
                if (entry.getId() == id) {
                    context.startActivity(new Intent(context, Activity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .putExtra(Activity.EXTRA_PAGE, entry.getTitle())
                            .putExtra(Activity.EXTRA_ARGS, entry.getArgs()));
                }
            }
        }
    }
}
