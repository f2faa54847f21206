/*
 * Boots the whole application with Task 3 switched on through dynamic properties, and checks that
 * the scheduled command is started with the task type as its arguments. It checks this through a
 * file the shell script appends to. The script first floods its error stream, so the test also
 * fails if the run stalls.
 */
package th.co.fentalin.spn.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import th.co.fentalin.spn.scheduler.SpnScheulderApplication;

/**
 * Starts the application with Task 3 on; cmd.exe is stubs/cmd.exe, put first on PATH by the
 * surefire configuration.
 */
@SpringBootTest(classes = SpnScheulderApplication.class)
@DirtiesContext
class AutoDraftPreImportT3ControllerTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void writeScript() throws Exception {
        Path script = dir.resolve("task3.sh");
        // More than a pipe holds (64 KiB) goes to the error stream first; the run must still end.
        Files.writeString(script, "#!/bin/sh\nprintf '%070000d\\n' 0 >&2\necho \"$@\" >> "
                + dir.resolve("args.txt") + "\n");
        // Owner-only rwx lets the process be started straight from its path; setting POSIX
        // permissions fails on file systems that lack them.
        Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwx------"));
    }

    @DynamicPropertySource
    static void task3(DynamicPropertyRegistry registry) {
        registry.add("config.scheduler.auto-draft-pre-import-t3.enabled", () -> "true");
        registry.add("config.scheduler.auto-draft-pre-import-t3.command", () -> dir.resolve("task3.sh").toString());
        // A 200 ms rate repeats the run, so args.txt may gain more lines; only the first is
        // checked.
        registry.add("config.scheduler.auto-draft-pre-import-t3.fixedrate", () -> "200");
        registry.add("config.task3.type", () -> "T3");
    }

    @Test
    void runsTheCommandWithTheTaskType() throws Exception {
        Path args = dir.resolve("args.txt");
        // Polls at most 100 times, 100 ms apart (about 10 s), stopping once args.txt exists and is
        // not empty; if it never appears, readAllLines fails the test.
        for (int i = 0; i < 100 && (!Files.exists(args) || Files.size(args) == 0); i++) {
            Thread.sleep(100);
        }
        // The script echoes "$@" as one line, so this equals T3 only when the command got T3 as
        // its sole argument.
        assertEquals("T3", Files.readAllLines(args).get(0));
    }
}
