/*
 * Once the context is ready, creates one rolling-file Log4j logger per enabled task so that each
 * task writes to its own file. run walks the task map, skips disabled tasks and names that already
 * have an exact logger config, and hands the rest to createLogger. createLogger builds the layout,
 * time-based trigger, rollover strategy and appender from Log4j configuration properties, falling
 * back to the defaults here. Everything is added to the live configuration and takes effect only
 * when run calls updateLoggers at the end. The logger name is derived the same way
 * DynamicTaskRegistrar.runTask derives it.
 */
package th.co.fentalin.spn.scheduler.controller;

import java.nio.file.Paths;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

import th.co.fentalin.spn.scheduler.config.DynamicTaskProperties;

@Component
public class DynamicLoggerRegistrar implements ApplicationRunner {

    private static final String DEFAULT_LOG_PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} %-5p [%t] [%F] - %msg%n";

    private static final String DEFAULT_ROLLOVER_FILE_PATTERN = "%d{yyyyMMdd}";
    private static final String DEFAULT_ROLLOVER_INTERVAL = "1";
    private static final String DEFAULT_ROLLOVER_MODULATE = "true";
    private static final String DEFAULT_ROLLOVER_MAX = "30";
    private static final String DEFAULT_ROLLOVER_COMPRESSION = "gz";

    @Autowired
    private DynamicTaskProperties dynamicTaskProperties;

    @Override
    public void run(ApplicationArguments args) {

        // The cast needs log4j-core as the Log4j implementation. Passing false asks for the
        // context that is not tied to the caller's class loader.
        LoggerContext context = (LoggerContext) LogManager.getContext(false);

        Configuration config = context.getConfiguration();

        for (Map.Entry<String, DynamicTaskProperties.TaskDetail> entry
                : dynamicTaskProperties.getTasks().entrySet()) {

            String taskKey = entry.getKey();
            DynamicTaskProperties.TaskDetail detail = entry.getValue();

            // A null value or any text other than "true" (ignoring case) skips the task.
            if (!"true".equalsIgnoreCase(detail.getEnabled())) {
                continue;
            }

            // Example: "billing-daily" becomes "billingdailyLogger".
            String loggerName = taskKey.replace("-", "") + "Logger";

            // getLoggerConfig falls back to a parent config, so compare names to detect an exact match
            if (config.getLoggerConfig(loggerName) != null
                    && config.getLoggerConfig(loggerName)
                    .getName()
                    .equals(loggerName)) {
                continue;
            }

            createLogger(config, loggerName, taskKey);
        }

        // Pushes the new logger configs to the Logger instances. Without this,
        // LogManager.getLogger(loggerName) keeps using the inherited parent config.
        context.updateLoggers();
    }

    private void createLogger(Configuration config,
                              String loggerName,
                              String taskKey) {

        // Reads a JVM system property and defaults to the relative folder "logs".
        String basePath =
                System.getProperty("basePath", "logs");

        String serviceFolder = "others";

        // Example: "billing_daily" goes to folder "billing", "a_b_c" goes to "a", and a key
        // without an underscore goes to "others".
        if (taskKey.contains("_")) {
            serviceFolder = taskKey.split("_")[0];
        }

        String folder =
                Paths.get(basePath, serviceFolder).toString();

        String fileName =
                Paths.get(folder, taskKey + ".log").toString();

        // With the defaults, "billing_daily" rolls to
        // logs/billing/billing_daily_%d{yyyyMMdd}.log.gz. Log4j fills in the date at rollover and
        // gzips the file because of the .gz suffix.
        String filePattern =
                Paths.get(folder,
                        taskKey + "_" + getRolloverFilePattern(config) + ".log"
                                + getCompressionSuffix(config)).toString();

        PatternLayout layout =
                PatternLayout.newBuilder()
                        .withConfiguration(config)
                        .withPattern(
                                getProperty(config,
                                        "taskLogPattern",
                                        DEFAULT_LOG_PATTERN))
                        .build();

        // Log4j takes the interval unit from the smallest date field in the file pattern, which is
        // days by default. Modulate aligns rollover to interval boundaries, such as midnight.
        TimeBasedTriggeringPolicy policy =
                TimeBasedTriggeringPolicy.newBuilder()
                        .withInterval(
                                parsePositiveInt(config,
                                        "taskLogRolloverInterval",
                                        DEFAULT_ROLLOVER_INTERVAL))
                        .withModulate(
                                Boolean.parseBoolean(
                                        getProperty(config,
                                                "taskLogRolloverModulate",
                                                DEFAULT_ROLLOVER_MODULATE)))
                        .build();

        DefaultRolloverStrategy strategy =
                DefaultRolloverStrategy.newBuilder()
                        .withMax(getProperty(config,
                                "taskLogRolloverMax",
                                DEFAULT_ROLLOVER_MAX))
                        .withConfig(config)
                        .build();

        RollingFileAppender appender =
                RollingFileAppender.newBuilder()
                        .setName(loggerName)
                        .setConfiguration(config)
                        .setLayout(layout)
                        .withFileName(fileName)
                        .withFilePattern(filePattern)
                        .withPolicy(policy)
                        .withStrategy(strategy)
                        .build();

        // Started before it is registered so that it can accept events as soon as the loggers
        // update.
        appender.start();

        config.addAppender(appender);

        // The ref only names the appender. The appender instance is attached directly further
        // down.
        AppenderRef ref = AppenderRef.createAppenderRef(
                loggerName,
                null,
                null
        );

        AppenderRef[] refs = {ref};

        // Arguments in order are additivity false (events do not also reach parent loggers such as
        // root), level INFO, the name, includeLocation "true", the refs, no properties, the
        // configuration and no filter.
        LoggerConfig loggerConfig =
                LoggerConfig.createLogger(
                        false,
                        Level.INFO,
                        loggerName,
                        "true",
                        refs,
                        null,
                        config,
                        null
                );

        // Attaches the running appender instance. The ref above alone does not resolve to an
        // appender in an already started configuration.
        loggerConfig.addAppender(appender, null, null);

        config.addLogger(loggerName, loggerConfig);
    }

    private String getRolloverFilePattern(Configuration config) {

        return getProperty(config,
                "taskLogRolloverFilePattern",
                DEFAULT_ROLLOVER_FILE_PATTERN);
    }

    /**
     * Reads only the configuration properties, not the substitutor. A missing property gives
     * ".gz", while a blank value gives no suffix and so no compression.
     */
    private String getCompressionSuffix(Configuration config) {

        String compression =
                config.getProperties()
                        .get("taskLogRolloverCompression");

        if (compression == null) {
            compression = DEFAULT_ROLLOVER_COMPRESSION;
        }

        return compression.isBlank()
                ? ""
                : "." + compression;
    }

    /**
     * Lookup order is configuration properties first, then "${name}" through the substitutor
     * (system properties, environment and similar), then the default. Blank results at either step
     * count as absent.
     */
    private String getProperty(Configuration config,
                               String name,
                               String defaultValue) {

        String value =
                config.getProperties().get(name);

        if (value != null && !value.isBlank()) {
            return value;
        }

        value =
                config.getStrSubstitutor()
                        .replace("${" + name + "}");

        // An unresolved lookup comes back as the literal "${name}", so that result is treated as
        // not found.
        if (value != null
                && !value.isBlank()
                && !value.equals("${" + name + "}")) {

            return value;
        }

        return defaultValue;
    }

    /**
     * Falls back to the default for non-numbers and for values of zero or less. Example: "0", "-2"
     * or "abc" all give 1 for the interval. The default itself must parse.
     */
    private int parsePositiveInt(Configuration config,
                                 String name,
                                 String defaultValue) {

        String value =
                getProperty(config, name, defaultValue);

        try {

            int parsed = Integer.parseInt(value);

            return parsed > 0
                    ? parsed
                    : Integer.parseInt(defaultValue);

        } catch (NumberFormatException e) {

            return Integer.parseInt(defaultValue);
        }
    }
}
