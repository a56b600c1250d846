/*
 * Shows a modal window listing groups of duplicate photos from the database, one grid row per
 * group and up to three files per row, and deletes the files in whichever columns the user ticks.
 * show builds the window, then loadGroups queries the database on the executor and hands the
 * result to the FX thread, where buildRows creates the cells and starts one background thumbnail
 * load per photo. Column checkboxes are bound to shared boolean properties that drive both cell
 * highlighting and the delete button. deleteSelection asks for confirmation, deletes on the
 * executor, reports to the callback, clears the rows below the header and reloads.
 */
package com.elvavo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public class DuplicatesManagerDialog {

    /**
     * The value 3 is also written out as the three entries of colSelected and the three indexes
     * read in updateDeleteButton, so changing it means changing those too.
     */
    private static final int MAX_COLS = 3;
    private static final int THUMB_SIZE = 64;
    /**
     * Each grid column starts at this width, so with three columns the stage's minimum width comes
     * to 3 × 260 + 50 = 830 pixels.
     */
    private static final double COL_WIDTH = 260;

    private final PhotoDatabase database;
    private final ExecutorService executor;
    /**
     * Receives only the paths removed from both disk and database, and is invoked on the FX thread
     * after a deletion batch.
     */
    private final Consumer<List<String>> onFilesDeleted;

    private Stage stage;
    private GridPane grid;
    private Label statusLabel;
    private Button deleteBtn;

    // État de sélection par colonne
    private final CheckBox[] colHeaders = new CheckBox[MAX_COLS];
    /**
     * One property per column, shared by the header checkbox and by every cell in that column, so
     * ticking a header highlights the whole column and marks it for deletion.
     */
    private final SimpleBooleanProperty[] colSelected = {
            new SimpleBooleanProperty(false),
            new SimpleBooleanProperty(false),
            new SimpleBooleanProperty(false)
    };

    // Groupes de doublons chargés depuis la BDD (aucun tant que le chargement n'a pas abouti)
    private List<List<PhotoInfo>> groups = List.of();

    public DuplicatesManagerDialog(PhotoDatabase database, ExecutorService executor,
                                   Consumer<List<String>> onFilesDeleted) {
        this.database = database;
        this.executor = executor;
        this.onFilesDeleted = onFilesDeleted;
    }

    /**
     * Must run on the FX thread; each call builds a new stage and grid and starts a fresh load of
     * the groups.
     */
    public void show(Window owner) {
        stage = new Stage();
        // WINDOW_MODAL blocks input to the owner window only while this stage is open.
        stage.initModality(Modality.WINDOW_MODAL);
        stage.initOwner(owner);
        stage.setTitle("Gestionnaire de doublons");
        stage.setMinWidth(MAX_COLS * COL_WIDTH + 50);
        stage.setMinHeight(500);

        BorderPane root = new BorderPane();
        root.setStyle("-fx-background-color: #0f1117;");

        // ── Header ──────────────────────────────────────────────
        Label title = new Label("Fichiers en double détectés dans la base");
        title.setStyle("-fx-text-fill: #d0daf0; -fx-font-size: 14px; -fx-font-weight: bold;");

        HBox header = new HBox(title);
        header.setPadding(new Insets(14, 16, 10, 16));
        header.setStyle("-fx-background-color: #111827; -fx-border-color: #1e2333; -fx-border-width: 0 0 1 0;");
        root.setTop(header);

        // ── Grille principale ───────────────────────────────────
        grid = new GridPane();
        grid.setStyle("-fx-background-color: #0f1117;");
        grid.setHgap(0);
        grid.setVgap(0);

        for (int c = 0; c < MAX_COLS; c++) {
            ColumnConstraints cc = new ColumnConstraints(COL_WIDTH);
            cc.setHgrow(Priority.SOMETIMES);
            grid.getColumnConstraints().add(cc);
        }

        // Ligne d'en-têtes de colonnes (checkbox)
        buildColumnHeaders();

        ScrollPane scroll = new ScrollPane(grid);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color: #0f1117; -fx-border-color: transparent;");
        root.setCenter(scroll);

        // ── Barre du bas ────────────────────────────────────────
        statusLabel = new Label("Chargement des doublons…");
        statusLabel.setStyle("-fx-text-fill: #4a6080; -fx-font-size: 11px;");

        Button cancelBtn = new Button("Annuler");
        cancelBtn.setStyle("-fx-background-color: transparent; -fx-text-fill: #8a9bb5; " +
                "-fx-border-color: #2a3550; -fx-border-radius: 6; -fx-background-radius: 6; " +
                "-fx-padding: 6 16; -fx-cursor: hand;");
        cancelBtn.setOnAction(e -> stage.close());

        deleteBtn = new Button("🗑  Supprimer la sélection");
        deleteBtn.setStyle("-fx-background-color: #3a1a1a; -fx-text-fill: #ff6b6b; " +
                "-fx-font-weight: bold; -fx-border-color: #6a2a2a; -fx-border-radius: 6; " +
                "-fx-background-radius: 6; -fx-padding: 6 16; -fx-cursor: hand;");
        // Stays disabled until a column is ticked; the listeners registered below call
        // updateDeleteButton on every change of a column property.
        deleteBtn.setDisable(true);
        deleteBtn.setOnAction(e -> deleteSelection());

        HBox bottomBar = new HBox(10, statusLabel, new Region(), cancelBtn, deleteBtn);
        // The empty Region between the status label and the buttons takes the spare width, which
        // pushes both buttons to the right edge.
        HBox.setHgrow(bottomBar.getChildren().get(1), Priority.ALWAYS);
        bottomBar.setAlignment(Pos.CENTER_LEFT);
        bottomBar.setPadding(new Insets(10, 16, 10, 16));
        bottomBar.setStyle("-fx-background-color: #080a10; -fx-border-color: #1a2030; -fx-border-width: 1 0 0 0;");
        root.setBottom(bottomBar);

        // Réactivité du bouton supprimer
        for (var prop : colSelected) {
            prop.addListener((obs, o, n) -> updateDeleteButton());
        }

        Scene scene = new Scene(root, 850, 580);
        scene.getStylesheets().add(
                getClass().getResource("/com/elvavo/styles.css").toExternalForm());
        stage.setScene(scene);
        stage.show();

        // Charger les doublons en arrière-plan
        loadGroups("");
    }

    // --------------------------------------------------------
    // Construction de l'en-tête de colonnes
    // --------------------------------------------------------

    private void buildColumnHeaders() {
        for (int c = 0; c < MAX_COLS; c++) {
            final int col = c;
            CheckBox cb = new CheckBox("Colonne " + (c + 1));
            cb.setStyle("-fx-text-fill: #7ab8f5; -fx-font-size: 12px; -fx-font-weight: bold;");
            // Because the binding works both ways, clearing the checkbox after a deletion also
            // clears the column property, which fires the highlight listeners and disables the
            // delete button.
            cb.selectedProperty().bindBidirectional(colSelected[col]);
            colHeaders[col] = cb;

            StackPane cell = new StackPane(cb);
            cell.setAlignment(Pos.CENTER_LEFT);
            cell.setPadding(new Insets(8, 12, 8, 12));
            cell.setStyle("-fx-background-color: #111827; -fx-border-color: #1e2333; -fx-border-width: 0 0 1 0;");
            // Headers sit in grid row 0; after a deletion every node below that row is removed and
            // these are kept.
            grid.add(cell, c, 0);
        }
    }

    // --------------------------------------------------------
    // Chargement des groupes depuis la BDD
    // --------------------------------------------------------

    private void loadGroups(String deleteResult) {
        // The query runs on the executor; every touch of groups and of the UI goes back through
        // Platform.runLater, since JavaFX nodes must only change on the FX thread.
        // deleteResult : résultat de la suppression qui précède, gardé à la suite de l'état.
        executor.submit(() -> {
            try {
                // Runs on the executor thread; a SQLException here leaves groups unchanged and
                // only updates the status text.
                List<List<PhotoInfo>> loaded = database.findDuplicateGroups();
                Platform.runLater(() -> {
                    groups = loaded;
                    if (groups.isEmpty()) {
                        statusLabel.setText("Aucun doublon trouvé dans la base." + deleteResult);
                    } else {
                        // Each group keeps one file as the original, so it contributes its size
                        // minus one: groups of 3 and 2 files give 2 + 1 = 3, shown as "2 groupes •
                        // 3 fichiers en double".
                        int total = groups.stream().mapToInt(g -> g.size() - 1).sum();
                        statusLabel.setText(groups.size() + " groupe" + (groups.size() > 1 ? "s" : "")
                                + " • " + total + " fichier" + (total > 1 ? "s" : "") + " en double" + deleteResult);
                        // Rows are built only for a non-empty result; an empty result just changes
                        // the status text.
                        buildRows();
                    }
                });
            } catch (SQLException e) {
                Platform.runLater(() -> statusLabel.setText("Erreur : " + e.getMessage() + deleteResult));
            }
        });
    }

    // --------------------------------------------------------
    // Construction des lignes de doublons
    // --------------------------------------------------------

    private void buildRows() {
        // row 0 = en-têtes colonnes (déjà fait), lignes commencent à 1
        for (int r = 0; r < groups.size(); r++) {
            List<PhotoInfo> group = groups.get(r);
            int gridRow = r + 1; // offset header
            // The last group's cells get no bottom border, see buildCell.
            boolean lastRow = (r == groups.size() - 1);

            for (int c = 0; c < MAX_COLS; c++) {
                // A group shorter than three leaves null here, which buildCell turns into an empty
                // cell; files past the third in a group get no cell.
                PhotoInfo photo = c < group.size() ? group.get(c) : null;
                StackPane cell = buildCell(photo, c, r, lastRow);
                grid.add(cell, c, gridRow);
            }
        }

        // Charger les miniatures en tâche de fond après que les nœuds sont attachés
        // On les retrouve dans la grille par leur id
        for (int r = 0; r < groups.size(); r++) {
            // A thumbnail task is submitted for every photo, so the cells must already be in the
            // grid when the FX-thread callbacks search it by id.
            for (PhotoInfo photo : groups.get(r)) {
                loadThumb(photo);
            }
        }
    }

    private StackPane buildCell(PhotoInfo photo, int col, int groupRow, boolean lastRow) {
        StackPane outer = new StackPane();
        // The right border is drawn for columns 0 and 1 only, and the bottom border for every row
        // but the last; the cell in column 2 of the last group gets widths "0 0 0 0".
        String border = "-fx-border-color: #1e2333; -fx-border-width: 0 " +
                (col < MAX_COLS - 1 ? "1" : "0") + " " + (lastRow ? "0" : "1") + " 0;";
        outer.setStyle("-fx-background-color: #0c0e14; " + border);

        if (photo == null) {
            // colonne vide -> cellule vide
            return outer;
        }

        // Miniature — l'id sera utilisé pour la retrouver après injection
        ImageView thumb = new ImageView();
        thumb.setFitWidth(THUMB_SIZE);
        thumb.setFitHeight(THUMB_SIZE);
        thumb.setPreserveRatio(true);
        // The id is derived from the path, which lets loadThumb find this view later without
        // holding a reference to it.
        thumb.setId(thumbId(photo.getFilePath()));

        // Infos texte
        File f = new File(photo.getFilePath());

        Label pathLabel = new Label(photo.getFilePath());

        pathLabel.setWrapText(true);
        pathLabel.setMaxWidth(COL_WIDTH - THUMB_SIZE - 24);
        pathLabel.setStyle("-fx-text-fill: #d0daf0; -fx-font-size: 11px;");

        // File.length reads the size from disk at build time and gives 0 for a missing file, shown
        // as "0 o".
        long bytes = f.length();
        Label sizeLabel = new Label(formatSize(bytes));
        sizeLabel.setStyle("-fx-text-fill: #4fc3f7; -fx-font-size: 10px; -fx-font-family: monospace;");

        VBox info = new VBox(4, pathLabel, sizeLabel);
        info.setAlignment(Pos.CENTER_LEFT);

        HBox content = new HBox(10, thumb, info);
        content.setAlignment(Pos.CENTER_LEFT);
        content.setPadding(new Insets(10, 12, 10, 12));

        // Réagir au changement de sélection via la colonne
        // La cellule tient son écouteur ; la propriété partagée ne le tient que faiblement, donc les
        // cellules retirées au rechargement ne restent pas attachées.
        ChangeListener<Boolean> highlight = (obs, o, n) ->
                outer.setStyle("-fx-background-color: " + (n ? "#1a1a2e" : "#0c0e14") + "; " + border);
        outer.getProperties().put(ChangeListener.class, highlight);
        colSelected[col].addListener(new WeakChangeListener<>(highlight));

        outer.getChildren().add(content);
        return outer;
    }

    /** Identifiant stable pour retrouver l'ImageView d'une photo donnée. */
    private String thumbId(String filePath) {
        // Equal paths always give equal ids, so a rebuilt grid still matches thumbnails by path.
        return "thumb:" + filePath.hashCode();
    }

    private void loadThumb(PhotoInfo photo) {
        executor.submit(() -> {
            // Utiliser le cache de la base s'il existe, sinon générer et stocker
            String base64 = null;
            try {
                // Any exception from the cache lookup is ignored and treated like a cache miss.
                base64 = database.getCachedThumbnail(photo.getFilePath());
            } catch (Exception ignored) { }

            if (base64 == null || base64.isEmpty()) {
                // Générer depuis le fichier source
                File sourceFile = new File(photo.getFilePath());
                // generateThumbnail returns an empty string on failure, which the checks below
                // treat like having no thumbnail.
                base64 = ExifExtractor.generateThumbnail(sourceFile);
                if (base64 != null && !base64.isEmpty()) {
                    // Mettre en cache pour les prochaines fois
                    try { database.storeThumbnail(photo.getFilePath(), base64); } catch (Exception ignored) { }
                }
            }

            // With no thumbnail the view simply keeps no image.
            if (base64 == null || base64.isEmpty()) return;

            final String finalB64 = base64;
            Platform.runLater(() -> {
                // Retrouver l'ImageView dans la grille par son id
                String id = thumbId(photo.getFilePath());
                // L'id est comparé tel quel : le sélecteur CSS de lookupAll ne lit pas les « : » échappés.
                grid.lookupAll("ImageView").forEach(node -> {
                    // Every ImageView in the grid is checked, so if the rows were rebuilt in the
                    // meantime the image lands in whichever current view carries the same id, or
                    // nowhere.
                    if (node instanceof ImageView iv && id.equals(iv.getId())) {
                        try {
                            byte[] bytes = Base64.getDecoder().decode(finalB64);
                            // Decoding and image errors are swallowed, so a bad cached value just
                            // leaves the cell blank.
                            iv.setImage(new Image(new ByteArrayInputStream(bytes)));
                        } catch (Exception ignored) { }
                    }
                });
            });
        });
    }

    // --------------------------------------------------------
    // Suppression
    // --------------------------------------------------------

    private void updateDeleteButton() {
        // Reads the three column properties directly; true as soon as any column is ticked.
        boolean any = colSelected[0].get() || colSelected[1].get() || colSelected[2].get();
        deleteBtn.setDisable(!any);
    }

    private void deleteSelection() {
        // Collecter les photos sélectionnées dans toutes les colonnes cochées
        List<String> toDeletePaths = new ArrayList<>();
        for (List<PhotoInfo> group : groups) {
            // Columns beyond a group's size are skipped, so ticking column 3 adds nothing for
            // groups of two files.
            for (int c = 0; c < MAX_COLS && c < group.size(); c++) {
                if (colSelected[c].get()) {
                    // Paths come from the groups held in memory, that is from the last successful
                    // load.
                    toDeletePaths.add(group.get(c).getFilePath());
                }
            }
        }
        // With nothing collected, for example only column 3 ticked while every group has two
        // files, no confirmation appears.
        if (toDeletePaths.isEmpty()) return;

        // Confirmation
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.initOwner(stage);
        confirm.setTitle("Confirmer la suppression");
        confirm.setHeaderText(toDeletePaths.size() + " fichier" +
                (toDeletePaths.size() > 1 ? "s" : "") +
                " seront définitivement supprimés du disque.");
        confirm.setContentText("Cette action est irréversible.");
        confirm.getDialogPane().setStyle("-fx-background-color: #111827;");
        confirm.getDialogPane().lookup(".content").setStyle("-fx-text-fill: #d0daf0;");

        Optional<ButtonType> result = confirm.showAndWait();
        // Closing the dialog yields an empty result and Cancel yields another button; both end
        // here without deleting anything.
        if (result.isEmpty() || result.get() != ButtonType.OK) return;

        statusLabel.setText("Suppression en cours…");
        // The button stays disabled during the background deletion, and the checkbox reset that
        // follows keeps it disabled.
        deleteBtn.setDisable(true);

        executor.submit(() -> {
            List<String> failed = new ArrayList<>();
            List<String> deleted = new ArrayList<>();

            for (String path : toDeletePaths) {
                File f = new File(path);
                try {
                    // A file that no longer exists skips the delete call and goes to the else
                    // branch, so its database row is still removed and it counts as deleted.
                    if (f.exists() && !f.delete()) {
                        failed.add(path);
                    } else {
                        // Supprimer de la BDD
                        database.deleteByPath(path);
                        deleted.add(path);
                    }
                } catch (Exception e) {
                    failed.add(path);
                }
            }

            Platform.runLater(() -> {
                if (!deleted.isEmpty()) {
                    // Called only when at least one path was deleted.
                    onFilesDeleted.accept(deleted);
                }
                if (failed.isEmpty()) {
                    statusLabel.setText("✓ " + deleted.size() + " fichier" +
                            (deleted.size() > 1 ? "s" : "") + " supprimé" +
                            (deleted.size() > 1 ? "s" : "") + ".");
                } else {
                    statusLabel.setText("⚠ " + deleted.size() + " supprimé" +
                            (deleted.size() > 1 ? "s" : "") + ", " +
                            failed.size() + " échec.");
                }
                // Reset sélections et recharger
                for (CheckBox cb : colHeaders) cb.setSelected(false);
                // Removes all group cells but keeps the header checkboxes in row 0, so buildRows
                // can fill rows from 1 again.
                grid.getChildren().removeIf(n -> {
                    Integer ri = GridPane.getRowIndex(n);
                    return ri != null && ri > 0;
                });
                // The current status is appended to the reloaded status, e.g. "1 groupe • 1
                // fichier en double — ✓ 2 fichiers supprimés.".
                loadGroups(" — " + statusLabel.getText());
            });
        });
    }

    // --------------------------------------------------------
    // Utilitaire
    // --------------------------------------------------------

    private static String formatSize(long bytes) {
        // Units switch at 1024: 1536 bytes gives "1.5 Ko" and 3145728 gives "3.00 Mo", with the
        // decimal separator of the default locale.
        if (bytes < 1024) return bytes + " o";
        if (bytes < 1024 * 1024) return String.format("%.1f Ko", bytes / 1024.0);
        return String.format("%.2f Mo", bytes / (1024.0 * 1024));
    }
}
