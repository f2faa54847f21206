/*
 * Unit-tests DynamicTaskRegistrar without a Spring context. Each test fills DynamicTaskProperties
 * through task(), calls configureTasks on a fresh ScheduledTaskRegistrar, and then inspects the
 * cron and trigger tasks it registered. It also checks the core size of the thread pool behind the
 * scheduler that configureTasks installed.
 */
package th.co.fentalin.spn.scheduler.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.jupiter.api.Test;
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.scheduling.support.SimpleTriggerContext;
import org.springframework.test.util.ReflectionTestUtils;

import th.co.fentalin.spn.scheduler.config.DynamicTaskProperties;
import th.co.fentalin.spn.scheduler.service.SchedulerService;

class DynamicTaskRegistrarTest {

    private final DynamicTaskProperties properties = new DynamicTaskProperties();

    private final ScheduledTaskRegistrar taskRegistrar = new ScheduledTaskRegistrar();

    private void task(String key, String enabled, String cron, String fixedRate) {
        DynamicTaskProperties.TaskDetail detail = new DynamicTaskProperties.TaskDetail();
        detail.setEnabled(enabled);
        detail.setCron(cron);
        detail.setFixedRate(fixedRate);
        // Every task gets the same command, since only the schedule rules are under test.
        detail.setCmd("true");
        properties.getTasks().put(key, detail);
    }

    private int poolSize() {
        // Assumes configureTasks installed a ConcurrentTaskScheduler over a
        // ScheduledThreadPoolExecutor; any other scheduler makes these casts throw.
        return ((ScheduledThreadPoolExecutor) ((ConcurrentTaskScheduler) taskRegistrar.getScheduler())
                .getConcurrentExecutor()).getCorePoolSize();
    }

    @Test
    void skipsDisabledBadRateAndUnscheduledTasksAndCronWinsOverFixedRate() {
        // Four of these five are enabled (all but off), which gives the pool size of 4 expected
        // below. Only both has a usable schedule: abc is not a number, 0 is not accepted as a
        // rate, and a blank cron with no rate gives nothing.
        task("off", "false", "* * * * * *", null);
        task("letters", "true", null, "abc");
        task("zero", "true", null, "0");
        task("neither", "true", " ", null);
        task("both", "true", "0 0 1 * * *", "1000");

        new DynamicTaskRegistrar(properties, new SchedulerService()).configureTasks(taskRegistrar);

        assertEquals(1, taskRegistrar.getCronTaskList().size());
        assertEquals("0 0 1 * * *", ((CronTask) taskRegistrar.getCronTaskList().get(0)).getExpression());
        // both also had a rate, yet it appears only as the cron task above, with no trigger task.
        assertTrue(taskRegistrar.getTriggerTaskList().isEmpty());
        // No pool size set: one thread per enabled task.
        assertEquals(4, poolSize());
    }

    @Test
    void fixedRateRunsAtOnceThenTimesFromLastCompletionInTheSetPool() {
        task("pay_daily", "true", null, "60000");
        DynamicTaskRegistrar registrar = new DynamicTaskRegistrar(properties, new SchedulerService());
        // poolSize is private, so it is set by reflection; at 2 it replaces the
        // one-thread-per-task count.
        ReflectionTestUtils.setField(registrar, "poolSize", 2);

        registrar.configureTasks(taskRegistrar);

        assertEquals(2, poolSize());
        var trigger = taskRegistrar.getTriggerTaskList().get(0).getTrigger();
        Instant before = Instant.now();
        // With no previous run in the context, the first time may not fall before the instant
        // taken just before the call.
        assertFalse(trigger.nextExecution(new SimpleTriggerContext()).isBefore(before));
        Instant completed = Instant.parse("2024-01-01T10:00:00Z");
        // With the last run completed at 10:00:00, the next run is 10:00:00 plus the 60000 ms
        // rate, which is 10:01:00.
        assertEquals(Instant.parse("2024-01-01T10:01:00Z"),
                trigger.nextExecution(new SimpleTriggerContext(completed, completed, completed)));
    }
}
