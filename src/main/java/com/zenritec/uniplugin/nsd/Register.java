/*
 * Registers network services through Android's NsdManager and tracks each one under an integer id
 * that counts up from 1. registerService stores an entry in two concurrent maps, one keyed by id
 * and one keyed by that entry's own NsdManager listener, then hands the service to NsdManager and
 * may post a TimeoutChecker on the handler. NsdManager callbacks find the entry through the
 * listener map, mark it registered or drop it, and pass the result to the one app-level
 * RegistrationListener. Callbacks, timeout checks and unregisterService all hold lockEntry.
 * cleanUp stops the handler thread this class started.
 */
package com.zenritec.uniplugin.nsd;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.zenritec.uniplugin.nsd.utils.NetworkUtil;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Register some services on a network in order to allow remote discovery (NSD) */
public final class Register {
    public static final String TAG = "Register";
    public static final String DEVICE_SERVICE_TYPE_DEFAULT = "_http._tcp";
    public static final String DEVICE_SERVICE_TYPE_HTTP = "_http._tcp";
    public static final int DEVICE_REGISTRATION_PROTOCOL_DEFAULT = NsdManager.PROTOCOL_DNS_SD;
    public static final int DEVICE_REGISTRATION_PROTOCOL_NONE = -1000;
    public static final int MAX_OUTSTANDING_REGISTRATION_DEFAULT = 5;
    /**
     * Milliseconds, as passed to Handler.postDelayed.
     */
    public static final long REGISTRATION_TIMEOUT_DEFAULT = 10000;
    public static final int REGISTRATION_ID_INVALID = -1;
    public static final int TASK_TYPE_REGISTRATION = 0;
    public static final int TASK_TYPE_UNREGISTRATION = 1;
    public static final int REGISTRATION_FAILURE_UNKNOWN = 0;
    public static final int REGISTRATION_FAILURE_DUPLICATE = 1;
    public static final int REGISTRATION_FAILURE_INTERNAL = 2;
    public static final int REGISTRATION_FAILURE_TIMEOUT = 3;

    private Context context;
    private NsdManager nsdManager;
    private Handler handler;
    private HandlerThread handlerThread;
    /** Incrementally assign registration ID for each registration*/
    private AtomicInteger lastRegistrationId = new AtomicInteger(0);
    /**
     * Holds an entry from the moment registerService creates it until a successful unregistration
     * or a failure callback, so its size counts pending and confirmed services alike.
     */
    private Map<Integer, RegistrationEntry> registrationEntryMap =
            new ConcurrentHashMap<>();
    /**
     * NsdManager callbacks only hand back the listener, so this map is how a callback finds its
     * entry; a fresh listener is made for each registration, so each listener maps to exactly one
     * entry.
     */
    private Map<NsdManager.RegistrationListener, RegistrationEntry> registrationListenerMap =
            new ConcurrentHashMap<>();
    /**
     * A value of zero or less turns off the timeout checks in registerService and
     * unregisterService.
     */
    private long registrationTimeout;
    private int maxRegistrationCount;
    private RegistrationListener registrationListener;
    /**
     * Each map is thread-safe for single calls, but lookup followed by remove or notify spans
     * several calls, so those steps run under this lock.
     */
    private final Object lockEntry = new Object();

    public Register(Context context) {
        this(context, REGISTRATION_TIMEOUT_DEFAULT);
    }

    public Register(Context context, long registrationTimeout){
        this(context, registrationTimeout, null);
    }

    public Register(Context context, Handler handler) {
        this(context, REGISTRATION_TIMEOUT_DEFAULT, handler);
    }

    /**
     * With a null handler, init starts a private HandlerThread for the timeout checks.
     */
    public Register(Context context, long requestTimeout, Handler handler) {
        this.context = context;
        this.registrationTimeout = requestTimeout;
        init(handler);
    }

