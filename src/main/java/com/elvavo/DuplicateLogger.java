package com.elvavo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Logger de doublons.
 * Chaque entrée est écrite immédiatement dans {@code $appDir/duplicates.log}.
 *
 * Format d'une ligne :
 *   yyyy-MM-dd HH:mm:ss DUPLICATE /chemin/original /nouveau/chemin
 */
public class DuplicateLogger {

    /**
     * DateTimeFormatter is immutable and thread-safe, so one shared instance serves every call to
     * log.
     */
    private static final DateTimeFormatter DATETIME_FMT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Path logFile;

    public DuplicateLogger(File appDir) {
        this.logFile = appDir.toPath().resolve("duplicates.log");
    }

    /**
     * Enregistre une détection de doublon dans duplicates.log.
     *
     * @param originalPath chemin du fichier original
     * @param duplicatePath chemin du fichier en double
     */
    public synchronized void log(String originalPath, String duplicatePath) {
        String line = DATETIME_FMT.format(LocalDateTime.now())
                + " DUPLICATE "
                + originalPath + " "
                + duplicatePath
                + System.lineSeparator();
        // The file is opened per entry with CREATE and APPEND, so each line is on disk when log
        // returns; synchronized keeps concurrent lines from interleaving within this instance.
        try (OutputStream out = Files.newOutputStream(logFile,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A write failure is reported on stderr and swallowed, so duplicate detection never
            // fails because of logging.
            System.err.println("DuplicateLogger: impossible d'écrire dans "
                    + logFile + " : " + e.getMessage());
        }
    }

    public Path getLogFile() { return logFile; }
}
