/*
 * Drives the duplicates manager window, opened by the main window's button, against the
 * application's own database in the temporary home. The test checks the empty state first. It then
 * imports the same photo from two folders, ticks one column, confirms the modal deletion, and
 * checks the disk, the database, the main list and the status. The helpers find the dialog by
 * title and read its bottom bar by child position, so they rely on that bar's layout order.
 */
package com.elvavo;

import static com.elvavo.FxApp.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Le gestionnaire de doublons, ouvert par le bouton « Doublons » sur la vraie base. */
class DuplicatesManagerTest {

    @BeforeAll
    static void start() throws Exception {
        launch();
    }

    /** Ouvre le gestionnaire et rend sa fenêtre. */
    static Stage openManager() throws Exception {
        // The window is not returned by any call, so it is looked up by its title among the
        // showing windows.
        fx(() -> { ((Button) node("duplicatesButton")).fire(); return null; });
        return waitFor(() -> (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && "Gestionnaire de doublons".equals(s.getTitle()) && s.isShowing())
                .findFirst().orElse(null));
    }

    static HBox bottomBar(Stage dialog) {
        // In the bottom bar, child 0 is the status label and child 3 is the delete button.
        return (HBox) ((BorderPane) dialog.getScene().getRoot()).getBottom();
    }

    static String status(Stage dialog) {
        return ((Label) bottomBar(dialog).getChildren().get(0)).getText();
    }

    @Test
    void listsCopiesWithThumbnailsAndDeletesTickedColumnAfterConfirmation() throws Exception {
        Stage none = openManager();
        waitFor(() -> status(none).startsWith("Aucun doublon"));
        // Closing this first window matters: openManager later needs a showing window, and this
        // one would match first.
        fx(() -> { none.close(); return null; });

        File original = TestPhotos.photo(home.resolve("a"), "double.jpg", 45.19, 5.72, null, "2024:01:05 10:00:00");
        // The copy holds the same bytes under a different path, which forms one duplicate group.
        File copy = Files.copy(original.toPath(), Files.createDirectories(home.resolve("b")).resolve("double.jpg")).toFile();
        // Each file is imported alone and the test waits for it to finish, so the two imports
        // never overlap.
        for (File f : new File[]{original, copy}) {
            hand("processFiles", List.class, List.of(f));
            waitFor(() -> !node("stopButton").isVisible());
        }

        Stage dialog = openManager();
        waitFor(() -> status(dialog).equals("1 groupe • 1 fichier en double"));
        GridPane grid = fx(() -> (GridPane) ((ScrollPane) ((BorderPane) dialog.getScene().getRoot()).getCenter()).getContent());
        // Thumbnails load after the window opens, so the test waits until two ImageViews hold an
        // image.
        waitFor(() -> grid.lookupAll("ImageView").stream().filter(n -> ((ImageView) n).getImage() != null).count() == 2);
        assertTrue(fx(() -> grid.lookupAll("Label").stream()
                .anyMatch(n -> ((Label) n).getText().equals(copy.getAbsolutePath()))));
        // The size label uses French byte units, with either a dot or a comma as the decimal
        // separator.
        assertTrue(fx(() -> grid.lookupAll("Label").stream().anyMatch(n -> ((Label) n).getText().matches("[0-9.,]+ (o|Ko|Mo)"))));

        Button delete = fx(() -> (Button) bottomBar(dialog).getChildren().get(3));
        assertTrue(fx(delete::isDisabled));
        // The first check box is the original's column: the final checks expect the original
        // deleted and the copy kept.
        fx(() -> { ((CheckBox) grid.lookup(".check-box")).setSelected(true); return null; });
        assertFalse(fx(delete::isDisabled));
        // La confirmation est modale : le clic part sans attendre, puis l'utilisateur répond « OK ».
        Platform.runLater(delete::fire);
        // The confirmation is found as any showing window whose root is a DialogPane.
        DialogPane confirm = waitFor(() -> Window.getWindows().stream()
                .filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null));
        fx(() -> { ((Button) confirm.lookupButton(ButtonType.OK)).fire(); return null; });

        waitFor(() -> status(dialog).startsWith("Aucun doublon"));
        assertFalse(original.exists());
        assertTrue(copy.exists());
        // The deleted file's row leaves the database through a second connection, while the copy's
        // row stays.
        database(db -> {
            assertFalse(db.existsByPath(original.getAbsolutePath()));
            assertTrue(db.existsByPath(copy.getAbsolutePath()));
            return null;
        });
        // The main list is empty afterwards and the status reports one deleted file.
        assertTrue(fx(() -> ((javafx.scene.control.ListView<?>) node("photoListView")).getItems().isEmpty()));
        assertEquals("🗑 1 fichier supprimé du disque", fx(() -> ((Label) node("statusLabel")).getText()));
    }
}
