/*
 * Feeds extract and generateThumbnail with JPEGs that TestPhotos.write builds with a chosen size
 * and chosen EXIF fields. It checks the coordinates, the signed altitude, the formatted date and
 * its epoch, and the thumbnail dimensions. extract is expected to return null for a file with no
 * GPS, a position of exactly 0,0, or a non-JPEG. The last test calls extract from four threads at
 * once to check that each date stays with its own file.
 */
package com.elvavo;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Lecture des positions, altitudes et dates EXIF, et miniatures. */
class ExifExtractorTest {

    @TempDir
    Path dir;

    static long epoch(int y, int mo, int d, int h, int mi, int s) {
        // The wall-clock time is read in the JVM's default zone, so the expected epoch follows the
        // same zone as the assertion.
        return LocalDateTime.of(y, mo, d, h, mi, s).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    void readsPositionAltitudeAndDatePreferringDateTimeOriginal() throws Exception {
        // Both dates are given, and the result is expected to be the first one (2024), not the
        // second (2020).
        PhotoInfo both = ExifExtractor.extract(TestPhotos.write(dir.resolve("both.jpg"), 40, 30,
                -33.8688, 151.2093, -12.5, "2024:01:02 03:04:05", "2020:09:09 09:09:09"));
        assertEquals(-33.8688, both.getLatitude(), 1e-6);
        assertEquals(151.2093, both.getLongitude(), 1e-6);
        // A negative altitude keeps its sign.
        assertEquals(-12.5, both.getAltitude(), 1e-9, "sous le niveau de la mer");
        assertEquals("2024-01-02 03:04:05", both.getDateTime());
        assertEquals(epoch(2024, 1, 2, 3, 4, 5), both.getEpochMs());
        assertEquals(dir.resolve("both.jpg").toFile().getAbsolutePath(), both.getFilePath());

        // Only the second date is given, so extraction falls back to it.
        PhotoInfo ifd0 = ExifExtractor.extract(TestPhotos.write(dir.resolve("ifd0.jpg"), 40, 30,
                48.85, 2.35, 35.0, null, "2021:05:06 07:08:09"));
        assertEquals(35.0, ifd0.getAltitude(), 1e-9);
        assertEquals("2021-05-06 07:08:09", ifd0.getDateTime());

        PhotoInfo undated = ExifExtractor.extract(TestPhotos.write(dir.resolve("undated.jpg"), 40, 30,
                48.85, 2.35, null, null, null));
        // A missing altitude gives null, and a missing date gives an empty string and epoch 0.
        assertNull(undated.getAltitude());
        assertEquals("", undated.getDateTime());
        assertEquals(0, undated.getEpochMs());
    }

    @Test
    void givesNullWithoutGpsOrAtZeroZero() throws Exception {
        assertNull(ExifExtractor.extract(TestPhotos.write(dir.resolve("nogps.jpg"), 40, 30,
                null, null, null, "2024:01:02 03:04:05", null)));
        // A position of exactly 0,0 counts as no position, even with a date present.
        assertNull(ExifExtractor.extract(TestPhotos.write(dir.resolve("zero.jpg"), 40, 30,
                0.0, 0.0, null, "2024:01:02 03:04:05", null)));
        // A text file named .jpg gives null rather than an exception.
        assertNull(ExifExtractor.extract(Files.writeString(dir.resolve("text.jpg"), "pas un jpeg").toFile()));
    }

    static int[] size(String base64) throws Exception {
        // The Base64 thumbnail is decoded back into an image so that its pixel size can be
        // measured.
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
        return new int[]{img.getWidth(), img.getHeight()};
    }

    @Test
    void thumbnailFitsLongerSideTo200AndIsEmptyForNonImages() throws Exception {
        File wide = TestPhotos.write(dir.resolve("wide.jpg"), 400, 300, null, null, null, null, null);
        File tall = TestPhotos.write(dir.resolve("tall.jpg"), 300, 400, null, null, null, null, null);
        // The longer side is scaled to 200 and the ratio is kept: 400×300 at scale 0.5 gives
        // 200×150, and 300×400 gives 150×200.
        assertArrayEquals(new int[]{200, 150}, size(ExifExtractor.generateThumbnail(wide)));
        assertArrayEquals(new int[]{150, 200}, size(ExifExtractor.generateThumbnail(tall)));
        // Content that cannot be read as an image gives an empty string.
        assertEquals("", ExifExtractor.generateThumbnail(Files.writeString(dir.resolve("x.jpg"), "x").toFile()));
    }

    @Test
    void datesStayRightWhenFourThreadsExtractAtOnce() throws Exception {
        List<File> files = new ArrayList<>();
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 48; i++) {
            // day stays between 1 and 28, so it is valid in every month. For i = 10 this gives day
            // 11, hour 10 and minute 10.
            int day = 1 + i % 28, hour = i % 24, minute = (i * 7) % 60;
            // The seconds equal i (0 to 47), so every file's date differs and a result swapped
            // between threads would fail.
            files.add(TestPhotos.write(dir.resolve("p" + i + ".jpg"), 8, 8, 45.0, 5.0, null,
                    String.format("20%02d:%02d:%02d %02d:%02d:%02d", 10 + i % 15, 1 + i % 12, day, hour, minute, i % 60), null));
            // The same values in the output format, which uses dashes in the date part.
            expected.add(String.format("20%02d-%02d-%02d %02d:%02d:%02d", 10 + i % 15, 1 + i % 12, day, hour, minute, i % 60));
        }
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            // Forty rounds of 48 tasks on 4 threads raise the chance that calls interleave.
            for (int round = 0; round < 40; round++) {
                List<Future<String>> dates = new ArrayList<>();
                for (File f : files) dates.add(pool.submit(() -> ExifExtractor.extract(f).getDateTime()));
                // The futures are read in submission order, so each result is compared with its
                // own file's date.
                for (int i = 0; i < files.size(); i++) assertEquals(expected.get(i), dates.get(i).get());
            }
        } finally {
            pool.shutdown();
        }
    }
}
