// Stand-in for React Native's Java bridge (com.facebook.react): the served react-android loads the
// Android-only native library reactnativejni for its maps and arrays and fails on the JVM.
// There is no JavaScript to settle: the promise keeps what it was resolved or rejected with.
package com.facebook.react.bridge;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PromiseImpl implements Promise {
    private final CountDownLatch mSettled = new CountDownLatch(1);
    private volatile boolean mResolved;
    private volatile Object mValue;
    private volatile String mRejection;

    @Override
    public void resolve(Object value) {
        if (mSettled.getCount() == 0) {
            return;
        }
        mValue = value;
        mResolved = true;
        mSettled.countDown();
    }

    @Override
    public void reject(String message) {
        if (mSettled.getCount() == 0) {
            return;
        }
        mRejection = message;
        mSettled.countDown();
    }

    /** Waits up to the given time for the promise to settle; returns whether it did. */
    public boolean await(long timeoutMillis) throws InterruptedException {
        return mSettled.await(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public boolean isSettled() {
        return mSettled.getCount() == 0;
    }

    public boolean isResolved() {
        return mResolved;
    }

    public Object getValue() {
        return mValue;
    }

    public String getRejection() {
        return mRejection;
    }
}
