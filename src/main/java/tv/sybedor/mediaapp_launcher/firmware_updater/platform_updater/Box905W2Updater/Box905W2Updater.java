/*
 * Installs a firmware package through the platform UpdateEngine and shows its progress in a
 * Box905W2UpdaterView. onUpdate opens the view and, after a delay, getPayload scans ota.zip for
 * the byte offset and size of payload.bin and reads payload_properties.txt;
 * updateEngineApplyPayload then passes these to the engine. The engine callback writes progress
 * into a queue that processProgressQueue drains on the main thread, and a queued value of 100
 * triggers a reboot. onPayloadApplicationComplete maps each handled error code to a message and
 * then either reboots, returns, or deletes the package and returns. Only the MainActivity
 * constructor sets the activity and the engine, so an instance built from a plain Context can
 * stage and delete the file but cannot install it.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater.Box905W2Updater;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.MainActivity;
import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.ask_update.AskUpdate;
import tv.sybedor.mediaapp_launcher.common.Command;
import tv.sybedor.mediaapp_launcher.common.utils.FileUtilities;
import tv.sybedor.mediaapp_launcher.common.utils.Utils;
import tv.sybedor.mediaapp_launcher.firmware_updater.FirmwareUpdater;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.Firmware;
import tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater.BoxUpdater;
import tv.mitevik.hophop_launcher.R;

public class Box905W2Updater implements BoxUpdater {
    private static final String TAG = Box905W2Updater.class.getSimpleName();
    private static final String OTA_NAME = "ota.zip";
    /**
     * Wait between adding the progress view and applying the payload in onUpdate.
     */
    private static final long UPDATE_DELAY = 2000;
    /**
     * goBack waits this long before sending BACK, which leaves the error text on screen for that
     * time.
     */
    private static final long DELAY_MILLIS_REMOVE_VIEW = 5000;
    private static final long DELAY_MILLIS_REBOOT = 3000;
    /**
     * Interval between polls of the progress queue.
     */
    private static final long OBTAIN_FROM_PROGRESS_QUEUE_DELAY = 1000;
    /**
     * Stays null when the Context constructor is used; onUpdate, goBack, reloadUpdatingFragment
     * and deleteFirmwareInfoFile all return early in that case.
     */
    private MainActivity m_activity = null;
    /**
     * When this is null, updateEngineApplyPayload returns without doing anything.
     */
    private UpdateEngine m_updateEngine = null;
    private File m_firmwareFile = null;
    private Box905W2UpdaterView m_box905W2UpdaterView;
    private static final String PAYLOAD_BINARY_FILE_NAME = "payload.bin";
    private static final String PAYLOAD_PROPERTIES_FILE_NAME = "payload_properties.txt";
    /**
     * Appended after the package's own properties; it tells update_engine not to run the
     * post-install step.
     */
    private static final String PROPERTY_SKIP_POST_INSTALL = "RUN_POST_INSTALL=0";
    /**
     * Doubles as a sentinel in the queue: once processProgressQueue reads it, the device reboots.
     */
    private static final int PROGRESS_COMPLETE = 100;
    /**
     * The engine callback adds values and processProgressQueue polls them on the main thread; the
     * deque is thread-safe, so the two sides need no extra locking.
     */
    private final BlockingQueue<Integer> m_progressQueue = new LinkedBlockingDeque<>();
    /**
     * When true, onUpdate closes a top AskUpdate view, and deleteFirmwareAndGoBack skips reloading
     * the updating fragment.
     */
    private boolean m_isNeedCloseAskUpdate = false;
    /**
     * Stays false until the first positive DOWNLOADING value has been shown directly; every later
     * value goes through the queue.
     */
    private boolean m_isNeedAddInQueue = false;

    /**
     * A null context leaves the firmware file null, and in that case onPreLoad returns a Firmware
     * holding nulls.
     */
    public Box905W2Updater(Context context) {
        if (context == null)
            return;
        m_firmwareFile = new File(context.getFilesDir() + File.separator + OTA_NAME);
    }

    public Box905W2Updater(MainActivity activity) {
        if (activity == null)
            return; 
        this.m_activity = activity;
        // The cast assumes the application object is a LauncherApp.
        m_updateEngine = ((LauncherApp) activity.getApplicationContext()).getUpdateEngine();
        m_firmwareFile = new File(this.m_activity.getFilesDir() + File.separator + OTA_NAME);
    }

    @Override
    public Firmware onPreLoad(File downloadedFile) {
        // The same file fills both roles, so the download is written straight to its final path.
        return new Firmware(m_firmwareFile, m_firmwareFile);
    }

    @Override
    public void onUpdate() {
        if (m_activity == null) {
            return;
        }

        // The AskUpdate view is removed only when it is the top view, so some other view on top is
        // never removed here.
        if (m_isNeedCloseAskUpdate && m_activity.isViewInTop(AskUpdate.class)) {
            m_activity.removeView();
        }

        // A new view is built on each call, and it replaces the reference that the callback and
        // processProgressQueue use.
        m_box905W2UpdaterView = new Box905W2UpdaterView(m_activity, this);
        List<Box905W2UpdaterConfigLayersParser.LayerParams> layerParams =
                new Box905W2UpdaterConfigLayersParser(m_activity).getLayerParams();
        m_box905W2UpdaterView.setLayerParams(layerParams);
        m_activity.addView(m_box905W2UpdaterView);
        // Resetting the flag and clearing the queue makes the first positive progress of this run
        // go straight to the view, and stops a leftover 100 from an earlier run from rebooting the
        // device.
        m_isNeedAddInQueue = false;
        m_progressQueue.clear();
        // new Handler() binds to the calling thread's Looper, so onUpdate must run on a thread
        // that has one. Any exception from getPayload, such as a missing or compressed payload, is
        // only shown through ScreenLog, and the view stays open.
        new Handler().postDelayed(() -> {
            try {
                updateEngineApplyPayload(getPayload());
            } catch (Exception e) {
                ScreenLog.message("FirmwareUpdater", "install exception: " + e);
            }
        }, UPDATE_DELAY);
    }

    @Override
    public void onPostUpdate() {
        FileUtilities.deleteFile(m_firmwareFile);
    }

    public void setIsNeedCloseAskUpdate(boolean isNeedCloseAskUpdate) {
        m_isNeedCloseAskUpdate = isNeedCloseAskUpdate;
    }

    /**
     * Does nothing before onUpdate has created the view. After 1000 ms it takes the next value
     * without waiting, so the main thread is never blocked; with none queued yet it looks again
     * 1000 ms later.
     */
    public void processProgressQueue() {
        if (m_box905W2UpdaterView == null) {
            return;
        }

        // Like onUpdate, this needs a Looper on the calling thread.
        new Handler().postDelayed(() -> {
            try {
                Integer progress = m_progressQueue.poll();
                if (progress == null) {
                    // Only the empty case reschedules itself. After a value is shown, the next
                    // poll happens only when processProgressQueue is called again.
                    processProgressQueue();
                } else if (progress == PROGRESS_COMPLETE) {
                    reboot();
                } else {
                    m_box905W2UpdaterView.setUpdateProgress(progress);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, OBTAIN_FROM_PROGRESS_QUEUE_DELAY);
    }

    /**
     * Entries are walked in order, and a running offset adds each entry's local header
     * (ZipEntry.LOCHDR plus name length plus extra length) and its compressed data. For example,
     * if payload_properties.txt comes first with no extra field and 150 compressed bytes, it uses
     * 30+22+150 = 202 bytes, and payload.bin's data then starts at 202+30+11 = 243.
     */
    private PayloadSpec getPayload() throws IOException {
        boolean payloadFound = false;
        long payloadOffset = 0;
        long payloadSize = 0;
        List<String> properties = new ArrayList<>();

        try (ZipFile zipFile = new ZipFile(m_firmwareFile)) {
            long offsetForZipEntry = 0;
            Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();

            while (zipEntries.hasMoreElements()) {
                ZipEntry entry = zipEntries.nextElement();
                String name = entry.getName();
                long extraFieldLength = entry.getExtra() == null ? 0 : entry.getExtra().length;

                // Skip the local file header to reach the entry's data
                offsetForZipEntry += ZipEntry.LOCHDR + name.length() + extraFieldLength;

                // Directories add their header length to the offset but no data.
                if (entry.isDirectory()) {
                    continue;
                }

                // The compressed size is the number of bytes the entry takes up in the file, so it
                // is the amount that moves the offset on.
                long entrySize = entry.getCompressedSize();
                if (PAYLOAD_BINARY_FILE_NAME.equals(name)) {
                    // The engine reads payload.bin as raw bytes at the offset, so the entry must
                    // be stored uncompressed; any other method aborts the whole scan.
                    if (entry.getMethod() != ZipEntry.STORED) {
                        throw new IOException("Invalid compression method.");
                    }

                    payloadFound = true;
                    payloadOffset = offsetForZipEntry;
                    payloadSize = entrySize;
                } else if (PAYLOAD_PROPERTIES_FILE_NAME.equals(name)) {
                    InputStream is = zipFile.getInputStream(entry);
                    if (is != null) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                            properties.add(line);
                        }
                    }
                }
                // This moves the offset past the entry's data to the start of the next local
                // header.
                offsetForZipEntry += entrySize;
            }
        }

        // A package without payload.bin fails here even if the properties file was read.
        if (!payloadFound) {
            throw new IOException("Failed to find payload entry in the given package.");
        }

        // The engine receives the whole zip as a file URL, together with the offset and size that
        // locate the payload inside it.
        return PayloadSpec.newBuilder()
                .url("file:///" + m_firmwareFile.getPath())
                .offset(payloadOffset)
                .size(payloadSize)
                .properties(properties)
                .build();
    }

    private void updateEngineApplyPayload(PayloadSpec payloadSpec) {
        if (m_updateEngine == null || payloadSpec == null) {
            return;
        }

        // The properties are copied so that appending the skip property leaves the spec's own list
        // unchanged.
        ArrayList<String> props = new ArrayList<>(payloadSpec.getProperties());
        props.add(PROPERTY_SKIP_POST_INSTALL);

        try {
            // Binding the callback before applyPayload means the first status reports reach this
            // object.
            m_updateEngine.bind(m_updateEngineCallback);
            m_updateEngine.applyPayload(payloadSpec.getUrl(), payloadSpec.getOffset(),
                    payloadSpec.getSize(), props.toArray(new String[0]));
        } catch (Exception e) {
            // A failure to bind or apply shows the general error and goes back, but keeps the
            // package on disk.
            e.printStackTrace();
            setErrorText(R.string.system_software_error_general, UpdateEngine.ErrorCodeConstants.ERROR);
            goBack();
        }
    }

    /**
     * Reports status and final result from the engine to the view, to the progress queue, and to
     * the recovery actions below.
     */
    UpdateEngineCallback m_updateEngineCallback = new UpdateEngineCallback() {
        @Override
        public void onStatusUpdate(int status, float percent) {
            // Status reports that arrive before onUpdate has built the view, or while there is no
            // activity, are dropped.
            if (m_activity == null || m_box905W2UpdaterView == null) {
                return;
            }

            Log.d(TAG, "onStatusUpdate status: " + status);
            switch (status) {
                case UpdateEngine.UpdateStatusConstants.IDLE:
                    break;
                case UpdateEngine.UpdateStatusConstants.CHECKING_FOR_UPDATE:
                    break;
                case UpdateEngine.UpdateStatusConstants.UPDATE_AVAILABLE:
                    break;
                case UpdateEngine.UpdateStatusConstants.DOWNLOADING:
                    // percent is a fraction, so it is scaled and truncated, for example 0.456
                    // becomes 45.
                    int progress = (int) (percent * 100);
                    if (m_isNeedAddInQueue) {
                        m_progressQueue.add(progress);
                    } else {
                        // A progress of zero is neither shown nor queued, and it leaves the flag
                        // false.
                        if (progress > 0) {
                            m_box905W2UpdaterView.setUpdateProgress(progress);
                            m_isNeedAddInQueue = true;
                        }
                    }
                    break;
                case UpdateEngine.UpdateStatusConstants.VERIFYING:
                    break;
                case UpdateEngine.UpdateStatusConstants.FINALIZING:
                    break;
                case UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT:
                    // Queuing 100 is what makes processProgressQueue reboot; the direct call
                    // updates the view at once.
                    m_progressQueue.add(PROGRESS_COMPLETE);
                    m_box905W2UpdaterView.setUpdateProgress(PROGRESS_COMPLETE);
                    break;
                case UpdateEngine.UpdateStatusConstants.REPORTING_ERROR_EVENT:
                    break;
            }
        }

        @Override
        public void onPayloadApplicationComplete(int errorCode) {
            switch (errorCode) {
                case UpdateEngine.ErrorCodeConstants.SUCCESS:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.SUCCESS");
                    break;

                case UpdateEngine.ErrorCodeConstants.ERROR:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.ERROR");
                    setErrorText(R.string.system_software_error_general, UpdateEngine.ErrorCodeConstants.ERROR);
                    deleteFirmwareAndGoBack();
                    break;

                case UpdateEngine.ErrorCodeConstants.FILESYSTEM_COPIER_ERROR:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.FILESYSTEM_COPIER_ERROR");
                    setErrorText(R.string.system_software_error_restart, UpdateEngine.ErrorCodeConstants.FILESYSTEM_COPIER_ERROR);
                    reboot();
                    break;

                case UpdateEngine.ErrorCodeConstants.KERNEL_DEVICE_OPEN_ERROR:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.KERNEL_DEVICE_OPEN_ERROR");
                    setErrorText(R.string.system_software_error_restart, UpdateEngine.ErrorCodeConstants.KERNEL_DEVICE_OPEN_ERROR);
                    reboot();
                    break;

                case UpdateEngine.ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR");
                    setErrorText(R.string.system_software_error_general, UpdateEngine.ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR);
                    goBack();
                    break;

                case UpdateEngine.ErrorCodeConstants.PAYLOAD_HASH_MISMATCH_ERROR:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.PAYLOAD_HASH_MISMATCH_ERROR");
                    setErrorText(R.string.system_software_error_delete, UpdateEngine.ErrorCodeConstants.PAYLOAD_HASH_MISMATCH_ERROR);
                    deleteFirmwareAndGoBack();
                    break;

                case UpdateEngine.ErrorCodeConstants.PAYLOAD_SIZE_MISMATCH_ERROR:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.PAYLOAD_SIZE_MISMATCH_ERROR");
                    setErrorText(R.string.system_software_error_delete, UpdateEngine.ErrorCodeConstants.PAYLOAD_SIZE_MISMATCH_ERROR);
                    deleteFirmwareAndGoBack();
                    break;

                case UpdateEngine.ErrorCodeConstants.DOWNLOAD_PAYLOAD_VERIFICATION_ERROR:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.DOWNLOAD_PAYLOAD_VERIFICATION_ERROR");
                    setErrorText(R.string.system_software_error_delete, UpdateEngine.ErrorCodeConstants.DOWNLOAD_PAYLOAD_VERIFICATION_ERROR);
                    deleteFirmwareAndGoBack();
                    break;

                case UpdateEngine.ErrorCodeConstants.PAYLOAD_MISMATCHED_TYPE_ERROR:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.PAYLOAD_MISMATCHED_TYPE_ERROR");
                    setErrorText(R.string.system_software_error_delete, UpdateEngine.ErrorCodeConstants.PAYLOAD_MISMATCHED_TYPE_ERROR);
                    deleteFirmwareAndGoBack();
                    break;

                case UpdateEngine.ErrorCodeConstants.POST_INSTALL_RUNNER_ERROR:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.POST_INSTALL_RUNNER_ERROR");
                    setErrorText(R.string.system_software_error_general, UpdateEngine.ErrorCodeConstants.POST_INSTALL_RUNNER_ERROR);
                    goBack();
                    break;

                case UpdateEngine.ErrorCodeConstants.PAYLOAD_TIMESTAMP_ERROR:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.PAYLOAD_TIMESTAMP_ERROR");
                    setErrorText(R.string.system_software_error_delete, UpdateEngine.ErrorCodeConstants.PAYLOAD_TIMESTAMP_ERROR);
                    deleteFirmwareAndGoBack();
                    break;

                case UpdateEngine.ErrorCodeConstants.UPDATED_BUT_NOT_ACTIVE:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.UPDATED_BUT_NOT_ACTIVE");
                    setErrorText(R.string.system_software_error_restart, UpdateEngine.ErrorCodeConstants.UPDATED_BUT_NOT_ACTIVE);
                    reboot();
                    break;

                case UpdateEngine.ErrorCodeConstants.NOT_ENOUGH_SPACE:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.NOT_ENOUGH_SPACE");
                    setErrorText(R.string.system_software_error_nospace, UpdateEngine.ErrorCodeConstants.NOT_ENOUGH_SPACE);
                    deleteFirmwareAndGoBack();
                    break;

                case UpdateEngine.ErrorCodeConstants.DEVICE_CORRUPTED:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.DEVICE_CORRUPTED");
                    setErrorText(R.string.system_software_error_restart, UpdateEngine.ErrorCodeConstants.DEVICE_CORRUPTED);
                    reboot();
                    break;

                case UpdateEngine.ErrorCodeConstants.INSTALL_DEVICE_OPEN_ERROR:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.INSTALL_DEVICE_OPEN_ERROR");
                    setErrorText(R.string.system_software_error_restart, UpdateEngine.ErrorCodeConstants.INSTALL_DEVICE_OPEN_ERROR);
                    reboot();
                    break;
            }
        }
    };

    /**
     * Posting to the main Looper lets the callback threads call this, and the 3000 ms delay keeps
     * the last text visible before the restart.
     */
    private void reboot() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Utils.reboot(m_activity, null);
        }, DELAY_MILLIS_REBOOT);
    }

    /**
     * The stored firmware info is cleared and the updater is put into its download-again state,
     * then ota.zip is deleted, and then BACK is scheduled. The updating fragment is reloaded only
     * when the flow did not come from AskUpdate.
     */
    private void deleteFirmwareAndGoBack() {
        deleteFirmwareInfoFile();
        onPostUpdate();
        goBack();
        if (!m_isNeedCloseAskUpdate) {
            reloadUpdatingFragment();
        }
    }

    /**
     * The activity is checked when the delayed task runs rather than when it is posted.
     */
    private void goBack() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (m_activity == null) {
                return;
            }
            ((LauncherApp) m_activity.getApplicationContext()).getRouter().putCommand(Command.BACK);
        }, DELAY_MILLIS_REMOVE_VIEW);
    }

    private void reloadUpdatingFragment() {
        if (m_activity == null) {
            return;
        }
        ((LauncherApp) m_activity.getApplicationContext()).getRouter().putCommand(Command.RELOAD_UPDATING_FRAGMENT);
    }

    /**
     * Does nothing before onUpdate has created the view.
     */
    private void setErrorText(int stringId, int error) {
        if (m_box905W2UpdaterView != null) {
            m_box905W2UpdaterView.setErrorText(stringId, error);
        }
    }

    private void deleteFirmwareInfoFile() {
        if (m_activity == null) {
            return;
        }

        FirmwareUpdater firmwareUpdater = ((LauncherApp) m_activity.getApplicationContext()).getFirmwareUpdater();
        firmwareUpdater.deleteFirmwareInfoFile();
        firmwareUpdater.setDownloadAgainState();
    }

    /**
     * Nothing needs to be moved, because onPreLoad already placed the download at its final path.
     */
    @Override
    public void onPreUpdate() {
    }
}
