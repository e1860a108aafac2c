/*
 * Connects a uni-app JS layer to Android network service discovery (NSD), both for finding
 * services and for advertising them. JS calls first create a Discoverer or a Register through the
 * init methods; until then, and again after cleanup, every other method returns 0 or does nothing.
 * JS methods pass options on to these helpers and return 1/0 flags or ids, where 0 means failure.
 * The helpers report back through the two listener fields, which turn each callback into a map of
 * status, id, error and service fields. That map is sent as a global event under a discovery or
 * registration event name that JS can change.
 */
package com.zenritec.uniplugin.nsd;

import android.app.Activity;
import android.net.nsd.NsdServiceInfo;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The UniPlugin-nsd Android module
 */
public class NsdModule extends UniModule {

    /**
     * Log tag for every message this module writes.
     */
    public static final String TAG = NsdModule.class.getSimpleName();
    /**
     * Stays null until initDiscoverer succeeds and goes back to null in cleanUp, so every
     * discovery method checks it first.
     */
    private Discoverer discoverer = null;
    /**
     * Read when each event is emitted, not when discovery starts, so a rename affects every event
     * emitted after it.
     */
    private String discoveryEventName = DISCOVERY_EVENT_NAME;
    /**
     * Same lifecycle as discoverer: it is created by initRegister and set back to null by
     * cleanUpRegistration.
     */
    private Register register = null;
    private String registrationEventName = REGISTRATION_EVENT_NAME;

    public final static String DISCOVERY_EVENT_NAME = "discoveryStatusChange";

    public final static String DISCOVERY_STATUS_DISCOVERED = "discovered";

    public final static String DISCOVERY_STATUS_STOPPED = "stopped";

    public final static String DISCOVERY_STATUS_FAILURE = "failure";

    /**
     * Discovery error codes 1 to 4 are sent in the errorCode field of discovery failure events.
     * discoveryListener maps the Discoverer's own failure codes onto them.
     */
    public final static int ERROR_DISCOVERY_ABORT = 1;

    public final static int ERROR_DISCOVERY_FAILURE = 2;

    public final static int ERROR_DISCOVERY_TIMEOUT = 3;

    public final static int ERROR_SERVICE_LOST = 4;

    public final static String REGISTRATION_EVENT_NAME = "registrationStatusChange";

    public final static String REGISTRATION_STATUS_REGISTERED = "registered";

    public final static String REGISTRATION_STATUS_UNREGISTERED = "unregistered";

    public final static String REGISTRATION_STATUS_FAILURE = "failure";

    public final static String ERROR_TYPE_REGISTRATION = "registration";

    public final static String ERROR_TYPE_UNREGISTRATION = "unregistration";

    /**
     * Registration error codes 11 to 15 do not overlap the discovery range 1 to 4.
     * registrationListener picks one of them for each registration failure event.
     */
    public final static int ERROR_REGISTRATION_DUPLICATE = 11;

    public final static int ERROR_REGISTRATION_TIMEOUT = 12;

    public final static int ERROR_UNREGISTRATION_TIMEOUT = 13;

    public final static int ERROR_REGISTRATION_INTERNAL = 14;

    public final static int ERROR_REGISTRATION_UNKNOWN = 15;

    /**
     * Keys of the event maps sent to JS. Discovery events use discoveryId, registration events use
     * registrationId, and both share the other keys.
     */
    public final static String EVENT_FIELD_STATUS = "status";

    public final static String EVENT_FIELD_DISCOVERY_ID = "discoveryId";

    public final static String EVENT_FIELD_REGISTRATION_ID = "registrationId";

    public final static String EVENT_FIELD_ERROR_CODE = "errorCode";

    public final static String EVENT_FIELD_ERROR_TYPE = "errorType";

    public final static String EVENT_FIELD_SERVICE_TYPE = "serviceType";

    public final static String EVENT_FIELD_SERVICE_NAME = "serviceName";

    public final static String EVENT_FIELD_IP_ADDRESS = "ipAddress";

    public final static String EVENT_FIELD_PORT = "port";

    public final static String EVENT_FIELD_ATTRIBUTES = "attributes";

    @Override
    public void onActivityDestroy() {
        Log.d(TAG, "onActivityDestroy");
        // Stops discovery and registration before the superclass handles the destroy, so no helper
        // is left running after the Activity is gone.
        cleanUpAll();
        super.onActivityDestroy();
    }

    // Discover and register.

