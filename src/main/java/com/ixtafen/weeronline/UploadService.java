/*
 * Uploads queued photo models one at a time on a single worker thread and reports each outcome as
 * a local broadcast carrying a result code and a progress percent. In each round the worker loads
 * the queue from storage and sends every model not yet sent. A round ends early on a cancel
 * request, on a missing Wi-Fi connection when the Wi-Fi-only setting is on, or when a token or
 * image upload fails. The worker then reports the outcome and sleeps on its own monitor until
 * notifyUploadThread wakes it. Static helpers let other code wake the worker or ask it to reload,
 * and the binder exposes the service for cancelUpload and getUploadThreadState.
 */
package com.ixtafen.weeronline;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ixtafen.weeronline.network.APIHelper;
import com.ixtafen.weeronline.network.ProgressMultiPartEntity;
import com.ixtafen.weeronline.photofeature.UploadImageModel;

import java.util.ArrayList;

public class UploadService extends Service {
    private static final String LOG_TAG = "UploadService";

    public static final String UPLOAD_SERVICE_NOTIFICATION = "UploadService_NOTIFICATION";

    public static final String RESULT = "result";
    public static final String PROGRESS = "progress";

    /**
     * Result codes sent under RESULT; publishResults drops UPLOAD_WAS_CANCELED, so that code is
     * never broadcast.
     */
    public static final int FOTO_WAS_SENT = 1;
    public static final int UPLOAD_WAS_CANCELED = 2;
    public static final int SERVER_PROBLEM = 3;
    public static final int UPLOAD_IN_PROGRESS = 4;
    public static final int WIFI_NOT_AVAILABLE = 5;

    /**
     * Static so the static helpers can reach the worker; each onCreate replaces it with a new,
     * unstarted thread.
     */
    private static UploadThread sUploadThread = null;
    private final IBinder mBinder = new LocalBinder();

