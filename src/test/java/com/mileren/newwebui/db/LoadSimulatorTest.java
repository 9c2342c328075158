/*
 * Runs LoadSimulator.main with standard output captured, and takes every line that is only digits
 * as a database size printed after a cycle. It expects 16 sizes in four groups of four, growth
 * from the first to the last cycle of each group, a final size above the first group's last, and
 * no temp-db directory left under user.dir.
 */
package com.mileren.newwebui.db;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoadSimulatorTest {

    @Test
    void feedsEachPuSizeAndPrintsTheDbSizeAfterEachCycle() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The real System.out is restored in finally, so a failing main cannot leave the capture
        // in place.
        System.setOut(new PrintStream(printed, true));
        try {
            LoadSimulator.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        List<Long> sizes = printed.toString().lines().filter(line -> line.matches("\\d+")).map(Long::valueOf).collect(Collectors.toList());
        // 4 cycles for each of 1, 2, 4 and 8 PU instances.
        assertEquals(16, sizes.size());
        for (int puSize = 0; puSize < 4; puSize++) {
            // Group puSize holds indexes puSize*4 to puSize*4+3; for example, puSize 2 covers
            // sizes 8 to 11.
            assertTrue(sizes.get(puSize * 4) > 0);
            assertTrue(sizes.get(puSize * 4 + 3) > sizes.get(puSize * 4), "size grows with the cycles: " + sizes);
        }
        // Each PU size feeds twice the rows of the one before.
        assertTrue(sizes.get(15) > sizes.get(3));
        assertFalse(Files.exists(Paths.get(System.getProperty("user.dir"), "temp-db")));
    }
}
