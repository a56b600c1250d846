/*
 * Checks that each call to log appends one line to duplicates.log in the given directory: a
 * yyyy-MM-dd HH:mm:ss stamp, DUPLICATE, then the two paths in call order.
 */
package com.elvavo;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DuplicateLoggerTest {

    @TempDir
    Path dir;

    @Test
    void appendsOneDatedLinePerDuplicate() throws Exception {
        DuplicateLogger logger = new DuplicateLogger(dir.toFile());
        logger.log("/a/x.jpg", "/b/x.jpg");
        logger.log("/a/y.jpg", "/c/y.jpg");
        List<String> lines = Files.readAllLines(dir.resolve("duplicates.log"));
        assertEquals(2, lines.size());
        // The dots are escaped so that they match literally, and on failure the line itself is
        // shown as the message.
        assertTrue(lines.get(0).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2} DUPLICATE /a/x\\.jpg /b/x\\.jpg"), lines.get(0));
        assertTrue(lines.get(1).endsWith(" DUPLICATE /a/y.jpg /c/y.jpg"));
    }
}
