/*
 * Configures logback from code each time configure runs: the root logger always writes to logcat,
 * and with debug on it also writes to a log file under the app's private files directory. Each
 * call starts from a reset context, so it can be called again when the debug setting changes
 * without stacking duplicate appenders. getLogFiles lists whatever that directory holds, for the
 * settings menu to send.
 */
package uk.co.lanbetro.gpstour.Diagnostics;

import android.content.Context;

import org.slf4j.LoggerFactory;

import java.io.File;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

/**
 * Sets up the app's logging: to logcat, and with debug on also to log files
 * that can be sent from the settings menu.
 */
public class DiagnosticsConfigurator {
    private static final String LOG_FILE = "gpstour.log";

    /**
     * The "logs" folder inside the app's files directory; configure writes into it and getLogFiles
     * reads it.
     */
    private final File mLogDirectory;

    public DiagnosticsConfigurator(Context context) {
        mLogDirectory = new File(context.getFilesDir(), "logs");
    }

    public void configure(boolean debug) {
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Reset removes every appender and level set by an earlier call, which is what lets
        // configure be called repeatedly.
        loggerContext.reset();

        ch.qos.logback.classic.Logger root = loggerContext.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        // With debug off, DEBUG and TRACE events are dropped before they reach either appender.
        root.setLevel(debug ? Level.DEBUG : Level.INFO);

        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setContext(loggerContext);
        logcatAppender.setEncoder(encoder(loggerContext, "[%thread] %msg%n"));
        logcatAppender.start();
        root.addAppender(logcatAppender);

        if (debug) {
            // The directory must exist before the file appender starts, or it cannot open the log
            // file.
            mLogDirectory.mkdirs();
            FileAppender<ILoggingEvent> fileAppender = new FileAppender<>();
            fileAppender.setContext(loggerContext);
            fileAppender.setFile(new File(mLogDirectory, LOG_FILE).getAbsolutePath());
            fileAppender.setEncoder(encoder(loggerContext, "%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n"));
            fileAppender.start();
            root.addAppender(fileAppender);
        }
    }

    /**
     * Logback components do nothing until started, so each encoder is started here before an
     * appender uses it.
     */
    private PatternLayoutEncoder encoder(LoggerContext loggerContext, String pattern) {
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(loggerContext);
        encoder.setPattern(pattern);
        encoder.start();
        return encoder;
    }

    public File[] getLogFiles() {
        File[] files = mLogDirectory.listFiles();
        // listFiles gives null when the directory is missing, for example if debug was never on,
        // so callers get an empty array instead.
        return files == null ? new File[0] : files;
    }
}
