package th.co.fentalin.spn.scheduler.service;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class SchedulerService {

    /**
     * Runs commands as one process and logs its start, output (error stream included) and exit code
     * to the logger named loggerName, the task's own logger that DynamicLoggerRegistrar built.
     */
    public void callScript(List<String> commands,
                           String scriptName,
                           String loggerName) {

        // If no logger config has exactly this name, log4j falls back to the nearest parent
        // config, in the end the root.
        Logger logger = LogManager.getLogger(loggerName);

        logger.info("Start " + scriptName + ": " + Thread.currentThread().getName());

        // The commands run directly with no shell; the first element is the program.
        ProcessBuilder processBuilder = new ProcessBuilder(commands);
        processBuilder.redirectErrorStream(true);

        try {
            Process process = processBuilder.start();
            // The child's stdin is closed at once, so a script waiting for input sees end of
            // stream.
            try (OutputStream input = process.getOutputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {

                String line;
                // Output, with the error stream merged in, is drained before waitFor so a full pipe
                // cannot stall the child.
                while ((line = reader.readLine()) != null) {
                    logger.info(line);
                }
            }

            // Reached only after the output has hit end of stream.
            int exitCode = process.waitFor();
            if (exitCode == 0) {
                logger.info("Finish script successfully.");
            } else {
                logger.info("Exited with error code : " + exitCode);
            }

        } catch (Exception e) {
            // Errors are only logged, so later runs of the task still happen.
            logger.error(e.getMessage());
        }
    }
}
