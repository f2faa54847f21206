/*
 * Runs a configured command through the Windows shell on a fixed schedule, passing a task type
 * from configuration as its argument. The child's output, with errors merged in, is logged line by
 * line, then its exit code is logged; any failure is logged and the run ends.
 */
package th.co.fentalin.spn.controller;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Controller;

/**
 * The bean exists only when the enabled property is set to true; if the property is missing, no
 * scheduling happens.
 */
@Controller
@EnableScheduling
@ConditionalOnProperty(
		name = "config.scheduler.auto-draft-pre-import-t3.enabled", 
		matchIfMissing = false
)
public class AutoDraftPreImportT3Controller {
	private final Logger logger = LogManager.getLogger(AutoDraftPreImportT3Controller.class);


	@Autowired
	Environment env;

	@Value("${config.scheduler.auto-draft-pre-import-t3.command}")
    private String command;
	
	@Scheduled(fixedRateString = "${config.scheduler.auto-draft-pre-import-t3.fixedrate}")
	public void customsResponseSchedule() {
		
		logger.info("Start Auto draft Pre-import(Task 3): " + Thread.currentThread().getName());
        // If this property is unset, the null argument makes start() throw, and the catch below
        // logs it.
        String taskType = env.getProperty("config.task3.type");
		ProcessBuilder processBuilder = new ProcessBuilder();
        processBuilder.command("cmd.exe", "/c", command, taskType);
        processBuilder.redirectErrorStream(true);

        try {
            Process process = processBuilder.start();
            // Closing the child's input right away means a script that reads input sees end of
            // stream instead of waiting.
            try (OutputStream input = process.getOutputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {

                String line;
                // Output, with the error stream merged in, is drained before waitFor so a full pipe
                // cannot stall the child.
                while ((line = reader.readLine()) != null) {
                    logger.info(line);
                }
            }

            int exitCode = process.waitFor();
            if (exitCode == 0) {
                logger.info("Finish script successfully.");
            } else {
                logger.info("Exited with error code : " + exitCode);
            }

        } catch (Exception e) {
            // Catching here keeps later scheduled runs going.
            logger.error(e.getMessage());
        }
		
	}
	
}
