package uk.org.galrivio.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNsdManager;

import app.diagnostics.FileCache;
import app.schedule.LayoutStartEvent;
import app.schedule.XmrSyncEvent;
import cms.SampleDisplay;
import logging.TestState;
import uk.org.galrivio.player.Player;
import xmds.AppSettings;

/**
 * A display whose settings name it for sync elects when its schedule has sync events. Then two
 * displays in one process: A booted an hour before B. The test plays the network's part that
 * Robolectric's NsdManager leaves out: it tells each discovery about both services and resolves
 * them, A to 127.0.0.1 and B to 127.0.0.2 (a second loopback address of this machine), and it
 * lets the services bind for real. Both use the one request port, which only A's publisher holds.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<XmrSyncEvent> started = new CopyOnWriteArrayList<>();
    private final Set<NsdManager.ResolveListener> resolved = new HashSet<>();
    private ShadowNsdManager network;
    private SyncManager a;
    private SyncManager b;

    @Before
    public void setUp() throws Exception {
        // Let bound services run their real code here, so the election, publisher and subscriber
        // threads actually start; cleared again in tearDown.
        System.setProperty("robolectric.bindRealServices", "true");
        // As on a device, unbinding does not report a disconnection
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The shadow holds the listeners each manager registers, and the test answers them in
        // place of the network.
        network = shadowOf((NsdManager) app.getSystemService(android.content.Context.NSD_SERVICE));
        // Port 0 makes the system pick a free port. The socket closes at the end of this block, so
        // the port is free again for A's publisher to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            AppSettings.syncRequestPort = socket.getLocalPort();
        }
        // Lets onStart collect every XmrSyncEvent posted during the test.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        // Puts the Joda clock back first, so a 60 s offset from one test cannot carry into the
        // next.
        DateTimeUtils.setCurrentMillisSystem();
        // One 30 s budget shared by every wait in teardown.
        long end = System.currentTimeMillis() + 30000;
        for (SyncManager manager : new SyncManager[]{a, b}) {
            if (manager == null) {
                continue;
            }
            // Interrupting ends an election early, as elect does; repeat until the thread is gone
            // or the budget runs out.
            while (manager.electionThread.isAlive() && System.currentTimeMillis() < end) {
                manager.electionThread.interrupt();
                manager.electionThread.join(200);
            }
            // The services' threads stop when their last client goes
            for (android.content.ServiceConnection connection : new android.content.ServiceConnection[]{manager.subscriberConnection, manager.publisherConnection}) {
                try {
                    app.unbindService(connection);
                } catch (IllegalArgumentException e) {
                    // Not bound
                }
            }
        }
        // None of their threads may outlive the test
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().startsWith("Sync"))) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.clearProperty("robolectric.bindRealServices");
        // Static state outlives each test: clear registered NSD listeners and the sync name.
        ShadowNsdManager.reset();
        AppSettings.syncServiceName = "";
        TestState.reset();
    }

    @Subscribe
    public void onStart(XmrSyncEvent event) {
        started.add(event);
    }

    /**
     * Polls the condition and runs due main-looper tasks between polls; fails once the deadline
     * passes.
     */
    private void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle delivers anything posted by the step that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A peer as resolution reports it: "tick" carries its boot time, and "key" matches the "lobby"
     * channel.
     */
    private NsdServiceInfo service(String name, String host, long bootTime) throws Exception {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType("_xmr._tcp");
        info.setPort(AppSettings.syncRequestPort);
        info.setHost(InetAddress.getByName(host));
        info.setAttribute("tick", String.valueOf(bootTime));
        info.setAttribute("key", "lobby");
        return info;
    }

    /**
     * Resolve requests for this peer that have not been answered yet, so each listener is answered
     * only once. The shadow gives null until one asks.
     */
    private List<NsdManager.ResolveListener> asked(NsdServiceInfo peer) {
        List<NsdManager.ResolveListener> listeners = new ArrayList<>();
        if (network.getResolveListeners(peer) != null) {
            listeners.addAll(network.getResolveListeners(peer));
        }
        listeners.removeAll(resolved);
        return listeners;
    }

    /** Runs one display's election as its display controller would, with both peers on the network. */
    private SyncManager elect(String name, long bootTime, NsdServiceInfo... peers) throws Exception {
        AppSettings.syncServiceName = name;
        SyncManager manager = new SyncManager(app);
        manager.bootTimeMillis = bootTime;
        manager.channels.add("lobby");
        // Posting the reset starts this manager's election.
        EventBus.getDefault().register(manager);
        EventBus.getDefault().post(new events.SyncResetEvent());

        waitFor(() -> network.getDiscoveryListeners("_xmr._tcp") != null, 10000);
        for (NsdManager.DiscoveryListener listener : network.getDiscoveryListeners("_xmr._tcp")) {
            for (NsdServiceInfo peer : peers) {
                // Discovery reports only name and type; host, port and attributes come with
                // resolution.
                NsdServiceInfo found = new NsdServiceInfo();
                found.setServiceName(peer.getServiceName());
                found.setServiceType(peer.getServiceType());
                listener.onServiceFound(found);
            }
        }
        // NsdManager resolves one at a time
        for (NsdServiceInfo peer : peers) {
            // Answer only after the manager asks to resolve this peer.
            waitFor(() -> !asked(peer).isEmpty(), 10000);
            for (NsdManager.ResolveListener listener : asked(peer)) {
                resolved.add(listener);
                listener.onServiceResolved(peer);
            }
        }
        // The discovery window is over
        waitFor(() -> manager.nsd.foundServices.size() == peers.length, 10000);
        // Ends the discovery window early, so the election decides without waiting out its timer.
        manager.electionThread.interrupt();
        waitFor(() -> !manager.electionThread.isAlive(), 20000);
        return manager;
    }

    /** A is elected publisher; B follows it and subscribes to its publish port. */
    private void electBoth() throws Exception {
        // A booted 2 h ago and B 1 h ago, so A booted first by 3,600,000 ms.
        long bootA = System.currentTimeMillis() - 7200000;
        long bootB = bootA + 3600000;
        NsdServiceInfo serviceA = service("displayA", "127.0.0.1", bootA);
        NsdServiceInfo serviceB = service("displayB", "127.0.0.2", bootB);

        a = elect("displayA", bootA, serviceA, serviceB);
        waitFor(() -> a.publisherBound, 10000);
        // A would otherwise also handle B's SyncResetEvent and start its own election again.
        EventBus.getDefault().unregister(a);

        // B's own publisher would be A's, as both run in this process
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, SyncPublisherService.class));
        b = elect("displayB", bootB, serviceA, serviceB);
        waitFor(() -> b.subscriberBound, 10000);
        // A must hear LayoutStartEvent again to publish it.
        EventBus.getDefault().register(a);
    }

    @Test
    public void aDisplayWithASyncNameElectsOnItsScheduleSyncEvents() throws Exception {
        SampleDisplay sample = new SampleDisplay();
        sample.connect(app);
        sample.collect();
        Files.write(FileCache.getFile(app, "schedule.xml").toPath(), ("<schedule><layout file=\"1\" scheduleid=\"1\" priority=\"0\""
                + " fromdt=\"2000-01-01 00:00:00\" todt=\"2099-12-31 23:59:59\" syncEvent=\"lobby\"/></schedule>").getBytes());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("syncServiceName", "displayA").commit();

        Player player = Robolectric.buildActivity(Player.class).setup().get();
        a = player.displayManager.syncManager;
        waitFor(() -> network.getDiscoveryListeners("_xmr._tcp") != null, 10000);
        sample.cms.stop();

        assertEquals(Collections.singletonList("lobby"), a.channels);
        assertEquals("lobby", a.nsd.discoveryKey);
    }

    @Test
    public void theDisplayThatBootedFirstPublishesAndItsLayoutStartsReachTheOther() throws Exception {
        electBoth();
        // The publisher follows no master.
        assertNull(a.masterHost);
        assertEquals("127.0.0.1", b.masterHost);
        // B subscribes to the port that A's publisher publishes on.
        assertEquals(a.localSubPort, b.masterPort);

        // A layout start on the publisher, as its layout manager posts it, until B's subscription is live
        long tick = android.os.SystemClock.uptimeMillis() + 1500;
        waitFor(() -> {
            EventBus.getDefault().post(new LayoutStartEvent("lobby", 7, 3, tick));
            return !started.isEmpty();
        }, 10000);
        XmrSyncEvent event = started.get(0);
        assertEquals("lobby", event.kind);
        assertEquals(7, event.scheduleId);
        assertEquals(3, event.layoutId);
        assertEquals(tick, event.tick);
    }

    @Test
    public void aSubscriberThatHearsNothingChecksItsMasterAndElectsAgainWhenItIsGone() throws Exception {
        electBoth();
        // Kept so the test can tell a new election thread from the first one.
        Thread firstElection = b.electionThread;

        // A stops publishing; 30 s of silence later B's watchdog raises T
        app.unbindService(a.publisherConnection);
        // Moves Joda time 60 s ahead, so the 30 s of silence have passed without waiting for them.
        DateTimeUtils.setCurrentMillisOffset(60000);
        waitFor(() -> b.masterHost == null, 45000);

        assertNotSame(firstElection, b.electionThread);
    }
}
