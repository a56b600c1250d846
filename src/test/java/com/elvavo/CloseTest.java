/*
 * Starts one application for the whole class with a pin limit set both as system property and as
 * argument, then runs two tests in a fixed order. The import test must come first because the
 * second test closes the window and ends the application that both tests share through FxApp's
 * static state.
 */
package com.elvavo;

import static com.elvavo.FxApp.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Lancement avec -Dmax.pins=0 et --max-pins=5, puis fermeture de la fenêtre. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CloseTest {

    @BeforeAll
    static void start() throws Exception {
        // The property is set before launch because the test expects it to override --max-pins=5,
        // with 0 raised to a limit of 1.
        System.setProperty("max.pins", "0");
        launch("--max-pins=5");
    }

    @Test
    @Order(1)
    void systemPropertyWinsOverArgumentAndIsRaisedToOne() throws Exception {
        Path dir = home.resolve("limite");
        // The two photos are about seven degrees of latitude apart, so a single pin afterwards
        // comes from the limit.
        hand("processFiles", List.class, List.of(
                TestPhotos.photo(dir, "nord.jpg", 50.0, 3.0, null, null),
                TestPhotos.photo(dir, "sud.jpg", 43.0, 3.0, null, null)));
        // The stop button is hidden once the import ends, so pins are counted only after both
        // files were handled.
        waitFor(() -> !node("stopButton").isVisible());
        assertEquals(1, pinCount());
        waitFor(() -> ((Label) node("toastLabel")).getText().startsWith("⚠ Limite de 1 pin atteinte"));
    }

    @Test
    @Order(2)
    @SuppressWarnings("removal")
    void closingStopsWorkersClosesDatabaseAndExits() throws Exception {
        // The executor is private, so it is read by reflection while the controller is still
        // reachable and checked after the close.
        Field field = MainController.class.getDeclaredField("executor");
        field.setAccessible(true);
        ExecutorService executor = (ExecutorService) field.get(controller());
        Path wal = home.resolve(".photomapper/photomapper.db-wal");
        assertTrue(Files.exists(wal));

        // System.exit est intercepté une fois, pour que la JVM de test survive à la fermeture.
        AtomicInteger exitStatus = new AtomicInteger(-1);
        // Every other permission check passes. Only the first exit is turned into a
        // SecurityException, and later exits go through.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) {
                if (exitStatus.compareAndSet(-1, status)) throw new SecurityException("sortie interceptée");
            }
        });
        Platform.runLater(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        // Polls for at most 200 × 50 ms = 10 s until the exit status is recorded.
        for (int i = 0; i < 200 && exitStatus.get() < 0; i++) Thread.sleep(50);

        assertEquals(0, exitStatus.get());
        assertTrue(executor.isTerminated());
        assertFalse(Files.exists(wal), "la base fermée a reversé son journal WAL");
    }
}
