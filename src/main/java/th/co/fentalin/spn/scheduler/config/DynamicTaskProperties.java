/*
 * Binds entries under config.scheduler.tasks into a map from task key to that task's settings.
 * Both registrars read this map at startup to decide which tasks get a logger and a schedule, and
 * how each is triggered.
 */
package th.co.fentalin.spn.scheduler.config;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "config.scheduler")
@EnableConfigurationProperties
public class DynamicTaskProperties {

    /**
     * The map key is the task key. The registrars also derive logger names, log file paths and
     * script names from it. The map starts empty, so a missing section yields no tasks rather than
     * null.
     */
    private Map<String, TaskDetail> tasks = new HashMap<>();

    public Map<String, TaskDetail> getTasks() {
        return tasks;
    }

    public void setTasks(Map<String, TaskDetail> tasks) {
        this.tasks = tasks;
    }

    /**
     * Every field is kept as a string. A task counts as enabled only when enabled equals "true"
     * ignoring case. Cron wins when both cron and fixedRate are set, and fixedRate is parsed later
     * as milliseconds.
     */
    public static class TaskDetail {
        private String enabled;
        private String fixedRate;
        private String cron;
        private String cmd;

        public String getEnabled() {
            return enabled;
        }

        public void setEnabled(String enabled) {
            this.enabled = enabled;
        }

        public String getFixedRate() {
            return fixedRate;
        }

        public void setFixedRate(String fixedRate) {
            this.fixedRate = fixedRate;
        }

        public String getCron() {
            return cron;
        }

        public void setCron(String cron) {
            this.cron = cron;
        }

        public String getCmd() {
            return cmd;
        }

        public void setCmd(String cmd) {
            this.cmd = cmd;
        }
    }
}
