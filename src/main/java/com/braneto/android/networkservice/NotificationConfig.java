/*
 * Holds the fixed texts, icons and auto-clear flag of one task's notification, and makes them
 * Parcelable. writeToParcel writes the fields in a set order, and the Parcel constructor, reached
 * through CREATOR, reads them back in that same order. Every field is final, so an instance never
 * changes after it is built.
 */
package com.braneto.android.networkservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What AbsTaskService shows in the system notification of a task: the title and message while it
 * runs, the text for completion and for an error, an icon for each of the three states, and
 * whether a completed task leaves its notification as it was.
 */
public class NotificationConfig implements Parcelable {
    private final String title;
    private final String message;
    private final String completed;
    private final String error;
    private final int progressIconResourceId;
    private final int completedIconResourceId;
    private final int errorIconResourceId;
    private final boolean autoClearOnSuccess;

    public NotificationConfig(String title, String message, String completed, String error,
                              int progressIconResourceId, int completedIconResourceId,
                              int errorIconResourceId, boolean autoClearOnSuccess) {
        this.title = title;
        this.message = message;
        this.completed = completed;
        this.error = error;
        this.progressIconResourceId = progressIconResourceId;
        this.completedIconResourceId = completedIconResourceId;
        this.errorIconResourceId = errorIconResourceId;
        this.autoClearOnSuccess = autoClearOnSuccess;
    }

    protected NotificationConfig(Parcel in) {
        // Reads must follow the exact order of writeToParcel, so a new field has to be added in
        // both places. The flag is read back as true for any nonzero int.
        this(in.readString(), in.readString(), in.readString(), in.readString(),
                in.readInt(), in.readInt(), in.readInt(), in.readInt() != 0);
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getCompleted() {
        return completed;
    }

    public String getError() {
        return error;
    }

    public int getProgressIconResourceId() {
        return progressIconResourceId;
    }

    public int getCompletedIconResourceId() {
        return completedIconResourceId;
    }

    public int getErrorIconResourceId() {
        return errorIconResourceId;
    }

    public boolean isAutoClearOnSuccess() {
        return autoClearOnSuccess;
    }

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so no special contents are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads them.
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(completed);
        dest.writeString(error);
        dest.writeInt(progressIconResourceId);
        dest.writeInt(completedIconResourceId);
        dest.writeInt(errorIconResourceId);
        // A Parcel carries the flag as an int: 1 for true and 0 for false.
        dest.writeInt(autoClearOnSuccess ? 1 : 0);
    }

    /**
     * Android looks up this public static field by the name CREATOR when it rebuilds the object
     * from a Parcel.
     */
    public static final Creator<NotificationConfig> CREATOR = new Creator<NotificationConfig>() {
        @Override
        public NotificationConfig createFromParcel(Parcel in) {
            return new NotificationConfig(in);
        }

        @Override
        public NotificationConfig[] newArray(int size) {
            // The returned array holds only nulls, ready to be filled by the Parcel.
            return new NotificationConfig[size];
        }
    };
}
