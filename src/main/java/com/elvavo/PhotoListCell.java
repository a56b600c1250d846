package com.elvavo;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Locale;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Cellule personnalisée pour la galerie de photos.
 * Chaque cellule affiche une miniature, le nom du fichier, ses coordonnées GPS
 * et la date de prise de vue si disponible.
 */
public class PhotoListCell extends ListCell<PhotoInfo> {
    
    /** Conteneur principal de la cellule */
    private final HBox container = new HBox(10);
    
    /** Vue de l'image miniature */
    private final ImageView thumbnail = new ImageView();
    
    /** Conteneur vertical pour le texte */
    private final VBox textBox = new VBox(3);
    
    /** Label du nom du fichier */
    private final Label nameLabel = new Label();
    
    /** Label des coordonnées GPS */
    private final Label coordsLabel = new Label();

    /** Label de la date de prise de vue */
    private final Label dateLabel = new Label();

    /**
     * Crée une nouvelle cellule de photo.
     * Initialise la structure de la cellule avec la miniature et le texte.
     */
    public PhotoListCell() {
        // Configure la miniature
        thumbnail.setFitWidth(48);
        // Both sides are fitted to 48 with the ratio preserved, so the image fits inside a 48×48
        // box.
        thumbnail.setFitHeight(48);
        thumbnail.setPreserveRatio(true);
        thumbnail.setStyle("-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.4), 4, 0, 0, 1);");

        // Configure les labels
        nameLabel.getStyleClass().add("photo-name");
        coordsLabel.getStyleClass().add("photo-coords");
        dateLabel.getStyleClass().add("photo-date");

        // Dispose les éléments de texte
        textBox.getChildren().addAll(nameLabel, coordsLabel, dateLabel);
        textBox.setPadding(new Insets(2, 0, 0, 0));

        // Dispose le conteneur principal
        container.getChildren().addAll(thumbnail, textBox);
        container.setPadding(new Insets(6, 8, 6, 8));
        container.setAlignment(Pos.CENTER_LEFT);
    }

    /**
     * Met à jour l'affichage de la cellule avec les données d'une photo.
     *
     * @param item  les informations de la photo à afficher
     * @param empty true si la cellule est vide
     */
    @Override
    protected void updateItem(PhotoInfo item, boolean empty) {
        super.updateItem(item, empty);
        
        // Cells are reused, so the graphic must be cleared for empty rows or an old photo would
        // stay visible.
        if (empty || item == null) {
            setGraphic(null);
        } else {
            // Met à jour le nom du fichier
            nameLabel.setText(item.getFileName());
            
            // Met à jour les coordonnées GPS
            String coords = String.format(Locale.US, "%.5f°, %.5f°",
                item.getLatitude(), item.getLongitude());
            
            if (item.getAltitude() != null) {
                coords += String.format(Locale.US, "  ⛰ %.0f m", item.getAltitude());
            }
            coordsLabel.setText(coords);

            // Met à jour la date de prise de vue
            dateLabel.setText(item.getDateTime());

            // Charge et affiche la miniature si disponible
            if (!item.getBase64Thumbnail().isEmpty()) {
                // A corrupt Base64 string or image is shown as no thumbnail rather than breaking
                // the list rendering.
                try {
                    byte[] imgBytes = Base64.getDecoder().decode(item.getBase64Thumbnail());
                    Image img = new Image(new ByteArrayInputStream(imgBytes));
                    thumbnail.setImage(img);
                } catch (Exception ignored) {
                    thumbnail.setImage(null);
                }
            } else {
                // The image is reset explicitly so a reused cell does not show the previous
                // photo's thumbnail.
                thumbnail.setImage(null);
            }

            setGraphic(container);
        }
    }
}
