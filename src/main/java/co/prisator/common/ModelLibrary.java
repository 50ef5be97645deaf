/*
 * Holds one process-wide instance that, on first initialize, sets up analytics, a rolling
 * trace-log file behind an async queue, Crashlytics with a logback appender, the DAO layer, and a
 * Logentries appender on the root logger. A static initialize must run before getInstance, which
 * logs and throws otherwise. Trace logs reach the file only after startTracelogging attaches the
 * prepared async appender to the root logger. The environment and device ID are volatile, so
 * threads that did not run setup still read the latest values.
 */
package co.prisator.common;

import android.content.Context;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import ch.qos.logback.classic.AsyncAppender;
import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.RolloverFailure;
import ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import co.prisator.common.logging.Analytics;
import co.prisator.common.logging.CrashlyticsAppender;
import co.prisator.common.logging.IdAppendingLayout;
import co.prisator.common.logging.LogentriesAppender;
import co.prisator.common.models.User;
import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.LogLevel;
import co.prisator.hbmx.PlatformImpl;
import co.prisator.hbmx.TraceLogManagerIntf;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.beta.Beta;
import com.crashlytics.android.core.CrashlyticsCore;
import com.crashlytics.android.ndk.CrashlyticsNdk;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelLibrary {
    static final Logger Log = LoggerFactory.getLogger(ModelLibrary.class);

    /**
     * Created once by the static initialize and never cleared; guarded by the class lock that
     * every static method holds.
     */
    private static ModelLibrary _instance;
    
    /**
     * Fixed at construction: a later reinitialize keeps this first context and ignores the one
     * passed in.
     */
    private Context _context;
    /**
     * Async wrapper around the rolling trace-log file appender; stays unset if setupTraceLogging
     * returns early, and is only attached to the root logger by startTracelogging.
     */
    private AsyncAppender tracelogAppender;

    private volatile Environment _environment;
    private volatile String _deviceID;
    
    private ModelLibrary(Context context) {
        _context = context;
    }
    
    public Context getContext() {
        return _context;
    }

    /**
     * Order matters: analytics runs first because setupCrashlytics throws when
     * Analytics.getInstance() is null, and an exception here stops the later steps, so the DAO
     * layer and Logentries would not be set up.
     */
    private synchronized void initialize(final Environment environment) {
        _environment = environment;

        setupAnalytics();
        setupTraceLogging();
        setupCrashlytics();
        CommonDaoManager.initialize(_context);
        setupLogentries();
    }

    private void setupAnalytics() {
        Log.debug("Initializing analytics");

        CommonApplication.getInstance().initializeAnalytics();

        // Analytics is still initialized in unit tests and only disabled afterwards, so
        // Analytics.getInstance() stays usable there.
        if (_environment.isUnitTest) {
            Analytics.getInstance().disable();
        }
    }

    /**
     * Meant to run after initialize, once a current user exists; identifies analytics by
     * User.currentUserXid() before the clean-shutdown check.
     */
    public void setupAnalyticsForUser() {
        Analytics analytics = Analytics.getInstance();
        analytics.identify(User.currentUserXid());
        analytics.checkForCleanShutdown();
    }

    private void setupCrashlytics() {
        // Unit tests skip this whole block, so they get no Crashlytics appender on the root
        // logger.
        if (!_environment.isUnitTest) {
            Log.debug("Initializing Crashlytics");

            // Build the core kit with analytics as its listener
            CrashlyticsCore.Builder listenerBuilder = new CrashlyticsCore.Builder();
            Analytics analytics = Analytics.getInstance();
            // A null Analytics instance fails initialize here rather than building a kit with no
            // listener.
            if (analytics == null) {
                throw new IllegalArgumentException("listener must not be null.");
            }
            if (listenerBuilder.listener != null) {
                throw new IllegalStateException("listener already set.");
            }
            listenerBuilder.listener = analytics;

            // Build the Crashlytics kit around that core, filling in the default kits
            Crashlytics.Builder crashlyticsBuilder = new Crashlytics.Builder();
            CrashlyticsCore core = listenerBuilder.build();
            if (crashlyticsBuilder.core != null) {
                throw new IllegalStateException("CrashlyticsCore Kit already set.");
            }
            crashlyticsBuilder.core = core;
            if (crashlyticsBuilder.coreBuilder != null) {
                if (crashlyticsBuilder.core != null) {
                    throw new IllegalStateException("Must not use Deprecated methods delay(), disabled(), listener(), pinningInfoProvider() with core()");
                }
                crashlyticsBuilder.core = crashlyticsBuilder.coreBuilder.build();
            }
            // Any builder field still null is filled with a new default instance, so the Crashlytics
            // constructor always receives three non-null values.
            if (crashlyticsBuilder.answers == null) {
                crashlyticsBuilder.answers = new Answers();
            }
            if (crashlyticsBuilder.beta == null) {
                crashlyticsBuilder.beta = new Beta();
            }
            if (crashlyticsBuilder.core == null) {
                crashlyticsBuilder.core = new CrashlyticsCore();
            }
            Fabric.with(_context, new Kit[] { new Crashlytics(crashlyticsBuilder.answers, crashlyticsBuilder.beta, crashlyticsBuilder.core), new CrashlyticsNdk() });

            Crashlytics.setBool("DevBuild", _environment.isDebuggable());
            Crashlytics.setString("BuildNumber", _environment.getBuildNumber());
            
            LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
    
            PatternLayoutEncoder encoder = new PatternLayoutEncoder();
            encoder.setContext(lc);
            encoder.setPattern("%date{yyyy-MM-dd'T'HH:mm:ssZ} %-5level %logger{15} - %msg [%thread]%n");
            encoder.start();
    
            // INFO threshold: DEBUG and TRACE events are dropped before the Crashlytics appender,
            // while INFO, WARN and ERROR pass.
            ThresholdFilter filter = new ThresholdFilter();
            filter.setLevel("INFO");
            filter.start();
    
            CrashlyticsAppender crashlyticsAppender = new CrashlyticsAppender();
            crashlyticsAppender.setContext(lc);
            crashlyticsAppender.setEncoder(encoder);
            crashlyticsAppender.addFilter(filter);
            // Encoder and filter are started first because logback components must be started
            // before events flow through them.
            crashlyticsAppender.start();
            
            // Attaching to ROOT means every logger that inherits root appenders feeds this one.
            ch.qos.logback.classic.Logger clojureRoot = lc.getLogger("ROOT");
            clojureRoot.addAppender(crashlyticsAppender);
        }
    }

    /**
     * Sends INFO and above over SSL using the environment's token; it uses a layout rather than an
     * encoder, and its pattern has no trailing %n.
     */
    private void setupLogentries() {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        ThresholdFilter filter = new ThresholdFilter();
        filter.setLevel("INFO");
        filter.start();
    
        IdAppendingLayout layout = new IdAppendingLayout();
        layout.setContext(lc);
        layout.setPattern("%date{yyyy-MM-dd'T'HH:mm:ssZ} %-5level %logger{15} - %msg [%thread]");
        layout.start();
    
        LogentriesAppender leAppender = new LogentriesAppender();
        leAppender.setFacility("USER");
        leAppender.setSsl(true);
        leAppender.setContext(lc);
        leAppender.setLayout(layout);
        leAppender.addFilter(filter);
        leAppender.setToken(_environment.getLogentriesToken());
        leAppender.start();
    
        ch.qos.logback.classic.Logger clojureRoot = lc.getLogger("ROOT");
        clojureRoot.addAppender(leAppender);
    }

    /**
     * Builds a rolling file appender in the logs directory, with size and time limits from the
     * TraceLogManagerIntf, wraps it in an AsyncAppender and starts it all; nothing is logged to it
     * until startTracelogging runs.
     */
    private void setupTraceLogging() {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();

        ThresholdFilter filter = new ThresholdFilter();
        // ALL lets every level through; the filter is started with the other parts at the end.
        filter.setLevel("ALL");

        final String logDir = PlatformImpl.getInstance().getDataDirectory() + "/logs";
        // If the directory cannot be created, setup stops here and the tracelogAppender field
        // keeps its previous value, which is null on a first initialize.
        if(!PlatformImpl.getInstance().createDirectory(logDir)) {
            Log.warn("Couldn't create logging directory {}", logDir);
            return;
        }
        
        final TraceLogManagerIntf manager = TraceLogManagerIntf.create(logDir);

        final IdAppendingLayout layout = new IdAppendingLayout();
        layout.setContext(lc);
        layout.setPattern("%date{yyyy-MM-dd'T'HH:mm:ssZ} %-5level %logger{15} - %msg [%thread]");

        LayoutWrappingEncoder<ILoggingEvent> encoder = new LayoutWrappingEncoder<>();
        encoder.setLayout(layout);

        // Replaces the time check with a fixed interval from the manager: 3600 seconds puts the
        // next check 3,600,000 ms after now.
        final SizeAndTimeBasedFNATP<ILoggingEvent> fnaPolicy = new SizeAndTimeBasedFNATP<ILoggingEvent>() {
            @Override
            protected void computeNextCheck() {
                nextCheck = System.currentTimeMillis() + manager.getRollingFreqSeconds() * 1000;
            }
        };

        TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<ILoggingEvent>() {
            // Matches names made only of digits plus .log, such as 1234.log, so hb-trace.log is
            // never counted or pruned.
            final Pattern logPatt = Pattern.compile("\\d+\\.log");
            String activeFileName;

            @Override
            public void start() {
                super.start();
                
                // The active file is named by the current epoch seconds, which rollover later
                // parses back as its start time.
                activeFileName = logDir + "/" + (System.currentTimeMillis()/1000) + ".log";
            }

            @Override
            public String getActiveFileName() {
                return activeFileName;
            }

            @Override
            public void rollover() throws RolloverFailure {
                final String curFileName = activeFileName;
                // Takes the text between the last slash and the four-character .log suffix:
                // /x/logs/1234.log gives 1234.
                long startTime = Long.parseLong(curFileName.substring(curFileName.lastIndexOf('/')+1, curFileName.length()-4));
                
                final File curFile = new File(curFileName);
                // The new name is set before pruning, so the archived file keeps its own name and
                // start time.
                activeFileName = logDir + "/" + (System.currentTimeMillis()/1000) + ".log";

                if(curFile.exists()) {
                    String[] dirContents = new File(logDir).list(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            return logPatt.matcher(filename).matches();
                        }
                    });

                    // A string sort is chronological here as long as the numeric names have the
                    // same number of digits.
                    Arrays.sort(dirContents);
                    // Deletes the oldest names until maxFiles - 1 remain: with 5 files and
                    // maxFiles 3, it deletes indexes 0 to 2 and keeps 2; with fewer files the
                    // bound is not positive and nothing is deleted.
                    for(int i = 0; i < dirContents.length - manager.getMaxFiles() + 1; i++) {
                        File oldFile = new File(logDir, dirContents[i]);
                        if(!oldFile.delete()) {
                            Log.warn("Couldn't delete old log file {}", dirContents[i]);
                        }
                    }
                    
                    // Hands the manager the archived file's absolute path and the start time
                    // parsed from its name.
                    manager.logFileArchived(curFile.getAbsolutePath(), startTime);
                } else {
                    Log.warn("Couldn't rollover log file because file doesn't exist: {}", curFile.getAbsolutePath());
                }
            }
        };

        rollingPolicy.setContext(lc);
        rollingPolicy.setTimeBasedFileNamingAndTriggeringPolicy(fnaPolicy);
        // maxFiles - 1 matches the pruning above, which leaves room for the new active file.
        rollingPolicy.setMaxHistory(manager.getMaxFiles()-1);
        rollingPolicy.setFileNamePattern(logDir + "/hb-trace-%d{yyyyMMddHHmmss}.log");

        fnaPolicy.setContext(lc);
        // Bytes are converted to whole kilobytes by integer division: 5,000,000 bytes becomes
        // 4882kb.
        fnaPolicy.setMaxFileSize((manager.getMaxFileSizeBytes()/1024L) + "kb");
        fnaPolicy.setTimeBasedRollingPolicy(rollingPolicy);

        RollingFileAppender<ILoggingEvent> tracelogAppender = new RollingFileAppender<ILoggingEvent>() {
            @Override
            protected void append(ILoggingEvent event) {
                super.append(event);

                // Only ERROR events are reported to the manager, and only after super.append has
                // written them; WARN is not.
                if(event.getLevel() == Level.ERROR) {
                    manager.errorLogReceived(LogLevel.ERROR);
                }
            }
        };

        tracelogAppender.setRollingPolicy(rollingPolicy);
        tracelogAppender.setTriggeringPolicy(fnaPolicy);
        tracelogAppender.setFile(logDir + "/hb-trace.log");
        tracelogAppender.setAppend(true);
        tracelogAppender.setEncoder(encoder);
        tracelogAppender.setContext(lc);
        tracelogAppender.addFilter(filter);

        ch.qos.logback.classic.Logger clojureRoot = lc.getLogger("ROOT");
        boolean wasAttached = false;
        if (this.tracelogAppender != null) {
            wasAttached = clojureRoot.detachAppender(this.tracelogAppender);
            this.tracelogAppender.stop();
        }
        this.tracelogAppender = new AsyncAppender();
        this.tracelogAppender.setContext(lc);
        this.tracelogAppender.setName("async-hb-tracelog");
        this.tracelogAppender.setQueueSize(2000);
        // In logback a threshold of 0 means no events are dropped by level as the 2000-slot queue
        // fills; callers block while it is full. Caller data is captured on the logging thread
        // because the queue hands events to another thread.
        this.tracelogAppender.setDiscardingThreshold(0);
        this.tracelogAppender.setIncludeCallerData(true);

        this.tracelogAppender.addAppender(tracelogAppender);

        // The rolling policy needs its parent appender before it starts.
        rollingPolicy.setParent(tracelogAppender);

        // Start order runs from the innermost parts out: filter and layout, then the policies, the
        // file appender, and the async wrapper last so it forwards to an already-started appender.
        filter.start();
        layout.start();
        rollingPolicy.start();
        fnaPolicy.start();
        tracelogAppender.start();
        this.tracelogAppender.start();
        if (wasAttached) {
            clojureRoot.addAppender(this.tracelogAppender);
        }
    }
    
    /**
     * Must follow initialize; every call adds the async appender to ROOT again.
     */
    public void startTracelogging() {
        if (tracelogAppender == null) {
            return;
        }
        ch.qos.logback.classic.Logger clojureRoot = ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger("ROOT");
        clojureRoot.addAppender(tracelogAppender);
    }

    public String getSessionID() {
        return _environment.getSessionID();
    }

    public String getDeviceID() {
        return _deviceID;
    }

    public void setDeviceID(String deviceID) {
        _deviceID = deviceID;
    }

    // PUBLIC CLASS METHODS

    /**
     * Initialize the ModelLibrary.
     * 
     * An existing instance is only initialized again when reinitialize is set.
     */
    static public synchronized void initialize(Context context, Environment environment, boolean reinitialize) {
        // The first call constructs the instance and runs setup once under the class lock.
        if (_instance == null) {
            _instance = new ModelLibrary(context);

            _instance.initialize(environment);
        } else if (reinitialize) {
            // Reinitializing reruns every setup step with the new environment; the trace-log
            // appender is replaced, the others are added to the root logger again.
            _instance.initialize(environment);
        }
    }

    static public synchronized void initialize(Context context, Environment environment) {
        initialize(context, environment, false);
    }

    /**
     * Fails fast: the error is logged with a stack trace before the RuntimeException is thrown.
     */
    static public synchronized ModelLibrary getInstance() {
        if (_instance == null) {
            Throwable t1 = new Throwable("Getting the ModelLibrary instance before it's been initialized");
            Log.error("Getting the ModelLibrary instance before it's been initialized", t1);
            throw new RuntimeException("Getting the ModelLibrary instance before it's been initialized");
        }

        return _instance;
    }
}
