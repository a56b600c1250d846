/*
 * Tests PhotoDatabase against a new SQLite file in a per-test temporary directory. Each test opens
 * the database in open() and adds rows through add or insertIfAbsent. It then checks the results
 * through the query methods, and also by counting raw rows over a separate JDBC connection.
 * Several tests check that the photos table and its photos_rtree spatial index keep the same row
 * count after insert, delete, duplicate pruning and migration.
 */
package com.elvavo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Base SQLite : insertion, recherche par rayon et dates, doublons, suppression, cache, migration, ordre. */
class PhotoDatabaseTest {

    /**
     * JUnit gives each test its own directory, so every test starts with an empty database file.
     */
    @TempDir
    Path dir;

    PhotoDatabase db;
    File dbFile;

    @BeforeEach
    void open() throws Exception {
        dbFile = dir.resolve("test.db").toFile();
        db = new PhotoDatabase(dbFile);
    }

    @AfterEach
    void close() {
        db.close();
    }

    /** Photo enregistrée sous {@code path} (relatif au dossier du test). */
    PhotoInfo add(String path, double lat, double lon, long epochMs) throws Exception {
        String name = Path.of(path).getFileName().toString();
        // An epochMs of 0 marks the photo as undated, with an empty date string; any other value
        // gets a placeholder date. The path is absolute under the test directory, so checks
        // against the disk see the files the test creates.
        PhotoInfo p = new PhotoInfo(name, dir.resolve(path).toString(), lat, lon, null, "", epochMs == 0 ? "" : "d", epochMs);
        db.insertIfAbsent(p);
        return p;
    }

