/*
 * Acts as a one-shot rendezvous: awaitValue and awaitError block on the object's monitor until
 * setValue or setError marks it ready, and interrupts are swallowed so waiting resumes. The ready
 * flag is never reset, so later waits return at once and a later set overwrites the result.
 */
package jp.co.welrovan.uranatte.fortuneteller.storage;

/**
 * 値またはエラーが設定されるまで待機するためのクラス。
 */

public class BlockingValue<T>
{
    private boolean ready = false;
    private T value;
    private String error = "";

    public BlockingValue() {
    }

    public synchronized T awaitValue() {
        while (!ready) {
            try {
                wait();
            } catch (InterruptedException ignored) {}
        }
        return value;
    }

    public synchronized String awaitError() {
        while (!ready) {
            try {
                wait();
            } catch (InterruptedException ignored) {}
        }
        return error;
    }

    public synchronized void setValue(T value) {
        this.error = "";
        this.value = value;
        ready = true;
        notifyAll();
    }

    public synchronized void setError(String error) {
        // After a failure awaitValue returns null, and after a success awaitError returns "".
        this.error = error;
        this.value = null;
        ready = true;
        notifyAll();
    }

}