    /**
     * JS 方法: 初始化 discover
     * @return int
     */
    @UniJSMethod(uiThread = false)
    public int init(){
        // Returns 1 if a discoverer already exists or was just created. It returns 0 only when
        // there is no Activity context. Repeated calls keep the existing instance.
        return initDiscoverer() ? 1 : 0;
    }

    /**
     * JS 方法: 初始化 discover
     * @return int
     */
    @UniJSMethod(uiThread = false)
    public int initDiscovery() {
        return init();
    }

    /**
     * JS 方法: 初始化 register
     * @return int
     */
    @UniJSMethod(uiThread = false)
    public int initRegistration() {
        // Same 1/0 rule as init, applied to the Register.
        return  initRegister() ? 1 : 0;
    }

    /**
     * JS 方法: 初始化 discover 和 register
     * @return int
     */
    @UniJSMethod(uiThread = false)
    public int initAll() {
        // All or nothing: if the Register cannot be created, the discoverer is discarded again.
        // This includes a discoverer that existed before this call.
        if (initDiscovery() == 0) {
            return 0;
        } else if (initRegistration() == 0) {
            cleanUpDiscovery();
            return 0;
        } else {
            return 1;
        }
    }

    // Discover.

    /**
     * JS 方法: Start discover some kind of service
     * @param opts
     * @return
     */
    @UniJSMethod(uiThread = false)
    public int startDiscovery(JSONObject opts) {
        if (discoverer == null) {
            return 0;
        }

        // Default service type, used when opts has no "serviceType" key.
        String serviceType = "_http._tcp";

        if (opts.containsKey("serviceType")) {
            serviceType = opts.getString("serviceType");
        }

        JSONArray jsonServiceNameFilter = null;

        if (opts.containsKey("serviceName")) {
            jsonServiceNameFilter = opts.getJSONArray("serviceName");
        }

        // With no "serviceName" key the filter stays an empty list. For example,
        // {"serviceName":["Printer"]} yields the one-element list ["Printer"].
        List<String> serviceNameFilter = new ArrayList<>();

        if (jsonServiceNameFilter != null) {
            serviceNameFilter = Arrays.asList(jsonServiceNameFilter.toArray(new String[0]));
        }

        // The value returned by Discoverer.startDiscovery goes to JS unchanged.
        return discoverer.startDiscovery(serviceType, serviceNameFilter);
    }

    /**
     * JS 方法: stopDiscovery
     * @param discoveryId discoveryId
     * @return int
     */
    @UniJSMethod(uiThread = false)
    public int stopDiscovery(int discoveryId) {
        if (discoverer == null) {
            return 0;
        }

        // On success JS gets back the same id it passed in; any failure gives 0.
        return discoverer.stopDiscovery(discoveryId) ? discoveryId : 0;
    }

    @UniJSMethod(uiThread = false)
    public void stopAllDiscovery() {
        if (discoverer == null) {
            return;
        }

        // No result reaches JS; if nothing was initialised the call does nothing.
        discoverer.stopAllDiscovery();
    }

    /**
     * JS 方法: Check if discovery started
     * @param discoveryId discoveryId
     * @return int
     */
    @UniJSMethod(uiThread = false)
    public int isDiscovering(int discoveryId) {
        if (discoverer == null) {
            return 0;
        }

        return discoverer.isDiscovering(discoveryId) ? 1 : 0;
    }

    /**
     * JS 方法: getNumberOfDiscovery
     * @return int
     */
    @UniJSMethod(uiThread = false)
    public int getNumberOfDiscovery() {
        if (discoverer == null) {
            return 0;
        }

        return discoverer.getNumberOfDiscovery();
    }

    /**
     * JS 方法: getDiscoveryTimeout
     * @return int 秒
     */
    @UniJSMethod(uiThread = false)
    public int getDiscoveryTimeout() {
        if (discoverer == null) {
            return 0;
        }

        // The Discoverer keeps milliseconds; integer division drops the remainder, so 2500 ms is
        // reported as 2 seconds.
        return (int) (discoverer.getDiscoveryTimeout() / 1000L);
    }

    @UniJSMethod(uiThread = false)
    public void setDiscoveryTimeout(int discoveryTimeoutInSecond) {
        if (discoverer == null) {
            return;
        }

        // The multiplication uses a long literal, so it is done in long arithmetic; 30 seconds
        // becomes 30000 ms.
        discoverer.setDiscoveryTimeout(discoveryTimeoutInSecond * 1000L);
    }

