package core.service;

import android.content.Intent;
import android.os.IBinder;

import core.CoreConfig;
import core.ui.Profile;
import core.ui.ServiceScheduler;

/**
 * Serviço de segundo plano: inicia o Profile sem interface e executa o ServiceScheduler.
 */
public class Service extends android.app.Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Com a Activity aberta, o contexto dela continua valendo.
        if (!(CoreConfig.context instanceof android.app.Activity)) {
            CoreConfig.context = getApplicationContext();
            CoreConfig.appId = getPackageName();
        }
        // The Profile is started without a screen before the scheduled work runs.
        Profile.getInstance().begin();
        ServiceScheduler.getInstance().run();
        // If the system stops the service, it is not recreated until it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