    /** Register one service structure on current network; returns 0 when it cannot be started */
    public int registerService(int protocol, NsdServiceInfo serviceInfo){
        // The limit counts every entry still in the map. That includes confirmed registrations and
        // ones still waiting for a callback. An entry leaves only on a successful unregistration,
        // on a failure callback or when NsdManager refuses it, so a timeout does not free its
        // slot. The 0 returned on refusal never clashes with a real id, because ids start at 1.
        if(registrationEntryMap.size() >= maxRegistrationCount){
            Log.d(TAG, "max registration count reaches");
            return 0;
        }
        if(protocol != NsdManager.PROTOCOL_DNS_SD){
            Log.d(TAG, "protocol unsupport");
            return 0;
        }
        // A service with no host is given the local IPv4 address, written back into the caller's
        // serviceInfo; if no address is found the call returns 0 and nothing is registered.
        InetAddress address = serviceInfo.getHost();
        if(address == null){
            address = NetworkUtil.getLocalInetAddress();
            if(address == null){
                return 0;
            }
            serviceInfo.setHost(address);
        }
        Log.d(TAG, "registerService: serviceType=" + serviceInfo.getServiceType() +
                ", serviceName=" + serviceInfo.getServiceName() +
                ", ip=" + address.getHostAddress() +
                ", port=" + serviceInfo.getPort());
        // The entry is put in both maps before NsdManager sees the listener, so a callback that
        // arrives at once can still find it.
        RegistrationEntry registrationEntry = createRegistrationEntry(protocol, serviceInfo);
        try {
            nsdManager.registerService(serviceInfo, protocol, registrationEntry.getRegistrationListener());
        } catch (RuntimeException e) {
            // NsdManager refused the service, so no callback will ever free the entry.
            registrationEntryMap.remove(registrationEntry.getRegistrationId());
            registrationListenerMap.remove(registrationEntry.getRegistrationListener());
            throw e;
        }
        // The checker holds only the id and task type, so if the entry is gone when it runs, it
        // does nothing.
        if(registrationTimeout > 0){ //enable timeout timer
            handler.postDelayed(new TimeoutChecker(registrationEntry.getRegistrationId(), TASK_TYPE_REGISTRATION),
                    registrationTimeout);
        }
        return registrationEntry.getRegistrationId();
    }

    /** Unregister previously registered service */
    public boolean unregisterService(int registrationId) {
        // The lock stops a callback from removing the entry between the lookup and the unregister
        // request.
        synchronized (lockEntry) {
            RegistrationEntry registrationEntry = registrationEntryMap.get(registrationId);
            if (registrationEntry == null) {
                return false;
            }
            // The entry stays in both maps until onServiceUnregistered or onUnregistrationFailed
            // arrives, so the id stays valid meanwhile.
            nsdManager.unregisterService(registrationEntry.getRegistrationListener());
            if(registrationTimeout > 0){ //enable timeout timer
                handler.postDelayed(new TimeoutChecker(registrationEntry.getRegistrationId(), TASK_TYPE_UNREGISTRATION),
                        registrationTimeout);
            }
            return true;
        }
    }
    /** Unregister all registered services */
    public void unregisterAllServices(){
        // ConcurrentHashMap iteration is weakly consistent, so callbacks removing entries during
        // the loop do not break it.
        for(Map.Entry<Integer, RegistrationEntry> elem : registrationEntryMap.entrySet()){
            unregisterService(elem.getKey());
        }
    }


