/*
 * Wraps an slf4j Logger created per class. The varargs info overload passes {} placeholders
 * straight to slf4j, while error takes only a plain message.
 */
package kd.occ.occba.common.entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志：写到 slf4j，消息中的 {} 按参数替换
 */
public class OLog {
    private final Logger logger;

    private OLog(Logger logger) {
        this.logger = logger;
    }

    /**
     * Each call builds a new wrapper.
     */
    public static OLog getLog(Class<?> clazz) {
        return new OLog(LoggerFactory.getLogger(clazz));
    }

    public void info(String message) {
        logger.info(message);
    }

    public void info(String message, Object... args) {
        logger.info(message, args);
    }

    public void error(String message) {
        logger.error(message);
    }
}
