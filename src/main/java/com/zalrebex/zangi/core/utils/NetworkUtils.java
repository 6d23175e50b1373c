/*
 * Classifies the device's current default network. No active network, or one not connected, gives
 * TBINotReachable. Any connected type other than TYPE_MOBILE gives TBIReachableViaWiFi. A mobile
 * network is split by its subtype, and the five listed subtypes give TBIReachableVia2G.
 */
package com.zalrebex.zangi.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.zalrebex.zangi.ZangiApplication;

/**
 * The kind of network the device is on, which decides the codecs a call offers.
 */
public final class NetworkUtils {

    public enum NetworkType {
        TBINotReachable, TBIReachableViaWiFi, TBIReachableVia2G, TBIReachableVia3G
    }

    private NetworkUtils() {
    }

    public static NetworkType getNetworkType() {
        // A missing ConnectivityManager and a missing active network both leave info null, and
        // both count as not reachable.
        ConnectivityManager cm = (ConnectivityManager) ZangiApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetworkType.TBINotReachable;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NetworkType.TBIReachableViaWiFi;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NetworkType.TBIReachableVia2G;
            // Every other mobile subtype, whether listed by Android or not, is reported as 3G.
            default:
                return NetworkType.TBIReachableVia3G;
        }
    }
}
