/*
 * Drives NsdModule from start to finish under Robolectric. It registers a printer service and
 * starts a discovery for that name. Then it plays the network by passing a found and a resolved
 * NsdServiceInfo to the listeners the module left on the shadowed NsdManager. Finally it stops the
 * discovery, unregisters the service and cleans up. The module needs its SDK instance and a
 * successful initAll before any register or discovery call, because both answer 0 otherwise.
 */
package com.zenritec.uniplugin.nsd;

import android.app.Activity;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;

/**
 * Plays the uni-app host for one run: announces a service, finds it again, then withdraws it.
 * The stand-in SDK instance prints each event. Run with: mvn -q test -Dtest=NsdModuleExample
 */
@RunWith(RobolectricTestRunner.class)
public class NsdModuleExample {

    @Test
    public void run() throws Exception {
        // An Activity is needed because set-up answers 0 on a plain application context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NsdModule module = new NsdModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        module.initAll();

        JSONObject service = JSONObject.parseObject("{\"serviceName\": \"printer\", \"serviceType\": \"_ipp._tcp\","
                + " \"port\": 631, \"ipAddress\": \"127.0.0.1\", \"attributes\": {\"paper\": \"A4\"}}");
        int registrationId = module.registerService(service);
        int discoveryId = module.startDiscovery(JSONObject.parseObject(
                "{\"serviceType\": \"_ipp._tcp\", \"serviceName\": [\"printer\"]}"));

        // The other side of the network: the service announced above is found and resolved.
        ShadowNsdManager network = Shadows.shadowOf((NsdManager) activity.getSystemService(Context.NSD_SERVICE));
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("printer");
        found.setServiceType("_ipp._tcp.");
        // Hands the hit to every discovery listener the module registered for this type. Since
        // printer is in the serviceName list, the module then starts a resolve for it.
        for (NsdManager.DiscoveryListener listener : network.getDiscoveryListeners("_ipp._tcp")) {
            listener.onServiceFound(found);
        }
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("printer");
        resolved.setServiceType("._ipp._tcp");
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(631);
        resolved.setAttribute("paper", "A4");
        // Resolve listeners are looked up by the found info, so the resolved host, port and
        // attribute go only to the resolve the module started for that hit.
        for (NsdManager.ResolveListener listener : network.getResolveListeners(found)) {
            listener.onServiceResolved(resolved);
        }

        module.stopDiscovery(discoveryId);
        module.unregisterService(registrationId);
        module.cleanUpAll();
    }
}
