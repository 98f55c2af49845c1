package com.elritix.ragnarok;

import java.lang.reflect.Field;

/** Test code only: sets SignatureGuard's kept verdict, so that a test begins behind the check. */
final class SigningGate {
    private SigningGate() {}

    static void genuine() {
        set(new SignerCheck.Result(SignerCheck.Verdict.GENUINE, "set by a test"));
    }

    /** Forgets the verdict: the next start runs the real check. */
    static void unchecked() {
        set(null);
    }

    /** Forgets what EmulatorGuard decided, so that the next judge looks at the device anew. */
    static void freshDevice() {
        for (String name : new String[] {"result", "clone", "resultWithContext", "refusal", "letThrough", "testBuild"}) {
            setStatic(EmulatorGuard.class, name, null);
        }
    }

    private static void set(SignerCheck.Result result) {
        setStatic(SignatureGuard.class, "result", result);
    }

    /** A static field's value. */
    static Object getStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a static field; null sets a primitive to its default. */
    static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            if (value == null && field.getType() == boolean.class) value = false;
            if (value == null && field.getType() == int.class) value = 0;
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