    /**
     * JS 方法: getEventName
     * @return String
     */
    @UniJSMethod(uiThread = false)
    public String getEventName() {
        return discoveryEventName;
    }

    /**
     * JS 方法: getDiscoveryEventName
     * @return String
     */
    @UniJSMethod(uiThread = false)
    public String getDiscoveryEventName() {
        return getEventName();
    }

    /**
     * JS 方法: setEventName
     * @param eventName 事件名
     */
    @UniJSMethod(uiThread = false)
    public void setEventName(String eventName) {
        // A null or empty name is ignored and the previous name stays in use.
        if (eventName == null || eventName.length() == 0) {
            return;
        }

        discoveryEventName = eventName;
    }

    @UniJSMethod(uiThread = false)
    public void setDiscoveryEventName(String eventName) {
        setEventName(eventName);
    }

    // Register.
    /**
     * JS 方法: registerService
     * @param opts 配置文件
     * @return int
     */
    @UniJSMethod(uiThread = false)
    public int registerService(JSONObject opts) {
        // Checks the input in this order: name, port, address, type. The first invalid value
        // returns 0 before the Register is touched.
        Log.d(TAG, "registerService");
        if (register == null) {
            return 0;
        }

        String serviceName = "";

        if (opts.containsKey("serviceName")) {
            serviceName = opts.getString("serviceName");
        }

        // The service name is required; an absent key and an empty string are both rejected.
        if (serviceName.length() == 0) {
            Log.d(TAG, "registerService: no serviceName");
            return 0;
        }

        if (!opts.containsKey("port")) {
            Log.d(TAG, "port is required in register service");
            return 0;
        }

        // Only a lower bound is checked: 0 and negative ports are rejected.
        int port = opts.getIntValue("port");

        if (port <= 0) {
            Log.d(TAG, "invalid port number: " + port);
            return 0;
        }

        String ipAddress = "";

        if (opts.containsKey("ipAddress")) {
            ipAddress = opts.getString("ipAddress");
        }

        InetAddress host = null;

        // The address is optional. Only when it is given is it turned into an InetAddress, and a
        // name that cannot be resolved fails the whole call.
        if (ipAddress.length() > 0) {
            try {
                host = InetAddress.getByName(ipAddress);
            } catch (UnknownHostException e) {
                Log.d(TAG, "Unable to resolve hostname: " + ipAddress);
                return 0;
            }
        }

        String serviceType = "";

        if (opts.containsKey("serviceType")) {
            serviceType = opts.getString("serviceType");
        }

        // An absent or empty type falls back to the same default that startDiscovery uses.
        if (serviceType.length() == 0) {
            Log.d(TAG, "missing serviceType. use default: _http._tcp");
            serviceType = "_http._tcp";
        }

        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceType(serviceType);
        serviceInfo.setServiceName(serviceName);
        serviceInfo.setPort(port);

        // With no address given, no host is set on the service info.
        if (host != null) {
            serviceInfo.setHost(host);
        }

        if (opts.containsKey("attributes")) {
            JSONObject attributes = opts.getJSONObject("attributes");

            // Each attribute value is cast to String, so the JS attribute object is expected to
            // hold string values only; each entry is added as a TXT attribute.
            for (Map.Entry<String, Object> item : attributes.entrySet()) {
                serviceInfo.setAttribute(item.getKey(), (String) item.getValue());
            }
        }

        // Always uses the default protocol constant and passes the Register's result straight to
        // JS.
        return register.registerService(Register.DEVICE_REGISTRATION_PROTOCOL_DEFAULT, serviceInfo);
    }

    /**
     * JS 方法:  unregisterService
     * @param registrationId 注册 id
     * @return int
     */
    @UniJSMethod(uiThread = false)
    public int unregisterService(int registrationId) {
        if (register == null) {
            return 0;
        }

        // Like stopDiscovery, this returns the id on success and 0 on failure.
        return register.unregisterService(registrationId) ? registrationId : 0;
    }

    /**
     * JS 方法:  unregisterAllService
     */
    @UniJSMethod(uiThread = false)
    public void unregisterAllService() {
        if (register == null) {
            return;
        }

        register.unregisterAllServices();
    }

    /**
     * JS 方法:  isValidRegistration
     * @param registrationId 注册 id
     * @return int
     */
    @UniJSMethod(uiThread = false)
    public int isValidRegistration(int registrationId) {
        if (register == null) {
            return 0;
        }

        return register.isValidRegistration(registrationId) ? 1 : 0;
    }

