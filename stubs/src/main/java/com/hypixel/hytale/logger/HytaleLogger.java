// Stand-in of the game server API: a per-class logger that prints level, class and message to standard error.
package com.hypixel.hytale.logger;

import java.util.IllegalFormatException;
import java.util.logging.Level;

public class HytaleLogger {

    /** Messages below this level are not printed (FINE shows everything). */
    private static volatile Level threshold = Level.parse(System.getProperty("standin.log", "INFO"));

    private final String name;

    private HytaleLogger(String name) {
        this.name = name;
    }

    public static HytaleLogger forEnclosingClass() {
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        return new HytaleLogger(caller.getSimpleName());
    }

    public Api atInfo() { return new Entry(Level.INFO, null); }

    public Api atWarning() { return new Entry(Level.WARNING, null); }

    public Api atSevere() { return new Entry(Level.SEVERE, null); }

    public Api atFine() { return new Entry(Level.FINE, null); }

    /** One log call in the making. */
    public interface Api {
        Api withCause(Throwable cause);

        void log(String message, Object... args);
    }

    private final class Entry implements Api {
        private final Level level;
        private final Throwable cause;

        Entry(Level level, Throwable cause) {
            this.level = level;
            this.cause = cause;
        }

        @Override
        public Api withCause(Throwable cause) {
            return new Entry(level, cause);
        }

        @Override
        public void log(String message, Object... args) {
            if (level.intValue() < threshold.intValue()) return;
            String text = message;
            if (args != null && args.length > 0) {
                try {
                    text = String.format(message, args);
                } catch (IllegalFormatException e) {
                    text = message + " " + java.util.Arrays.toString(args);
                }
            }
            StringBuilder line = new StringBuilder("[").append(level.getName()).append("] [")
                    .append(name).append("] ").append(text);
            if (cause != null) line.append(" | ").append(cause);
            System.err.println(line);
        }
    }
}
