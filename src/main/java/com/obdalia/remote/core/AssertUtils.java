package com.obdalia.remote.core;

public class AssertUtils {

    private AssertUtils() {

    }

    /**
     * Perform a precondition-test.
     * Like an assert statement, but this won't disappear in prod.
     * It throws an AssertionError if the test condition is false
     */
    public static void precondition(boolean test, String message) {
        // An offset of 2 drops the _precondition and precondition frames, so the trace starts at
        // the caller.
        _precondition(test, message, 2);
    }

    public static void precondition(boolean test) {
        _precondition(test, "precondition failed", 2);
    }

    private static void _precondition(boolean test, String message, int stackOffset) {
        if (!test)
            throw clean(new AssertionError(message), stackOffset);
    }

    private static AssertionError clean(AssertionError e, int offset) {
        StackTraceElement stack[] = e.getStackTrace();
        // Needs at least offset frames in the trace, or the array size is negative.
        StackTraceElement newStack[] = new StackTraceElement[stack.length-offset];
        System.arraycopy(stack, offset, newStack, 0, newStack.length);
        e.setStackTrace(newStack);

        return e;
    }
}
