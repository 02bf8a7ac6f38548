/*
 * Keeps a corrected wall-clock time by storing the difference between the monotonic
 * elapsedRealtime clock and a server time, so getTime keeps advancing even if the device clock is
 * changed. scheduleSyncNtpTime seeds the offset from the device clock when none is set, replaces
 * any earlier timer and task, and starts a Timer. That Timer queries an NTP server over UDP
 * through Apache Commons Net right away and every two hours. Each sync resolves the host, falls
 * back to a fixed public server if that fails, tries up to three times and, on success, replaces
 * the offset.
 */
package com.britenia.sunday.device;

import android.os.SystemClock;
import android.text.TextUtils;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;
import com.britenia.sunday.plugin.base.IOUtil;
import com.britenia.sunday.plugin.base.Log;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public enum  NtpTimeHandler {

    /**
     * The single enum constant makes this a process-wide singleton.
     */
    I;

    private static final String TAG = "NtpTimeHandler";

    /**
     * Holds elapsedRealtime minus server time at the last update; 0 means no time has been set
     * yet.
     */
    private AtomicLong offset = new AtomicLong(0L);
    private static final long INTERVAL = TimeUnit.HOURS.toMillis(2);
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
    private Timer ntpSyncTimer = null;
    private NtpSyncRunnable syncTask = null;

    private long localTime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Example: an update at elapsed 5,000 ms with server time 1,000,000 ms stores offset -995,000,
     * so at elapsed 7,000 this returns 1,002,000. Before any update the offset is 0 and this
     * returns milliseconds since boot.
     */
    public long getTime() {
        return localTime() - offset.get();
    }

    private void updateTime(long serverTime) {
        long old = getTime();
        offset.set(localTime() - serverTime);
        long now = getTime();

        // Logs the jump between the old and new estimate, e.g. 30 means the clock moved 30 ms
        // forward.
        Log.i(TAG, "update offset: %d ms", now - old);
        Log.i(TAG, "server time : %s", TIME_FORMAT.format(new Date(getTime())));

    }

    public void scheduleSyncNtpTime(String ntpServer) {
        // Seeds from System.currentTimeMillis so getTime gives wall-clock time before the first
        // NTP reply arrives.
        if (offset.get() == 0L) {
            updateTime(System.currentTimeMillis());
        }

        // Cancels the old timer and task first, so only one sync loop runs and the old UDP client
        // is closed.
        if (ntpSyncTimer != null) {
            ntpSyncTimer.cancel();
            ntpSyncTimer = null;
        }

        if (syncTask != null) {
            syncTask.cancel();
            syncTask = null;
        }

        Log.i(TAG, "scheduleSyncNtpTime: " + ntpServer);

        syncTask = new NtpSyncRunnable(ntpServer);
        ntpSyncTimer = new Timer();
        // Delay 0 runs the first sync at once on the Timer's own thread, then again every two
        // hours at a fixed rate.
        ntpSyncTimer.scheduleAtFixedRate(syncTask, 0, INTERVAL);

    }

    private class NtpSyncRunnable extends TimerTask {
        private AtomicBoolean stopped = new AtomicBoolean(false);
        private NTPUDPClient timeClient;
        private InetAddress timeServerAddress;

        private final String ntpServer;

        public NtpSyncRunnable(String ntpServer) {
            timeClient = new NTPUDPClient();
            // A 10,000 ms timeout per request, so one attempt waits at most ten seconds for a
            // reply.
            timeClient.setDefaultTimeout(10000);
            this.ntpServer = ntpServer;
        }

        @Override
        public boolean cancel() {
            // Setting stopped and dropping the client makes a running or later run exit at its
            // next check.
            stopped.set(true);
            IOUtil.close(timeClient);
            timeClient = null;
            return super.cancel();
        }

        @Override
        public void run() {
            if (stopped.get())
                return;
            if (timeClient == null)
                return;


            try {
                timeServerAddress = InetAddress.getByName(ntpServer);
            } catch (Exception e) {
                Log.e(TAG, "net server error: %s", e, ntpServer);
                // An unresolvable configured host falls back to the fixed host, unless that host
                // is the one that just failed.
                if (TextUtils.equals(ntpServer, "ntp.aliyun.com")) {
                    return;
                } else {
                    try {
                        timeServerAddress = InetAddress.getByName("ntp.aliyun.com");
                    } catch (Exception ignore) {
                        Log.w(TAG, "aliyun ntp is unreachable.");
                        return;
                    }
                }
            }
            if (stopped.get())
                return;

            // Up to three attempts; the log shows 1/3, 2/3 and 3/3 from 3 - retryCnt + 1.
            int retryCnt = 3;
            boolean success = false;

            while (retryCnt > 0) {
                Log.i(TAG, "[%d/3]try get time from " + timeServerAddress, 3 - retryCnt + 1);
                try {
                    TimeInfo timeInfo = timeClient.getTime(timeServerAddress);
                    timeInfo.computeDetails();
                    // The server's transmit timestamp is taken as the time as it is; the delay and
                    // offset computed above are only logged by dumpNtpSyncInfo.
                    TimeStamp timeStamp = timeInfo.getMessage().getTransmitTimeStamp();
                    updateTime(timeStamp.getTime());

                    dumpNtpSyncInfo(timeInfo);

                    success = true;
                    break;
                } catch (Exception e) {
                    Log.e(TAG, "get time error", e);
                    success = false;
                }

                retryCnt -= 1;
            }

            if (!success) {
                Log.w(TAG, "sync ntp time exceed retry limit");
            }
        }

        private void dumpNtpSyncInfo(TimeInfo timeInfo) {
            Long delay = timeInfo.getDelay();

            Long offset = timeInfo.getOffset();

            Log.i(TAG, "NTP info --> delay: %d, offset: %d", delay, offset);
        }
    }


}