    /** Clean up all resources */
    public void cleanUp(){
        // The unregister requests are sent first; the timeout checkers they post are then dropped
        // by removeCallbacksAndMessages, so no timeout is reported for them.
        unregisterAllServices();
        if(handler != null){
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if(handlerThread != null){
            // The field is cleared before quit, so it no longer points at a stopping thread.
            HandlerThread threadToClose = handlerThread;
            handlerThread = null;
            threadToClose.quit();
        }
    }

    /**
     * True while the entry exists, which includes registrations still waiting for confirmation and
     * unregistrations still waiting for their callback.
     */
    public boolean isValidRegistration(int registrationId){
        return (registrationEntryMap.get(registrationId) != null);
    }

    public int getNumberOfRegistration(){
        return registrationEntryMap.size();
    }

    public long getRegistrationTimeout() {
        return registrationTimeout;
    }

    /**
     * Non-positive values are ignored, so timeouts can only be turned off through the constructor.
     */
    public void setRegistrationTimeout(long registrationTimeout) {
        if(registrationTimeout <= 0){
            return;
        }
        this.registrationTimeout = registrationTimeout;
    }


    public int getMaxRegistrationCount() {
        return maxRegistrationCount;
    }

    /**
     * No check is made; with a value of 0 or less the size test in registerService always holds,
     * so every call returns 0.
     */
    public void setMaxRegistrationCount(int maxRegistrationCount) {
        this.maxRegistrationCount = maxRegistrationCount;
    }

    public RegistrationListener getRegistrationListener() {
        return registrationListener;
    }

    public void setRegistrationListener(RegistrationListener registrationListener) {
        this.registrationListener = registrationListener;
    }

    /**
     * Runs once on the handler after the timeout. It reports REGISTRATION_FAILURE_TIMEOUT only if
     * the entry still exists and, for a registration, was never confirmed as registered.
     */
    class TimeoutChecker implements Runnable {
        final int registrationId;
        final int taskType;

        public TimeoutChecker(int registrationId, int taskType){
            this.registrationId =  registrationId;
            this.taskType = taskType;
        }

        @Override
        public void run() {
            synchronized (Register.this.lockEntry) {
                RegistrationEntry entry = registrationEntryMap.get(registrationId);
                if(entry == null){
                    return;
                }
                // For an unregistration, any surviving entry means no callback came in time. For a
                // registration, the flag tells them apart. With a 10000 ms timeout and
                // onServiceRegistered at 3000 ms, the flag is true when the checker runs and
                // nothing is reported. The entry is not removed here.
                if(taskType == TASK_TYPE_UNREGISTRATION || entry.isRegistered() == false){
                    if(registrationListener != null){
                        //report timeout failure
                        registrationListener.onFailure(registrationId, taskType,
                                REGISTRATION_FAILURE_TIMEOUT, entry.getServiceInfo());
                    }
                }
            }
        }
    }


    /**
     * Every method is called while lockEntry is held.
     */
    public interface RegistrationListener {

        void onRegistered(int registrationId, NsdServiceInfo serviceInfo);

        void onUnregistered(int registrationId, NsdServiceInfo serviceInfo);

        void onFailure(int registrationId, int taskType, int errorCode,
                       NsdServiceInfo serviceInfo);
    }

    /**
     * Per-registration state shared by the id map, the listener map, the callbacks and
     * TimeoutChecker.
     */
    class RegistrationEntry {
        final int registrationId;
        final int protocolType; //PROTOCOL_DNS_SD
        final NsdServiceInfo serviceInfo;
        final NsdManager.RegistrationListener registrationListener;
        /**
         * Set to true only in doSuccess, under lockEntry, and read by TimeoutChecker under the
         * same lock.
         */
        boolean registered = false;

        public RegistrationEntry(int registrationId, int protocolType, NsdServiceInfo serviceInfo,
                                 NsdManager.RegistrationListener registrationListener) {
            this.registrationId = registrationId;
            this.serviceInfo = serviceInfo;
            this.protocolType = protocolType;
            this.registrationListener = registrationListener;
        }

        public boolean isRegistered() {
            return registered;
        }

        public void setRegistered(boolean registered) {
            this.registered = registered;
        }

        public int getRegistrationId() {
            return registrationId;
        }

        public NsdServiceInfo getServiceInfo() {
            return serviceInfo;
        }

        public int getProtocolType() {
            return protocolType;
        }

        public NsdManager.RegistrationListener getRegistrationListener() {
            return registrationListener;
        }
    }


    /**
     * Both maps are filled here; every later removal also clears both, so they stay in step.
     */
    private RegistrationEntry createRegistrationEntry(int protocol, NsdServiceInfo serviceInfo){
        int registrationId = getNextRegistrationId();
        NsdManager.RegistrationListener registrationListener = createRegistrationListener();
        RegistrationEntry registrationEntry =
                new RegistrationEntry(registrationId, protocol, serviceInfo, registrationListener);
        registrationEntryMap.put(registrationEntry.getRegistrationId(), registrationEntry);
        registrationListenerMap.put(registrationListener, registrationEntry);
        return registrationEntry;
    }

    private NsdManager.RegistrationListener createRegistrationListener(){
        return (new NsdManager.RegistrationListener() {
            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                // Passing this, the anonymous listener, gives doFailure the key for
                // registrationListenerMap.
                doFailure(TASK_TYPE_REGISTRATION, this, errorCode, serviceInfo);
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                doFailure(TASK_TYPE_UNREGISTRATION, this, errorCode, serviceInfo);
            }

            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                doSuccess(TASK_TYPE_REGISTRATION, this, serviceInfo);
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                doSuccess(TASK_TYPE_UNREGISTRATION, this, serviceInfo);
            }

            private void doSuccess(int taskType, NsdManager.RegistrationListener registrationListener,
                                   NsdServiceInfo serviceInfo) {
                synchronized (lockEntry) {
                    // A callback for a listener whose entry is already gone, such as after a
                    // failure, is ignored.
                    RegistrationEntry entry = registrationListenerMap.get(registrationListener);
                    if (entry != null) {
                        if (taskType == TASK_TYPE_REGISTRATION) {
                            entry.setRegistered(true);
                            if (Register.this.registrationListener != null) {
                                // onRegistered gets the stored serviceInfo, while onUnregistered
                                // below gets the one NsdManager passes to the callback.
                                Register.this.registrationListener.onRegistered(entry.getRegistrationId(),
                                        entry.getServiceInfo());
                            }
                        } else {
                            if (Register.this.registrationListener != null) {
                                Register.this.registrationListener.onUnregistered(entry.getRegistrationId(),
                                        serviceInfo);
                            }
                            // Removal follows the app callback, so isValidRegistration still
                            // returns true for this id inside onUnregistered.
                            registrationEntryMap.remove(entry.getRegistrationId());
                            registrationListenerMap.remove(entry.getRegistrationListener());
                        }
                    }
                }
            }

            private void doFailure(int taskType, NsdManager.RegistrationListener registrationListener,
                                   int errorCode, NsdServiceInfo serviceInfo) {
                synchronized (lockEntry) {
                    RegistrationEntry entry =
                            registrationListenerMap.get(registrationListener);
                    if (entry != null) {
                        // NsdManager.FAILURE_ALREADY_ACTIVE becomes
                        // REGISTRATION_FAILURE_DUPLICATE; any other code, such as
                        // FAILURE_INTERNAL_ERROR, becomes REGISTRATION_FAILURE_INTERNAL.
                        int failureReason = REGISTRATION_FAILURE_INTERNAL;
                        if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                            failureReason = REGISTRATION_FAILURE_DUPLICATE;
                        }
                        if (taskType == TASK_TYPE_REGISTRATION) {
                            if (Register.this.registrationListener != null) {
                                Register.this.registrationListener.onFailure(entry.getRegistrationId(),
                                        TASK_TYPE_REGISTRATION, failureReason, serviceInfo);
                            }
                        } else {
                            if (Register.this.registrationListener != null) {
                                Register.this.registrationListener.onFailure(entry.getRegistrationId(),
                                        TASK_TYPE_UNREGISTRATION, failureReason, serviceInfo);
                            }
                        }
                        // The entry is dropped after either kind of failure, so a failed
                        // unregistration also makes the id invalid and frees its slot.
                        registrationEntryMap.remove(entry.getRegistrationId());
                        registrationListenerMap.remove(entry.getRegistrationListener());
                    }
                }
            }
        });
    }

    private int getNextRegistrationId(){
        // incrementAndGet makes the first id 1 and keeps ids unique across threads.
        return lastRegistrationId.incrementAndGet();
    }

    private void init(Handler defaultHandler){
        nsdManager = (NsdManager)context.getSystemService(Context.NSD_SERVICE);
        // registerService checks this limit against the map size.
        maxRegistrationCount = MAX_OUTSTANDING_REGISTRATION_DEFAULT;
        if(defaultHandler == null){
            handlerThread = new HandlerThread(TAG);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        } else {
            // A new Handler on the supplied looper means removeCallbacksAndMessages in cleanUp
            // clears only messages posted through this class, not the caller's own.
            handler = new Handler(defaultHandler.getLooper());
        }
    }
}
