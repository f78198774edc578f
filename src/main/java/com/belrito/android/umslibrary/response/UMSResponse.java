package com.belrito.android.umslibrary.response;

/**
 * Common part of every UMS answer: {"status":{"code":0,"message":"OK"}}. A code other than 0
 * marks an error; the changelog also reports the time of its latest change in the status.
 */
public class UMSResponse {

    private Status status;

    public Status getStatus() {
        return status;
    }

    /**
     * True when the server reported an error in the body. An answer without a status is not an
     * error.
     */
    public boolean isErrorResponse() {
        return status != null && status.code != 0;
    }

    public static class Status {

        private int code;
        private String message;
        /**
         * Server time (ms) of the latest change that the answer covers; the next changelog
         * request starts from it.
         */
        private long latestTime;

        public long getLatestTime() {
            return latestTime;
        }
    }
}
