/*
 * Launches the whole application once with a limit of 3 pins and drives the main window through
 * its import paths, list, map bridge, route summary, radius search and duplicate handling. All
 * tests share one window and one database in the temporary home. Each test therefore starts by
 * pressing Clear, which empties the view but keeps database rows, and uses its own folder of
 * photos. Private methods that native choosers would call are invoked through hand. The end of an
 * import is detected by the stop button hiding again, because it shows only while an import runs.
 * Map state is read by evaluating JavaScript against the page's pins, chronoLine, searchCircle and
 * map objects.
 */
package com.elvavo;

import static com.elvavo.FxApp.*;
import static com.elvavo.TestPhotos.photo;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.collections.ListChangeListener;
import javafx.event.Event;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.SplitPane;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.TKClipboard;

/** La fenêtre principale, lancée comme PhotoMapperApp (limite de 3 pins en argument), et ses tâches. */
class MainWindowTest {

    @BeforeAll
    static void start() throws Exception {
        launch("--max-pins=3");
    }

    @BeforeEach
    void clearView() throws Exception {
        // Clear empties the list, pins, line and counters, but database rows stay and some tests
        // rely on them.
        fx(() -> { ((Button) node("clearButton")).fire(); return null; });
    }

    @SuppressWarnings("unchecked")
    static ListView<PhotoInfo> list() {
        return (ListView<PhotoInfo>) node("photoListView");
    }

    static List<String> names() throws Exception {
        // Names are read on the FX thread, in list order, which the tests expect to be time order.
        return fx(() -> list().getItems().stream().map(PhotoInfo::getFileName).collect(Collectors.toList()));
    }

    static String text(String id) throws Exception {
        return fx(() -> ((Label) node(id)).getText());
    }

    /** Remet les fichiers à l'import comme le sélecteur de fichiers, puis attend la fin de l'import. */
    static void importFiles(File... files) throws Exception {
        hand("processFiles", List.class, List.of(files));
        waitFor(() -> !node("stopButton").isVisible());
    }