    /**
     * JS 方法:  getNumberOfRegistration
     * @return int
     */
    @UniJSMethod(uiThread = false)
    public int getNumberOfRegistration() {
        if (register == null) {
            return 0;
        }

        return register.getNumberOfRegistration();
    }

    /**
     * JS 方法:  getRegistrationTimeout
     * @return int
     */
    @UniJSMethod(uiThread = false)
    public int getRegistrationTimeout() {
        if (register == null) {
            return 0;
        }

        // Milliseconds to whole seconds, truncated: 1500 ms becomes 1.
        return (int) (register.getRegistrationTimeout() / 1000L);
    }

    /**
     * JS 方法:  setRegistrationTimeout
     * @param registrationTimeoutInSecond 注册超时
     */
    @UniJSMethod(uiThread = false)
    public void setRegistrationTimeout(int registrationTimeoutInSecond) {
        if (register == null) {
            return;
        }

        // Seconds to milliseconds, so 10 becomes 10000.
        register.setRegistrationTimeout(registrationTimeoutInSecond * 1000);
    }

    /**
     * JS 方法:  getRegistrationEventName
     * @return String
     */
    @UniJSMethod(uiThread = false)
    public String getRegistrationEventName() {
        return registrationEventName;
    }

    /**
     * JS 方法:  setRegistrationEventName
     * @param eventName 事件名
     */
    @UniJSMethod(uiThread = false)
    public void setRegistrationEventName(String eventName) {
        if (eventName == null || eventName.length() == 0) {
            return;
        }

        registrationEventName = eventName;
    }

    /**
     * JS 方法: cleanUp
     */
    @UniJSMethod(uiThread = false)
    public void cleanUp() {
        // Drops the discoverer after its own cleanup. A later init builds a new one, while the
        // event name set earlier is kept.
        if (discoverer != null) {
            discoverer.cleanUp();
            discoverer = null;
        }
    }

    @UniJSMethod(uiThread = false)
    public void cleanUpDiscovery() {
        cleanUp();
    }

    /**
     * JS 方法: cleanUpRegistration
     */
    @UniJSMethod(uiThread = false)
    public void cleanUpRegistration() {
        // Same pattern as cleanUp, applied to the Register.
        if (register != null) {
            register.cleanUp();
            register = null;
        }
    }

    /**
     * JS 方法: cleanUpAll
     */
    @UniJSMethod(uiThread = false)
    public void cleanUpAll() {
        // Shuts down discovery first, then registration. Each step is skipped if that helper was
        // never created.
        cleanUpDiscovery();
        cleanUpRegistration();
    }

