package com.obrovel.statusdownloader.statuses;

/**
 * One text status, shown and shared by TextAdapter.
 */
public class Status {

    private String message;

    public Status(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
