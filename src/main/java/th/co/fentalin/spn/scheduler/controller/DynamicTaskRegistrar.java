/*
 * Registers each enabled task with Spring's scheduler on a thread pool that this class creates. A
 * task with a cron expression gets a cron trigger; otherwise fixedRate, in milliseconds, schedules
 * each run that long after the previous run completed. Every run passes the task's cmd, an
 * upper-case script name and the per-task logger name to SchedulerService.callScript. The pool is
 * built in configureTasks and shut down by shutdownScheduler when the context closes.
 */
package th.co.fentalin.spn.scheduler.controller;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import jakarta.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

import th.co.fentalin.spn.scheduler.config.DynamicTaskProperties;
import th.co.fentalin.spn.scheduler.service.SchedulerService;

@Configuration
public class DynamicTaskRegistrar implements SchedulingConfigurer {

    private static final Logger logger =
            LogManager.getLogger(DynamicTaskRegistrar.class);

    private final DynamicTaskProperties dynamicTaskProperties;

    private final SchedulerService schedulerService;

    /**
     * The default 0 means the pool is sized from the number of enabled tasks instead.
     */
    @Value("${spring.task.scheduling.pool.size:0}")
    private int poolSize;

    /**
     * Built in configureTasks; Spring shuts down only a scheduler it made itself, so this one is
     * shut down when the context closes.
     */
    private ScheduledExecutorService scheduler;

    public DynamicTaskRegistrar(
            DynamicTaskProperties dynamicTaskProperties,
            SchedulerService schedulerService) {

        this.dynamicTaskProperties = dynamicTaskProperties;
        this.schedulerService = schedulerService;
    }

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {

        long enabledTasks =
                dynamicTaskProperties.getTasks()
                        .values()
                        .stream()
                        .filter(t -> "true".equalsIgnoreCase(t.getEnabled()))
                        .count();

        // Example: with no pool size set and 3 enabled tasks the pool has 3 threads, with none
        // enabled it has 1, and pool.size=5 gives 5 whatever the count.
        int finalPoolSize =
                poolSize > 0
                        ? poolSize
                        : (int) (enabledTasks > 0 ? enabledTasks : 1);

        logger.info("Scheduler pool size = {}", finalPoolSize);

        scheduler = Executors.newScheduledThreadPool(finalPoolSize);

        // Registered tasks then run on this pool instead of a scheduler that Spring would create.
        taskRegistrar.setScheduler(scheduler);

        for (Map.Entry<String, DynamicTaskProperties.TaskDetail> entry :
                dynamicTaskProperties.getTasks().entrySet()) {

            String taskKey = entry.getKey();
            DynamicTaskProperties.TaskDetail detail = entry.getValue();

            if (!"true".equalsIgnoreCase(detail.getEnabled())) {
                continue;
            }

            // Cron has priority, so a fixedRate on the same task is ignored.
            if (detail.getCron() != null && !detail.getCron().isBlank()) {

                logger.info("Registering CRON Task: {} @ {}", taskKey, detail.getCron());

                taskRegistrar.addCronTask(
                        () -> runTask(taskKey, detail),
                        detail.getCron()
                );

            } else if (detail.getFixedRate() != null && !detail.getFixedRate().isBlank()) {

                // Null means the value was invalid and has already been logged.
                Long fixedRate = parseFixedRate(taskKey, detail.getFixedRate());

                if (fixedRate == null) {
                    continue;
                }

                logger.info(
                        "Registering FixedRate Task: {} @ {}ms",
                        taskKey,
                        fixedRate);

                taskRegistrar.addTriggerTask(
                        () -> runTask(taskKey, detail),
                        ctx -> {

                            // The first run happens immediately because there is no completion
                            // yet. After that, a run finishing at time t runs again at t +
                            // fixedRate ms, so one task's runs never overlap and long runs push
                            // later ones back.
                            Instant lastCompletion =
                                    ctx.lastCompletion();

                            return lastCompletion == null
                                    ? Instant.now()
                                    : lastCompletion.plusMillis(fixedRate);
                        }
                );

            } else {

                logger.error(
                        "Task {} is enabled but has no cron or fixed-rate configuration. Skipping task.",
                        taskKey);
            }
        }
    }

    @PreDestroy
    public void shutdownScheduler() {

        // Null when the context failed before the tasks were configured.
        if (scheduler != null) {
            // Interrupts running tasks and discards pending ones.
            scheduler.shutdownNow();
        }
    }

    /**
     * Example: "5000" gives 5000, while "0", "-1" or "5s" give null after logging why.
     */
    private Long parseFixedRate(String taskKey, String fixedRateValue) {

        try {

            long fixedRate = Long.parseLong(fixedRateValue);

            if (fixedRate <= 0) {
                logger.error(
                        "Task {} has invalid fixed-rate '{}'. Value must be greater than 0. Skipping task.",
                        taskKey,
                        fixedRateValue);
                return null;
            }

            return fixedRate;

        } catch (NumberFormatException e) {

            logger.error(
                    "Task {} has invalid fixed-rate '{}'. Value must be a number in milliseconds. Skipping task.",
                    taskKey,
                    fixedRateValue);

            return null;
        }
    }

    private void runTask(
            String taskKey,
            DynamicTaskProperties.TaskDetail detail) {

        // Example: "billing-daily" gives script name "BILLING DAILY" and logger name
        // "billingdailyLogger", matching the logger that DynamicLoggerRegistrar creates.
        String scriptName =
                taskKey.replace("-", " ")
                        .toUpperCase();

        String loggerName =
                taskKey.replace("-", "") + "Logger";

        schedulerService.callScript(
                List.of(detail.getCmd()),
                scriptName,
                loggerName
        );
    }
}
