// Stand-in for React Native's Java bridge (com.facebook.react): the served react-android loads the
// Android-only native library reactnativejni for its maps and arrays and fails on the JVM.
// There is no JavaScript to call back: the callback keeps the arguments of each invocation.
package com.facebook.react.bridge;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CallbackImpl implements Callback {
    private final List<Object[]> mInvocations = new CopyOnWriteArrayList<>();

    @Override
    public void invoke(Object... args) {
        mInvocations.add(args);
    }

    public List<Object[]> getInvocations() {
        return Collections.unmodifiableList(mInvocations);
    }
}
