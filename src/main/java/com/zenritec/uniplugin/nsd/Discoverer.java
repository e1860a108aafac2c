/*
 * Runs one or more DNS-SD service searches through Android's NsdManager, resolves each found
 * service whose type and name match its search, and reports results to one DiscoveryListener,
 * keyed by an integer discovery id. startDiscovery creates a DiscoveryEntry, registers it under
 * its id and under its NsdManager listener, starts the system search and, when a timeout is set,
 * posts a TimeoutChecker to a Handler. The NsdManager callbacks find their entry through those
 * maps while holding lockEntry. They start one resolve per matching found service, count resolved
 * and lost services on the entry, and drop the entry when discovery stops or fails to start or
 * stop. cleanUp stops every search and quits the handler thread if the Discoverer created one.
 */
package com.zenritec.uniplugin.nsd;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class Discoverer {
    public static final String TAG = "Discoverer";

    /**
     * Used when a caller passes a null or empty service type, so every search has a concrete type
     * to match found services against.
     */
    public static final String DEVICE_SERVICE_TYPE_DEFAULT = "_http._tcp";

    public static final String DEVICE_SERVICE_TYPE_HTTP = "_http._tcp";

    public static final int DISCOVERY_ID_INVALID = -1;

    /**
     * Values passed as failure to onDiscoveryFailure; START_DISCOVERY and STOP_DISCOVERY also
     * remove the entry, while TIMEOUT, SERVICE_LOST and RESOLVE leave it registered.
     */
    public static final int DISCOVERY_FAILURE_UNKNOWN = 0;
    public static final int DISCOVERY_FAILURE_START_DISCOVERY = 1;
    public static final int DISCOVERY_FAILURE_STOP_DISCOVERY = 2;
    public static final int DISCOVERY_FAILURE_TIMEOUT = 3;
    public static final int DISCOVERY_FAILURE_SERVICE_LOST = 4;
    public static final int DISCOVERY_FAILURE_RESOLVE = 5;

    public static final int DEVICE_DISCOVERY_PROTOCOL_NONE = -1000;
    public static final int DEVICE_DISCOVERY_PROTOCOL_DEFAULT = NsdManager.PROTOCOL_DNS_SD;

    /**
     * Milliseconds until TimeoutChecker runs, so the default reports a timeout 10 seconds after
     * start unless the search counts as finished by then.
     */
    public static final long DISCOVERY_TIMEOUT_DEFAULT = 10000L;
    /**
     * With the default of 5, a sixth startDiscovery returns 0 while five entries are still
     * registered.
     */
    public static final int MAX_OUTSTANDING_DISCOVERY_DEFAULT = 5;

    private long discoveryTimeout;
    private int maxDiscoveryCount;

    /**
     * incrementAndGet starts from this 0, so ids begin at 1 and 0 can mark a refused start.
     */
    private AtomicInteger lastDiscoveryId = new AtomicInteger(0);
    /**
     * Entries leave this map only in onDiscoveryStopped or after a start or stop failure, so
     * calling stopDiscovery alone does not free a slot.
     */
    private Map<Integer, DiscoveryEntry> discoveryEntryMap = new ConcurrentHashMap<>();
    /**
     * Maps each per-search NsdManager listener back to its entry, since NsdManager callbacks carry
     * no discovery id.
     */
    private Map<NsdManager.DiscoveryListener, DiscoveryEntry> discoveryListenerMap = new ConcurrentHashMap<>();
    /**
     * One key per resolve still in flight; the value ties a resolve result back to the search that
     * found the service.
     */
    private Map<NsdManager.ResolveListener, DiscoveryEntry> resolveListenerMap = new ConcurrentHashMap<>();
    /**
     * Held while the maps are read and changed together and while DiscoveryListener callbacks run,
     * so a callback never sees an entry removed halfway.
     */
    private final Object lockEntry = new Object();

    private Context context;
    private NsdManager nsdManager;

    private DiscoveryListener discoveryListener;
    private HandlerThread handlerThread;
    private Handler handler;

    public Discoverer(Context context) {
        this(context, DISCOVERY_TIMEOUT_DEFAULT);
    }

    public Discoverer(Context context, long discoveryTimeout) {
        this(context, discoveryTimeout, null);
    }

    public Discoverer(Context context, Handler handler) {
        this(context, DISCOVERY_TIMEOUT_DEFAULT, handler);
    }

    public Discoverer(Context context, long discoveryTimeout, Handler handler) {
        this.context = context;
        this.discoveryTimeout = discoveryTimeout;
        init(handler);
    }

    public int startDiscovery() {
        return startDiscovery(DEVICE_SERVICE_TYPE_DEFAULT, DEVICE_DISCOVERY_PROTOCOL_DEFAULT, new ArrayList<String>());
    }

    public int startDiscovery(String targetServiceName) {
        return startDiscovery(DEVICE_SERVICE_TYPE_DEFAULT, targetServiceName);
    }

    public int startDiscovery(String serviceType, String targetServiceName) {
        return startDiscovery(serviceType, DEVICE_DISCOVERY_PROTOCOL_DEFAULT, targetServiceName);
    }

    public int startDiscovery(String serviceType, int protocolType, String targetServiceName) {
        List<String> targetServiceNameList = new ArrayList<>();
        targetServiceNameList.add(targetServiceName);
        return startDiscovery(serviceType, protocolType, targetServiceNameList);
    }

    public int startDiscovery(List<String> targetServiceNameList) {
        return startDiscovery(DEVICE_SERVICE_TYPE_DEFAULT, DEVICE_DISCOVERY_PROTOCOL_DEFAULT, targetServiceNameList);
    }

    public int startDiscovery(String serviceType, List<String> targetServiceNameList) {
        return startDiscovery(serviceType, DEVICE_DISCOVERY_PROTOCOL_DEFAULT, targetServiceNameList);
    }

    /**
     * Returns the new discovery id, or 0 when the number of registered entries has reached
     * maxDiscoveryCount.
     */
    public int startDiscovery(String serviceType, int protocolType, List<String> targetServiceNameList) {
        if (discoveryEntryMap.size() >= maxDiscoveryCount) {
            return 0;
        }

        // A null target list becomes an empty list, which isTargetServiceName treats as matching
        // every service name.
        if (serviceType == null || serviceType.length() <= 0) {
            serviceType = DEVICE_SERVICE_TYPE_DEFAULT;
        }
        if (targetServiceNameList == null) {
            targetServiceNameList = new ArrayList<>();
        }

        // The entry must be in both maps before discoverServices, because NsdManager callbacks
        // look it up by listener and would be ignored otherwise.
        DiscoveryEntry discoveryEntry = createDiscoveryEntry(serviceType, protocolType, targetServiceNameList);

        nsdManager.discoverServices(serviceType, protocolType, discoveryEntry.getDiscoveryListener());

        // A timeout of 0 or less, possible only through the constructor, posts no checker at all.
        if (discoveryTimeout > 0) {
            handler.postDelayed(new TimeoutChecker(discoveryEntry.getDiscoveryId()), discoveryTimeout);
        }
        return discoveryEntry.getDiscoveryId();
    }

    /**
     * Returns true once the stop request is sent, not when it completes; the entry stays
     * registered until onDiscoveryStopped or onStopDiscoveryFailed removes it.
     */
    public boolean stopDiscovery(int discoveryId) {
        synchronized (lockEntry) {
            DiscoveryEntry discoveryEntry = discoveryEntryMap.get(discoveryId);
            if (discoveryEntry != null) {
                nsdManager.stopServiceDiscovery(discoveryEntry.getDiscoveryListener());
                return true;
            }
        }
        return false;
    }

    /**
     * Iterating the ConcurrentHashMap is allowed while callbacks remove entries, and stopDiscovery
     * itself removes nothing.
     */
    public void stopAllDiscovery() {
        Set<Map.Entry<Integer, DiscoveryEntry>> entries = discoveryEntryMap.entrySet();
        for (Map.Entry<Integer, DiscoveryEntry> entry : entries) {
            stopDiscovery(entry.getKey());
        }
    }

    /**
     * Stop requests are sent first while the handler still exists; afterwards the Discoverer holds
     * no handler.
     */
    public void cleanUp() {
        stopAllDiscovery();
        if (handler != null) {
            // Removes only the runnables posted through this Discoverer's own Handler, so a
            // Handler supplied by the caller keeps its other messages.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (handlerThread != null) {
            // Quit only when the thread was created by init, never for a caller-supplied looper.
            handlerThread.quit();
            handlerThread = null;
        }
    }

    public boolean isDiscovering(int discoveryId) {
        return (discoveryEntryMap.get(discoveryId) != null);
    }

    public int getNumberOfDiscovery() {
        return discoveryEntryMap.size();
    }

    public long getDiscoveryTimeout() {
        return discoveryTimeout;
    }

    /**
     * Values of 0 or less are ignored, so this setter cannot turn the timeout off; a change
     * affects only searches started afterwards.
     */
    public void setDiscoveryTimeout(long discoveryTimeout) {
        if (discoveryTimeout <= 0) {
            return;
        }
        this.discoveryTimeout = discoveryTimeout;
    }

    public int getMaxDiscoveryCount() {
        return maxDiscoveryCount;
    }

    /**
     * The limit is checked only at the next startDiscovery, so lowering it does not stop running
     * searches.
     */
    public void setMaxDiscoveryCount(int maxDiscoveryCount) {
        this.maxDiscoveryCount = maxDiscoveryCount;
    }

    public DiscoveryListener getDiscoveryListener() {
        return discoveryListener;
    }

    public void setDiscoveryListener(DiscoveryListener discoveryListener) {
        this.discoveryListener = discoveryListener;
    }

    /**
     * Also sets maxDiscoveryCount to its default, which the constructors do not set otherwise.
     */
    private void init(Handler handler) {
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        maxDiscoveryCount = MAX_OUTSTANDING_DISCOVERY_DEFAULT;

        if (handler == null) {
            // no handler given: run timeout checks on an own thread
            handlerThread = new HandlerThread(TAG);
            handlerThread.start();
            this.handler = new Handler(handlerThread.getLooper());
        } else {
            // A new Handler on the caller's looper keeps timeout posts separate from the caller's
            // Handler, so cleanUp can remove them alone.
            this.handler = new Handler(handler.getLooper());
        }
    }

    private int getNextDiscoveryId() {
        return lastDiscoveryId.incrementAndGet();
    }

    /**
     * Each search gets its own NsdManager listener, which is the key that lets callbacks find the
     * matching entry.
     */
    private DiscoveryEntry createDiscoveryEntry(String serviceType, int protocol, List<String> targetServiceNameList) {
        int discoveryId = getNextDiscoveryId();
        NsdManager.DiscoveryListener discoveryListener = createDiscoveryListener();
        DiscoveryEntry discoveryEntry = new DiscoveryEntry(discoveryId, serviceType, protocol, targetServiceNameList, discoveryListener);
        discoveryEntryMap.put(discoveryEntry.getDiscoveryId(), discoveryEntry);
        discoveryListenerMap.put(discoveryListener, discoveryEntry);
        return discoveryEntry;
    }

    /**
     * Builds the NsdManager listener for one search; every callback routes into a helper that
     * looks its entry up under lockEntry and does nothing if the entry is gone.
     */
    private NsdManager.DiscoveryListener createDiscoveryListener() {
        return new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                // A failed start removes the entry, so isDiscovering turns false and the pending
                // TimeoutChecker later finds nothing and stays silent.
                doFailure(this, DISCOVERY_FAILURE_START_DISCOVERY, null, true);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                doFailure(this, DISCOVERY_FAILURE_STOP_DISCOVERY, null, true);
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                Log.d(TAG, "Discovery started, serviceType: " + serviceType);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                doStopped(this);
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                doFound(this, serviceInfo);
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                doLost(this, serviceInfo);
            }

            // Every call in the shown code passes removeEntry as true; the failure is reported
            // first, then the search's pending resolves and both map entries are dropped.
            private void doFailure(NsdManager.DiscoveryListener listener, int failure, NsdServiceInfo serviceInfo, boolean removeEntry) {
                synchronized (lockEntry) {
                    DiscoveryEntry discoveryEntry = discoveryListenerMap.get(listener);
                    if (discoveryEntry != null) {
                        if (discoveryListener != null) {
                            discoveryListener.onDiscoveryFailure(discoveryEntry.getDiscoveryId(), failure, serviceInfo);
                        }

                        if (removeEntry) {
                            removeResolveListener(discoveryEntry.getDiscoveryId());
                            discoveryEntryMap.remove(discoveryEntry.getDiscoveryId());
                            discoveryListenerMap.remove(this);
                        }
                    }
                }
            }

            // Reports the stop with the id, then drops pending resolves and both map entries,
            // which frees a slot for startDiscovery.
            private void doStopped(NsdManager.DiscoveryListener listener) {
                synchronized (lockEntry) {
                    DiscoveryEntry discoveryEntry = discoveryListenerMap.get(listener);
                    if (discoveryEntry != null) {
                        if (discoveryListener != null) {
                            discoveryListener.onDiscoveryStopped(discoveryEntry.getDiscoveryId());
                        }
                        removeResolveListener(discoveryEntry.getDiscoveryId());
                        discoveryEntryMap.remove(discoveryEntry.getDiscoveryId());
                        discoveryListenerMap.remove(this);
                    }
                }
            }

            private void doFound(NsdManager.DiscoveryListener listener, NsdServiceInfo serviceInfo) {
                synchronized (lockEntry) {
                    DiscoveryEntry discoveryEntry = discoveryListenerMap.get(listener);
                    if (discoveryEntry != null) {
                        // A substring test, so a reported type with a trailing dot such as
                        // "_http._tcp." still matches the requested "_http._tcp".
                        if (serviceInfo.getServiceType().contains(discoveryEntry.getServiceType())
                                && discoveryEntry.isTargetServiceName(serviceInfo.getServiceName())) {
                            // A fresh ResolveListener per found service, mapped to this entry so
                            // doResolved and the resolve doFailure can report under the right id.
                            NsdManager.ResolveListener resolveListener = createResolveListener();
                            resolveListenerMap.put(resolveListener, discoveryEntry);
                            nsdManager.resolveService(serviceInfo, resolveListener);
                        }
                    }
                }
            }

            // Lost services count down only if they match the search, and the entry stays
            // registered after the SERVICE_LOST report.
            private void doLost(NsdManager.DiscoveryListener listener, NsdServiceInfo serviceInfo) {
                synchronized (lockEntry) {
                    DiscoveryEntry discoveryEntry = discoveryListenerMap.get(listener);
                    if (discoveryEntry != null) {
                        if (serviceInfo.getServiceType().contains(discoveryEntry.getServiceType())
                                && discoveryEntry.isTargetServiceName(serviceInfo.getServiceName())) {
                            // Can go below zero when a service is lost before it resolved; for
                            // example one lost service with no resolve leaves the count at -1.
                            discoveryEntry.decActiveCount();
                            if (discoveryListener != null) {
                                discoveryListener.onDiscoveryFailure(discoveryEntry.getDiscoveryId(), DISCOVERY_FAILURE_SERVICE_LOST, serviceInfo);
                            }
                        }
                    }
                }
            }

            // Iterator.remove on a ConcurrentHashMap entry set deletes every pending resolve of
            // the given search without another lookup.
            private void removeResolveListener(int discoveryId) {
                Iterator<Map.Entry<NsdManager.ResolveListener, DiscoveryEntry>> iter = resolveListenerMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<NsdManager.ResolveListener, DiscoveryEntry> entry = iter.next();
                    DiscoveryEntry discoveryEntry = entry.getValue();
                    if (discoveryEntry.getDiscoveryId() == discoveryId) {
                        iter.remove();
                    }
                }
            }
        };
    }

    /**
     * Builds the listener for one resolve; each helper reports only when the result's type and
     * name still match the entry, and then drops the listener from resolveListenerMap.
     */
    private NsdManager.ResolveListener createResolveListener() {
        return new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                doFailure(this, DISCOVERY_FAILURE_RESOLVE, serviceInfo);
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                doResolved(this, serviceInfo);
            }

            private void doFailure(NsdManager.ResolveListener listener, int failure, NsdServiceInfo serviceInfo) {
                synchronized (lockEntry) {
                    DiscoveryEntry discoveryEntry = resolveListenerMap.get(listener);
                    if (discoveryEntry != null
                            && serviceInfo.getServiceType().contains(discoveryEntry.getServiceType())
                            && discoveryEntry.isTargetServiceName(serviceInfo.getServiceName())) {
                        if (discoveryListener != null) {
                            discoveryListener.onDiscoveryFailure(discoveryEntry.getDiscoveryId(), failure, serviceInfo);
                        }
                        // A result that does not match the entry leaves this listener mapped until
                        // the search's stop clears it through removeResolveListener.
                        resolveListenerMap.remove(listener);
                    }
                }
            }

            private void doResolved(NsdManager.ResolveListener listener, NsdServiceInfo serviceInfo) {
                synchronized (lockEntry) {
                    DiscoveryEntry discoveryEntry = resolveListenerMap.get(listener);
                    if (discoveryEntry != null
                            && serviceInfo.getServiceType().contains(discoveryEntry.getServiceType())
                            && discoveryEntry.isTargetServiceName(serviceInfo.getServiceName())) {
                        // Each resolved match raises the count that isDiscoveryFinished compares
                        // with the number of target names.
                        discoveryEntry.incActiveCount();
                        if (discoveryListener != null) {
                            discoveryListener.onDiscovered(discoveryEntry.getDiscoveryId(), serviceInfo);
                        }
                        resolveListenerMap.remove(listener);
                    }
                }
            }
        };
    }

    /**
     * Per-search state: the request parameters, its NsdManager listener, and a running count of
     * resolved minus lost matching services.
     */
    class DiscoveryEntry {
        final int discoveryId;
        final String serviceType;
        final int protocolType;
        final List<String> targetServiceNameList;
        final NsdManager.DiscoveryListener discoveryListener;
        AtomicInteger activeCount;

        public DiscoveryEntry(int discoveryId, String type, int protocol, List<String> serviceNameList, NsdManager.DiscoveryListener listener) {
            this.discoveryId = discoveryId;
            this.serviceType = type;
            this.protocolType = protocol;
            // The synchronized wrapper is a view over the caller's list, not a copy, so later
            // changes to that list change which names match.
            this.targetServiceNameList = Collections.synchronizedList(serviceNameList);
            this.discoveryListener = listener;
            this.activeCount = new AtomicInteger(0);
        }

        public int getDiscoveryId() {
            return discoveryId;
        }

        public String getServiceType() {
            return serviceType;
        }

        public int getProtocolType() {
            return protocolType;
        }

        public List<String> getTargetServiceNameList() {
            return targetServiceNameList;
        }

        public NsdManager.DiscoveryListener getDiscoveryListener() {
            return discoveryListener;
        }

        public int getActiveCount() {
            return activeCount.get();
        }

        public int incActiveCount() {
            return activeCount.incrementAndGet();
        }

        public int decActiveCount() {
            return activeCount.decrementAndGet();
        }

        /**
         * Only the map lookup uses the argument; the count checked is this entry's own.
         */
        public boolean isDiscoveryFinished(int discoveryId) {
            DiscoveryEntry discoveryEntry = discoveryEntryMap.get(discoveryId);
            if (discoveryEntry != null) {
                int count = getActiveCount();
                // For example with targets "a" and "b", two resolved services give 2 >= 2 and the
                // search counts as finished; with no targets any count of 0 or more counts as
                // finished, while a negative count never does.
                if (count >= 0 && count >= getTargetServiceNameList().size()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * An empty list matches every name; otherwise the name must equal one entry exactly, so a
         * null name never matches.
         */
        public boolean isTargetServiceName(String name) {
            if (targetServiceNameList.isEmpty()) {
                return true;
            }

            // Iterating a synchronized list needs a lock on the wrapper itself, or changes made
            // during the loop could break it.
            synchronized(targetServiceNameList) {
                for (String serviceName : targetServiceNameList) {
                    if (serviceName.equals(name)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Posted once per search; it only reports DISCOVERY_FAILURE_TIMEOUT and leaves the entry
     * registered and the search running.
     */
    class TimeoutChecker implements Runnable {
        final int discoveryId;

        public TimeoutChecker(int discoveryId) {
            this.discoveryId = discoveryId;
        }

        @Override
        public void run() {
            synchronized (lockEntry) {
                DiscoveryEntry discoveryEntry = discoveryEntryMap.get(discoveryId);
                // Stays silent if the search is already gone, has no listener set, or has resolved
                // at least as many services as it has target names.
                if ((discoveryEntry != null)
                        && (discoveryListener != null)
                        && !discoveryEntry.isDiscoveryFinished(discoveryEntry.getDiscoveryId())) {
                    discoveryListener.onDiscoveryFailure(discoveryEntry.getDiscoveryId(), DISCOVERY_FAILURE_TIMEOUT, null);
                }
            }
        }
    }

    /**
     * All three methods are called while lockEntry is held, always with the id that startDiscovery
     * returned for the search.
     */
    public interface DiscoveryListener {
        void onDiscovered(int discoveryId, NsdServiceInfo serviceInfo);
        void onDiscoveryFailure(int discoveryId, int failure, NsdServiceInfo serviceInfo);
        void onDiscoveryStopped(int discoveryId);
    }
}
