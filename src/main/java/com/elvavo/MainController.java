/*
 * Imports JPEG photos chosen through file dialogs, whole folders (flat or recursive) or drag and
 * drop, and shows each one in a date-sorted list and, where grouping allows, as a pin on a map
 * page inside a WebView. Metadata extraction, SQLite lookups, folder walks and thumbnail loading
 * run on a four-thread daemon pool. Their results come back through Platform.runLater, so the
 * shared collections (photos, importedPaths, contentSignatures, pinnedPhotos) are changed on the
 * JavaFX thread. Import and radius-search generation counters turn queued results into no-ops once
 * a newer run or a "clear all" has started. Map calls go through executeScript and are held back
 * until pollUntilMapReady sees the page's ready flag. The page calls back into Java through the
 * JSBridge object injected at that moment.
 */
package com.elvavo;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.event.EventTarget;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import netscape.javascript.JSObject;

public class MainController implements Initializable {

    @FXML private WebView   mapWebView;
    @FXML private ListView<PhotoInfo> photoListView;
    @FXML private Label statusLabel;
    @FXML private Button clearButton;
    /**
     * Visible only while an import batch runs; updateCount reads this visibility as its "import in
     * progress" flag, so hiding it elsewhere also changes the counter text.
     */
    @FXML private Button stopButton;
    @FXML private Button duplicatesButton;
    @FXML private MenuButton addButton;
    @FXML private MenuItem  addFilesItem;
    @FXML private MenuItem addFolderItem;
    @FXML private MenuItem addFolderRecursiveItem;
    /**
     * Shown while a drag carrying at least one JPEG hovers over the window and hidden again on
     * exit or drop.
     */
    @FXML private StackPane dropOverlay;
    @FXML private Label photoCountLabel;
    @FXML private Label distanceLabel;
    @FXML private Label toastLabel;
    /**
     * Hidden and unmanaged whenever fewer than two listed photos have an altitude, so it takes no
     * space in the sidebar.
     */
    @FXML private VBox  altitudeChartBox;
    /**
     * Its width is not fixed by the layout: the resize listener in initialize sets it from the
     * split pane width and divider, then redraws.
     */
    @FXML private Canvas altitudeCanvas;
    @FXML private SplitPane mainSplitPane;

