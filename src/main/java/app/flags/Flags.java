/*
 * Holds two shared Flag constants, disabled and unset, each a ConstantFlag whose getValue returns
 * false; the private class fixes its value when constructed.
 */
package app.flags;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Flags {
    public static final Flag disabled = new ConstantFlag(false);
    public static final Flag unset = new ConstantFlag(false);

    private static class ConstantFlag implements Flag {
        private final AtomicBoolean value;

        ConstantFlag(boolean val) {
            value = new AtomicBoolean(val);
        }

        @Override
        public boolean getValue() {
            return value.get();
        }
    }
}
