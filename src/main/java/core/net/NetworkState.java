/*
 * Takes a one-time snapshot of the Wi-Fi and mobile network info from the system
 * ConnectivityManager, using the app context held in CoreConfig, and answers connectivity
 * questions from that snapshot. Because the info is read only in the constructor, a new instance
 * is needed to see later changes.
 */
package core.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import core.CoreConfig;

public class NetworkState {
    private NetworkInfo wifiInfo;
    private NetworkInfo mobileInfo;

    public NetworkState() {
        // CoreConfig.context must already be set, or this line throws before any info is stored.
        ConnectivityManager connectivityManager = (ConnectivityManager) CoreConfig.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        setWifiInfo(connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
        setMobileInfo(connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
    }

    private NetworkInfo getWifiInfo() {
        return wifiInfo;
    }

    private void setWifiInfo(NetworkInfo value) {
        wifiInfo = value;
    }

    private NetworkInfo getMobileInfo() {
        return mobileInfo;
    }

    private void setMobileInfo(NetworkInfo value) {
        mobileInfo = value;
    }

    public boolean isWifiConnected() {
        // A device without Wi-Fi may return null info here, which counts as not connected.
        return getWifiInfo() != null && getWifiInfo().isConnected();
    }

    public boolean isMobileConnected() {
        try {
            // A null mobile info, as on a device without mobile data, throws here and is caught,
            // so it reads as not connected.
            return getMobileInfo().isConnected();
        } catch (Exception e) {
        }
        return false;
    }

    public boolean isConnected() {
        // Wi-Fi is checked first; either network being connected is enough.
        return isWifiConnected() || isMobileConnected();
    }
}
