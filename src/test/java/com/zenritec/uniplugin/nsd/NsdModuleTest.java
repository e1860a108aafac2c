/*
 * Tests each job of NsdModule under Robolectric. Every test gets a fresh Activity and a module
 * whose SDK instance records each global event into a list. Other devices are played by calling
 * the discovery, resolve and registration listeners that the module left on the shadowed
 * NsdManager. Assertions check the module's integer answers (ids, counts, 1 or 0 flags) and the
 * last event fired under a given name. Events caused by a listener call are read right after that
 * call, while timeout events come from the module's handler thread and are polled in real time.
 */
package com.zenritec.uniplugin.nsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each job of NsdModule as the uni-app host calls it; the network's other devices are played
 * through the shadow of NsdManager.
 */
@RunWith(RobolectricTestRunner.class)
public class NsdModuleTest {
    /**
     * One recorded global event: the name it fired under and the parameter map exactly as passed.
     */
    private record Event(String name, Map<String, Object> params) {}

    /**
     * Copy-on-write because the module's handler thread can add events while the test thread
     * streams over the list in awaitEvent.
     */
    private final List<Event> events = new CopyOnWriteArrayList<>();
    private Activity activity;
    private NsdModule module;
    /**
     * The shadow of the Activity's NsdManager, through which tests reach the listeners the module
     * registered.
     */
    private ShadowNsdManager network;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = newModule(activity);
        network = Shadows.shadowOf((NsdManager) activity.getSystemService(Context.NSD_SERVICE));
    }

    private NsdModule newModule(Context context) {
        NsdModule newModule = new NsdModule();
        // Overrides the event callback so every event is appended to events instead of going to
        // the base class, which lets assertions read what the module fired.
        newModule.mUniSDKInstance = new UniSDKInstance(context) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                events.add(new Event(eventName, params));
            }
        };
        return newModule;
    }

    private static JSONObject opts(String json) {
        return JSONObject.parseObject(json);
    }

    private static NsdServiceInfo service(String name, String type) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        return info;
    }

    private Map<String, Object> lastEvent(String name) {
        // reduce keeps the later item of each pair, so the result is the most recent event with
        // that name; on no match the assertion message prints the whole list.
        Optional<Event> last = events.stream().filter(e -> e.name().equals(name)).reduce((a, b) -> b);
        assertTrue("no event " + name + " in " + events, last.isPresent());
        return last.get().params();
    }

    /** Waits, in real time, for an event that the module's own handler thread fires. */
    private Map<String, Object> awaitEvent(String name) throws InterruptedException {
        // Polls every 10 ms for at most 200 rounds, about 2 s, then returns the latest match or
        // fails through lastEvent.
        for (int i = 0; i < 200 && events.stream().noneMatch(e -> e.name().equals(name)); i++) {
            Thread.sleep(10);
        }
        return lastEvent(name);
    }

    /** The live threads that Discoverer and Register start for their timeouts. */
    private static List<Thread> handlerThreads() {
        // Matches threads by exact name against the two TAG constants, so it also returns such
        // threads still alive from earlier tests in the same JVM.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals(Discoverer.TAG) || t.getName().equals(Register.TAG)).toList();
    }

    private int startPrinterDiscovery() {
        return module.startDiscovery(opts("{\"serviceType\": \"_ipp._tcp\", \"serviceName\": [\"printer\"]}"));
    }

    private void find(NsdServiceInfo found) {
        for (NsdManager.DiscoveryListener listener : network.getDiscoveryListeners("_ipp._tcp")) {
            listener.onServiceFound(found);
        }
    }

    private int registerPrinter() {
        return module.registerService(opts("{\"serviceName\": \"printer\", \"serviceType\": \"_ipp._tcp\","
                + " \"port\": 631, \"ipAddress\": \"127.0.0.1\", \"attributes\": {\"paper\": \"A4\"}}"));
    }

    /**
     * Checks the fields that discovered, registered and unregistered events carry for the printer;
     * the attribute value is compared against the exact string shown, not the plain A4 that was
     * set.
     */
    private void assertPrinter(Map<String, Object> event) {
        assertEquals("_ipp._tcp", event.get("serviceType"));
        assertEquals("printer", event.get("serviceName"));
        assertEquals("127.0.0.1", event.get("ipAddress"));
        assertEquals(631, event.get("port"));
        assertEquals(Map.of("paper", "QTQ="), event.get("attributes"));
    }

    // Job 1: set up.
    @Test
    public void setUpAnswersOneOnAnActivityAndNothingWorksBefore() {
        // Before any set-up call, starting, registering and both getters answer 0, including the
        // timeout.
        assertEquals(0, startPrinterDiscovery());
        assertEquals(0, registerPrinter());
        assertEquals(0, module.getNumberOfDiscovery());
        assertEquals(0, module.getDiscoveryTimeout());

        // init, initRegistration and initAll each answer 1 on an Activity. The first discovery id
        // and the first registration id are both 1, so ids are counted per kind.
        assertEquals(1, module.init());
        assertEquals(1, module.initRegistration());
        assertEquals(1, module.initAll());
        assertEquals(1, startPrinterDiscovery());
        assertEquals(1, registerPrinter());
    }

    @Test
    public void setUpAnswersZeroWhenTheContextIsNotAnActivity() {
        // A module whose SDK instance holds the Application context refuses every set-up call and
        // then refuses discovery.
        NsdModule plain = newModule(RuntimeEnvironment.getApplication());
        assertEquals(0, plain.initDiscovery());
        assertEquals(0, plain.initRegistration());
        assertEquals(0, plain.initAll());
        assertEquals(0, plain.startDiscovery(opts("{}")));
    }

    // Job 2: discover services.
    @Test
    public void discoveryResolvesATargetAndReportsIt() throws Exception {
        module.initAll();
        // Two runs of the same discovery are allowed and get ids 1 and 2.
        assertEquals(1, startPrinterDiscovery());
        assertEquals(2, startPrinterDiscovery());

        // The found type ends in a dot and the resolved type starts with one, yet assertPrinter
        // expects the event to report plain _ipp._tcp.
        NsdServiceInfo found = service("printer", "_ipp._tcp.");
        find(found);
        NsdServiceInfo resolved = service("printer", "._ipp._tcp");
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(631);
        resolved.setAttribute("paper", "A4");
        // Only the first resolve listener is answered, and the event carries discoveryId 1, the
        // first run.
        network.getResolveListeners(found).get(0).onServiceResolved(resolved);

        Map<String, Object> event = lastEvent("discoveryStatusChange");
        assertEquals("discovered", event.get("status"));
        assertEquals(1, event.get("discoveryId"));
        assertPrinter(event);
    }

    @Test
    public void discoveryIgnoresOtherNamesAndRefusesASixthRun() {
        module.initAll();
        startPrinterDiscovery();
        // scanner is not in the serviceName list, so the module starts no resolve for it and the
        // shadow holds no resolve listener.
        find(service("scanner", "_ipp._tcp."));
        assertNull(network.getResolveListeners(service("scanner", "_ipp._tcp.")));

        // With the first run, four more starts make five active discoveries. The sixth start
        // answers 0, and neither the skipped hit nor the refused run fires any event.
        for (int i = 0; i < 4; i++) {
            startPrinterDiscovery();
        }
        assertEquals(5, module.getNumberOfDiscovery());
        assertEquals(0, startPrinterDiscovery());
        assertTrue(events.isEmpty());
    }

    // Job 3: discovery failures.
    @Test
    public void discoveryReportsATimeoutWhenATargetIsNotResolved() throws Exception {
        module.initAll();
        startPrinterDiscovery();
        NsdServiceInfo found = service("printer", "_ipp._tcp.");
        find(found);
        // Resolving the first run with the found info itself counts as resolved, so only the
        // second run is left to time out.
        network.getResolveListeners(found).get(0).onServiceResolved(found);
        // Events from the first run are cleared, so the single remaining event can only come from
        // a timeout.
        events.clear();
        int id = startPrinterDiscovery();
        // Moves the shadow clock 11 s, one past the default 10 s discovery timeout, so the
        // module's timeout checks come due on its handler thread.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));

        // The resolved discovery's check runs first on the same thread and reports nothing.
        Map<String, Object> event = awaitEvent("discoveryStatusChange");
        // Exactly one event: the resolved run adds nothing, and the second run reports failure
        // with errorCode 3.
        assertEquals(1, events.size());
        assertEquals("failure", event.get("status"));
        assertEquals(id, event.get("discoveryId"));
        assertEquals(3, event.get("errorCode"));
    }

    @Test
    public void discoveryReportsALostTargetAndAResolveFailure() {
        module.initAll();
        startPrinterDiscovery();
        NsdServiceInfo found = service("printer", "_ipp._tcp.");
        find(found);
        // A resolve failure is reported as errorCode 2.
        network.getResolveListeners(found).get(0).onResolveFailed(found, NsdManager.FAILURE_INTERNAL_ERROR);
        assertEquals(2, lastEvent("discoveryStatusChange").get("errorCode"));

        // A lost target is reported as errorCode 4 with the plain type and the name. Neither this
        // failure nor the resolve failure ends the run, so isDiscovering still answers 1.
        network.getDiscoveryListeners("_ipp._tcp").get(0).onServiceLost(found);
        Map<String, Object> event = lastEvent("discoveryStatusChange");
        assertEquals(4, event.get("errorCode"));
        assertEquals("_ipp._tcp", event.get("serviceType"));
        assertEquals("printer", event.get("serviceName"));
        assertEquals(1, module.isDiscovering(1));
    }

    @Test
    public void discoveryEndsWhenNsdFailsToStart() {
        module.initAll();
        int id = startPrinterDiscovery();
        // A failed NSD start is reported as errorCode 1 and, unlike the resolve and lost failures,
        // ends the run.
        network.getDiscoveryListeners("_ipp._tcp").get(0)
                .onStartDiscoveryFailed("_ipp._tcp", NsdManager.FAILURE_INTERNAL_ERROR);

        assertEquals(1, lastEvent("discoveryStatusChange").get("errorCode"));
        assertEquals(0, module.isDiscovering(id));
    }

    // Job 4: stop discovering.
    @Test
    public void stopDiscoveryAnswersTheIdAndReportsIt() {
        module.initAll();
        int id = startPrinterDiscovery();
        startPrinterDiscovery();
        assertEquals(1, module.isDiscovering(id));

        // stopDiscovery answers the id it stopped and fires a stopped event. The other run stays
        // active, and a second stop of the same id answers 0.
        assertEquals(id, module.stopDiscovery(id));
        Map<String, Object> event = lastEvent("discoveryStatusChange");
        assertEquals("stopped", event.get("status"));
        assertEquals(id, event.get("discoveryId"));
        assertEquals(0, module.isDiscovering(id));
        assertEquals(1, module.getNumberOfDiscovery());
        assertEquals(0, module.stopDiscovery(id));

        // stopAllDiscovery ends the remaining run.
        module.stopAllDiscovery();
        assertEquals(0, module.getNumberOfDiscovery());
    }

    // Job 5: announce a service.
    @Test
    public void registerServiceAnnouncesItAndReportsIt() {
        module.initAll();
        // The first registration id is 1, and the registered event, carrying the printer fields,
        // is already recorded when registerService returns.
        int id = registerPrinter();

        assertEquals(1, id);
        Map<String, Object> event = lastEvent("registrationStatusChange");
        assertEquals("registered", event.get("status"));
        assertEquals(id, event.get("registrationId"));
        assertPrinter(event);
        assertEquals(1, module.isValidRegistration(id));

        // A TXT key without a value reaches JavaScript with an empty value.
        module.registerService(opts("{\"serviceName\": \"scanner\", \"port\": 80, \"ipAddress\": \"127.0.0.1\","
                + " \"attributes\": {\"duplex\": null}}"));
        assertEquals(Map.of("duplex", ""), lastEvent("registrationStatusChange").get("attributes"));
    }

    @Test
    public void registerServiceRefusesIncompleteOptions() {
        module.initAll();
        // Refused in turn: no serviceName, no port, port 0, and an ipAddress that does not
        // resolve. A missing serviceType is accepted, as the scanner registrations show, and no
        // registration is counted.
        assertEquals(0, module.registerService(opts("{\"port\": 80, \"ipAddress\": \"127.0.0.1\"}")));
        assertEquals(0, module.registerService(opts("{\"serviceName\": \"a\", \"ipAddress\": \"127.0.0.1\"}")));
        assertEquals(0, module.registerService(opts("{\"serviceName\": \"a\", \"port\": 0, \"ipAddress\": \"127.0.0.1\"}")));
        assertEquals(0, module.registerService(opts("{\"serviceName\": \"a\", \"port\": 80, \"ipAddress\": \"nohost.invalid\"}")));
        assertEquals(0, module.getNumberOfRegistration());
    }

    @Test
    public void registrationFailuresAreMappedAndEndTheRegistration() {
        module.initAll();
        int id = registerPrinter();
        // The shadow looks up the registration listener by name and type, here without a dot.
        // FAILURE_ALREADY_ACTIVE becomes errorCode 11 with errorType registration, and the failed
        // id stops being valid.
        network.getRegistrationListener(service("printer", "_ipp._tcp"))
                .onRegistrationFailed(service("printer", "_ipp._tcp"), NsdManager.FAILURE_ALREADY_ACTIVE);
        Map<String, Object> event = lastEvent("registrationStatusChange");
        assertEquals("failure", event.get("status"));
        assertEquals("registration", event.get("errorType"));
        assertEquals(11, event.get("errorCode"));
        assertEquals(0, module.isValidRegistration(id));

        // A fresh registration that fails with FAILURE_INTERNAL_ERROR maps to errorCode 14.
        registerPrinter();
        network.getRegistrationListener(service("printer", "_ipp._tcp"))
                .onRegistrationFailed(service("printer", "_ipp._tcp"), NsdManager.FAILURE_INTERNAL_ERROR);
        assertEquals(14, lastEvent("registrationStatusChange").get("errorCode"));
    }

    // Job 6: withdraw a service.
    @Test
    public void unregisterServiceAnswersTheIdAndReportsIt() {
        module.initAll();
        int id = registerPrinter();
        module.registerService(opts("{\"serviceName\": \"scanner\", \"port\": 80, \"ipAddress\": \"127.0.0.1\"}"));

        // unregisterService answers the id and fires unregistered with the service's fields. The
        // scanner registration remains, and a second call for the same id answers 0.
        assertEquals(id, module.unregisterService(id));
        Map<String, Object> event = lastEvent("registrationStatusChange");
        assertEquals("unregistered", event.get("status"));
        assertEquals(id, event.get("registrationId"));
        assertPrinter(event);
        assertEquals(0, module.isValidRegistration(id));
        assertEquals(1, module.getNumberOfRegistration());
        assertEquals(0, module.unregisterService(id));

        // unregisterAllService drops the remaining registration.
        module.unregisterAllService();
        assertEquals(0, module.getNumberOfRegistration());
    }

    // Job 7: settings.
    @Test
    public void settingsReadBack() {
        module.initAll();
        // Once set up, the discovery timeout defaults to 10.
        assertEquals(10, module.getDiscoveryTimeout());
        module.setDiscoveryTimeout(30);
        module.setRegistrationTimeout(20);
        // setEventName and setDiscoveryEventName both change the discovery event name, which is
        // read back here by getDiscoveryEventName and in the next test by getEventName.
        module.setEventName("found");
        module.setRegistrationEventName("announced");

        assertEquals(30, module.getDiscoveryTimeout());
        assertEquals(20, module.getRegistrationTimeout());
        assertEquals("found", module.getDiscoveryEventName());
        assertEquals("announced", module.getRegistrationEventName());
    }

    @Test
    public void emptySettingsAreIgnoredAndEventsFireUnderNewNames() {
        module.initAll();
        // Zero timeouts and empty names leave the previous values in place, here the defaults.
        module.setDiscoveryTimeout(0);
        module.setRegistrationTimeout(0);
        module.setDiscoveryEventName("");
        module.setRegistrationEventName("");
        assertEquals(10, module.getDiscoveryTimeout());
        assertEquals(10, module.getRegistrationTimeout());
        assertEquals("discoveryStatusChange", module.getEventName());
        assertEquals("registrationStatusChange", module.getRegistrationEventName());

        module.setDiscoveryEventName("found");
        module.setRegistrationEventName("announced");
        // The stop event fires under found and the registered event under announced, so new names
        // apply to events fired after the change.
        module.stopDiscovery(startPrinterDiscovery());
        registerPrinter();
        assertEquals("stopped", lastEvent("found").get("status"));
        assertEquals("registered", lastEvent("announced").get("status"));
    }

    // Job 8: clean up.
    @Test
    public void activityDestroyStopsEverythingUntilSetUpRunsAgain() throws InterruptedException {
        // Threads already alive are excluded, so only the two that initAll starts here are
        // checked.
        List<Thread> before = handlerThreads();
        module.initAll();
        List<Thread> ownThreads = handlerThreads().stream().filter(t -> !before.contains(t)).toList();
        startPrinterDiscovery();
        registerPrinter();

        // onActivityDestroy stops the discovery and unregisters the service, firing both events.
        // Afterwards start and register answer 0 until set-up runs again.
        module.onActivityDestroy();
        assertEquals("stopped", lastEvent("discoveryStatusChange").get("status"));
        assertEquals("unregistered", lastEvent("registrationStatusChange").get("status"));
        assertEquals(0, startPrinterDiscovery());
        assertEquals(0, registerPrinter());
        assertEquals(0, module.getNumberOfRegistration());
        assertEquals(2, ownThreads.size());
        // Each handler thread must end within 2 s of the destroy.
        for (Thread thread : ownThreads) {
            thread.join(2000);
            assertFalse(thread.getName() + " still runs", thread.isAlive());
        }

        // Set-up succeeds again, and the first discovery id after it is 1 once more.
        assertEquals(1, module.initAll());
        assertEquals(1, startPrinterDiscovery());
    }
}