    private Context mContext = null;

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(LOG_TAG, "onBind");
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        // Not started here; onStartCommand or notifyUploadThread starts it.
        sUploadThread = new UploadThread();
        Log.d(LOG_TAG, "onCreate");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "onStartCommand");
        uploadTask();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(LOG_TAG, "onDestroy");
        // Interrupting breaks the worker out of wait(), which ends run() and broadcasts
        // SERVER_PROBLEM.
        sUploadThread.interrupt();
    }

    private void uploadTask() {
        if (!sUploadThread.isAlive()) {
            sUploadThread.start();
        }
    }

    /**
     * With the reload flag set, the worker restores the queue again as soon as its round ends,
     * skipping the report and the wait.
     */
    public static void needRewriteModel() {
        if (sUploadThread != null) {
            sUploadThread.needRewriteModels();
            notifyUploadThread();
        }
    }

    public static void notifyUploadThread() {
        if (sUploadThread != null) {
            synchronized (sUploadThread) {
                // The worker is started here if it was never started; otherwise this wakes its
                // wait(), or, while it is still at work, makes it skip the next wait.
                // notify() needs the monitor held, hence the synchronized block.
                if (sUploadThread.getState() == Thread.State.NEW) {
                    sUploadThread.start();
                } else {
                    sUploadThread.mNotified = true;
                    sUploadThread.notify();
                }
            }
        }
    }

    public void cancelUpload() {
        sUploadThread.cancelUpload();
    }

    /**
     * Example: publishResults(UPLOAD_IN_PROGRESS, 42) broadcasts an intent with RESULT 4 and
     * PROGRESS 42.
     */
    private void publishResults(int result, int percent) {
        if (result != UPLOAD_WAS_CANCELED) {
            Intent intent = new Intent(UPLOAD_SERVICE_NOTIFICATION);
            intent.putExtra(UploadService.RESULT, result);
            intent.putExtra(UploadService.PROGRESS, percent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Publishes percents 0 to 99 at 30 ms steps, about three seconds in all, and skips any step
     * taken while the worker is not RUNNABLE; interruptions of the sleep are ignored.
     */
    private class UpdateFakeProgressBar extends Thread {
        @Override
        public void run() {
            for (int i = 0; i < 100; i++) {
                if (getUploadThreadState() == State.RUNNABLE) {
                    publishResults(UploadService.UPLOAD_IN_PROGRESS, i);
                }
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                }
            }
        }

    }

    public class LocalBinder extends Binder {
        public UploadService getService() {
            return UploadService.this;
        }
    }

    public Thread.State getUploadThreadState() {
        return sUploadThread.getState();
    }

    private class UploadThread extends Thread {
        /**
         * Reloaded from storage at the top of every round; the outer loop keeps going because this
         * list is cleared, not set to null.
         */
        private ArrayList<UploadImageModel> mUploadImageModels = new ArrayList<UploadImageModel>();
        private boolean mNeedReload = false;
        private boolean mCancelUpload = false;
        private boolean isWiFiBreak = false;
        /**
         * Set under the monitor by notifyUploadThread and consumed in the wait loop, so a wake-up
         * sent while the worker is busy is not lost.
         */
        private boolean mNotified = false;

        public void needRewriteModels() {
            mNeedReload = true;
        }

        public void cancelUpload() {
            mCancelUpload = true;
            // The shared APIHelper flag is set together with the local one. Both are reset only
            // after a cancelled queue has been cleared, so an idle worker is woken to clear it.
            APIHelper.sCancel = true;
            notifyUploadThread();
        }

        @Override
        public void run() {
            try {
                while (mUploadImageModels != null) {
                    mUploadImageModels = AbstractActivity.restoreUploadImageModels(mContext);

                    for (UploadImageModel uploadModel : mUploadImageModels) {
                        // Cancel is checked before the token request, before the image upload and
                        // after it, so at most the current step finishes.
                        if (mCancelUpload) {
                            break;
                        }

                        ConnectivityManager manager =
                                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();

                        boolean isWiFi = activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;

                        // With the Wi-Fi-only setting on, no network or a non-Wi-Fi network stops
                        // the round and records the reason for the report below.
                        if (AbstractActivity.getPhotoSettingsWiFi() && !isWiFi) {
                            isWiFiBreak = true;
                            break;
                        }

                        // Models already marked sent are skipped, so a reload does not upload them
                        // again.
                        if (uploadModel.isWasSent()) {
                            continue;
                        }

                        new UpdateFakeProgressBar().start();

                        // The token is fetched from the model's metadata and saved with the model
                        // before the image goes up; a null token ends the round and leaves the
                        // failure to the report below.
                        String token = APIHelper.getStringToken(mContext, null, null, uploadModel.getMetaDataFieldsJSON());
                        if (token != null) {
                            uploadModel.setToken(token);
                            AbstractActivity.saveModel(mContext, uploadModel);
                        } else {
                            break;
                        }

                        if (mCancelUpload) {
                            break;
                        }

                        String imageId = APIHelper.uploadImage(mContext, null, uploadModel,
                                new ProgressMultiPartEntity.ProgressListener() {

                                    public void transferred(long transferredBytes, long totalBytes) {
                                    }
                                });

                        // On success the image id is stored, the model is marked sent and saved,
                        // and FOTO_WAS_SENT is broadcast once per photo.
                        if (imageId != null) {
                            uploadModel.getPhotoModel().setImageID(imageId);
                            uploadModel.setWasSent(true);
                            AbstractActivity.saveModel(mContext, uploadModel);
                            publishResults(UploadService.FOTO_WAS_SENT, 0);
                        } else {
                            break;
                        }

                        if (mCancelUpload) {
                            break;
                        }
                    }

                    // A pending reload skips reporting and waiting and restores the queue right
                    // away.
                    if (mNeedReload) {
                        mNeedReload = false;
                    } else {
                        if (mCancelUpload) {
                            Log.d(LOG_TAG, "remove progress bar");

                            // A cancelled round clears the queue and then resets both cancel
                            // flags, so the next round starts uncancelled.
                            AbstractActivity.clearImageQueue(mContext, true);
                            publishResults(UploadService.UPLOAD_WAS_CANCELED, 0);
                            mCancelUpload = false;
                            APIHelper.sCancel = false;
                        } else if (AbstractActivity.getImageForSend(mContext, mUploadImageModels) > 0) {
                            Log.d(LOG_TAG, "reason of problem: " + (isWiFiBreak ? "WiFi is not available" : ""));

                            if (isWiFiBreak) {
                                publishResults(UploadService.WIFI_NOT_AVAILABLE, 0);
                            } else {
                                publishResults(UploadService.SERVER_PROBLEM, 0);
                            }
                        } else if (mUploadImageModels.size() > 0) {
                            AbstractActivity.clearImageQueue(mContext, false);
                            publishResults(UploadService.FOTO_WAS_SENT, 0);
                        }

                        // Sleep until notifyUploadThread() wakes this thread up, unless it was
                        // called while this thread was at work
                        synchronized (this) {
                            while (!mNotified) {
                                this.wait();
                            }
                            mNotified = false;
                        }

                        // Flags are reset after waking, so each round starts clean; a cancel asked
                        // meanwhile stays set, so this round clears the queue.
                        mNeedReload = false;
                        isWiFiBreak = false;
                    }
                    mUploadImageModels.clear();
                }
            } catch (InterruptedException e) {
                Log.d(LOG_TAG, e.toString());
                publishResults(UploadService.SERVER_PROBLEM, 0);
            }
        }
    }

}
