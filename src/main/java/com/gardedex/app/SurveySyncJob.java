/*
 * Backs up survey data to the cloud as a JobService, with each run on its own thread. schedule
 * registers a one-off job (at least 10 s delay, 30 s exponential backoff) and a 15-minute periodic
 * job, but only when an account token exists. Each run holds LOCK while it reads state.json and
 * cloud-pending.json, purges expired entries, bundles both, applies queued tasks and syncs. An
 * active recording makes the run fail so it retries. pending writes the queue atomically, and read
 * refuses files over 8 MiB.
 */
package com.gardedex.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class SurveySyncJob extends JobService {
    /**
     * Two job ids, one for the one-off job and one for the periodic job, so each can be looked up
     * and scheduled on its own.
     */
    private static final int JOB = 15501, PERIODIC = 15502;
    /**
     * A static, package-visible lock, so that runs of both jobs within the process go one at a
     * time.
     */
    static final Object LOCK = new Object();
    /**
     * The stop flag of each job id's current run, so the one-off and periodic jobs stop apart.
     */
    private final Map<Integer, AtomicBoolean> stops = new ConcurrentHashMap<>();
    @Override public boolean onStartJob(JobParameters params) {
        // A new run of the same job id replaces that id's previous flag.
        AtomicBoolean stopped = new AtomicBoolean(); stops.put(params.getJobId(), stopped);
        new Thread(() -> {
            boolean retry = false;
            try {
                // An early return here still reaches finally, which reports the job finished with
                // retry false.
                synchronized (LOCK) {
                if (stopped.get() || SurveyAccounts.token(this).isEmpty()) return; File root = SurveyAccounts.root(this);
                File state = new File(root, "state.json");
                if (!state.isFile()) return;
                // When no pending file exists, the queue starts as an object with an empty
                // "legacy" entry.
                File pending = new File(root, "cloud-pending.json"); JSONObject queued = pending.isFile() ? new JSONObject(read(pending)) : new JSONObject().put("legacy", new JSONObject());
                JSONObject currentState = new JSONObject(read(state));
                SurveyRetention.purge(root, currentState);
                queued.put("survey", currentState);
                TaskRuntime.applyQueued(this, queued);
                // Throwing here makes the catch request a retry, unless the job was stopped.
                if (SurveyRecorder.running) throw new IOException("Recording is active");
                new SurveyCloud(this).sync(root, queued.toString(), (message, done, total) -> { });
                }
            } catch (Exception ignored) { retry = !stopped.get(); }
            finally { if (!stopped.get()) jobFinished(params, retry); }
        }, "survey-cloud-backup").start();
        // Returning true tells the scheduler the work continues on the thread until jobFinished is
        // called.
        return true;
    }
    /**
     * Setting the flag makes a run that has not yet entered the locked block return early, and its
     * finally skips jobFinished; returning true asks the scheduler to reschedule.
     */
    @Override public boolean onStopJob(JobParameters params) { AtomicBoolean stopped = stops.get(params.getJobId()); if (stopped != null) stopped.set(true); return true; }
    static void schedule(Context context) {
        try {
            if (SurveyAccounts.token(context).isEmpty()) return;
            new SurveyCloud(context);
                JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                ComponentName name = new ComponentName(context, SurveySyncJob.class);
                // The pending checks keep repeated calls from replacing jobs already scheduled.
                // The periodic interval is 15 × 60,000 = 900,000 ms.
                if (scheduler.getPendingJob(JOB) == null) scheduler.schedule(new JobInfo.Builder(JOB, name).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setMinimumLatency(10_000).setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL).setPersisted(true).build());
                if (scheduler.getPendingJob(PERIODIC) == null) scheduler.schedule(new JobInfo.Builder(PERIODIC, name).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60_000).setPersisted(true).build());
        } catch (Exception ignored) { }
    }
    static void pending(Context context, String json) throws Exception {
        // The write goes through AtomicFile, so a failure leaves the previous cloud-pending.json
        // intact; failWrite runs only if startWrite returned a stream.
        File file = new File(SurveyAccounts.root(context), "cloud-pending.json"); AtomicFile atomic = new AtomicFile(file); FileOutputStream out = null;
        try { out = atomic.startWrite(); out.write(json.getBytes(StandardCharsets.UTF_8)); atomic.finishWrite(out); }
        catch (Exception error) { if (out != null) atomic.failWrite(out); throw error; }
    }
    /**
     * Reads through AtomicFile and checks the 8 MiB (8,388,608-byte) limit before each chunk is
     * appended, so an oversized file fails without ever being fully buffered.
     */
    static String read(File file) throws Exception { try (InputStream input = new AtomicFile(file).openRead(); ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] data = new byte[65536]; int count; while ((count = input.read(data)) != -1) { if (out.size() + count > 8 * 1024 * 1024) throw new IOException("Backup snapshot too large"); out.write(data, 0, count); } return out.toString("UTF-8"); } }
}
