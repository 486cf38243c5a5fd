// Stand-in for Puree's AsyncResult (log library, not served): the output's answer for one batch.
package com.cookpad.puree.async;

public class AsyncResult {
    private final Runnable onSuccess;
    private final Runnable onFail;

    public AsyncResult(Runnable onSuccess, Runnable onFail) {
        this.onSuccess = onSuccess;
        this.onFail = onFail;
    }

    public void success() {
        onSuccess.run();
    }

    public void fail() {
        onFail.run();
    }
}
