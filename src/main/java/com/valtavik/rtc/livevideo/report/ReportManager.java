/*
 * Queues report records in a local SQLite table and uploads them in batches from a background
 * thread. saveRecord posts inserts to a BackgroundRunner. A worker thread calls uploadRecords
 * every reportIntervalSec seconds, which loads up to maxPackSize oldest rows, rebuilds them as
 * InfoBean objects, and sends them as one Base64-encoded JSON value. The rows are deleted only
 * after the server answers with code 0, so failed batches are retried on the next pass. init must
 * run first, since it creates the runner, the database and the worker used by everything else.
 */
package com.valtavik.rtc.livevideo.report;

import android.content.Context;
import android.util.Base64;

import com.valtavik.rtc.livevideo.common.Logging;
import com.valtavik.rtc.livevideo.thread.BackgroundRunner;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportManager {

    private static final String TAG = ReportManager.class.getSimpleName();
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile ReportManager instance;
    /**
     * params and entities are reused on every upload: the value entry is overwritten and entities
     * is cleared before each batch.
     */
    private final Map<String, String> params = new HashMap<>();
    private final ReportEntities entities = new ReportEntities();
    private BackgroundRunner executor;
    private ReportWorker worker = null;
    private boolean running = false;
    /**
     * The interval is in seconds and is turned into milliseconds for the wait; pack size is the
     * number of rows per upload; max count caps the stored rows.
     */
    private int reportIntervalSec = 1;
    private int maxPackSize = 3;
    private int maxCount = 10000;
    /**
     * Held weakly so the manager does not keep the context alive; startWorker reads it right away,
     * while the caller's reference still holds it.
     */
    private WeakReference<Context> contextRef;
    private final Object lock = new Object();
    private ReportDatabase database;

    private ReportManager() {
    }

    public static ReportManager getInstance() {
        if (instance == null) {
            synchronized (ReportManager.class) {
                if (instance == null) {
                    instance = new ReportManager();
                }
            }
        }
        return instance;
    }

    public final void init(Context context) {
        executor = new BackgroundRunner(TAG);
        contextRef = new WeakReference<>(context);
        startWorker();
    }

    /**
     * The null checks keep a repeated call from opening a second database or starting a second
     * worker.
     */
    private void startWorker() {
        if (database == null) {
            database = new ReportDatabase(contextRef.get());
            database.open();
        }
        running = true;
        if (worker == null) {
            worker = new ReportWorker();
            worker.start();
        }
    }

    public final void setReportIntervalSec(int intervalSec) {
        Logging.format(TAG, "set report db interval from: [%d] to: [%d]", this.reportIntervalSec, intervalSec);
        this.reportIntervalSec = intervalSec;
    }

    public final void setMaxPackSize(int packSize) {
        Logging.format(TAG, "set report db max pack from: [%d] to: [%d]", this.maxPackSize, packSize);
        this.maxPackSize = packSize;
    }

    public final void setMaxCount(int count) {
        Logging.format(TAG, "set report db max count from: [%d] to: [%d]", this.maxCount, count);
        this.maxCount = count;
    }

    /**
     * Runs on the runner's thread, so count, delete and insert of one save do not interleave with
     * another save. When the count exceeds maxCount one oldest row is dropped first, so with
     * maxCount 10000 the table settles at 10001 rows.
     */
    public final void saveRecord(final String data) {
        this.executor.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    long count = database.count();
                    if (count > maxCount) {
                        database.deleteOldest(1);
                    }
                    // The timestamp is epoch milliseconds stored as text; on any error the record
                    // is logged and lost.
                    database.insert(String.valueOf(System.currentTimeMillis()), data);
                } catch (Exception e) {
                    Logging.e(TAG, "insert db: " + e.getMessage());
                }
            }
        });
    }

    private void saveInfoBean(ReportEntities.InfoBean infoBean) {
        String jsonData = JsonUtils.toJson(infoBean);
        saveRecord(jsonData);
    }

    public final void uploadRecords() {
        // Receives the database's shared list, which the next loadOldest call will refill.
        final List<ReportRecord> records = database.loadOldest(maxPackSize);
        if (records == null || records.size() == 0) {
            return;
        }
        // collect the stored records into one report
        entities.clearInfo();
        try {
            for (ReportRecord record : records) {
                // If fromJson throws for any row, the whole batch is abandoned without upload or
                // delete and is tried again on the next pass.
                ReportEntities.InfoBean infoBean = (ReportEntities.InfoBean) JsonUtils.fromJson(record.info, ReportEntities.InfoBean.class);
                entities.addInfo(infoBean);
            }
        } catch (Exception e) {
            Logging.e(TAG, "json failed: " + e.getMessage());
            return;
        }
        // encoding message
        String parameters = JsonUtils.toJson(entities);
        // The JSON is encoded with the platform's default charset; NO_WRAP keeps the Base64 text
        // on one line with no line breaks.
        String encodeValue = Base64.encodeToString(parameters.getBytes(), Base64.NO_WRAP);
        params.put("value", encodeValue);
        // upload runs on the calling thread and blocks until the response, so the listener is
        // called before uploadRecords returns.
        ReportUploader.getInstance().upload(params, new ReportUploader.UploadListener() {
            @Override
            public final void onSuccess(String resultStr) {
                try {
                    JSONObject jsonObject = new JSONObject(resultStr);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    // Once the server accepts them (code 0), deletes as many oldest rows as were
                    // sent, relying on them still being the rows loaded above.
                    if (code == 0) {
                        database.deleteOldest(records.size());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public final void onFailure() {
                // Nothing is deleted, so the same rows are sent again on the next pass.
                Logging.e(TAG, "failed to connect server");
            }
        });
    }

    private void stopWorker() {
        running = false;
        if (worker != null) {
            try {
                synchronized (lock) {
                    lock.notify();
                }
                worker.join();
                worker = null;
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Uploads, then waits on lock for the interval; a notify on lock ends the wait early. An
     * interval of 0 becomes wait(0), which waits until notified. Interrupts are ignored, and the
     * loop only ends when running is false.
     */
    private final class ReportWorker extends Thread {

        @Override
        public final void run() {
            while (running) {
                uploadRecords();
                try {
                    synchronized (lock) {
                        lock.wait(reportIntervalSec * 1000);
                    }
                } catch (InterruptedException e) {
                }
            }
        }
    }

}