    /** Toutes les lignes de la base, lues par une seconde connexion. */
    static List<PhotoInfo> rows() throws Exception {
        // Reads through a second connection, so rows the view no longer shows still appear.
        return database(PhotoDatabase::loadAll);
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
            // The map is expected on the left of the split and the photo list on the right.
            assertNotNull(split.getItems().get(0).lookup("#mapWebView"));
            assertNotNull(split.getItems().get(1).lookup("#photoListView"));
            assertEquals(3, ((MenuButton) node("addButton")).getItems().size());
            assertNotNull(list().getCellFactory());
            assertFalse(node("dropOverlay").isVisible());
            assertFalse(node("stopButton").isVisible());
            return null;
        });
        // Each function the Java side calls must exist on the page once the bridge is installed.
        for (String f : new String[]{"addPhotoMarker", "removeMarker", "updateMarkerThumb", "focusMarker",
                "clearAllMarkers", "updateChronologicalLine", "showSearchCircle", "hideSearchCircle"}) {
            assertEquals("function", js("typeof " + f), f);
        }
        assertFalse(text("statusLabel").contains("timeout"));
    }

    @Test
    void importsChosenFilesInTimeOrderOnMapAndInDatabase() throws Exception {
        Path dir = home.resolve("fichiers");
        File late = photo(dir, "late.jpg", 43.30, 5.37, 10.0, "2024:03:02 10:00:00");
        File early = photo(dir, "early.jpg", 43.32, 5.39, 20.0, "2024:03:01 10:00:00");
        // This file has a date but no GPS, so it is expected to be warned about, not listed, and
        // not stored.
        File noGps = TestPhotos.write(dir.resolve("nogps.jpg"), 64, 48, null, null, null, "2024:03:03 10:00:00", null);
        List<String> statuses = Collections.synchronizedList(new ArrayList<>());
        // Every status text is recorded, because later statuses replace the GPS warning before the
        // import ends.
        fx(() -> { ((Label) node("statusLabel")).textProperty().addListener((o, a, b) -> statuses.add(b)); return null; });

        importFiles(late, early, noGps);

        // early.jpg was passed second but is listed first, because the list follows the EXIF date.
        assertEquals(List.of("early.jpg", "late.jpg"), names());
        assertEquals(2, pinCount());
        assertTrue(statuses.contains("⚠ nogps.jpg : aucune donnée GPS trouvée"), statuses.toString());
        assertFalse(fx(() -> list().getItems().get(0).getBase64Thumbnail()).isEmpty());
        database(db -> {
            assertTrue(db.existsByPath(late.getAbsolutePath()));
            // The thumbnail is expected in the database cache as well as on the list row.
            assertNotNull(db.getCachedThumbnail(early.getAbsolutePath()));
            assertFalse(db.existsByPath(noGps.getAbsolutePath()));
            return null;
        });
    }

    @Test
    void importsFolderJpegsOnlyAndSaysWhenThereIsNone() throws Exception {
        Path dir = home.resolve("dossier");
        photo(dir, "haut.jpg", 44.80, -0.57, null, "2024:04:01 10:00:00");
        // A photo in a sub-folder and a text file are both left out by importFolder, so only
        // haut.jpg is expected.
        photo(dir.resolve("sous"), "bas.jpg", 44.82, -0.57, null, "2024:04:02 10:00:00");
        Files.writeString(dir.resolve("notes.txt"), "pas une photo");
        hand("importFolder", File.class, dir.toFile());
        waitFor(() -> !node("stopButton").isVisible());
        assertEquals(List.of("haut.jpg"), names());

        Path empty = Files.createDirectories(home.resolve("vide"));
        Files.writeString(empty.resolve("notes.txt"), "pas une photo");
        hand("importFolder", File.class, empty.toFile());
        // No wait is needed here: the message is already set when hand returns, because no import
        // is started.
        assertEquals("⚠ Aucune photo JPG trouvée dans vide", text("statusLabel"));
    }

    @Test
    void importsFolderWithItsSubFolders() throws Exception {
        Path dir = home.resolve("arbre");
        photo(dir, "racine.jpg", 47.21, -1.55, null, "2024:05:02 10:00:00");
        // Two levels down and dated a day earlier, so this photo is expected first.
        photo(dir.resolve("a/b"), "profond.jpg", 47.23, -1.55, null, "2024:05:01 10:00:00");
        hand("importFolderRecursive", File.class, dir.toFile());
        waitFor(() -> list().getItems().size() == 2 && !node("stopButton").isVisible());
        assertEquals(List.of("profond.jpg", "racine.jpg"), names());
    }

    /** Un presse-papiers de glisser qui ne porte que la liste de fichiers donnée. */
    static Dragboard dragboard(List<File> files) {
        // The proxy stands in for the toolkit clipboard peer. It reports FILES as its only format,
        // holding the given list, with COPY as the transfer mode and zero drag offsets; other
        // calls return null. The format checks compare by identity.
        TKClipboard peer = (TKClipboard) Proxy.newProxyInstance(TKClipboard.class.getClassLoader(),
                new Class<?>[]{TKClipboard.class}, (p, m, args) -> switch (m.getName()) {
                    case "hasContent" -> args[0] == DataFormat.FILES;
                    case "getContent" -> args[0] == DataFormat.FILES ? files : null;
                    case "getContentTypes" -> Set.of(DataFormat.FILES);
                    case "getTransferModes" -> Set.of(TransferMode.COPY);
                    case "getDragViewOffsetX", "getDragViewOffsetY" -> 0.0;
                    default -> null;
                });
        // Dragboard has no public constructor, so the toolkit's internal helper wraps the peer.
        return DragboardHelper.createDragboard(peer);
    }

    static DragEvent drag(javafx.event.EventType<DragEvent> type, Dragboard board) {
        // The drag offers COPY at scene point 100,100, with no gesture source or target.
        return new DragEvent(type, board, 100, 100, 100, 100, TransferMode.COPY, null, null, null);
    }

    @Test
    void dropsJpegFilesOnTheWindowWithOverlayWhileDragging() throws Exception {
        File jpeg = photo(home.resolve("depot"), "depot.jpg", 50.63, 3.06, null, "2024:06:01 10:00:00");
        File text = Files.writeString(home.resolve("depot/notes.txt"), "x").toFile();
        fx(() -> {
            // A drag holding only a text file leaves the overlay hidden; once a JPEG is in the
            // list the overlay shows, and the drop hides it.
            Event.fireEvent(stage.getScene(), drag(DragEvent.DRAG_OVER, dragboard(List.of(text))));
            assertFalse(node("dropOverlay").isVisible());
            Dragboard board = dragboard(List.of(jpeg, text));
            Event.fireEvent(stage.getScene(), drag(DragEvent.DRAG_OVER, board));
            assertTrue(node("dropOverlay").isVisible());
            Event.fireEvent(stage.getScene(), drag(DragEvent.DRAG_DROPPED, board));
            assertFalse(node("dropOverlay").isVisible());
            return null;
        });
        waitFor(() -> !node("stopButton").isVisible());
        // Only the JPEG from the dropped pair is imported.
        assertEquals(List.of("depot.jpg"), names());
    }

    @Test
    void stopDropsTheRestOfTheImport() throws Exception {
        List<File> many = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            // The photos are undated and spaced 0.01° of latitude apart, about 1.1 km.
            many.add(photo(home.resolve("lot"), "lot" + i + ".jpg", 48.11 + i * 0.01, -1.68, null, null));
        }
        // Stop est cliqué dès que la deuxième photo est listée, au milieu du lot.
        ListChangeListener<PhotoInfo> stopAtTwo = c -> {
            // Stop fires from inside the list-change callback on the FX thread, so the import
            // halts just after the second row is added.
            if (list().getItems().size() == 2) ((Button) node("stopButton")).fire();
        };
        fx(() -> {
            list().getItems().addListener(stopAtTwo);
            // Inside fx, hand calls the method directly on the FX thread, so the checks below see
            // the import running before any row is added.
            hand("processFiles", List.class, many);
            assertTrue(node("stopButton").isVisible());
            assertTrue(((Button) node("clearButton")).isDisabled());
            return null;
        });
        waitFor(() -> text("statusLabel").startsWith("⏹ Import arrêté"));
        // The listener is removed so that it cannot fire Stop in a later import.
        fx(() -> { list().getItems().removeListener(stopAtTwo); return null; });
        assertFalse(fx(() -> node("stopButton").isVisible() || ((Button) node("clearButton")).isDisabled()));
        assertEquals("⏹ Import arrêté — 2 photos importées", text("statusLabel"));
        assertEquals("2 photos", text("photoCountLabel"));
        // After the stop, the route line holds one point per kept photo, and a distance is shown.
        assertEquals(2, ((Number) js("chronoLine.getLatLngs().length")).intValue());
        assertNotEquals("—", text("distanceLabel"));
        // Un import lancé après l'arrêt n'ajoute que ses propres photos.
        List<String> expected = new ArrayList<>(names());
        expected.add("apres.jpg");
        importFiles(photo(home.resolve("apres"), "apres.jpg", 48.0, -1.0, null, null));
        assertEquals(expected, names());
    }

    @Test
    void clearEmptiesListPinsLineAndCounters() throws Exception {
        Path dir = home.resolve("effacer");
        importFiles(photo(dir, "e1.jpg", 49.44, 1.09, 5.0, "2024:07:01 10:00:00"),
                photo(dir, "e2.jpg", 49.46, 1.09, 9.0, "2024:07:01 11:00:00"));
        assertEquals(2, pinCount());
        fx(() -> { ((Button) node("clearButton")).fire(); return null; });
        assertEquals(List.of(), names());
        assertEquals(0, pinCount());
        // Clearing sets the page's route line back to null, not to an empty line.
        assertEquals(Boolean.TRUE, js("chronoLine === null"));
        assertEquals("0 photos", text("photoCountLabel"));
        assertEquals("—", text("distanceLabel"));
        assertFalse(fx(() -> node("altitudeChartBox").isVisible()));
    }

    /** Rouge du pixel du canevas d'altitudes au bord gauche du créneau {@code slot} sur {@code n}. */
    static double frameRed(int slot, int n) throws Exception {
        return fx(() -> {
            Canvas canvas = node("altitudeCanvas");
            // The chart geometry is mirrored here: a 36 px left margin, 42 px of horizontal
            // margins in total, and a plot area starting at 4 px and 22 px shorter than the
            // canvas. x is the pixel just left of slot slot's edge. For n = 3 and slot 2, it is
            // floor(36 + 2·chartW/3 − 0.5), at mid-height.
            double chartW = canvas.getWidth() - 42;
            int x = (int) Math.floor(36 + slot * (chartW / n) - 0.5);
            int y = (int) (4 + (canvas.getHeight() - 22) / 2);
            return canvas.snapshot(null, null).getPixelReader().getColor(x, y).getRed();
        });
    }

    @Test
    void routeSummaryFollowsTimeOrderWithDistanceAndAltitudeChart() throws Exception {
        Path dir = home.resolve("parcours");
        importFiles(photo(dir, "c.jpg", 45.02, 6.0, 300.0, "2024:08:01 12:00:00"));
        // With a single altitude there is no chart.
        assertFalse(fx(() -> node("altitudeChartBox").isVisible()), "une seule altitude : pas de graphique");
        importFiles(photo(dir, "a.jpg", 45.00, 6.0, 100.0, "2024:08:01 10:00:00"),
                photo(dir, "b.jpg", 45.01, 6.0, 200.0, "2024:08:01 11:00:00"));

        // Imported out of order, the line still runs a, b, c by time.
        assertEquals("[[45,6],[45.01,6],[45.02,6]]",
                js("JSON.stringify(chronoLine.getLatLngs().map(function (p) { return [p.lat, p.lng]; }))"));
        // Two steps of 0.01° latitude make 0.02°, about 2.2 km at roughly 111 km per degree.
        assertEquals("2.2 km", text("distanceLabel"));
        assertTrue(text("photoCountLabel").startsWith("3 photos"));
        assertTrue(fx(() -> node("altitudeChartBox").isVisible()));

        fx(() -> { list().getSelectionModel().select(2); return null; });
        // The selected third photo's white frame gives a red value above 0.35 at that pixel. With
        // the first photo selected, the pixel is darker.
        assertTrue(frameRed(2, 3) > 0.35, "cadre blanc autour de la photo choisie");
        fx(() -> { list().getSelectionModel().select(0); return null; });
        assertTrue(frameRed(2, 3) < 0.35);
    }

    @Test
    void selectingARowPinsAHiddenPhotoAndCentresTheMapOnIt() throws Exception {
        Path dir = home.resolve("centre");
        importFiles(photo(dir, "p.jpg", 46.0, 7.0, null, "2024:09:01 10:00:00"),
                photo(dir, "q.jpg", 46.00018, 7.0, null, "2024:09:01 11:00:00"));
        // 0.00018° of latitude is about 20 m, so both photos share one pin.
        assertEquals(1, pinCount(), "à 20 m l'une de l'autre : un seul pin");
        double pinned = ((Number) js("pins[0].lat")).doubleValue();
        // The hidden row is whichever one is not at the pinned latitude: index 1 if row 0 holds
        // the pin, otherwise 0.
        int hidden = fx(() -> Math.abs(list().getItems().get(0).getLatitude() - pinned) < 1e-7 ? 1 : 0);
        PhotoInfo photo = fx(() -> list().getItems().get(hidden));

        fx(() -> { list().getSelectionModel().select(hidden); return null; });
        // Selecting the hidden photo gives it a pin of its own.
        assertEquals(2, pinCount());
        // La carte glisse jusqu'au pin : son centre y arrive au terme de l'animation.
        waitFor(() -> Math.abs(((Number) engine.executeScript("map.getCenter().lat")).doubleValue()
                - photo.getLatitude()) < 2e-5);
        assertEquals(photo.getLongitude(), ((Number) js("map.getCenter().lng")).doubleValue(), 2e-5);
    }

    @Test
    void clickingAPinSelectsItsPhoto() throws Exception {
        Path dir = home.resolve("clic");
        importFiles(photo(dir, "un.jpg", 42.70, 2.89, null, "2024:10:01 10:00:00"),
                photo(dir, "deux.jpg", 42.80, 2.89, null, "2024:10:01 11:00:00"));
        // The bridge is called the way the page would call it, with deux.jpg's coordinates.
        bridge().onMarkerClick(42.8, 2.89);
        waitFor(() -> list().getSelectionModel().getSelectedItem() != null);
        assertEquals("deux.jpg", fx(() -> list().getSelectionModel().getSelectedItem().getFileName()));
    }

    @Test
    void doubleClickOpensThePhotoFolderInTheFileManager() throws Exception {
        Path bin = Files.createDirectories(Path.of(System.getenv("PATH").split(File.pathSeparator)[0]));
        Path args = bin.resolve("nautilus.args");
        Files.deleteIfExists(args);
        Path script = Files.writeString(bin.resolve("nautilus"), "#!/bin/sh\necho \"$@\" > \"$0.args\"\n");
        script.toFile().setExecutable(true);
        File file = photo(home.resolve("ouvrir"), "ouvrir.jpg", 43.60, 1.44, null, null);
        importFiles(file);

        fx(() -> {
            list().getSelectionModel().select(0);
            // A synthesized primary-button click with a click count of 2.
            list().fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
        waitFor(() -> Files.exists(args) && Files.size(args) > 0);
        assertEquals("--select " + file.getAbsolutePath(), Files.readString(args).trim());

        Files.delete(args);
        // A double click on the map thumbnail is expected to open the same folder, with the folder
        // shown in the status.
        bridge().onThumbnailDblClick(43.6, 1.44);
        waitFor(() -> Files.exists(args) && Files.size(args) > 0);
        assertEquals("--select " + file.getAbsolutePath(), Files.readString(args).trim());
        assertEquals("📂 " + file.getParent(), text("statusLabel"));
    }

    @Test
    void rightClickRemovesARowFromListAndMapButKeepsItInDatabase() throws Exception {
        Path dir = home.resolve("retirer");
        File kept = photo(dir, "reste.jpg", 47.32, 5.04, null, "2024:11:01 10:00:00");
        File gone = photo(dir, "retire.jpg", 47.34, 5.04, null, "2024:11:01 11:00:00");
        importFiles(kept, gone);
        fx(() -> {
            list().getSelectionModel().select(1);
            // The context menu is requested on the selected second row, and its first item removes
            // that row.
            list().fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 5, 5, 5, 5, false, null));
            ContextMenu menu = (ContextMenu) Window.getWindows().stream()
                    .filter(w -> w instanceof ContextMenu && w.isShowing()).findFirst().orElseThrow();
            menu.getItems().get(0).fire();
            // Hiding the menu keeps it out of later searches for showing windows.
            menu.hide();
            return null;
        });
        assertEquals(List.of("reste.jpg"), names());
        assertEquals(1, pinCount());
        assertEquals("🗑 retire.jpg retiré de la liste (conservé en base)", text("statusLabel"));
        // The removed row stays in the database, so a later radius search could bring it back.
        assertTrue(rows().stream().anyMatch(p -> p.getFilePath().equals(gone.getAbsolutePath())));
    }

    @Test
    void groupingAndPinLimitHidePinsThatNearbyReveals() throws Exception {
        Path dir = home.resolve("groupes");
        importFiles(photo(dir, "g1.jpg", 48.58, 7.75, null, "2024:12:01 10:00:00"),
                photo(dir, "g1bis.jpg", 48.5801, 7.75, null, "2024:12:01 10:01:00"));
        assertEquals(1, pinCount(), "à 11 m d'un pin : pas de pin propre");
        importFiles(photo(dir, "g2.jpg", 48.60, 7.75, null, "2024:12:01 11:00:00"),
                photo(dir, "g3.jpg", 48.62, 7.75, null, "2024:12:01 12:00:00"),
                photo(dir, "g4.jpg", 48.64, 7.75, null, "2024:12:01 13:00:00"));
        assertEquals(5, names().size());
        // g1, g2 and g3 take the three pins, so g4 is listed without a pin: 5 rows and 3 pins.
        assertEquals(3, pinCount(), "limite de 3 pins");
        waitFor(() -> node("toastLabel").isVisible()
                && text("toastLabel").equals("⚠ Limite de 3 pins atteinte — nouvelles photos dans la liste uniquement"));

        // The one pin south of 48.59 is g1's group, whose hidden neighbour is g1bis.
        double lat = ((Number) js("pins.filter(function (p) { return p.lat < 48.59; })[0].lat")).doubleValue();
        bridge().onShowNearbyClick(lat, 7.75);
        waitFor(() -> text("toastLabel").contains("révélée"));
        assertEquals("📍 1 photo proche révélée", text("toastLabel"));
        // Revealing the neighbour adds a pin beyond the limit, making 4.
        assertEquals(4, pinCount());
    }

    /** Le menu de recherche par rayon ouvert par un clic droit sur la carte. */
    static ContextMenu radiusMenu(double lat, double lon) throws Exception {
        // The bridge gets the map coordinates and screen position 200,200, and the radius menu is
        // found by its style class.
        bridge().onMapRightClick(lat, lon, 200, 200);
        return waitFor(() -> (ContextMenu) Window.getWindows().stream()
                .filter(w -> w instanceof ContextMenu c && c.getStyleClass().contains("radius-menu") && w.isShowing())
                .findFirst().orElse(null));
    }

    /** Le nœud n° {@code child} de la ligne n° {@code item} du menu. */
    @SuppressWarnings("unchecked")
    static <T> T menuNode(ContextMenu menu, int item, int child) {
        // Each row is a CustomMenuItem. A child of -1 takes the row's whole content node, and any
        // other value takes that child of its pane.
        javafx.scene.Node content = ((javafx.scene.control.CustomMenuItem) menu.getItems().get(item)).getContent();
        return (T) (child < 0 ? content : ((javafx.scene.layout.Pane) content).getChildren().get(child));
    }

    @Test
    void radiusSearchShowsKnownPhotosInTheCircleAndCleansMissingOnes() throws Exception {
        Path dir = home.resolve("rayon");
        File near = photo(dir, "proche.jpg", 10.0, 10.0, null, "2023:01:01 10:00:00");
        File inside = photo(dir, "dedans.jpg", 10.05, 10.0, null, "2023:06:01 10:00:00");
        File far = photo(dir, "loin.jpg", 10.5, 10.0, null, "2023:06:02 10:00:00");
        File missing = photo(dir, "disparu.jpg", 10.01, 10.0, null, "2023:06:03 10:00:00");
        importFiles(near, inside, far, missing);
        // The view is cleared before the search so that only its results are listed. The rows stay
        // in the database for the search to read.
        fx(() -> { ((Button) node("clearButton")).fire(); return null; });
        Files.delete(missing.toPath());

        ContextMenu menu = radiusMenu(10.0, 10.0);
        // The circle opens with a 10 km radius.
        assertEquals(10000.0, ((Number) js("searchCircle.getRadius()")).doubleValue());
        fx(() -> {
            ((Button) menuNode(menu, 1, 2)).fire();
            assertEquals("15 km", ((Label) menuNode(menu, 1, 1)).getText());
            ((Button) menuNode(menu, 1, 0)).fire();
            ((Button) menuNode(menu, 3, 2)).fire();
            assertEquals("110 m", ((Label) menuNode(menu, 3, 1)).getText());
            ((Button) menuNode(menu, 3, 0)).fire();
            return null;
        });
        assertEquals(10000.0, ((Number) js("searchCircle.getRadius()")).doubleValue());
        // Row 7 holds the search button, and searching removes the circle.
        fx(() -> { ((Button) menuNode(menu, 7, -1)).fire(); return null; });
        assertEquals(Boolean.TRUE, js("searchCircle === null"));

        // Thumbnails are filled in after the rows appear, so the test waits for both. loin.jpg
        // lies 0.5° away, about 55 km, outside 10 km. disparu.jpg no longer exists on disk, so it
        // is dropped and counted as cleaned.
        waitFor(() -> list().getItems().size() == 2
                && list().getItems().stream().noneMatch(p -> p.getBase64Thumbnail().isEmpty()));
        assertEquals(List.of("proche.jpg", "dedans.jpg"), names());
        assertEquals(2, pinCount());
        waitFor(() -> engine.executeScript("pins.every(function (p) { return p.thumb !== ''; })"));
        assertTrue(text("statusLabel").endsWith("1 nettoyée"), text("statusLabel"));
        // The cleaned file's row is also gone from the database.
        assertTrue(rows().stream().noneMatch(p -> p.getFilePath().equals(missing.getAbsolutePath())));
    }

    @Test
    void radiusSearchFiltersByDatesAndToastsWhenNothingIsFound() throws Exception {
        Path dir = home.resolve("periode");
        importFiles(photo(dir, "hiver.jpg", -20.0, 57.5, null, "2023:01:15 10:00:00"),
                photo(dir, "ete.jpg", -20.01, 57.5, null, "2023:07:15 10:00:00"),
                photo(dir, "sansdate.jpg", -20.02, 57.5, null, null));
        fx(() -> { ((Button) node("clearButton")).fire(); return null; });

        ContextMenu menu = radiusMenu(-20.0, 57.5);
        fx(() -> {
            ((javafx.scene.control.DatePicker) menuNode(menu, 5, 0)).setValue(java.time.LocalDate.of(2023, 7, 1));
            ((javafx.scene.control.DatePicker) menuNode(menu, 5, 1)).setValue(java.time.LocalDate.of(2023, 7, 15));
            ((Button) menuNode(menu, 7, -1)).fire();
            return null;
        });
        waitFor(() -> !list().getItems().isEmpty());
        assertEquals(List.of("ete.jpg"), names());

        // No stored photo lies near -40,-40, and the toast names the default 10 km radius.
        ContextMenu empty = radiusMenu(-40.0, -40.0);
        fx(() -> { ((Button) menuNode(empty, 7, -1)).fire(); return null; });
        waitFor(() -> node("toastLabel").isVisible() && text("toastLabel").startsWith("📭"));
        assertEquals("📭 Aucune photo connue dans cette zone (rayon de 10 km)", text("toastLabel"));
    }

    @Test
    void copyUnderAnotherPathIsKeptInDatabaseNotShownAndLogged() throws Exception {
        File original = photo(home.resolve("orig"), "copie.jpg", 43.70, 7.26, null, "2024:02:01 10:00:00");
        // The copy has the same bytes at another path, imported after the original.
        File copy = Files.copy(original.toPath(), Files.createDirectories(home.resolve("autre")).resolve("copie.jpg")).toFile();
        importFiles(original);
        importFiles(copy);
        // The copy is neither listed nor pinned, but it has its own database row.
        assertEquals(List.of("copie.jpg"), names());
        assertEquals(1, pinCount());
        assertTrue(rows().stream().anyMatch(p -> p.getFilePath().equals(copy.getAbsolutePath())));
        Path log = home.resolve(".photomapper/duplicates.log");
        // The log line may be written after the import ends, so the test polls for it. The line
        // names the original, then the copy.
        waitFor(() -> Files.exists(log) && Files.readString(log).contains(copy.getAbsolutePath()));
        assertTrue(Files.readString(log).trim().endsWith(
                " DUPLICATE " + original.getAbsolutePath() + " " + copy.getAbsolutePath()));
    }
}
