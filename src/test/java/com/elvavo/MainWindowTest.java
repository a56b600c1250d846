package com.elvavo;

import static com.elvavo.FxApp.*;
import static org.junit.jupiter.api.Assertions.*;

import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** La fenêtre principale, lancée comme PhotoMapperApp, et ses tâches. */
class MainWindowTest {

    @BeforeAll
    static void start() throws Exception {
        launch("--max-pins=3");
    }

    @Test
    void startsWithWindowControlsAndReadyMap() throws Exception {
        fx(() -> {
            assertEquals("PhotoMapper", stage.getTitle());
            assertEquals(1280, stage.getScene().getWidth());
            assertEquals(800, stage.getScene().getHeight());
            assertEquals(6, stage.getIcons().size());
            SplitPane split = node("mainSplitPane");
            assertEquals(2, split.getItems().size());
            assertNotNull(split.getItems().get(0).lookup("#mapWebView"));
            assertNotNull(split.getItems().get(1).lookup("#photoListView"));
            assertNotNull(((ListView<?>) node("photoListView")).getCellFactory());
            assertFalse(node("dropOverlay").isVisible());
            return null;
        });
        for (String f : new String[]{"addPhotoMarker", "removeMarker", "updateMarkerThumb", "focusMarker",
                "clearAllMarkers", "updateChronologicalLine", "showSearchCircle", "hideSearchCircle"}) {
            assertEquals("function", js("typeof " + f), f);
        }
        assertEquals(Boolean.TRUE, js("window.mapReady"));
    }
}
