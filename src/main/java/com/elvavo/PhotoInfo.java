package com.elvavo;

/**
 * Représente une photo avec ses métadonnées GPS.
 * Cette classe est un modèle de données utilisé pour stocker les informations
 * d'une photo incluant ses coordonnées, sa miniature et sa date.
 */
public class PhotoInfo {
    
    /** Nom du fichier photo (sans le chemin) */
    private final String fileName;
    
    /** Chemin absolu du fichier photo */
    private final String filePath;
    
    /** Latitude en degrés décimaux */
    private final double latitude;
    
    /** Longitude en degrés décimaux */
    private final double longitude;
    
    /** Altitude en mètres (peut être null si non disponible) */
    private final Double altitude;
    
    /** Miniature de la photo encodée en Base64 */
    private String base64Thumbnail;
    
    /** Date et heure de prise de vue, ou vide si non disponible */
    private final String dateTime;
    
    /**
     * Timestamp de la date EXIF en millisecondes.
     * 0 si la photo ne contient pas de date EXIF.
     */
    private final long epochMs;

    /**
     * Crée une nouvelle instance de PhotoInfo.
     *
     * @param fileName        le nom du fichier photo
     * @param filePath        le chemin absolu du fichier photo
     * @param latitude        la latitude en degrés décimaux
     * @param longitude       la longitude en degrés décimaux
     * @param altitude        l'altitude en mètres (null si non disponible)
     * @param base64Thumbnail la miniature encodée en Base64
     * @param dateTime        la date/heure EXIF brute (chaîne vide si absente)
     * @param epochMs         la date en epoch millis (0 = non disponible)
     */
    public PhotoInfo(String fileName, String filePath, double latitude, double longitude,
                     Double altitude, String base64Thumbnail, String dateTime, long epochMs) {
        this.fileName        = fileName;
        this.filePath        = filePath;
        this.latitude        = latitude;
        this.longitude       = longitude;
        this.altitude        = altitude;
        // The thumbnail is the only mutable field, filled in after loading because rows from the
        // database carry "" here.
        this.base64Thumbnail = base64Thumbnail;
        this.dateTime        = dateTime;
        this.epochMs         = epochMs;
    }

    /**
     * Obtient le nom du fichier photo.
     *
     * @return le nom du fichier
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Obtient le chemin absolu du fichier photo.
     *
     * @return le chemin du fichier
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * Obtient la latitude en degrés décimaux.
     *
     * @return la latitude
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Obtient la longitude en degrés décimaux.
     *
     * @return la longitude
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Obtient l'altitude en mètres.
     *
     * @return l'altitude (null si non disponible)
     */
    public Double getAltitude() {
        return altitude;
    }

    /**
     * Obtient la miniature encodée en Base64.
     *
     * @return la miniature en Base64
     */
    public String getBase64Thumbnail() {
        return base64Thumbnail;
    }

    /**
     * Définit la miniature encodée en Base64.
     *
     * @param thumb la miniature encodée en Base64
     */
    public void setBase64Thumbnail(String thumb) {
        // A null value here would make the list cell's isEmpty() check throw, so callers pass ""
        // for no thumbnail.
        this.base64Thumbnail = thumb;
    }

    /**
     * Obtient la date et heure de prise de vue.
     *
     * @return la date/heure ou chaîne vide
     */
    public String getDateTime() {
        return dateTime;
    }

    /**
     * Retourne le timestamp de la date EXIF en millisecondes.
     *
     * @return epoch ms, ou 0 si la photo n'a pas de date EXIF
     */
    public long getEpochMs() {
        return epochMs;
    }

    /**
     * Deux instances sont égales si elles pointent vers le même chemin de fichier,
     * quelle que soit la miniature chargée.
     * La cohérence égalité/hachage respecte le contrat de {@link Object#hashCode}.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PhotoInfo)) return false;
        // Two instances with a null path are never equal, except an instance compared with itself.
        return filePath != null && filePath.equals(((PhotoInfo) o).filePath);
    }

    /** Hash basé uniquement sur le chemin, cohérent avec {@link #equals}. */
    @Override
    public int hashCode() {
        // Only filePath feeds the hash, so changing the thumbnail leaves the object's place in
        // hash-based collections unchanged.
        return filePath != null ? filePath.hashCode() : 0;
    }
}
