package cn.britelor.core.common;

import java.util.concurrent.ThreadFactory;

/**
 * Thread factory whose threads carry the given name and daemon flag.
 */
public final class MaThreadFactory {

    public static ThreadFactory create(String name, boolean daemon) {
        return runnable -> {
            // Every thread from one factory gets the same name, with no number added.
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(daemon);
            return thread;
        };
    }

    private MaThreadFactory() {
    }
}
