/*
 * Looks for a non-loopback, non-link-local IPv4 address on an interface whose name starts with eth
 * or wlan. Returns null when none matches or when listing the interfaces throws.
 */
package com.zenritec.uniplugin.nsd.utils;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class NetworkUtil {
    public static final String TAG = "NetworkUtil";
    public static InetAddress getLocalInetAddress(){
        InetAddress inetAddr = null;
        try {
            List<NetworkInterface> nifs = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : nifs) {
                // The pattern must match the whole name, so wlan0 and eth1 pass while lo or rmnet0
                // are skipped.
                if(nif.getName().matches("^(eth|wlan).*") == false){
                    continue;
                }
                List<InetAddress> addrList = Collections.list(nif.getInetAddresses());
                for (InetAddress addr : addrList) {
                    if (!addr.isLoopbackAddress() && !addr.isLinkLocalAddress()) {
                        if (addr instanceof Inet4Address) {
                            // When several addresses qualify, a warning is logged and the last one
                            // found is kept.
                            if(inetAddr != null){
                                Log.w(TAG, "Found more than one valid address local inet address, why???");
                            }
                            inetAddr = addr;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception is only logged, so the caller sees null, just as when no address
            // matches.
            Log.e(TAG,"Failed to found local InetAddress: " + ex.getMessage());
        }
        return inetAddr;
    }
}
