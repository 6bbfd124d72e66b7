/*
 * Holds one debug log row as values that are set once by the package-private constructor and then
 * only read through the getters.
 */
package com.brivono.fs.trframework;

/**
 * One entry of the framework's debug log, as TRFramework.listDebugLogs returns it.
 */
public final class TRLogEntry {

    /**
     * Timestamp and code are boxed Longs, so the constructor accepts null for them, and their
     * getters return it unchanged.
     */
    private final Long timestamp;
    private final String level;
    private final String category;
    private final String message;
    private final String details;
    private final Long code;

    TRLogEntry(Long timestamp, String level, String category, String message, String details, Long code) {
        this.timestamp = timestamp;
        this.level = level;
        this.category = category;
        this.message = message;
        this.details = details;
        this.code = code;
    }

    /** Epoch milliseconds. */
    public Long getTimestamp() {
        return timestamp;
    }

    /** Error, Warning, Info or Debug. */
    public String getLevel() {
        return level;
    }

    public String getCategory() {
        return category;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }

    public Long getCode() {
        return code;
    }
}
