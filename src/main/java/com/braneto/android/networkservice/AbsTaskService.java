package com.braneto.android.networkservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import bolts.CancellationToken;
import bolts.CancellationTokenSource;
import bolts.Task;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Network Service wraps a task operation in a service. Supports multiple long running task
 * operations, a single task can be cancelled during progress, a task is identified by a UUID
 * for tracking, task status changes including progress change and end state can
 * be monitored using a event listener.
 */
public abstract class AbsTaskService extends Service {

    /**
     * Intent extra keys; PARAM_UUID must hold a string parseable by UUID.fromString.
     */
    protected static final String PARAM_UUID = "uuid";
    protected static final String PARAM_NOTIFICATION_CONFIG = "notificationConfig";

    private final IBinder mBinder = new TaskBinder();

    Set<TaskStatusListener> listeners;
    protected NotificationManager notificationManager;

    /**
     * Progress -1 means registered but not running; any other value means running. Entries are
     * removed once the task ends.
     */
    protected Map <UUID, TaskInfo> taskInfoMap;

    /** The newest start id; the service stops with it once no task is left running. */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        taskInfoMap = new HashMap<>();
        listeners = new HashSet<>();
    }

    /*
    *  Start the task for the uuid in the intent unless it is already running,
    *  and notify all listeners of task status changes when it ends
    */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A missing or malformed uuid extra throws here, before anything is registered.
        UUID uuid = UUID.fromString(intent.getStringExtra(PARAM_UUID));
        lastStartId = startId;

        // A second start for a uuid that is still running is dropped; the running task is left
        // untouched and stops the service when it ends.
        if (taskInfoMap.containsKey(uuid) && taskInfoMap.get(uuid).progress != -1) {
            return Service.START_REDELIVER_INTENT;
        }

        TaskInfo ti = taskInfoMap.get(uuid);
        if (ti == null) {
            ti = new TaskInfo(uuid);
            taskInfoMap.put(uuid, ti);
        }
        // Setting progress off -1 marks the task as running, which makes later duplicate starts
        // and inProgress see it.
        ti.progress = 0;
        ti.uuid = uuid;
        ti.notificationConfig = intent.getParcelableExtra(PARAM_NOTIFICATION_CONFIG);

        if (ti.notificationConfig != null) {
            ti.notification = new Notification.Builder(this);
            // The bar starts indeterminate (max 100) until the first taskProgressChanged call.
            ti.notification.setContentTitle(ti.notificationConfig.getTitle())
                    .setContentText(ti.notificationConfig.getMessage())
                    .setContentIntent(PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT))
                    .setSmallIcon(ti.notificationConfig.getProgressIconResourceId())
                    .setProgress(100, 0, true)
                    .setOngoing(true);

            // The notification id is uuid.hashCode(). Every later update and cancel reuses it so
            // they replace this notification. Two uuids with equal hashes would share one
            // notification.
            notificationManager.notify(ti.uuid.hashCode(), ti.notification.build());
        }

        CancellationTokenSource cts = new CancellationTokenSource();
        ti.cts = cts;
        // The continuation runs on the UI thread. Exactly one of the three end handlers is called.
        performTask(intent, uuid, cts.getToken())
            .continueWith(task -> {
                if (task.isFaulted()) {
                    taskErrored(uuid, task.getError());
                } else if (task.isCancelled()) {
                    taskCancelled(uuid);
                } else {
                    taskCompleted(uuid);
                }
                // Removal must follow the handlers, because they look the TaskInfo up in the map
                // and would get null otherwise. The last task to end stops the service.
                taskInfoMap.remove(uuid);
                if (taskInfoMap.isEmpty()) stopSelf(lastStartId);
                return null;
            }, Task.UI_THREAD_EXECUTOR);

        // If the process is killed, the intent is redelivered. The uuid is then absent from the
        // new map, so the task restarts from zero.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Abstract method implementing the async task
     *
     * @param intent Intent used to submit a task. Use the uuid parameter to retrieve and pass in
     *               remaining processing parameters as necessary.
     * @param uuid uuid of task to process
     * @param token CancellationToken to check for cancellation request
     * @return Task associated with work
     */
    protected abstract Task performTask(Intent intent, UUID uuid, CancellationToken token);

    /**
     * Cancel a running task
     *
     * @param uuid uuid of task to cancel
     */
    public void cancel(UUID uuid) {
        // Unknown or finished uuids are ignored. Cancellation only signals the token; performTask
        // must honour it, and the outcome still arrives through the continuation.
        TaskInfo ti = taskInfoMap.get(uuid);
        if (ti!=null && ti.cts!=null) {
            ti.cts.cancel();
        }
    }

    public void addTaskStatusListener(TaskStatusListener listener) {
        synchronized(listeners) {
            listeners.add(listener);
        }
    }

    public void removeTaskStatusListener(TaskStatusListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Progress is expected in 0..100 to match the bar maximum. Passing -1 would make the task look
     * idle to inProgress. Unknown uuids are ignored.
     */
    protected void taskProgressChanged(UUID uuid, final int progress) {
        TaskInfo ti = taskInfoMap.get(uuid);

        if (ti != null) {
            if (ti.notificationConfig != null) {
                ti.notification.setProgress(100, progress, false);
                notificationManager.notify(ti.uuid.hashCode(), ti.notification.build());
            }
            ti.progress = progress;

            synchronized (listeners) {
                for (TaskStatusListener l : listeners) {
                    try {
                        // Task.call only schedules the callback. A listener's exception ends up in
                        // the returned task, not in this catch.
                        Task.call(() -> {
                            l.onProgressChange(ti.uuid, progress);
                            return null;
                        }, Task.UI_THREAD_EXECUTOR);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    protected void taskCompleted(UUID uuid) {
        TaskInfo ti = taskInfoMap.get(uuid);

        // With auto-clear on success, the notification is not touched here.
        if (ti.notificationConfig != null && !ti.notificationConfig.isAutoClearOnSuccess()) {
            ti.notification.setContentTitle(ti.notificationConfig.getTitle())
                    .setContentText(ti.notificationConfig.getCompleted())
                    .setSmallIcon(ti.notificationConfig.getCompletedIconResourceId())
                    .setProgress(0, 0, false)
                    .setOngoing(false);
            notificationManager.notify(ti.uuid.hashCode(), ti.notification.build());
        }

        synchronized (listeners) {
            for (TaskStatusListener l : listeners) {
                try {
                    Task.call(() -> {
                        l.onComplete(ti.uuid);
                        return null;
                    }, Task.UI_THREAD_EXECUTOR);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        }
    }

    protected void taskErrored(UUID uuid, final Exception exception) {
        TaskInfo ti = taskInfoMap.get(uuid);
        if (ti.notificationConfig!=null) {
            ti.notification.setContentTitle(ti.notificationConfig.getTitle())
                    .setContentText(ti.notificationConfig.getError())
                    .setSmallIcon(ti.notificationConfig.getErrorIconResourceId())
                    .setProgress(0, 0, false)
                    .setOngoing(false);
            notificationManager.notify(ti.uuid.hashCode(), ti.notification.build());
        }

        synchronized (listeners) {
            for (TaskStatusListener l : listeners) {
                try {
                    Task.call(() -> {
                        l.onError(ti.uuid, exception);
                        return null;
                    }, Task.UI_THREAD_EXECUTOR);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A cancelled task's notification is removed rather than updated.
     */
    protected void taskCancelled(UUID uuid) {
        notificationManager.cancel(uuid.hashCode());

        TaskInfo ti = taskInfoMap.get(uuid);
        synchronized (listeners) {
            for (TaskStatusListener l : listeners) {
                try {
                    Task.call(() -> {
                        l.onCancel(ti.uuid);
                        return null;
                    }, Task.UI_THREAD_EXECUTOR);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean inProgress(UUID uuid) {
        return taskInfoMap.containsKey(uuid) && taskInfoMap.get(uuid).progress!=-1;
    }

    /**
     * Per-task state. Progress starts at -1 (not running) until onStartCommand sets it to 0.
     */
    public static class TaskInfo {
        public UUID uuid;
        int progress;
        NotificationConfig notificationConfig;
        Notification.Builder notification;
        CancellationTokenSource cts;

        TaskInfo(UUID uuid) {
            this.uuid = uuid;
            this.progress = -1;
        }
    }

    /**
     * Class for clients to access.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with
     * IPC.
     */
    public class TaskBinder extends Binder {
        AbsTaskService getService() {
            // Return this service instance so clients can call public methods
            return AbsTaskService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
