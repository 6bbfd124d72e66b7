package com.brivono.fs.trframework;

/**
 * A class for measuring execution time of a process.
 */
class StopWatch {

    long startTime;
    long endTime;

    /**
     * Returns the number of millis that have elapsed between start and end.
     */
    long getElapsed() {
        return (this.startTime == 0 || this.endTime == 0) ? 0 : (this.endTime - this.startTime);
    }

    /**
     * Sets the start timestamp, overwriting any previous value.
     */
    void markStart() {
        setStart(true);
    }

    /**
     * Sets the start timestamp if it is not already set or overwrite is true.
     */
    void setStart(boolean overwrite) {
        if (this.startTime == 0 || overwrite)
            this.startTime = System.currentTimeMillis();
    }

    /**
     * Sets the end timestamp, overwriting any previous value.
     */
    void markEnd() {
        setEnd(true);
    }

    /**
     * Sets the end timestamp if it is not already set or overwrite is true.
     */
    void setEnd(boolean overwrite) {
        if (this.endTime == 0 || overwrite)
            this.endTime = System.currentTimeMillis();
    }
}
