package com.braneto.android.util;

import bolts.Task;

/**
 * Provides helper methods for Facebook Bolts.
 *
 */
public class BublBolts {

    /**
     * Returns whether the task is in progress.
     * @param task the task
     * @return true if the task is in progress, false if not
     */
    public static Boolean inProgress(Task task) {
        // A null task counts as not in progress, so the boxed result is never null.
        return task != null && !task.isCompleted();
    }
}