    /**
     * Taken from mapWebView in initialize and used for every script call; map functions are only
     * called once mapReady is true, except the search-circle calls from the radius menu.
     */
    private WebEngine webEngine;
    /**
     * Backing list of the ListView, kept in ascending capture time with undated photos (epochMs 0)
     * last; this order drives the route line, the total distance and the altitude bars.
     */
    private final ObservableList<PhotoInfo>   photos   = FXCollections.observableArrayList();
    /**
     * Daemon threads let the JVM exit even if a task is still running; the same pool serves
     * imports, folder walks, radius searches, thumbnails, duplicate logging and opening folders,
     * so at most four of these run at once.
     */
    private final ExecutorService  executor = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });

    /**
     * Set once, by pollUntilMapReady, when the page reports it is ready; before that addPinToMap
     * queues into pendingPhotos and the other map helpers return without scripting.
     */
    private boolean         mapReady       = false;
    /**
     * Raised only while a marker click selects its list row, so the selection listener does not
     * re-pin and re-centre the map on the marker that was just clicked.
     */
    private boolean         suppressFocus  = false;
    /**
     * Photos pinned before the map was ready; flushed in insertion order by pollUntilMapReady and
     * discarded by clearAll.
     */
    private final List<PhotoInfo> pendingPhotos = new ArrayList<>();

    // ── SQLite ──────────────────────────────────────────────────────────────
    private PhotoDatabase database;

    // ── Fichier de log des doublons ──────────────────────────────────────────
    private DuplicateLogger duplicateLogger;

    // ── Anti-doublon par chemin ──────────────────────────────────────────────
    private final Set<String> importedPaths = new HashSet<>();

    // ── Anti-doublon par contenu ─────────────────────────────────────────────
    // Clé = signature sans le chemin (lat+lon+nom+timestamp)
    // Valeur = chemin du premier fichier photo rencontré avec ce signature
    private final Map<String, String> contentSignatures = new HashMap<>();
    /**
     * Builds a path-free key so the same picture found under two paths is recognised: coordinates
     * are scaled to millionths of a degree and rounded to whole numbers. Example: IMG_1.jpg at
     * 48.8566123, 2.3522219 taken at 1700000000000 gives
     * "IMG_1.jpg|48856612|2352222|1700000000000". The removal paths call it again on the same
     * PhotoInfo to get back the identical key.
     */
    private String contentSignature(PhotoInfo photo) {
        return photo.getFileName() + "|" +
               Math.round(photo.getLatitude()  * 1_000_000) + "|" +
               Math.round(photo.getLongitude() * 1_000_000) + "|" +
               photo.getEpochMs(); // identique si capturées au même instant = même photo
    }

    // ── Regroupement visuel par proximité ────────────────────────────────────
    private final Set<PhotoInfo> pinnedPhotos = new HashSet<>();
    /**
     * Default cap on pins placed by pinPhotoIfNeeded; setMaxPins replaces it.
     */
    private int    maxPins            = 100;
    /**
     * Grouping distance: a photo within this many km of an existing pin gets no pin of its own,
     * and the same value is the reveal radius of showNearbyPhotos; the menu keeps it between 0.01
     * and 50.
     */
    private double pinDedupThresholdKm = 0.1; // 100 m par défaut

    // ── Recherche par rayon ──────────────────────────────────────────────────
    private int searchRadiusKm = 10; // paramètres persistants entre ouvertures
    /**
     * Preferred width shared by every custom row of the radius menu so the rows line up.
     */
    private static final double MENU_ROW_WIDTH = 250;
    /**
     * The radius menu currently open, or null; a new right-click hides it before building another,
     * and its onHidden handler resets this to null.
     */
    private ContextMenu radiusContextMenu = null;

    // ── Cohérence asynchrone / annulation ────────────────────────────────────
    // Un "génération" s'incrémente à chaque nouvel import et à chaque clic
    // "Effacer tout".  Les runLater capturent la génération au moment
    // du submit et vérifient qu'elle est encore active avant d'agir.
    private final AtomicBoolean  importCancelled    = new AtomicBoolean(false);
    /**
     * Files of the current batch whose task has not yet reported through onTaskFinished; reaching
     * zero ends the batch.
     */
    private final AtomicInteger importPending     = new AtomicInteger(0);
    /**
     * Size of the current batch, used for the "done/total" progress in the status line and photo
     * counter.
     */
    private final AtomicInteger importTotal       = new AtomicInteger(0);
    /**
     * Bumped by each new batch, by clearAll and by shutdownExecutor; tasks compare it with the
     * value they captured and stop when it differs.
     */
    private final AtomicInteger importGeneration  = new AtomicInteger(0);
    /**
     * Kept apart from importGeneration so a new radius search cancels only older searches and
     * their thumbnail loads, not a running import.
     */
    private final AtomicInteger searchGeneration  = new AtomicInteger(0);

    /**
     * Runs once after FXML injection; the load listener is attached before webEngine.load so the
     * SUCCEEDED transition cannot be missed.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        webEngine = mapWebView.getEngine();

        // ── Initialisation SQLite ────────────────────────────────────────────
        try {
            // The database lives in a hidden folder under the user's home directory; mkdirs
            // creates that folder the first time and does nothing when it already exists.
            File dbFile = new File(System.getProperty("user.home"), ".photomapper/photomapper.db");
            dbFile.getParentFile().mkdirs();
            database = new PhotoDatabase(dbFile);
            database.migrateRtreeIfNeeded();
            // The duplicate log is created in the same folder and only after the database opened,
            // so a SQLException leaves both fields null.
            duplicateLogger = new DuplicateLogger(dbFile.getParentFile());
        } catch (SQLException e) {
            // The application keeps running without persistence: imports still work because every
            // database step in processFiles is skipped when database is null.
            System.err.println("Impossible d'ouvrir la base SQLite : " + e.getMessage());
        }

        // ── User-Agent ───────────────────────────────────────────────────────
        webEngine.setUserAgent(
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
        );

        // ── WorkerStateListener : document chargé → vérifier JS ready ───────
        webEngine.getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
            // SUCCEEDED only means the HTML document has loaded; the page's map script may still
            // be initialising, so readiness is polled instead of assumed.
            if (newState == Worker.State.SUCCEEDED) {
                pollUntilMapReady(0);
            }
        });

        // The map page is loaded from the classpath next to this class; loading it fires the state
        // listener above.
        URL mapUrl = getClass().getResource("/com/elvavo/map.html");
        webEngine.load(mapUrl.toExternalForm());

        // ── ListView ────────────────────────────────────────────────────────
        photoListView.setItems(photos);
        // Each row is drawn by PhotoListCell.
        photoListView.setCellFactory(lv -> new PhotoListCell());
        photoListView.getSelectionModel().selectedItemProperty().addListener(
            (obs, old, photo) -> {
                // A user selection pins the photo with force=true, so a photo hidden by grouping
                // gets its own pin even right next to another, and then centres the map on it.
                if (photo != null && !suppressFocus) {
                    pinPhotoIfNeeded(photo, true); // épingler si caché par regroupement
                    focusOnPhoto(photo);
                }
                // Runs on every selection change, including a cleared selection, because the chart
                // outlines the selected bar.
                updateAltitudeChart();
            }
        );

        // ── Double-clic dans la liste → ouvrir dans l'explorateur ───────────
        photoListView.setOnMouseClicked(event -> {
            // Only a double-click acts, and only when a row is selected at that moment.
            if (event.getClickCount() == 2) {
                PhotoInfo selected = photoListView.getSelectionModel().getSelectedItem();
                if (selected != null) {
                    openFolder(selected);
                }
            }
        });

        // ── Clic droit dans la liste → supprimer l'élément ──────────────────
        photoListView.setOnContextMenuRequested(event -> {
            // The menu is built per request around the currently selected photo; with no selection
            // nothing is shown and the event is left unconsumed.
            PhotoInfo selected = photoListView.getSelectionModel().getSelectedItem();
            if (selected == null) return;

            MenuItem removeItem = new MenuItem("🗑  Supprimer de la liste et de la carte");
            removeItem.getStyleClass().add("remove-menu-item");
            // Removal affects only the list and the map; the status text in removePhotoFromView
            // notes that the database row is kept.
            removeItem.setOnAction(e -> removePhotoFromView(selected));

            ContextMenu listMenu = new ContextMenu(removeItem);
            listMenu.show(photoListView, event.getScreenX(), event.getScreenY());
            event.consume();
        });

        // ── Boutons de la toolbar ────────────────────────────────────────────
        clearButton.setOnAction(e -> clearAll());
        // Stop is hidden and unmanaged at start so it takes no toolbar space until
        // setImportInProgress(true) shows it.
        stopButton.setOnAction(e -> stopImport());
        duplicatesButton.setOnAction(e -> openDuplicatesManager());
        stopButton.setVisible(false);
        stopButton.setManaged(false);

        // ── Overlay ──────────────────────────────────────────────────────────
        dropOverlay.setVisible(false);

        // ── MenuItems ────────────────────────────────────────────────────────
        addFilesItem.setOnAction(e -> openFileChooser());
        addFolderItem.setOnAction(e -> openDirectoryChooser());
        addFolderRecursiveItem.setOnAction(e -> openDirectoryChooserRecursive());

        // ── Canvas : largeur suivant la barre latérale + redessin ─────────────
        ChangeListener<Number> resizeCanvas = (obs, o, n) -> {
            // Falls back to a 0.75 divider when none exists yet. Example: width 1200 and divider
            // 0.75 give a 300 px sidebar and a 276 px canvas after the 24 px margin; Math.max
            // keeps the width from going negative.
            double dividerPos = mainSplitPane.getDividers().isEmpty()
                    ? 0.75
                    : mainSplitPane.getDividers().get(0).getPosition();
            double totalWidth = mainSplitPane.getWidth();
            double sidebarWidth = totalWidth * (1.0 - dividerPos);
            double newCanvasWidth = Math.max(0, sidebarWidth - 24);
            altitudeCanvas.setWidth(newCanvasWidth);
            updateAltitudeChart();
        };

        // The canvas is resized both when the whole split pane resizes and when the divider moves.
        mainSplitPane.widthProperty().addListener(resizeCanvas);
        // The divider listener can only be attached if a divider already exists at this point.
        if (!mainSplitPane.getDividers().isEmpty()) {
            mainSplitPane.getDividers().get(0).positionProperty().addListener(resizeCanvas);
        }

        // Deferred so the first sizing happens after the initial layout has given the split pane a
        // real width.
        Platform.runLater(() -> resizeCanvas.changed(null, null, null));
    }

    /**
     * Interroge window.mapReady toutes les 50 ms (max 5 s) après le chargement
     * du DOM. Une fois détecté, injecte le JSBridge et vide la file d'attente.
     */
    private void pollUntilMapReady(int attempt) {
        // Attempts 0 to 100 allow 101 checks 50 ms apart, about five seconds, before giving up
        // with a warning status.
        if (attempt > 100) { // 100 × 50 ms = 5 s max
            setStatus("⚠ La carte n'a pas pu s'initialiser (timeout)");
            return;
        }
        try {
            // The double negation turns an undefined flag into false so the comparison below stays
            // boolean; a script error while the page is still starting is caught and polling
            // continues.
            Object ready = webEngine.executeScript("!!window.mapReady");
            if (Boolean.TRUE.equals(ready)) {
                mapReady = true;
                // The bridge is published as window.javaCallback so the page's click handlers can
                // call the JSBridge methods; jsBridge is a field, so the object lives as long as
                // this controller.
                JSObject window = (JSObject) webEngine.executeScript("window");
                window.setMember("javaCallback", jsBridge);
                // Pins queued before readiness are replayed in the order they were queued, then
                // the route line is drawn once for the whole list.
                for (PhotoInfo p : pendingPhotos) addPinToMap(p);
                pendingPhotos.clear();
                updateChronologicalLine();
                return;
            }
        } catch (Exception ignored) { /* continue polling */ }

        // A PauseTransition schedules the next check on the FX thread without blocking it.
        PauseTransition pause = new PauseTransition(Duration.millis(50));
        pause.setOnFinished(e -> pollUntilMapReady(attempt + 1));
        pause.play();
    }

    // ============================================================
    //  Sélecteurs de fichiers
    // ============================================================

    private void openFileChooser() {
        // Dialog for picking several files at once; the "all files" filter can let non-JPEG files
        // through, which the isJpegFile filter below removes.
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Sélectionner des photos");
        chooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("Images JPEG", "*.jpg", "*.jpeg"),
            new FileChooser.ExtensionFilter("Tous les fichiers", "*.*")
        );
        Window window = mapWebView.getScene().getWindow();
        List<File> selected = chooser.showOpenMultipleDialog(window);
        // A cancelled dialog returns null, and a selection without any JPEG starts no import.
        if (selected != null && !selected.isEmpty()) {
            List<File> jpgFiles = selected.stream()
                    .filter(this::isJpegFile)
                    .collect(Collectors.toList());
            if (!jpgFiles.isEmpty()) processFiles(jpgFiles);
        }
    }

    /**
     * Flat folder import; a cancelled dialog passes null, which importFolder ignores.
     */
    private void openDirectoryChooser() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Sélectionner un dossier de photos");
        Window window = mapWebView.getScene().getWindow();
        importFolder(chooser.showDialog(window));
    }

    /** Importe les photos JPEG du dossier choisi (sans ses sous-dossiers). */
    private void importFolder(File dir) {
        // Only direct children are considered; listFiles returns null on an I/O error, in which
        // case nothing happens and no status is shown.
        if (dir != null && dir.isDirectory()) {
            File[] allFiles = dir.listFiles();
            if (allFiles != null) {
                List<File> jpgFiles = Arrays.stream(allFiles)
                        .filter(this::isJpegFile)
                        .collect(Collectors.toList());
                if (!jpgFiles.isEmpty()) {
                    processFiles(jpgFiles);
                } else {
                    setStatus("⚠ Aucune photo JPG trouvée dans " + dir.getName());
                }
            }
        }
    }

    /**
     * Same dialog as openDirectoryChooser, but the chosen folder is walked to any depth.
     */
    private void openDirectoryChooserRecursive() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Sélectionner un dossier de photos (avec sous-dossiers)");
        Window window = mapWebView.getScene().getWindow();
        importFolderRecursive(chooser.showDialog(window));
    }

    /** Importe les photos JPEG du dossier choisi et de tous ses sous-dossiers. */
    private void importFolderRecursive(File dir) {
        // A cancelled dialog or a non-directory does nothing.
        if (dir == null || !dir.isDirectory()) return;

        setStatus("🔎 Recherche de photos dans " + dir.getName() + " et ses sous-dossiers…");

        // The tree walk runs on the pool because a deep folder tree can take a while; only the
        // collected list is handed back to the FX thread.
        executor.submit(() -> {
            List<File> jpgFiles;
            // try-with-resources closes the directory handles held open by Files.walk; an
            // IOException anywhere in the walk aborts the whole import with an error status.
            try (Stream<Path> walk = Files.walk(dir.toPath())) {
                jpgFiles = walk
                        .filter(Files::isRegularFile)
                        .map(Path::toFile)
                        .filter(this::isJpegFile)
                        .collect(Collectors.toList());
            } catch (IOException e) {
                Platform.runLater(() -> setStatus("⚠ Erreur lors du parcours du dossier : " + e.getMessage()));
                return;
            }

            // processFiles touches counters and controls, so it is called back on the FX thread.
            Platform.runLater(() -> {
                if (jpgFiles.isEmpty()) {
                    setStatus("⚠ Aucune photo JPG trouvée dans " + dir.getName() + " (récursif)");
                } else {
                    processFiles(jpgFiles);
                }
            });
        });
    }

    // ============================================================
    //  Traitement des fichiers
    // ============================================================

    private void processFiles(List<File> files) {
        // An empty list returns before the counters or the stop button are touched.
        if (files.isEmpty()) return;

        // Each batch resets the flag and overwrites the shared counters with its own size.
        importCancelled.set(false);
        importTotal.set(files.size());
        importPending.set(files.size());
        setImportInProgress(true);
        setStatus("Import de " + files.size() + " photo" + (files.size() > 1 ? "s" : "") + "…");

        // Capture la génération courante : si "Effacer tout" est cliqué,
        // cette valeur cesse de correspondre à importGeneration et tous les
        // runLater en attente deviennent des no-ops.
        final int myGeneration = importGeneration.incrementAndGet();

        // One task per file; with four threads at most four files are processed at once, and
        // completion order does not follow list order.
        for (File file : files) {
            executor.submit(() -> {
                // Vérification rapide hors FX thread
                if (myGeneration != importGeneration.get()) return;
                // After Stop the generation still matches, so this branch reports each remaining
                // task as finished and the pending count reaches zero.
                if (importCancelled.get()) {
                    Platform.runLater(() -> onTaskFinished(myGeneration));
                    return;
                }

                // The absolute path is the key for importedPaths, for the database lookup and for
                // the duplicate log.
                String absolutePath = file.getAbsolutePath();
                PhotoInfo info      = null;

                // Vérifier l'existence en base
                boolean alreadyInDb = false;
                try {
                    // Without a database every file is treated as new.
                    if (database != null) alreadyInDb = database.existsByPath(absolutePath);
                } catch (SQLException e) {
                    System.err.println("Erreur de vérification en base : " + e.getMessage());
                }

                // Both branches read the file's metadata; a known photo then takes its thumbnail
                // from the cache when one is stored, while a new photo is inserted and its
                // extracted thumbnail stored.
                if (alreadyInDb) {
                    // Photo connue → lire les métadonnées et la miniature en cache
                    info = ExifExtractor.extract(file);
                    if (info != null) {
                        String cachedThumb = null;
                        if (database != null) {
                            try { cachedThumb = database.getCachedThumbnail(info.getFilePath()); }
                            catch (Exception ignored) {}
                        }
                        if (cachedThumb != null && !cachedThumb.isEmpty()) {
                            info.setBase64Thumbnail(cachedThumb);
                        }
                    }
                } else {
                    // Nouvelle photo → extraction complète EXIF/GPS + miniature, puis persistance SQLite
                    info = ExifExtractor.extract(file);
                    if (info != null && database != null) {
                        try {
                            database.insertIfAbsent(info);
                            // Stocker aussi la miniature si elle existe
                            if (!info.getBase64Thumbnail().isEmpty()) {
                                database.storeThumbnail(info.getFilePath(), info.getBase64Thumbnail());
                            }
                        } catch (SQLException e) {
                            System.err.println("Erreur d'insertion en base : " + e.getMessage());
                        }
                    }
                }

                // Copies that can be captured by the lambda below.
                final PhotoInfo finalInfo = info;
                final boolean   wasInDb   = alreadyInDb;

                // Every change to the shared collections happens here on the FX thread, which is
                // why they need no locking.
                Platform.runLater(() -> {
                    // Revérifier la génération : si l'import a été annulé entre-temps, abandonner
                    if (myGeneration != importGeneration.get()) return;
                    if (importCancelled.get()) { onTaskFinished(myGeneration); return; }

                    // A null extraction result is reported as a file without GPS data; it still
                    // counts as finished.
                    if (finalInfo == null) {
                        setStatus("⚠ " + file.getName() + " : aucune donnée GPS trouvée");
                        onTaskFinished(myGeneration);
                        return;
                    }

                    // A path already on display is skipped with a notice; it still counts toward
                    // the batch.
                    if (importedPaths.contains(absolutePath)) {
                        setStatus("↻ " + file.getName() + " déjà affichée");
                        onTaskFinished(myGeneration);
                        return;
                    }

                    // Anti-doublon par contenu : même photo sous un autre chemin
                    // → non affichée, consignée dans le journal des doublons.
                    String signature = contentSignature(finalInfo);
                    // A content duplicate under a new path is not displayed: its path is recorded
                    // so a later re-import reports it as already shown, and the log write runs on
                    // the pool to keep file I/O off the FX thread.
                    if (contentSignatures.containsKey(signature)) {
                        importedPaths.add(absolutePath);
                        String originalPath  = contentSignatures.get(signature);
                        if (duplicateLogger != null) {
                            executor.submit(() -> duplicateLogger.log(originalPath, absolutePath));
                        }
                        setStatus("↻ " + file.getName() + " — doublon détecté, ajouté en base uniquement");
                        onTaskFinished(myGeneration);
                        return;
                    }

                    // Path and signature are registered before the photo is added, so later
                    // duplicates of it in the same batch are caught.
                    importedPaths.add(absolutePath);
                    contentSignatures.put(signature, absolutePath);
                    photos.add(finalInfo);

                    // Réordonner par ordre chronologique (les photos sans date en fin de liste)
                    int idx = photos.size() - 1;
                    // Undated photos sort as Long.MAX_VALUE so they stay at the end. The new photo
                    // is appended and swapped backwards; example: epochs [100, 300, 0] plus 200
                    // step past 0 and 300 and stop after 100, giving [100, 200, 300, 0]. Ties stop
                    // the loop, so the earlier arrival stays first.
                    long key = finalInfo.getEpochMs() == 0 ? Long.MAX_VALUE : finalInfo.getEpochMs();
                    while (idx > 0) {
                        PhotoInfo prev = photos.get(idx - 1);
                        long prevKey = prev.getEpochMs() == 0 ? Long.MAX_VALUE : prev.getEpochMs();
                        if (prevKey <= key) break;
                        photos.set(idx, prev);
                        photos.set(idx - 1, finalInfo);
                        idx--;
                    }

                    // Pinned without force, so grouping and the pin limit apply.
                    pinPhotoIfNeeded(finalInfo, false);

                    // The count is taken before onTaskFinished decrements, so this file is
                    // included in "done". Example: total 5 with 5 pending gives remaining 4 and
                    // "(1/5)".
                    int remaining = importPending.get() - 1;
                    int done      = importTotal.get() - remaining;
                    // Locale.US keeps a dot as the decimal separator whatever the system locale.
                    String status = String.format(Locale.US, "%s %s — %.5f°, %.5f°",
                            wasInDb ? "↻" : "✓", finalInfo.getFileName(),
                            finalInfo.getLatitude(), finalInfo.getLongitude());
                    if (finalInfo.getAltitude() != null)
                        status += String.format(Locale.US, "  ⛰ %.0f m", finalInfo.getAltitude());
                    if (importTotal.get() > 1)
                        status += "  (" + done + "/" + importTotal.get() + ")";
                    setStatus(status);

                    // Called last, so the progress text above is set before a possible final
                    // summary replaces it.
                    onTaskFinished(myGeneration);
                });
            });
        }
    }

    /**
     * Each task calls this exactly once on the FX thread, whether it added a photo, skipped it or
     * was cancelled; results of an older generation are ignored.
     */
    private void onTaskFinished(int generation) {
        // Si la génération a changé (clearAll), les compteurs globaux ont
        // déjà été réinitialisés par l'incrément de importGeneration : on ignore.
        if (generation != importGeneration.get()) return;

        // The counter updates on each file, while the heavier line, distance and chart refreshes
        // run only once when the batch is done.
        int remaining = importPending.decrementAndGet();
        updateCount();
        if (remaining <= 0) {
            setImportInProgress(false);
            updateChronologicalLine();
            updateDistance();
            updateAltitudeChart();
            // The summary counts every photo in the list, not only those from this batch, and says
            // "stopped" when the cancel flag was set.
            if (importCancelled.get()) {
                setStatus("⏹ Import arrêté — " + photos.size() + " photo" + (photos.size() > 1 ? "s" : "") + " importée" + (photos.size() > 1 ? "s" : ""));
            } else {
                setStatus("✓ Import terminé — " + photos.size() + " photo" + (photos.size() > 1 ? "s" : "") + " importée" + (photos.size() > 1 ? "s" : ""));
            }
        }
    }

    /**
     * Les tâches restantes du lot se terminent sans rien ajouter ; la dernière affiche
     * « Import arrêté ». Les photos déjà ajoutées restent dans la liste.
     */
    private void stopImport() {
        // Queued and running tasks see the flag, skip their work and report through
        // onTaskFinished, so the batch still winds down to its summary; the stop button is hidden
        // at once.
        this.importCancelled.set(true);
        setImportInProgress(false);
        setStatus("⏹ Arrêt de l'import en cours…");
    }

    /**
     * Clear all is disabled while a batch runs and re-enabled when it ends or is stopped.
     */
    private void setImportInProgress(boolean inProgress) {
        stopButton.setVisible(inProgress);
        stopButton.setManaged(inProgress);
        clearButton.setDisable(inProgress);
    }

    // ============================================================
    //  Drag & drop
    // ============================================================

    public void initializeDragDrop(Scene scene) {
        // Enregistrer sur la WebView ET sur la Scene.
        registerDragHandlers(mapWebView);
        // Scene handlers catch drags over the rest of the window; over the WebView the node
        // handler consumes the drag events first, so they do not reach the scene handler as well.
        registerDragHandlers(scene);
    }

    /**
     * Node and Scene each declare their own addEventHandler, so the two branches register the same
     * three handlers separately.
     */
    private void registerDragHandlers(EventTarget target) {
        if (target instanceof Node node) {
            node.addEventHandler(DragEvent.DRAG_OVER, event -> {
                // The copy transfer is accepted, and the overlay shown, only when the dragboard
                // holds at least one JPEG; otherwise the drop is refused.
                if (hasJpeg(event.getDragboard())) {
                    event.acceptTransferModes(TransferMode.COPY);
                    dropOverlay.setVisible(true);
                }
                event.consume();
            });
            // Leaving the target always hides the overlay.
            node.addEventHandler(DragEvent.DRAG_EXITED, event -> {
                dropOverlay.setVisible(false);
                event.consume();
            });
            // The drop handler hides the overlay and lets handleDrop decide whether the drop
            // succeeded.
            node.addEventHandler(DragEvent.DRAG_DROPPED, event -> {
                dropOverlay.setVisible(false);
                handleDrop(event);
            });
        } else if (target instanceof Scene sc) {
            sc.addEventHandler(DragEvent.DRAG_OVER, event -> {
                if (hasJpeg(event.getDragboard())) {
                    event.acceptTransferModes(TransferMode.COPY);
                    dropOverlay.setVisible(true);
                }
                event.consume();
            });
            sc.addEventHandler(DragEvent.DRAG_EXITED, event -> {
                dropOverlay.setVisible(false);
                event.consume();
            });
            sc.addEventHandler(DragEvent.DRAG_DROPPED, event -> {
                dropOverlay.setVisible(false);
                handleDrop(event);
            });
        }
    }

    /**
     * True when at least one dragged file is an existing JPEG file.
     */
    private boolean hasJpeg(Dragboard db) {
        return db.hasFiles() && db.getFiles().stream().anyMatch(this::isJpegFile);
    }

    /**
     * The drop is marked complete only when at least one JPEG was found and handed to
     * processFiles; the event is consumed in every case.
     */
    private void handleDrop(DragEvent event) {
        Dragboard db = event.getDragboard();
        if (db.hasFiles()) {
            List<File> jpgFiles = db.getFiles().stream()
                    .filter(this::isJpegFile)
                    .collect(Collectors.toList());
            if (!jpgFiles.isEmpty()) {
                processFiles(jpgFiles);
                event.setDropCompleted(true);
            }
        }
        event.consume();
    }

    // ============================================================
    //  JavaFX ↔ JavaScript
    // ============================================================

    private void addPinToMap(PhotoInfo photo) {
        // Before the page is ready the photo is queued instead of scripted; pollUntilMapReady
        // replays the queue.
        if (!mapReady) { pendingPhotos.add(photo); return; }
        // A missing altitude becomes the JavaScript literal null instead of a number.
        String altStr = photo.getAltitude() != null
            ? String.format(Locale.US, "%.1f", photo.getAltitude())
            : "null";
        // Builds one call such as addPhotoMarker(48.856612, 2.352222, 'IMG_1.jpg', '...', '...',
        // 1700000000000, 35.0); name and date go through escapeJs because they sit inside
        // single-quoted literals, and %f prints six decimals with Locale.US.
        String script = String.format(
            Locale.US,
            "addPhotoMarker(%f, %f, '%s', '%s', '%s', %d, %s);",
            photo.getLatitude(), photo.getLongitude(),
            escapeJs(photo.getFileName()),
            escapeJs(photo.getDateTime()),
            photo.getBase64Thumbnail(),
            photo.getEpochMs(),
            altStr
        );
        webEngine.executeScript(script);
    }

    /**
     * Sends the coordinates of every listed photo in list order, so the line follows capture time;
     * an empty list sends an empty array.
     */
    private void updateChronologicalLine() {
        if (!mapReady) return;
        StringBuilder sb = new StringBuilder("updateChronologicalLine([");
        for (int i = 0; i < photos.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(String.format(Locale.US, "[%f,%f]",
                photos.get(i).getLatitude(), photos.get(i).getLongitude()));
        }
        sb.append("]);");
        webEngine.executeScript(sb.toString());
    }

    /**
     * Centres the map on the photo's coordinates; skipped before the map is ready.
     */
    private void focusOnPhoto(PhotoInfo photo) {
        if (!mapReady) return;
        webEngine.executeScript(
            String.format(Locale.US, "focusMarker(%f, %f);",
                photo.getLatitude(), photo.getLongitude())
        );
    }

    /**
     * Retourne la miniature base64 depuis SQLite si disponible,
     * sinon la génère, la stocke en base, et la retourne.
     */
    private String loadOrGenerateThumbnail(PhotoInfo photo) {
        // Called from pool threads during radius searches: the cached thumbnail is tried first,
        // then one is generated from the file and stored; null means neither gave one.
        String filePath = photo.getFilePath();
        if (database != null) {
            try {
                String cached = database.getCachedThumbnail(filePath);
                if (cached != null && !cached.isEmpty()) return cached;
            } catch (Exception e) {
                System.err.println("Cache thumbnail read error for " + filePath + ": " + e.getMessage());
            }
        }
        // Miniature absente du cache → générer et persister
        String thumb = ExifExtractor.generateThumbnail(new File(filePath));
        if (thumb != null && !thumb.isEmpty()) {
            if (database != null) database.storeThumbnail(filePath, thumb);
            return thumb;
        }
        return null;
    }

    // ============================================================
    //  Ouverture du dossier dans l'explorateur
    // ============================================================

    private void openFolder(PhotoInfo photo) {
        // Runs on the pool so launching an external program does not block the FX thread; the
        // status shows the parent folder on success.
        executor.submit(() -> {
            try {
                File file = new File(photo.getFilePath());
                // When no file-manager command could be started, the parent folder is opened
                // through Desktop if the platform supports it.
                boolean opened = openAndSelectFile(file);
                if (!opened && Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().open(file.getParentFile());
                }
                Platform.runLater(() -> setStatus("📂 " + file.getParentFile().getAbsolutePath()));
            } catch (Exception e) {
                Platform.runLater(() -> setStatus("⚠ Impossible d'ouvrir le dossier : " + e.getMessage()));
            }
        });
    }

    /**
     * Ouvre le gestionnaire de fichiers du système en sélectionnant le fichier
     * lorsque c'est possible. Retourne false si aucune commande n'a pu être lancée.
     */
    private boolean openAndSelectFile(File file) {
        // The lower-cased OS name picks the command: "win" uses explorer with its select switch,
        // "mac" uses open with the reveal flag, anything else tries Linux file managers.
        String os = System.getProperty("os.name", "").toLowerCase();
        try {
            if (os.contains("win")) {
                new ProcessBuilder("explorer.exe", "/select,", file.getAbsolutePath()).start();
                return true;
            }
            if (os.contains("mac")) {
                new ProcessBuilder("open", "-R", file.getAbsolutePath()).start();
                return true;
            }
            // Linux : essayer les gestionnaires de fichiers courants dans l'ordre
            String[][] candidates = {
                {"nautilus", "--select", file.getAbsolutePath()},
                {"dolphin", "--select", file.getAbsolutePath()},
                {"nemo", file.getAbsolutePath()},
                {"thunar", file.getParentFile().getAbsolutePath()}
            };
            // Candidates are tried in order and the first one whose process starts wins; start
            // throws when the program is not installed, which moves on to the next one. The last
            // candidate is given the parent folder instead of the file.
            for (String[] cmd : candidates) {
                try {
                    new ProcessBuilder(cmd).start();
                    return true;
                } catch (Exception ignored) { /* essayer le suivant */ }
            }
            // False makes openFolder fall back to Desktop.
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    // ============================================================
    //  JSBridge  (appelé depuis JavaScript)
    // ============================================================

    public class JSBridge {
        /**
         * Called by the page's marker click; runLater defers the work until the script call has
         * returned. A photo matches when both coordinates are within 0.00001 degrees, about 1 m,
         * and findFirst picks the earliest in list order when several share a spot.
         */
        public void onMarkerClick(double lat, double lon) {
            Platform.runLater(() -> {
                photos.stream()
                    .filter(p -> Math.abs(p.getLatitude()  - lat) < 0.00001 &&
                                 Math.abs(p.getLongitude() - lon) < 0.00001)
                    .findFirst()
                    .ifPresent(photo -> {
                        // suppressFocus stays raised only across the select call, so the listener
                        // skips pinning and re-centring but still refreshes the chart.
                        suppressFocus = true;
                        photoListView.getSelectionModel().select(photo);
                        photoListView.scrollTo(photo);
                        suppressFocus = false;
                    });
            });
        }

        /**
         * Same coordinate match as onMarkerClick; the first matching photo's folder is opened.
         */
        public void onThumbnailDblClick(double lat, double lon) {
            Platform.runLater(() -> {
                photos.stream()
                    .filter(p -> Math.abs(p.getLatitude()  - lat) < 0.00001 &&
                                 Math.abs(p.getLongitude() - lon) < 0.00001)
                    .findFirst()
                    .ifPresent(MainController.this::openFolder);
            });
        }

        /**
         * Appelé par JavaScript lors d'un clic droit sur la carte.
         * Affiche le menu contextuel de recherche par rayon.
         */
        public void onMapRightClick(double lat, double lon, int screenX, int screenY) {
            // Screen coordinates come from the page and place the menu at the clicked point.
            Platform.runLater(() -> showRadiusContextMenu(lat, lon, screenX, screenY));
        }

        /**
         * Révèle toutes les photos à moins de pinDedupThresholdKm du point cliqué.
         */
        public void onShowNearbyClick(double lat, double lon) {
            // Reveals nearby photos on the FX thread using the current grouping distance.
            Platform.runLater(() -> showNearbyPhotos(lat, lon));
        }
    }

    /**
     * The single bridge instance published to the page as javaCallback.
     */
    private final JSBridge jsBridge = new JSBridge();

    // ============================================================
    //  Callback de resize de la fenêtre
    // ============================================================

    /** Point d'accroche pour le redimensionnement de la fenêtre ; sans effet. */
    public void initializeResizeHandler(Stage stage) {
    }

    // ============================================================
    //  Suppression d'une photo de la liste et de la carte
    // ============================================================

    private void removePhotoFromView(PhotoInfo photo) {
        // The photo is removed from every tracking set, so importing the same file again later
        // shows it anew.
        photos.remove(photo);
        importedPaths.remove(photo.getFilePath());
        contentSignatures.remove(contentSignature(photo));
        boolean wasPinned = pinnedPhotos.remove(photo);
        // Only a pinned photo has a marker; removeMarker finds it by coordinates.
        if (mapReady && wasPinned) {
            webEngine.executeScript(
                String.format(Locale.US, "removeMarker(%f, %f);",
                    photo.getLatitude(), photo.getLongitude()));
        }
        // Line, counter, distance and chart are recomputed from the shortened list.
        updateChronologicalLine();
        updateCount();
        updateDistance();
        updateAltitudeChart();
        setStatus("🗑 " + photo.getFileName() + " retiré de la liste (conservé en base)");
    }

    // ============================================================
    //  Arrêt propre du pool de threads
    // ============================================================

    public void shutdownExecutor() {
        // Setting the cancel flag and bumping the generation first makes every queued task and
        // runLater exit early.
        importCancelled.set(true);
        importGeneration.incrementAndGet();
        // Running tasks get up to three seconds to finish; after that, or if this thread is
        // interrupted, shutdownNow interrupts them.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(3, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            // The interrupt flag is restored so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    // ============================================================
    //  Gestionnaire de doublons
    // ============================================================

    private void openDuplicatesManager() {
        // The dialog needs the database, so without it only a warning is shown.
        if (database == null) { setStatus("⚠ Base de données non disponible"); return; }
        // For each path deleted from disk, a listed photo with that path is removed the same way
        // as in removePhotoFromView; paths not in the list are skipped, and the derived views are
        // refreshed once after the loop.
        DuplicatesManagerDialog dialog = new DuplicatesManagerDialog(database, executor,
            deletedPaths -> {
                for (String path : deletedPaths) {
                    photos.stream()
                        .filter(p -> p.getFilePath().equals(path))
                        .findFirst()
                        .ifPresent(p -> {
                            photos.remove(p);
                            importedPaths.remove(path);
                            contentSignatures.remove(contentSignature(p));
                            boolean wasPinned = pinnedPhotos.remove(p);
                            if (mapReady && wasPinned) {
                                webEngine.executeScript(
                                    String.format(Locale.US, "removeMarker(%f, %f);",
                                        p.getLatitude(), p.getLongitude()));
                            }
                        });
                }
                updateChronologicalLine();
                updateCount();
                updateDistance();
                updateAltitudeChart();
                setStatus("🗑 " + deletedPaths.size() + " fichier" + (deletedPaths.size() > 1 ? "s" : "") + " supprimé" + (deletedPaths.size() > 1 ? "s" : "") + " du disque");
            });
        dialog.show(mapWebView.getScene().getWindow());
    }

    // ============================================================
    //  Cleanup base de données
    // ============================================================

    public void closeDatabase() {
        // Does nothing if the database never opened.
        if (database != null) database.close();
    }

    // ============================================================
    //  Menu contextuel rayon — helpers
    // ============================================================

    private String formatGroupingDistance(double km) {
        // Below 1 km whole metres, below 10 km one decimal, otherwise whole km. Examples: 0.1
        // gives "100 m", 2.5 gives "2.5 km", 12 gives "12 km".
        if (km < 1.0)  return Math.round(km * 1000) + " m";
        if (km < 10.0) return String.format(Locale.US, "%.1f km", km);
        return Math.round(km) + " km";
    }

    /**
     * Step size depends on the current value: 0.49 becomes 0.5, 0.5 becomes 0.6, 4.9 becomes 5.0,
     * 5.0 becomes 6.0, and 50 stays 50.
     */
    private double increaseGroupingDistance(double km) {
        // Paliers : 10 m sous 500 m, 100 m jusqu'à 5 km, puis 1 km (max 50 km)
        double next;
        if (km < 0.5) {
            next = km + 0.01;
        } else if (km < 5.0) {
            next = km + 0.1;
        } else {
            next = km + 1.0;
        }
        // round3 removes floating-point drift such as 0.1 + 0.01 = 0.11000000000000001 before the
        // value is stored and displayed.
        return Math.min(50.0, round3(next));
    }

    /**
     * The boundaries use <= so each step undoes the matching increase: 0.5 becomes 0.49, 5.0
     * becomes 4.9, 6.0 becomes 5.0; 0.01 would reach 0 and is clamped back to 0.01.
     */
    private double decreaseGroupingDistance(double km) {
        // Paliers symétriques à l'augmentation, minimum 10 m
        double next;
        if (km <= 0.5) {
            next = km - 0.01;
        } else if (km <= 5.0) {
            next = km - 0.1;
        } else {
            next = km - 1.0;
        }
        return Math.max(0.01, round3(next));
    }

    /**
     * Rounds to three decimals, which is one metre for a value in km.
     */
    private double round3(double km) {
        return Math.round(km * 1000) / 1000.0;
    }

    // ============================================================
    //  Menu contextuel rayon
    // ============================================================

    /**
     * Construit et affiche un ContextMenu JavaFX léger ancré sur la WebView,
     * à la position du clic droit. Le menu reste ouvert pendant la sélection du rayon.
     */
    private void showRadiusContextMenu(double lat, double lon, int screenX, int screenY) {
        // Without a database the search cannot run, so no circle or menu is shown.
        if (database == null) { setStatus("⚠ Base de données non disponible"); return; }

        // Fermer l'éventuel menu précédent
        if (radiusContextMenu != null) { radiusContextMenu.hide(); radiusContextMenu = null; }

        // Afficher le cercle persistant (disparaît seulement à la fermeture du menu)
        webEngine.executeScript(
            String.format(Locale.US, "showSearchCircle(%f, %f, %d);", lat, lon, searchRadiusKm));

        // ── Construction du menu ──────────────────────────────────────

        ContextMenu menu = new ContextMenu();
        // The menu shows a search circle on the map while it is open; each row below is a
        // CustomMenuItem with hideOnClick false so clicks inside it keep the menu open.
        menu.getStyleClass().add("radius-menu");

        // Titre avec bouton de fermeture
        Label titleLabel = new Label("📍 Recherche par rayon");
        titleLabel.getStyleClass().add("radius-menu-title");
        HBox.setHgrow(titleLabel, Priority.ALWAYS);

        // Closing through this button fires the menu's onHidden handler, which removes the circle.
        Button btnClose = new Button("✕");
        btnClose.getStyleClass().add("radius-close-btn");
        btnClose.setOnAction(e -> menu.hide());

        HBox titleBox = new HBox(titleLabel, btnClose);
        titleBox.setAlignment(Pos.CENTER_LEFT);
        titleBox.setPadding(new Insets(2, 6, 2, 4));
        titleBox.setPrefWidth(MENU_ROW_WIDTH);
        titleBox.setMaxWidth(Double.MAX_VALUE);

        // hideOnClick=false : un clic dans la ligne ne ferme pas le menu
        CustomMenuItem titleItem = new CustomMenuItem(titleBox, false);
        // Shares the header style with the other section titles.
        titleItem.getStyleClass().add("radius-menu-header");

        // Sélecteur de rayon  [−]  <N km>  [+]
        Label radiusLabel = new Label(searchRadiusKm + " km");
        // The label shows the persistent searchRadiusKm and is updated by the buttons.
        radiusLabel.getStyleClass().add("radius-value");
        radiusLabel.setPrefWidth(70);
        radiusLabel.setStyle("-fx-alignment: center;");

        Button btnMinus = new Button("−");
        Button btnPlus  = new Button("+");
        btnMinus.getStyleClass().add("radius-btn");
        btnPlus.getStyleClass().add("radius-btn");

        // Steps 1 km up to 10 km and 5 km above: 15 becomes 10, 10 becomes 9, and 1 stays 1. The
        // circle is redrawn at the new size around the same point.
        btnMinus.setOnAction(e -> {
            if (searchRadiusKm > 1) {
                searchRadiusKm = searchRadiusKm <= 10 ? searchRadiusKm - 1 : searchRadiusKm - 5;
                if (searchRadiusKm < 1) searchRadiusKm = 1;
                radiusLabel.setText(searchRadiusKm + " km");
                webEngine.executeScript(
                    String.format(Locale.US, "showSearchCircle(%f, %f, %d);", lat, lon, searchRadiusKm));
            }
        });
        // 9 becomes 10 and 10 becomes 15, capped at 500 km; the value lives in a field, so the
        // next menu opens with it.
        btnPlus.setOnAction(e -> {
            searchRadiusKm = searchRadiusKm < 10 ? searchRadiusKm + 1 : searchRadiusKm + 5;
            if (searchRadiusKm > 500) searchRadiusKm = 500;
            radiusLabel.setText(searchRadiusKm + " km");
            webEngine.executeScript(
                String.format(Locale.US, "showSearchCircle(%f, %f, %d);", lat, lon, searchRadiusKm));
        });

        // Minus, value and plus in one centred row, 4 px apart.
        HBox radiusBox = new HBox(4, btnMinus, radiusLabel, btnPlus);
        radiusBox.setAlignment(Pos.CENTER);
        radiusBox.setPadding(new Insets(4, 8, 4, 8));
        radiusBox.setPrefWidth(MENU_ROW_WIDTH);
        radiusBox.setMaxWidth(Double.MAX_VALUE);
        CustomMenuItem radiusItem = new CustomMenuItem(radiusBox, false);

        // Sélecteur de distance de regroupement visuel
        Label groupLabel = new Label("Regroupement des pins proches");
        groupLabel.getStyleClass().add("radius-menu-title");
        CustomMenuItem groupTitleItem = new CustomMenuItem(groupLabel, false);
        groupTitleItem.getStyleClass().add("radius-menu-header");

        // Shows the current grouping distance formatted by formatGroupingDistance.
        Label groupValueLabel = new Label(formatGroupingDistance(pinDedupThresholdKm));
        groupValueLabel.getStyleClass().add("radius-value");
        groupValueLabel.setPrefWidth(70);
        groupValueLabel.setStyle("-fx-alignment: center;");

        Button btnGroupMinus = new Button("−");
        Button btnGroupPlus  = new Button("+");
        btnGroupMinus.getStyleClass().add("radius-btn");
        btnGroupPlus.getStyleClass().add("radius-btn");

        // Changing the distance only affects pins placed from now on; existing pins are not
        // regrouped.
        btnGroupMinus.setOnAction(e -> {
            pinDedupThresholdKm = decreaseGroupingDistance(pinDedupThresholdKm);
            groupValueLabel.setText(formatGroupingDistance(pinDedupThresholdKm));
        });
        btnGroupPlus.setOnAction(e -> {
            pinDedupThresholdKm = increaseGroupingDistance(pinDedupThresholdKm);
            groupValueLabel.setText(formatGroupingDistance(pinDedupThresholdKm));
        });

        HBox groupBox = new HBox(4, btnGroupMinus, groupValueLabel, btnGroupPlus);
        groupBox.setAlignment(Pos.CENTER);
        groupBox.setPadding(new Insets(4, 8, 4, 8));
        groupBox.setPrefWidth(MENU_ROW_WIDTH);
        groupBox.setMaxWidth(Double.MAX_VALUE);
        CustomMenuItem groupItem = new CustomMenuItem(groupBox, false);

        // Filtre de plage de dates (optionnel)
        Label dateLabel = new Label("Période (optionnel)");
        dateLabel.getStyleClass().add("radius-menu-title");
        CustomMenuItem dateTitleItem = new CustomMenuItem(dateLabel, false);
        dateTitleItem.getStyleClass().add("radius-menu-header");

        // Both dates are optional; an empty picker leaves that side of the range open.
        DatePicker startDatePicker = new DatePicker();
        DatePicker endDatePicker   = new DatePicker();
        startDatePicker.setPromptText("Début");
        endDatePicker.setPromptText("Fin");
        startDatePicker.getStyleClass().add("radius-date-picker");
        endDatePicker.getStyleClass().add("radius-date-picker");
        startDatePicker.setPrefWidth(110);
        endDatePicker.setPrefWidth(110);

        HBox dateBox = new HBox(6, startDatePicker, endDatePicker);
        dateBox.setAlignment(Pos.CENTER);
        dateBox.setPadding(new Insets(4, 8, 4, 8));
        dateBox.setPrefWidth(MENU_ROW_WIDTH);
        dateBox.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(startDatePicker, Priority.ALWAYS);
        HBox.setHgrow(endDatePicker, Priority.ALWAYS);
        startDatePicker.setMaxWidth(Double.MAX_VALUE);
        endDatePicker.setMaxWidth(Double.MAX_VALUE);
        CustomMenuItem dateItem = new CustomMenuItem(dateBox, false);
        // The date row's action event is consumed.
        dateItem.setOnAction(e -> e.consume());

        // Bouton Afficher
        SeparatorMenuItem sep = new SeparatorMenuItem();

        // The button that starts the search.
        Button btnShow = new Button("🔍 Afficher les photos");
        btnShow.getStyleClass().add("radius-show-btn");
        btnShow.setPrefWidth(MENU_ROW_WIDTH);
        btnShow.setMaxWidth(Double.MAX_VALUE);
        // The menu is hidden first, which removes the circle and clears radiusContextMenu, then
        // the search starts with the menu's values.
        btnShow.setOnAction(e -> {
            menu.hide(); // ferme le menu et avec lui le cercle (géré par setOnHidden)
            // The start date becomes local midnight and the end date 23:59:59 of that day, both in
            // the system time zone, giving millisecond bounds; choosing the same day twice covers
            // that calendar day.
            Long startMs = startDatePicker.getValue() != null
                ? startDatePicker.getValue().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
                : null;
            Long endMs = endDatePicker.getValue() != null
                ? endDatePicker.getValue().atTime(23, 59, 59).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                : null;
            // Uses searchRadiusKm as it stands after the buttons, not the value when the menu
            // opened.
            searchInRadius(lat, lon, searchRadiusKm, startMs, endMs);
        });
        // Clicking the button row does not itself close the menu; the button's handler hides it.
        CustomMenuItem showItem = new CustomMenuItem(btnShow, false);
        showItem.getStyleClass().add("radius-show-item");

        // Item order sets the layout: title, radius, grouping, dates, separator, show button.
        menu.getItems().addAll(titleItem, radiusItem, groupTitleItem, groupItem, dateTitleItem, dateItem, sep, showItem);
        // Runs however the menu closes (close button, search, outside click or a newer
        // right-click), so the circle never outlives the menu.
        menu.setOnHidden(e -> {
            webEngine.executeScript("hideSearchCircle();");
            radiusContextMenu = null;
        });
        // Kept so the next right-click can close this menu first.
        radiusContextMenu = menu;

        // ── Affichage du menu en coordonnées écran ──
        menu.show(mapWebView, screenX, screenY);
    }

    // ============================================================
    //  Recherche par rayon
    // ============================================================

    /**
     * Interroge la base SQLite pour les photos dans un rayon de radiusKm km,
     * ajoute les nouvelles à l'affichage et génère les miniatures manquantes.
     * @param startEpochMs borne basse (null = pas de filtre)
     * @param endEpochMs   borne haute (null = pas de filtre)
     */
    private void searchInRadius(double lat, double lon, int radiusKm, Long startEpochMs, Long endEpochMs) {
        // The period text is built only when a bound is set; an open side prints as an ellipsis,
        // for example " entre 01/06/2023 et …".
        String periodMsg = "";
        if (startEpochMs != null || endEpochMs != null) {
            DateTimeFormatter fmt = DateTimeFormatter.ofPattern("dd/MM/yyyy");
            String startStr = startEpochMs != null
                ? Instant.ofEpochMilli(startEpochMs).atZone(ZoneId.systemDefault()).format(fmt) : "…";
            String endStr   = endEpochMs   != null
                ? Instant.ofEpochMilli(endEpochMs).atZone(ZoneId.systemDefault()).format(fmt)   : "…";
            periodMsg = " entre " + startStr + " et " + endStr;
        }
        // Each search takes a new generation; an older search still running stops at the next
        // checkpoint, and clearAll bumps it too.
        final int myGeneration = searchGeneration.incrementAndGet();
        setStatus("🔍 Recherche dans un rayon de " + radiusKm + " km" + periodMsg + "…");

        executor.submit(() -> {
            // Checked before the query, after it, after the file checks and again on the FX
            // thread, so a superseded search does as little work as possible.
            if (myGeneration != searchGeneration.get()) return;
            try {
                // The query runs on the pool thread.
                List<PhotoDatabase.PhotoDistance> results =
                        database.findWithinRadius(lat, lon, radiusKm, startEpochMs, endEpochMs);

                if (myGeneration != searchGeneration.get()) return;

                // Séparer les entrées valides des fichiers disparus du disque
                List<PhotoDatabase.PhotoDistance> existing = new ArrayList<>();
                List<String> missingPaths = new ArrayList<>();
                // Rows whose file no longer exists on disk are set aside and then deleted from the
                // database.
                for (PhotoDatabase.PhotoDistance pd : results) {
                    if (new File(pd.photo.getFilePath()).exists()) {
                        existing.add(pd);
                    } else {
                        missingPaths.add(pd.photo.getFilePath());
                    }
                }

                if (myGeneration != searchGeneration.get()) return;

                // Nettoyage en base des fichiers disparus
                if (!missingPaths.isEmpty()) database.deleteByPaths(missingPaths);
                // The count of deleted rows appears in both the empty-result and normal messages.
                final int deletedCount = missingPaths.size();

                Platform.runLater(() -> {
                    if (myGeneration != searchGeneration.get()) return;
                    // With nothing left to show, the status and a toast report the empty area,
                    // plus any cleanup.
                    if (existing.isEmpty()) {
                        String msg = "Aucune photo connue dans cette zone (rayon de " + radiusKm + " km)";
                        setStatus("🔍 " + msg + (deletedCount > 0 ? " — " + deletedCount + " nettoyée" + (deletedCount > 1 ? "s" : "") : ""));
                        showToast("📭 " + msg);
                        return;
                    }

                    int added = 0;
                    int duplicates = 0;
                    List<PhotoInfo> toLoadThumbs = new ArrayList<>();

                    // Photos already listed are skipped silently; they are counted afterwards as
                    // "already here".
                    for (PhotoDatabase.PhotoDistance pd : existing) {
                        if (importedPaths.contains(pd.photo.getFilePath())) continue;

                        // Contrôle doublon par contenu
                        String signature = contentSignature(pd.photo);
                        // Content duplicates are logged and counted but not listed, the same rule
                        // as in processFiles.
                        if (contentSignatures.containsKey(signature)) {
                            importedPaths.add(pd.photo.getFilePath());
                            String originalPath  = contentSignatures.get(signature);
                            String duplicatePath = pd.photo.getFilePath();
                            if (duplicateLogger != null) {
                                executor.submit(() -> duplicateLogger.log(originalPath, duplicatePath));
                            }
                            duplicates++;
                            continue;
                        }

                        // Same registration and backward insertion as in processFiles, keeping the
                        // list sorted by capture time with undated photos last.
                        importedPaths.add(pd.photo.getFilePath());
                        contentSignatures.put(signature, pd.photo.getFilePath());
                        PhotoInfo info = pd.photo;
                        photos.add(info);

                        // Réordonner par ordre chronologique
                        int idx = photos.size() - 1;
                        long key = info.getEpochMs() == 0 ? Long.MAX_VALUE : info.getEpochMs();
                        while (idx > 0) {
                            PhotoInfo prev = photos.get(idx - 1);
                            long prevKey = prev.getEpochMs() == 0 ? Long.MAX_VALUE : prev.getEpochMs();
                            if (prevKey <= key) break;
                            photos.set(idx, prev);
                            photos.set(idx - 1, info);
                            idx--;
                        }

                        // Grouping and the pin limit apply; every added photo also gets a
                        // thumbnail load, pinned or not.
                        pinPhotoIfNeeded(info, false);
                        toLoadThumbs.add(info);
                        added++;
                    }

                    // Derived views are refreshed once after the whole batch.
                    updateChronologicalLine();
                    updateCount();
                    updateDistance();
                    updateAltitudeChart();

                    // Whatever was neither added nor a duplicate was already listed. Example: 10
                    // found, 6 added, 1 duplicate gives 3 skipped and "🔍 6 photos (10 km) — 3 déjà
                    // là — 1 doublon ignoré".
                    int skipped = existing.size() - added - duplicates;
                    String msg = "🔍 " + added + " photo" + (added > 1 ? "s" : "") + " (" + radiusKm + " km)";
                    if (skipped > 0) msg += " — " + skipped + " déjà là";
                    if (duplicates > 0) msg += " — " + duplicates + " doublon" + (duplicates > 1 ? "s" : "") + " ignoré" + (duplicates > 1 ? "s" : "");
                    if (deletedCount > 0) msg += " — " + deletedCount + " nettoyée" + (deletedCount > 1 ? "s" : "");
                    setStatus(msg);

                    // Charger les miniatures depuis le cache SQLite ou les générer
                    for (PhotoInfo info : toLoadThumbs) {
                        // Thumbnails load in parallel after the list is shown; a newer search or a
                        // clear stops the ones not yet started.
                        executor.submit(() -> {
                            if (myGeneration != searchGeneration.get()) return;
                            String thumb = loadOrGenerateThumbnail(info);
                            if (thumb != null && !thumb.isEmpty()) {
                                // The PhotoInfo gets the thumbnail first, so the list cells see it
                                // when refreshed.
                                info.setBase64Thumbnail(thumb);
                                Platform.runLater(() -> {
                                    if (myGeneration != searchGeneration.get()) return;
                                    if (pinnedPhotos.contains(info)) { // ignorer si pin jamais posé ou supprimé
                                        webEngine.executeScript(String.format(Locale.US,
                                            "updateMarkerThumb(%f, %f, '%s');",
                                            info.getLatitude(), info.getLongitude(), thumb));
                                    }
                                    // The list is refreshed even when no marker was updated, so
                                    // the row can show the new thumbnail.
                                    photoListView.refresh();
                                });
                            }
                        });
                    }
                });

            } catch (SQLException e) {
                // A failure is reported only if this search is still the current one.
                if (myGeneration == searchGeneration.get()) {
                    Platform.runLater(() -> setStatus("⚠ Erreur de recherche : " + e.getMessage()));
                }
            }
        });
    }

    /**
     * Resets the list, the map and every tracking set, and cancels running imports and searches.
     */
    private void clearAll() {
        // Annuler tout import en cours (les prochains runLater deviendront des no-ops)
        importCancelled.set(true);
        // The generations (import and search) are advanced before the collections are cleared, so
        // no queued result can add a photo back after the reset.
        importGeneration.incrementAndGet();
        // Advancing searchGeneration also stops pending thumbnail loads from an earlier search.
        searchGeneration.incrementAndGet();

        photos.clear();

        pendingPhotos.clear();
        pinnedPhotos.clear();
        // Resetting the flag lets the pin-limit toast appear again after the map has been emptied.
        pinLimitReached = false;
        importedPaths.clear();
        contentSignatures.clear();

        // Markers exist only once the page is ready; before that the pending queue, cleared above,
        // held them.
        if (mapReady) {
            webEngine.executeScript("clearAllMarkers();");
        }

        // Restores the toolbar even if a batch was running, since its tasks will now exit without
        // reporting.
        setImportInProgress(false);
        updateCount();
        updateDistance();
        updateAltitudeChart();
        setStatus("Carte réinitialisée — glissez des photos JPG");
    }

    /**
     * Must run on the FX thread; pool tasks reach it through Platform.runLater.
     */
    private void setStatus(String message) {
        statusLabel.setText(message);
    }

    /**
     * Kept so a new toast can stop the previous sequence; otherwise the old fade-out could hide
     * the new message early.
     */
    private SequentialTransition toastSequence;

    /**
     * The label is made visible at opacity 0 and then fades in for 200 ms, stays for 3 s and fades
     * out for 400 ms, after which it is hidden and unmanaged again.
     */
    private void showToast(String message) {
        toastLabel.setText(message);
        if (toastSequence != null) toastSequence.stop();
        toastLabel.setVisible(true);
        toastLabel.setManaged(true);
        toastLabel.setOpacity(0);

        FadeTransition fadeIn  = new FadeTransition(Duration.millis(200), toastLabel);
        fadeIn.setToValue(1.0);
        PauseTransition pause  = new PauseTransition(Duration.seconds(3));
        FadeTransition fadeOut = new FadeTransition(Duration.millis(400), toastLabel);
        fadeOut.setToValue(0);
        fadeOut.setOnFinished(e -> {
            toastLabel.setVisible(false);
            toastLabel.setManaged(false);
        });
        toastSequence = new SequentialTransition(fadeIn, pause, fadeOut);
        toastSequence.play();
    }

    /**
     * Appends batch progress while the stop button is visible. Example: 12 listed, total 20 and 5
     * pending give "12 photos  (15/20 traitées)"; zero photos uses the plural, exactly one does
     * not.
     */
    private void updateCount() {
        int n = photos.size();
        boolean inProgress = stopButton.isVisible();
        String label = n + " photo" + (n != 1 ? "s" : "");
        if (inProgress) {
            int total   = importTotal.get();
            int pending = importPending.get();
            int filesDone = total - pending;
            label += "  (" + filesDone + "/" + total + " traitées)";
        }
        photoCountLabel.setText(label);
    }

    // ============================================================
    //  Distance haversine + cercle de regroupement visuel
    // ============================================================

    /** Distance haversine en km entre deux coordonnées GPS */
    private double haversineKm(double lat1, double lon1, double lat2, double lon2) {
        // Great-circle distance on a sphere of radius 6371 km; two points one degree of latitude
        // apart give about 111.2 km.
        final double R = 6371.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                 + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                 * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * R * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Vrai si candidate est à moins de pinDedupThresholdKm d'un pin déjà sur la carte */
    private boolean isNearAnyPinnedPhoto(PhotoInfo candidate) {
        // Linear scan over every pin; a distance exactly equal to the threshold counts as near.
        for (PhotoInfo pinned : pinnedPhotos) {
            if (haversineKm(pinned.getLatitude(), pinned.getLongitude(),
                            candidate.getLatitude(), candidate.getLongitude()) <= pinDedupThresholdKm) {
                return true;
            }
        }
        return false;
    }

    /** Définit la limite maximale de pins sur la carte. */
    public void setMaxPins(int maxPins) {
        // A new limit applies to later pins only; pins already placed stay.
        this.maxPins = maxPins;
    }

    /**
     * Makes the limit toast appear once per time the limit is reached, not once per rejected
     * photo.
     */
    private boolean pinLimitReached = false;

    /**
     * Ajoute un pin sur la carte si :
     *  - la photo n'est pas déjà épinglée ;
     *  - elle est assez éloignée d'un pin existant (sauf si force = true) ;
     *  - la limite de pins n'est pas atteinte.
     * Appelé depuis le thread FX.
     */
    private void pinPhotoIfNeeded(PhotoInfo photo, boolean force) {
        // Order matters: an existing pin returns first, then grouping (unless forced), then the
        // limit, so a photo hidden by grouping does not trigger the limit warning.
        if (pinnedPhotos.contains(photo))                              return;
        if (!force && isNearAnyPinnedPhoto(photo))                    return;
        if (pinnedPhotos.size() >= maxPins) {
            if (!pinLimitReached) {
                pinLimitReached = true;
                // The toast is deferred with runLater instead of shown while the caller is still
                // working.
                Platform.runLater(() -> showToast("⚠ Limite de " + maxPins + " pin" + (maxPins > 1 ? "s" : "") + " atteinte — nouvelles photos dans la liste uniquement"));
            }
            return;
        }
        // addPinToMap may only queue the pin, but the photo is still counted as pinned so the
        // queue is not filled twice.
        addPinToMap(photo);
        pinnedPhotos.add(photo);
        // The flag is cleared once a pin is added while under the limit.
        if (pinLimitReached && pinnedPhotos.size() < maxPins) {
            pinLimitReached = false; // réarmer une fois sous la limite
        }
    }

    /**
     * Appelé depuis JavaScript via le JSBridge.
     * Épingle toutes les photos de la liste encore invisibles sur la carte
     * à moins de pinDedupThresholdKm du point (lat, lon).
     */
    private void showNearbyPhotos(double lat, double lon) {
        // Pins every listed unpinned photo within the grouping distance of the point, ignoring
        // both grouping and the pin limit; the toast reports how many were revealed.
        int revealed = 0;
        for (PhotoInfo p : photos) {
            if (pinnedPhotos.contains(p)) continue;
            if (haversineKm(lat, lon, p.getLatitude(), p.getLongitude()) <= pinDedupThresholdKm) {
                addPinToMap(p);
                pinnedPhotos.add(p);
                revealed++;
            }
        }
        if (revealed > 0) {
            showToast("📍 " + revealed + " photo" + (revealed > 1 ? "s" : "") + " proche" + (revealed > 1 ? "s" : "") + " révélée" + (revealed > 1 ? "s" : ""));
        } else {
            showToast("Aucune photo masquée à proximité");
        }
    }

    // ============================================================
    //  Graphique d'altitudes
    // ============================================================

    private void updateAltitudeChart() {
        // At least two altitudes are needed for a meaningful scale; below that the chart box is
        // hidden and nothing is drawn.
        long countWithAlt = photos.stream().filter(p -> p.getAltitude() != null).count();
        if (countWithAlt < 2) {
            altitudeChartBox.setVisible(false);
            altitudeChartBox.setManaged(false);
            return;
        }

        altitudeChartBox.setVisible(true);
        altitudeChartBox.setManaged(true);

        // The width comes from the resize listener; the height is whatever the canvas was given.
        double canvasW = altitudeCanvas.getWidth();
        double canvasH = altitudeCanvas.getHeight();

        GraphicsContext gc = altitudeCanvas.getGraphicsContext2D();

        // getAsDouble cannot fail here because at least two photos have an altitude.
        double minAlt = photos.stream()
            .filter(p -> p.getAltitude() != null)
            .mapToDouble(PhotoInfo::getAltitude)
            .min().getAsDouble();
        double maxAlt = photos.stream()
            .filter(p -> p.getAltitude() != null)
            .mapToDouble(PhotoInfo::getAltitude)
            .max().getAsDouble();
        double range = maxAlt - minAlt;
        // A one-metre floor avoids dividing by zero when all altitudes are equal; then every
        // normalised value is 0 and each bar takes the 2 px minimum height.
        if (range < 1) range = 1;

        // The left padding leaves room for the Y-axis labels and the bottom padding keeps the
        // baseline off the edge.
        final double padLeft   = 36;
        final double padRight  = 6;
        final double padTop    = 4;
        final double padBottom = 18;
        final double chartW    = canvasW - padLeft - padRight;
        final double chartH    = canvasH - padTop  - padBottom;

        // The bar count includes photos without altitude, so bar i lines up with list row i.
        int n = photos.size();

        // Fond
        gc.setFill(Color.web("#0c0e14"));
        gc.fillRect(0, 0, canvasW, canvasH);

        // Grille horizontale (3 niveaux)
        gc.setStroke(Color.web("#1e2840"));
        gc.setLineWidth(1);
        // Three horizontal lines, at the top, middle and bottom of the chart area.
        for (int i = 0; i <= 2; i++) {
            double y = padTop + chartH * i / 2.0;
            gc.strokeLine(padLeft, y, padLeft + chartW, y);
        }

        // Labels axe Y
        gc.setFill(Color.web("#3a5070"));
        gc.setFont(Font.font("Monospaced", 9));
        // Labels give the maximum, the midpoint and the minimum, rounded to whole metres.
        gc.fillText(String.format("%.0f", maxAlt), 0, padTop + 8);
        gc.fillText(String.format("%.0f", (minAlt + maxAlt) / 2), 0, padTop + chartH / 2 + 4);
        gc.fillText(String.format("%.0f", minAlt), 0, padTop + chartH + 4);

        // Barres
        double barW = Math.max(1, chartW / n - 1);
        // Each photo gets a slot of chartW / n; the bar is one pixel narrower, at least 1 px.
        // Example: chartW 234 and n 10 give 23.4 px slots and 22.4 px bars; with many photos the 1
        // px bars overlap.
        for (int i = 0; i < n; i++) {
            Double alt = photos.get(i).getAltitude();
            double x = padLeft + i * (chartW / n);
            if (alt == null) {
                // Trait gris au pied du graphique pour les photos sans altitude
                gc.setStroke(Color.web("#3a4560"));
                gc.setLineWidth(1.5);
                gc.strokeLine(x, padTop + chartH - 2, x + barW, padTop + chartH - 2);
            } else {
                // Height scales between the lowest and highest altitude. Example: min 100, max 300
                // and altitude 250 give norm 0.75, so the bar fills three quarters of the chart
                // height.
                double norm = (alt - minAlt) / range;
                double barH = Math.max(2, norm * chartH);
                double y    = padTop + chartH - barH;
                // Dégradé bleu → cyan selon altitude
                // The colour goes from (0.05, 0.55, 0.75) at the lowest altitude to (0.15, 0.90,
                // 1.00) at the highest.
                Color barColor = Color.color(
                    0.05 + norm * 0.10,
                    0.55 + norm * 0.35,
                    0.75 + norm * 0.25
                );
                gc.setFill(barColor);
                gc.fillRect(x, y, barW, barH);
            }
        }

        // Marqueur de la photo sélectionnée
        PhotoInfo selected = photoListView.getSelectionModel().getSelectedItem();
        if (selected != null) {
            // indexOf finds the selected photo's slot; a selection no longer in the list draws no
            // outline.
            int selIdx = photos.indexOf(selected);
            if (selIdx >= 0) {
                double x = padLeft + selIdx * (chartW / n);
                gc.setStroke(Color.web("#ffffff", 0.7));
                gc.setLineWidth(1.5);
                // The outline spans the full chart height so it is visible even on a short bar.
                gc.strokeRect(x - 0.5, padTop, barW + 1, chartH);
            }
        }

        // Ligne de base
        gc.setStroke(Color.web("#2a3a5a"));
        gc.setLineWidth(1);
        gc.strokeLine(padLeft, padTop + chartH, padLeft + chartW, padTop + chartH);
    }

    private void updateDistance() {
        // With fewer than two photos there is no leg to measure, so a dash is shown.
        if (photos.size() < 2) {
            distanceLabel.setText("—");
            return;
        }
        double totalKm = 0;
        // Sums the great-circle legs between neighbours in list order, so the total follows
        // capture time.
        for (int i = 0; i < photos.size() - 1; i++) {
            PhotoInfo a = photos.get(i);
            PhotoInfo b = photos.get(i + 1);
            totalKm += haversineKm(a.getLatitude(), a.getLongitude(),
                                   b.getLatitude(), b.getLongitude());
        }
        // Below 1 km whole metres, below 1000 km one decimal, otherwise whole km with French digit
        // grouping. Examples: 0.4 gives "400 m", 12.34 gives "12.3 km".
        if (totalKm < 1.0) {
            distanceLabel.setText(String.format(Locale.US, "%.0f m", totalKm * 1000));
        } else if (totalKm < 1000) {
            distanceLabel.setText(String.format(Locale.US, "%.1f km", totalKm));
        } else {
            distanceLabel.setText(String.format(Locale.FRANCE, "%,.0f km", totalKm));
        }
    }

    /**
     * The extension test ignores case, and isFile rejects missing files and directories whose
     * names end in .jpg.
     */
    private boolean isJpegFile(File f) {
        String name = f.getName().toLowerCase();
        return f.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg"));
    }

    /**
     * Prepares text for a single-quoted JavaScript literal: null becomes empty, backslashes are
     * doubled first so the ones added for quotes are not doubled again, newlines become \n and
     * carriage returns are dropped; O'Brien becomes O\'Brien.
     */
    private String escapeJs(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\")
                .replace("'",  "\\'")
                .replace("\n", "\\n")
                .replace("\r", "");
    }
}
