/*
 * Boots the application with two script tasks defined by dynamic properties. One runs on a 300 ms
 * fixed rate and exits 0; the other runs on an every-second cron and exits 3 after flooding its
 * error stream. The first test polls each task's log file for the start line, the script output
 * and the exit result. The second checks that Task 3's controller bean is absent when no enabled
 * setting is given.
 */
package th.co.fentalin.spn.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import th.co.fentalin.spn.controller.AutoDraftPreImportT3Controller;

/**
 * Starts the application with one fixed-rate task and one cron task, each running a script, and
 * reads what lands in each task's own log file.
 */
@SpringBootTest
@DirtiesContext
class SpnScheulderApplicationTests {

    @TempDir
    static Path base;

    @BeforeAll
    static void writeScripts() throws Exception {
        // The awaited log files sit under base, so basePath points there before any test method
        // runs.
        System.setProperty("basePath", base.toString());
        script("ok.sh", "echo fixed-rate output\nexit 0");
        // More than a pipe holds (64 KiB) goes to the error stream first; the run must still end.
        script("fail.sh", "printf '%070000d\\n' 0 >&2\necho cron output\nexit 3");
    }

    @DynamicPropertySource
    static void tasks(DynamicPropertyRegistry registry) {
        registry.add("config.scheduler.tasks.pay_daily.enabled", () -> "true");
        registry.add("config.scheduler.tasks.pay_daily.fixed-rate", () -> "300");
        registry.add("config.scheduler.tasks.pay_daily.cmd", () -> base.resolve("ok.sh").toString());
        // Upper-case TRUE must still enable the task, since its log is awaited below.
        registry.add("config.scheduler.tasks.night-check.enabled", () -> "TRUE");
        // Six Spring cron fields with seconds first, so this fires every second.
        registry.add("config.scheduler.tasks.night-check.cron", () -> "* * * * * *");
        registry.add("config.scheduler.tasks.night-check.cmd", () -> base.resolve("fail.sh").toString());
    }

    @Test
    void eachTaskWritesItsScriptOutputAndExitCodeToItsOwnFile() throws Exception {
        // The lines carry the taskLogPattern that log4j2-test.xml declares.
        awaitLines(base.resolve("pay/pay_daily.log"),
                "TASK Start PAY_DAILY", "TASK fixed-rate output", "TASK Finish script successfully.");
        // The expected names show how keys map: pay_daily stays PAY_DAILY under pay/, while
        // night-check becomes NIGHT CHECK under others/.
        awaitLines(base.resolve("others/night-check.log"),
                "TASK Start NIGHT CHECK", "TASK cron output", "TASK Exited with error code : 3");
    }

    @Test
    void taskThreeIsOffWhenItsEnabledSettingIsAbsent(@Autowired ApplicationContext context) {
        // No config.scheduler.auto-draft-pre-import-t3.enabled setting is registered here, so the
        // conditional controller bean must not exist.
        assertEquals(0, context.getBeanNamesForType(AutoDraftPreImportT3Controller.class).length);
    }

    static void script(String name, String body) throws Exception {
        Path file = base.resolve(name);
        // The shebang makes sh run the body when the file is executed directly.
        Files.writeString(file, "#!/bin/sh\n" + body + "\n");
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rwx------"));
    }

    static void awaitLines(Path file, String... lines) throws Exception {
        String text = "";
        // Up to 100 polls, 100 ms apart (about 10 s); a file not yet created reads as empty.
        for (int i = 0; i < 100; i++) {
            text = Files.exists(file) ? Files.readString(file) : "";
            // The last expected line is the exit result, which callScript logs only after the
            // process ends, so waiting for it alone suffices.
            if (text.contains(lines[lines.length - 1])) {
                break;
            }
            Thread.sleep(100);
        }
        for (String line : lines) {
            // The message carries the whole file so a missing line can be seen in context.
            assertTrue(text.contains(line), file + " lacks '" + line + "':\n" + text);
        }
    }
}