    private boolean initDiscoverer() {
        if (discoverer != null) {
            return true;
        }

        // A helper is only built when the SDK instance exists and its context is an Activity. The
        // listener is attached right after construction, so callbacks reach emitEvent.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            discoverer = new Discoverer(mUniSDKInstance.getContext());
            discoverer.setDiscoveryListener(discoveryListener);
            Log.d(TAG, "Discoverer created");
            return true;
        } else {
            return false;
        }
    }

    private boolean initRegister() {
        if (register != null) {
            return true;
        }

        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            register = new Register(mUniSDKInstance.getContext());
            register.setRegistrationListener(registrationListener);
            Log.d(TAG, "Register created");
            return true;
        } else {
            return false;
        }
    }

    private void emitEvent(String eventName, Map<String, Object> params) {
        // With no SDK instance the event is dropped without any error. Otherwise it is delivered
        // by name to the JS global event listeners.
        if (mUniSDKInstance != null) {
            mUniSDKInstance.fireGlobalEventCallback(eventName, params);
            Log.d(TAG, "Emit event: " + eventName);
        }
    }

    /**
     * Removes at most one dot from each end: "._http._tcp." becomes "_http._tcp", and "..x"
     * becomes ".x".
     */
    private String removeDot(String s) {
        String str = s;

        if (str.startsWith(".")) {
            str = str.substring(1);
        }

        if (str.endsWith(".")) {
            str = str.substring(0, str.length() - 1);
        }

        return str;
    }

    /**
     * Fills the caller's map in place and also returns it. A null type or name becomes "" and a
     * missing host gives an empty ipAddress. The type goes through removeDot, while the name is
     * sent as it is.
     */
    private Map<String, Object> serviceInfo2EventParams(Map<String, Object> eventParams, NsdServiceInfo serviceInfo) {
        String serviceType = serviceInfo.getServiceType() != null ? serviceInfo.getServiceType() : "";
        String serviceName = serviceInfo.getServiceName() != null ? serviceInfo.getServiceName() : "";
        String ipAddress = "";

        if (serviceInfo.getHost() != null) {
            ipAddress = serviceInfo.getHost().getHostAddress();
        }

        int port = serviceInfo.getPort();
        Log.d(TAG, "serviceInfo2EventParams: serviceType=" + serviceType + ", serviceName=" + serviceName + ", ip=" + ipAddress + ", port=" + port);
        Map<String, String> attributes = convertAttributes(serviceInfo.getAttributes());
        eventParams.put(EVENT_FIELD_SERVICE_TYPE,removeDot(serviceType));
        eventParams.put(EVENT_FIELD_SERVICE_NAME, serviceName);
        eventParams.put(EVENT_FIELD_IP_ADDRESS, ipAddress);
        eventParams.put(EVENT_FIELD_PORT, port);
        eventParams.put(EVENT_FIELD_ATTRIBUTES, attributes);
        return eventParams;
    }

    private Map<String, String> convertAttributes(Map<String, byte[]> attr) {
        Map<String, String> attributes = new HashMap<>();
        // A null attribute map gives an empty map, so the attributes field is always present in
        // the event.
        if (attr != null) {
            for (Map.Entry<String, byte[]> item : attr.entrySet()) {
                // With Base64.NO_WRAP each TXT value reaches JS as one Base64 line with no line
                // breaks. Values are raw bytes and may not be text, for example bytes
                // "abc" become "YWJj".
                // A key without a value has null bytes and is given an empty value.
                attributes.put(item.getKey(), item.getValue() == null ? ""
                        : Base64.encodeToString(item.getValue(), Base64.NO_WRAP));
            }
        }
        return attributes;
    }

    /**
     * Created along with the module, so it already exists when initDiscoverer attaches it. It
     * reads discoveryEventName each time a callback fires.
     */
    private final Discoverer.DiscoveryListener discoveryListener = new Discoverer.DiscoveryListener() {
        @Override
        public void onDiscovered(int discoveryId, NsdServiceInfo serviceInfo) {
            Map<String, Object> eventParams = new HashMap<>();

            // A discovered event carries status and discoveryId plus the service type, name, IP,
            // port and attributes of the service found.
            eventParams.put(EVENT_FIELD_STATUS, DISCOVERY_STATUS_DISCOVERED);
            eventParams.put(EVENT_FIELD_DISCOVERY_ID, discoveryId);
            serviceInfo2EventParams(eventParams, serviceInfo);
            emitEvent(discoveryEventName, eventParams);

            Log.d(TAG, "Device discovered, discoveryId: " + discoveryId +
                    ", hostname: " + serviceInfo.getServiceName() +
                    ", IP: " + eventParams.get(EVENT_FIELD_IP_ADDRESS) +
                    ", port: " + eventParams.get(EVENT_FIELD_PORT));
        }

        @Override
        public void onDiscoveryStopped(int discoveryId) {
            Map<String, Object> eventParams = new HashMap<>();

            // A stopped event carries only status and discoveryId.
            eventParams.put(EVENT_FIELD_STATUS, DISCOVERY_STATUS_STOPPED);
            eventParams.put(EVENT_FIELD_DISCOVERY_ID, discoveryId);
            emitEvent(discoveryEventName, eventParams);

            Log.d(TAG, "Device discovery stopped, discoveryId: " + discoveryId);
        }

        @Override
        public void onDiscoveryFailure(int discoveryId, int failureCode, NsdServiceInfo serviceInfo) {
            Map<String, Object> eventParams = new HashMap<>();

            eventParams.put(EVENT_FIELD_STATUS, DISCOVERY_STATUS_FAILURE);
            eventParams.put(EVENT_FIELD_DISCOVERY_ID, discoveryId);

            // Any failure code not matched below is reported as the generic
            // ERROR_DISCOVERY_FAILURE (2).
            int serviceErrorCode = ERROR_DISCOVERY_FAILURE;

            // Discoverer 的失败码: 1/2 中止, 3 超时, 4 服务丢失
            if (failureCode == Discoverer.DISCOVERY_FAILURE_START_DISCOVERY
                    || failureCode == Discoverer.DISCOVERY_FAILURE_STOP_DISCOVERY) {
                serviceErrorCode = ERROR_DISCOVERY_ABORT;
            } else if (failureCode == Discoverer.DISCOVERY_FAILURE_TIMEOUT) {
                serviceErrorCode = ERROR_DISCOVERY_TIMEOUT;
            } else if (failureCode == Discoverer.DISCOVERY_FAILURE_SERVICE_LOST) {
                serviceErrorCode = ERROR_SERVICE_LOST;
                // Only code 4 reads serviceInfo. For this code it must be non-null, and the lost
                // service's type and name are added to the event.
                String serviceType = removeDot(serviceInfo.getServiceType());
                String serviceName = serviceInfo.getServiceName();
                eventParams.put(EVENT_FIELD_SERVICE_TYPE, serviceType);
                eventParams.put(EVENT_FIELD_SERVICE_NAME, serviceName);
            }
            eventParams.put(EVENT_FIELD_ERROR_CODE, serviceErrorCode);
            emitEvent(discoveryEventName, eventParams);

            Log.d(TAG, "Device discovery failure, discoveryId: " + discoveryId +
                    ", failureCode: " + failureCode +
                    ", serviceErrorCode: " + serviceErrorCode);
        }
    };

    /**
     * Mirrors discoveryListener for registrations and emits under registrationEventName.
     */
    private final Register.RegistrationListener registrationListener = new Register.RegistrationListener() {
        @Override
        public void onRegistered(int registrationId, NsdServiceInfo serviceInfo) {
            Map<String, Object> eventParams = new HashMap<>();

            // Registered and unregistered events carry the same service fields as a discovered
            // event, taken from the serviceInfo passed to the callback.
            eventParams.put(EVENT_FIELD_STATUS, REGISTRATION_STATUS_REGISTERED);
            eventParams.put(EVENT_FIELD_REGISTRATION_ID, registrationId);
            serviceInfo2EventParams(eventParams, serviceInfo);
            emitEvent(registrationEventName, eventParams);
        }

        @Override
        public void onUnregistered(int registrationId, NsdServiceInfo serviceInfo) {
            Map<String, Object> eventParams = new HashMap<>();

            eventParams.put(EVENT_FIELD_STATUS, REGISTRATION_STATUS_UNREGISTERED);
            eventParams.put(EVENT_FIELD_REGISTRATION_ID, registrationId);
            serviceInfo2EventParams(eventParams, serviceInfo);
            emitEvent(registrationEventName, eventParams);
        }

        @Override
        public void onFailure(int registrationId, int taskType, int failureCode, NsdServiceInfo serviceInfo) {
            Map<String, Object> eventParams = new HashMap<>();

            // taskType 0 为注册任务, 其余为注销任务
            eventParams.put(EVENT_FIELD_STATUS, REGISTRATION_STATUS_FAILURE);
            eventParams.put(EVENT_FIELD_REGISTRATION_ID, registrationId);
            eventParams.put(EVENT_FIELD_ERROR_TYPE, taskType == Register.TASK_TYPE_REGISTRATION ?
                    ERROR_TYPE_REGISTRATION : ERROR_TYPE_UNREGISTRATION);
            // Unlike discovery failures, every registration failure adds the service fields, so
            // serviceInfo must be non-null here.
            serviceInfo2EventParams(eventParams, serviceInfo);

            // Failure codes not matched below are reported as ERROR_REGISTRATION_UNKNOWN (15).
            int serviceErrorCode = ERROR_REGISTRATION_UNKNOWN;

            // Register 的失败码: 1 冲突, 3 超时, 2 内部错误
            if (failureCode == Register.REGISTRATION_FAILURE_DUPLICATE) {
                serviceErrorCode = ERROR_REGISTRATION_DUPLICATE;
            } else if (failureCode == Register.REGISTRATION_FAILURE_TIMEOUT) {
                // A timeout is split by task type: a registration timeout gives 12 and an
                // unregistration timeout gives 13.
                serviceErrorCode = taskType == Register.TASK_TYPE_REGISTRATION ?
                        ERROR_REGISTRATION_TIMEOUT : ERROR_UNREGISTRATION_TIMEOUT;
            } else if (failureCode == Register.REGISTRATION_FAILURE_INTERNAL) {
                serviceErrorCode = ERROR_REGISTRATION_INTERNAL;
            }

            eventParams.put(EVENT_FIELD_ERROR_CODE, serviceErrorCode);
            emitEvent(registrationEventName, eventParams);

            Log.d(TAG, "Registration failure, registrationId: " + registrationId +
                    ", failureCode: " + failureCode +
                    ", serviceErrorCode: " + serviceErrorCode);
        }
    };
}
