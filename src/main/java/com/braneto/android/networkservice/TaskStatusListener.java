package com.braneto.android.networkservice;

import java.util.UUID;

/**
 * Task status interface for NetworkService Task status
 */
public interface TaskStatusListener {
    /**
     * AbsTaskService posts every callback to the UI thread.
     */
    void onProgressChange(UUID uuid, int progress);

    void onComplete(UUID uuid);

    void onError(UUID uuid, Exception error);

    void onCancel(UUID uuid);
}
