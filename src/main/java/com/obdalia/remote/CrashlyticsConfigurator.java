/*
 * Sends every logback event that reaches the ROOT logger to the Crashlytics custom log as one
 * formatted line. configureDefaultContext casts the SLF4J factory to a logback LoggerContext.
 * configure then builds and starts a pattern encoder, gives it to a private appender, starts that
 * appender and attaches it to ROOT.
 */
package com.obdalia.remote;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.status.InfoStatus;
import ch.qos.logback.core.status.StatusManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.slf4j.LoggerFactory;

public class CrashlyticsConfigurator {

    private CrashlyticsConfigurator() {
        super();
    }

    private static class Appender extends AppenderBase<ILoggingEvent> {

        private PatternLayoutEncoder encoder;

        @Override
        public void start() {
            // PatternLayoutEncoder only builds its layout when started, so an unstarted encoder
            // leaves this appender unstarted and only an error status is recorded.
            if (this.encoder == null || this.encoder.getLayout() == null) {
                addError("No layout set for the appender named [" + name + "].");
                return;
            }

            super.start();
        }

        @Override
        protected void append(ILoggingEvent eventObject) {
            if (!isStarted()) {
                return;
            }
            String message = this.encoder.getLayout().doLayout(eventObject);
            // Each event becomes one Crashlytics log entry; the pattern has no %n, so entries
            // carry no trailing newline.
            FirebaseCrashlytics.getInstance().log(message);
        }

        void setEncoder(PatternLayoutEncoder enc) {
            this.encoder = enc;
        }
    }

    private static void configure(LoggerContext lc) {

        StatusManager sm = lc.getStatusManager();
        if (sm != null)
            sm.add(new InfoStatus("Setting up default configuration.", lc));

        Appender appender = new Appender();
        appender.setContext(lc);
        appender.setName("crashlytics");

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(lc);
        encoder.setPattern("%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg");
        // Must run before appender.start(), which refuses to start without the layout that
        // starting the encoder creates.
        encoder.start();

        appender.setEncoder(encoder);
        appender.start();

        // Loggers that keep default additivity inherit this appender from ROOT.
        lc.getLogger("ROOT").addAppender(appender);
    }

    /**
     * Callback used to initialize the logback subsystem.
     * Called from the static initializer of {IMARemoteApplication}.
     */
    @SuppressWarnings("unused")
    public static void configureDefaultContext() {
        configure((LoggerContext) LoggerFactory.getILoggerFactory());
    }
}
