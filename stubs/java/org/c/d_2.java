package org.c;

import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

/**
 * The SLF4J LoggerFactory under the name the code uses: a(Class) is getLogger, a() is
 * getILoggerFactory (the real factory, logback's LoggerContext).
 */
public final class d_2 {
    private d_2() {
    }

    public static c_2 a(Class<?> clazz) {
        return new c_2(LoggerFactory.getLogger(clazz));
    }

    public static ILoggerFactory a() {
        return LoggerFactory.getILoggerFactory();
    }
}