    /**
     * Counts rows over its own connection, without going through PhotoDatabase, so the index table
     * can be inspected directly. The table name is concatenated into the SQL, so only fixed names
     * are passed.
     */
    int count(String table) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dbFile);
             Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table)) {
            return rs.getInt(1);
        }
    }

    static List<String> names(List<PhotoDatabase.PhotoDistance> found) {
        return found.stream().map(d -> d.photo.getFileName()).collect(Collectors.toList());
    }

    @Test
    void insertsEachPathOnceWithItsIndexRow() throws Exception {
        PhotoInfo p = new PhotoInfo("a.jpg", "/x/a.jpg", 45.0, 5.0, 12.5, "", "2024-01-01 00:00:00", 1000L);
        // A second insert of the same path returns false and adds neither a photo row nor an index
        // row.
        assertTrue(db.insertIfAbsent(p));
        assertFalse(db.insertIfAbsent(p));
        assertTrue(db.existsByPath("/x/a.jpg"));
        assertEquals(1, count("photos"));
        assertEquals(1, count("photos_rtree"));
        PhotoInfo back = db.loadAll().get(0);
        assertEquals(12.5, back.getAltitude());
        assertEquals("2024-01-01 00:00:00", back.getDateTime());
        assertEquals(1000L, back.getEpochMs());
    }

    @Test
    void radiusSearchKeepsTheCircleNearestFirstAndFiltersDates() throws Exception {
        add("far5.jpg", 45.045, 5.0, 2000);
        add("near1.jpg", 45.009, 5.0, 1000);
        add("corner.jpg", 45.085, 5.12, 1500);      // dans la boîte R*-tree, à ~13 km
        add("outside.jpg", 46.0, 5.0, 1000);
        add("undated.jpg", 44.99, 5.0, 0);

        // At about 111 km per degree, near1 is 0.009° ≈ 1.0 km away, undated is 0.01° ≈ 1.1 km
        // away and far5 is 5 km away. The corner photo is about 9.4 km north and 9.4 km east,
        // about 13 km in all, so it falls outside the 10 km circle.
        assertEquals(List.of("near1.jpg", "undated.jpg", "far5.jpg"), names(db.findWithinRadius(45.0, 5.0, 10, null, null)));
        assertEquals(1.0, db.findWithinRadius(45.0, 5.0, 10, null, null).get(0).distanceKm, 0.01);
        // Any date bound excludes the undated photo, even a lower bound of 0. Bounds are
        // inclusive: 1000 passes an upper bound of 1000.
        assertEquals(List.of("near1.jpg", "far5.jpg"), names(db.findWithinRadius(45.0, 5.0, 10, 0L, null)));
        assertEquals(List.of("far5.jpg"), names(db.findWithinRadius(45.0, 5.0, 10, 1500L, 2500L)));
        assertEquals(List.of("near1.jpg"), names(db.findWithinRadius(45.0, 5.0, 10, null, 1000L)));
    }

    @Test
    void duplicateGroupsShareNamePositionAndTimeAndDropMissingFiles() throws Exception {
        for (String p : new String[]{"a/x.jpg", "b/x.jpg", "c/y.jpg"}) {
            Files.createDirectories(dir.resolve(p).getParent());
            Files.writeString(dir.resolve(p), "jpeg");
        }
        add("a/x.jpg", 45.0, 5.0, 1000);
        add("b/x.jpg", 45.0000001, 5.0, 1000);   // même position au millionième près
        add("gone/x.jpg", 45.0, 5.0, 1000);      // fichier absent du disque
        add("c/y.jpg", 45.0, 5.0, 1000);         // autre nom
        add("d/x.jpg", 45.0, 5.0, 2000);         // autre instant

        // Only a/x and b/x share a name, a position equal to within a millionth and a time. They
        // are returned in path order.
        List<List<PhotoInfo>> groups = db.findDuplicateGroups();
        assertEquals(1, groups.size());
        assertEquals(List.of(dir.resolve("a/x.jpg").toString(), dir.resolve("b/x.jpg").toString()),
                groups.get(0).stream().map(PhotoInfo::getFilePath).collect(Collectors.toList()));
        // The photo whose file is absent is removed from the database, leaving 4 of the 5 index
        // entries.
        assertFalse(db.existsByPath(dir.resolve("gone/x.jpg").toString()));
        assertEquals(4, count("photos_rtree"));
    }

    @Test
    void deleteByPathsRemovesRowsAndTheirIndexEntries() throws Exception {
        add("a.jpg", 45.0, 5.0, 1000);
        add("b.jpg", 45.001, 5.0, 1000);
        add("c.jpg", 45.002, 5.0, 1000);
        db.deleteByPaths(List.of(dir.resolve("a.jpg").toString(), dir.resolve("b.jpg").toString()));
        // Deleting a path that was never stored changes nothing and does not throw.
        db.deleteByPath(dir.resolve("missing.jpg").toString());
        assertEquals(1, count("photos"));
        assertEquals(1, count("photos_rtree"));
        assertEquals(List.of("c.jpg"), names(db.findWithinRadius(45.0, 5.0, 1, null, null)));
    }

    @Test
    void thumbnailCacheStoresReadsBackAndIgnoresEmptyInput() throws Exception {
        assertNull(db.getCachedThumbnail("/x/a.jpg"));
        db.storeThumbnail("/x/a.jpg", "AQID");
        // Empty and null thumbnails are ignored and leave AQID in place; a non-empty value
        // replaces it.
        db.storeThumbnail("/x/a.jpg", "");
        db.storeThumbnail("/x/a.jpg", null);
        assertEquals("AQID", db.getCachedThumbnail("/x/a.jpg"));
        db.storeThumbnail("/x/a.jpg", "BAUG");
        assertEquals("BAUG", db.getCachedThumbnail("/x/a.jpg"));
    }

    @Test
    void migrationRebuildsAShortIndex() throws Exception {
        add("a.jpg", 45.0, 5.0, 1000);
        add("b.jpg", 45.001, 5.0, 1000);
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dbFile); Statement st = c.createStatement()) {
            // Removes the index entry of the first inserted row, so the index has fewer rows than
            // the table.
            st.execute("DELETE FROM photos_rtree WHERE id = (SELECT MIN(id) FROM photos)");
        }
        assertEquals(1, db.findWithinRadius(45.0, 5.0, 1, null, null).size());
        db.migrateRtreeIfNeeded();
        assertEquals(2, count("photos_rtree"));
        assertEquals(2, db.findWithinRadius(45.0, 5.0, 1, null, null).size());
    }

    @Test
    void loadAllSortsByDateWithUndatedLastAndNearestLeavesItselfOut() throws Exception {
        add("undated.jpg", 45.0, 5.0, 0);
        add("late.jpg", 45.2, 5.0, 3000);
        add("early.jpg", 45.1, 5.0, 1000);
        assertEquals(List.of("early.jpg", "late.jpg", "undated.jpg"),
                db.loadAll().stream().map(PhotoInfo::getFileName).collect(Collectors.toList()));

        // Within 1 km of (45.0, 5.0) only the undated photo is found; the others are 11.1 and 22.2
        // km away.
        long undatedId = db.findWithinRadius(45.0, 5.0, 1, null, null).get(0).id;
        List<PhotoDatabase.PhotoDistance> nearest = db.findNearestTo(undatedId);
        // The reference photo is left out. early is 0.1° ≈ 11.1 km away, and an unknown id yields
        // an empty list.
        assertEquals(List.of("early.jpg", "late.jpg"), names(nearest));
        assertEquals(11.1, nearest.get(0).distanceKm, 0.1);
        assertEquals(List.of(), db.findNearestTo(999));
    }
}
