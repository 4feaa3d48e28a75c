/*
 * Static checks over the system ConnectivityManager and the external storage state. Wi-Fi here
 * means connected and not metered, and the cellular and download checks are derived from it.
 * MivorioApplication.getAppContext() must be ready before any method runs.
 */
package net.mivorio.dev278432.app444400;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether downloads can run now: network, Wi-Fi and storage, read through the application
 * context. Called from background tasks as well as from the main thread.
 */
public final class NetworkState {

    private NetworkState() {
    }

    /**
     * Any connected network.
     */
    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * Connected and unmetered (Wi-Fi or the like).
     */
    public static boolean isWifi() {
        ConnectivityManager manager = connectivityManager();
        // Because && short-circuits, isActiveNetworkMetered() is only consulted once a connected
        // network exists. With no network the answer is false.
        return isAvailable() && !manager.isActiveNetworkMetered();
    }

    /**
     * Connected over a metered (mobile) network.
     */
    public static boolean isCellular() {
        // Connected and metered. With no network, isAvailable() is false, so this is false as
        // well.
        return isAvailable() && !isWifi();
    }

    /**
     * Queued downloads start by themselves only on an unmetered network.
     */
    public static boolean isDownloadAllowed() {
        // Identical to isWifi(), so a metered connection never allows queued downloads.
        return isWifi();
    }

    /**
     * External storage, where the download cache lives, is mounted.
     */
    public static boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED counts; a read-only mount yields a different state string and returns
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static ConnectivityManager connectivityManager() {
        return (ConnectivityManager) MivorioApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkInfo activeNetwork() {
        return connectivityManager().getActiveNetworkInfo();
    }
}
