package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Stand-in for the host platform's LogFactory: hands out a Log over java.util.logging. */
public class LogFactory {
    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            public void info(String message) {
                // info logs at FINE and errors at WARNING here, below the platform's own levels.
                logger.fine(message);
            }

            public void warn(Throwable e) {
                logger.log(Level.WARNING, String.valueOf(e), e);
            }

            public void error(Throwable e) {
                logger.log(Level.WARNING, String.valueOf(e), e);
            }

            public void error(String message) {
                logger.warning(message);
            }

            public void error(String message, Throwable e) {
                logger.log(Level.WARNING, message, e);
            }
        };
    }
}
