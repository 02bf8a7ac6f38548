// Login-driven network jobs against local daemons: NTP time from chronyd, MQTT notice through mosquitto.
package com.britenia.sunday.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.britenia.sunday.host.HostEnv;
import com.britenia.sunday.host.HostHarness;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** One load, as AppTaskMgr keeps the first load's host context for the process. */
@RunWith(RobolectricTestRunner.class)
public class NtpMqttTest {
    /**
     * The getInfo argument that returns the plug-in's server time as epoch milliseconds.
     */
    static final String SERVER_TIME = "{\"key\":\"getServerTime\"}";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loginSyncsNtpTimeAndNoticeBringsHostToFront() throws Exception {
        int port;
        // Binds an ephemeral loopback port only to learn a free number; the socket is closed so
        // mosquitto can bind it.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Process mosquitto = start("mosquitto.conf", "listener " + port + " 127.0.0.1\nallow_anonymous true\n", "mosquitto", "-c");
        Process chronyd = start("chrony.conf", "port 123\nbindaddress 127.0.0.1\nallow 127.0.0.1\nlocal stratum 8\ncmdport 0\n"
                + "pidfile " + tmp.getRoot() + "/chronyd.pid\n", "chronyd", "-x", "-d", "-f");
        Backend backend = new Backend();
        try {
            NTPUDPClient probe = new NTPUDPClient();
            probe.setDefaultTimeout(500);
            // One 10 s deadline covers both waits; listens sleeps 50 ms after each refused
            // connect, and each NTP probe waits at most 500 ms.
            long deadline = System.currentTimeMillis() + 10_000;
            while (!listens(port)) {
                assertTrue("mosquitto does not listen", mosquitto.isAlive() && System.currentTimeMillis() < deadline);
            }
            while (!answers(probe)) {
                assertTrue("chronyd does not answer on 127.0.0.1:123", chronyd.isAlive() && System.currentTimeMillis() < deadline);
            }
            probe.close();
            // SIGSTOP freezes chronyd, so the plug-in's NTP requests after login go unanswered and
            // its seeded time can be seen following the harness clock.
            signal("STOP", chronyd);
            HostHarness host = new HostHarness().set("indexUrl", backend.url);
            host.background();
            host.load();
            host.invoke("notifyUserLogin", "{\"UserId\":\"u1\",\"EnterpriseId\":\"e1\",\"token\":\"t1\","
                    + "\"NtpServerUri\":\"127.0.0.1\",\"TcpMqttUri\":\"tcp://127.0.0.1:" + port + "\"}");

            // NTP: the seeded time follows the clock until chronyd answers, then it is the server's
            long seeded = Long.parseLong(host.invoke("getInfo", SERVER_TIME));
            // idleFor moves Robolectric's clock one hour; the server time must move the same hour
            // within 1000 ms.
            host.idleFor(TimeUnit.HOURS.toMillis(1));
            assertEquals(seeded + TimeUnit.HOURS.toMillis(1), Long.parseLong(host.invoke("getInfo", SERVER_TIME)), 1000);
            // Once chronyd runs again, the plug-in's time is polled every 50 ms for up to 9 s
            // until it is within 1 s of the real wall clock, which chronyd serves.
            signal("CONT", chronyd);
            deadline = System.currentTimeMillis() + 9_000;
            long skew;
            while (Math.abs(skew = Long.parseLong(host.invoke("getInfo", SERVER_TIME)) - System.currentTimeMillis()) > 1000
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            assertEquals(0, skew, 1000);

            // MQTT: a NoticeAdd on the user's channel starts the host's main Activity (published until subscribed);
            // a second login drops the first user's client
            MqttClient publisher = new MqttClient("tcp://127.0.0.1:" + port, "test-publisher", new MemoryPersistence());
            publisher.connect();
            // Passing the call log as the message shows what the host did when no front start
            // arrives.
            assertTrue(host.calls().toString(), noticeBringsToFront(host, publisher, "u1", 20_000));
            host.invoke("notifyUserLogin", "{\"UserId\":\"u2\",\"EnterpriseId\":\"e2\",\"token\":\"t2\","
                    + "\"TcpMqttUri\":\"tcp://127.0.0.1:" + port + "\"}");
            assertTrue(host.calls().toString(), noticeBringsToFront(host, publisher, "u2", 20_000));
            // After the second login, a notice on u1's channel brings no front start within 2 s.
            assertFalse(host.calls().toString(), noticeBringsToFront(host, publisher, "u1", 2_000));
            publisher.disconnect();
        } finally {
            // chronyd is continued before stop, since a stopped process holds SIGTERM until
            // continued and destroy would otherwise wait out the 5 s.
            signal("CONT", chronyd);
            stop(chronyd);
            stop(mosquitto);
            backend.stop();
        }
    }

    /**
     * Clears the shared call log, then publishes a non-retained QoS 1 notice every 100 ms, since
     * one sent before the plug-in subscribes is lost; idle runs what the message posted.
     */
    private static boolean noticeBringsToFront(HostHarness host, MqttClient publisher, String userId, long millis)
            throws Exception {
        HostEnv.CALLS.clear();
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            publisher.publish("device/channel/" + userId, "{\"msgType\":\"NoticeAdd\"}".getBytes(StandardCharsets.UTF_8), 1, false);
            Thread.sleep(100);
            host.idle();
            if (host.calls().toString().contains("startActivity Intent { flg=0x10000000 "
                    + "cmp=com.britenia.sunday/.activities.remote.RemoteMainActivity }")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the config into the temporary folder, appends its path as the last argument and sends
     * merged stdout and stderr to confName.log there.
     */
    private Process start(String confName, String conf, String... command) throws Exception {
        File file = new File(tmp.getRoot(), confName);
        Files.write(file.toPath(), conf.getBytes(StandardCharsets.UTF_8));
        String[] args = Arrays.copyOf(command, command.length + 1);
        args[command.length] = file.getPath();
        return new ProcessBuilder(args).redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), confName + ".log")).start();
    }

    private static boolean answers(NTPUDPClient probe) {
        try {
            probe.getTime(InetAddress.getLoopbackAddress());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean listens(int port) throws InterruptedException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (IOException e) {
            Thread.sleep(50);
            return false;
        }
    }

    /**
     * Sends the named signal to the process id through sh and kill, waiting for kill to finish.
     */
    private static void signal(String signal, Process process) throws Exception {
        new ProcessBuilder("sh", "-c", "kill -" + signal + " " + process.pid()).start().waitFor();
    }

    /**
     * Asks the process to end and forces it if it has not exited within 5 seconds.
     */
    private static void stop(Process process) throws InterruptedException {
        process.destroy();
        if (!process.waitFor(5, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }
}
