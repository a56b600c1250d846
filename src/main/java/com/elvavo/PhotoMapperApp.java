package com.elvavo;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * Application principale PhotoMapper.
 * Point d'entrée de l'application JavaFX qui charge l'interface utilisateur
 * et initialise la fenêtre principale.
 */
public class PhotoMapperApp extends Application {

    /**
     * Initialise et affiche la fenêtre principale de l'application.
     * Charge l'interface FXML, configure la scène et initialise les composants.
     * Parse les arguments pour configurer la limite de marqueurs sur la carte.
     *
     * @param primaryStage la fenêtre principale créée par JavaFX
     * @throws Exception si le chargement du FXML échoue
     */
    @Override
    public void start(Stage primaryStage) throws Exception {
        // Charge l'interface utilisateur depuis le fichier FXML
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/elvavo/MainView.fxml"));
        Parent root = loader.load();

        // Configure la scène avec les dimensions et le style
        Scene scene = new Scene(root, 1280, 800);
        scene.getStylesheets().add(
            getClass().getResource("/com/elvavo/styles.css").toExternalForm()
        );

        // Configure la fenêtre
        primaryStage.setTitle("PhotoMapper");
        // Each icon file must exist; getResourceAsStream returns null for a missing file and the
        // Image constructor then throws.
        for (int size : new int[]{16, 32, 48, 64, 128, 256}) {
            primaryStage.getIcons().add(new Image(
                    getClass().getResourceAsStream("/com/elvavo/icons/icon_" + size + ".png")
            ));
        }
        primaryStage.setScene(scene);
        primaryStage.setMinWidth(800);
        primaryStage.setMinHeight(600);
        primaryStage.show();

        // Récupère le contrôleur et initialise les composants
        MainController controller = loader.getController();
        controller.initializeDragDrop(scene);
        controller.initializeResizeHandler(primaryStage);

        // Lit la limite de marqueurs depuis les arguments ou propriétés système.
        // Propriété système : -Dmax.pins=50   ou   Arguments du programme : --max-pins=50
        int maxPins = 100;
        try {
            String sysProp = System.getProperty("max.pins");
            if (sysProp != null) {
                // The system property takes priority; the program arguments are only scanned when
                // it is absent.
                maxPins = Integer.parseInt(sysProp.trim());
            } else {
                for (String arg : getParameters().getRaw()) {
                    if (arg.startsWith("--max-pins=")) {
                        maxPins = Integer.parseInt(arg.substring("--max-pins=".length()).trim());
                        break;
                    }
                }
            }
        } catch (NumberFormatException ignored) {}
        // Zero or negative values are raised to 1.
        controller.setMaxPins(Math.max(1, maxPins));

        // Gestion de la fermeture : shutdown propre
        primaryStage.setOnCloseRequest(e -> {
            // The executor is stopped before the database closes so background tasks do not use a
            // closed connection.
            controller.shutdownExecutor();
            controller.closeDatabase();
            Platform.exit();
            // System.exit also ends any threads that are not daemon threads and would otherwise
            // keep the JVM alive after Platform.exit.
            System.exit(0);
        });
    }

    /**
     * Méthode principale de lancement de l'application.
     *
     * @param args arguments de la ligne de commande
     */
    public static void main(String[] args) {
        launch(args);
    }
}
