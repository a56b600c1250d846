package com.elvavo;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Couche d'accès à la base de données SQLite pour PhotoMapper.
 *
 * Schéma :
 *   photos        — métadonnées principales (colonnes orientées lecture)
 *   photos_rtree  — index spatial R*-tree pour les requêtes par rayon
 *   thumbnails    — cache des miniatures JPEG en BLOB
 *
 * Performances clés :
 *   • PRAGMA journal_mode = WAL    → lectures concurrentes sans bloquer
 *   • PRAGMA synchronous = NORMAL  → durabilité / vitesse compromis
 *   • PreparedStatements mis en cache à vie → zéro re-compilation SQL
 *   • INSERT OR IGNORE + UNIQUE sur file_path → déduplication atomique
 *   • epoch_ms = 0 pour les entrées sans date EXIF
 */
public class PhotoDatabase {

    /** Connexion JDBC unique, partagée pour toute la durée de vie de l'objet. */
    private final Connection connection;

    // ── Instructions pré-compilées (une par sémantique, réutilisées à chaque appel) ──
    /** Test d'existence rapide par chemin de fichier. */
    private PreparedStatement psExistsByPath;

    /** Insertion principale dans la table {@code photos} avec tous les champs. */
    private PreparedStatement psInsert;

    /** Insertion dans l'index spatial R*-tree {@code photos_rtree}. */
    private PreparedStatement psInsertRtree;

    /** Recherche spatiale via jointure R*-tree + table photos. */
    private PreparedStatement psSpatialSearch;

    /** Lecture du JPEG de miniature stocké en BLOB dans la table {@code thumbnails}. */
    private PreparedStatement psGetThumb;

    /** Insertion ou remplacement d'une miniature dans la table {@code thumbnails}. */
    private PreparedStatement psUpsertThumb;

    /**
     * Ouvre (ou crée) la base SQLite au chemin {@code dbFile},
     * applique les PRAGMAs de performance, crée le schéma et prépare
     * toutes les instructions SQL.
     *
     * @param dbFile fichier {@code .db} — créé automatiquement s'il n'existe pas
     * @throws SQLException si la connexion ou la création du schéma échoue
     */
    public PhotoDatabase(File dbFile) throws SQLException {
        // The connection is never closed on a failure in the later setup steps, so a thrown
        // SQLException from here on leaves it open until close() runs.
        this.connection = DriverManager.getConnection(
                "jdbc:sqlite:" + dbFile.getAbsolutePath());
        pragmaOptimize();
        createSchema();
        prepareStatements();
    }

    // ── Initialisation ───────────────────────────────────────────────────────

    /**
     * Applique les PRAGMAs SQLite nécessaires aux performances :
     * <ul>
     *   <li>WAL : les lectures et écritures ne bloquent pas mutuellement</li>
     *   <li>synchronous NORMAL : vérification réduite du disque, plus rapide</li>
     *   <li>cache_size -8000 : ~8 Mo de cache de pages en mémoire</li>
     *   <li>temp_store MEMORY : les tables temporaires restent en RAM</li>
     *   <li>foreign_keys ON : contraintes référentielles actives</li>
     * </ul>
     */
    private void pragmaOptimize() throws SQLException {
        try (Statement st = connection.createStatement()) {
            // journal_mode = WAL persists in the database file, so later openings keep it even
            // without this call.
            st.execute("PRAGMA journal_mode = WAL");
            st.execute("PRAGMA synchronous = NORMAL");
            // A negative cache_size is read by SQLite as kibibytes rather than pages, so -8000 is
            // about 8 MB whatever the page size.
            st.execute("PRAGMA cache_size = -8000");
            st.execute("PRAGMA temp_store = MEMORY");
            st.execute("PRAGMA foreign_keys = ON");
        }
    }

    /**
     * Crée les tables et index s'ils n'existent pas encore.
     * Opérations idempotentes : peut être appelée à chaque démarrage.
     *
     * <p>Tables créées :</p>
     * <ul>
     *   <li>{@code photos} : métadonnées GPS, date, chemin</li>
     *   <li>{@code photos_rtree} : index R*-tree sur (latitude, longitude)</li>
     *   <li>{@code idx_photos_filepath} : index B-tree pour la recherche rapide par chemin</li>
     *   <li>{@code thumbnails} : miniature JPEG stockée en BLOB par chemin de fichier</li>
     * </ul>
     */
    private void createSchema() throws SQLException {
        try (Statement st = connection.createStatement()) {

            // Table principale
            st.execute("""
                    CREATE TABLE IF NOT EXISTS photos (
                        id          INTEGER PRIMARY KEY AUTOINCREMENT,
                        file_name   TEXT    NOT NULL,
                        file_path   TEXT    NOT NULL UNIQUE,
                        latitude    REAL    NOT NULL,
                        longitude   REAL    NOT NULL,
                        lat_rad     REAL    NOT NULL,
                        lon_rad     REAL    NOT NULL,
                        altitude    REAL,
                        date_time   TEXT,
                        epoch_ms    INTEGER NOT NULL DEFAULT 0,
                        imported_at INTEGER NOT NULL
                    )
                    """);

            // Index spatial R*-tree SQLite
            st.execute("""
                    CREATE VIRTUAL TABLE IF NOT EXISTS photos_rtree USING rtree(
                        id,
                        min_lat, max_lat,
                        min_lon, max_lon
                    )
                    """);

            // Index standard pour la recherche rapide sur file_path
            st.execute("CREATE INDEX IF NOT EXISTS idx_photos_filepath ON photos(file_path)");

            // Table de cache des miniatures (BLOB JPEG)
            st.execute("""
                    CREATE TABLE IF NOT EXISTS thumbnails (
                        file_path  TEXT    NOT NULL PRIMARY KEY,
                        thumb_jpeg BLOB    NOT NULL,
                        created_at INTEGER NOT NULL
                    )
                    """);
        }
    }

    /**
     * Compile et assigne toutes les instructions préparées à leurs champs.
     * Préparé une seule fois, réutilisé à chaque appel pour éviter le surcoût
     * de compilation SQL.
     */
    private void prepareStatements() throws SQLException {
        // These statements are shared by every caller, which is why each public method that binds
        // them is synchronized on this object.
        psExistsByPath = connection.prepareStatement(
                "SELECT 1 FROM photos WHERE file_path = ? LIMIT 1");

        psInsert = connection.prepareStatement("""
                    INSERT OR IGNORE INTO photos
                        (file_name, file_path, latitude, longitude, lat_rad, lon_rad,
                         altitude, date_time, epoch_ms, imported_at)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """, Statement.RETURN_GENERATED_KEYS);

        // OR REPLACE lets a rebuilt or reused id overwrite a stale R*-tree row instead of failing
        // on the primary key.
        psInsertRtree = connection.prepareStatement(
                "INSERT OR REPLACE INTO photos_rtree (id, min_lat, max_lat, min_lon, max_lon) VALUES (?,?,?,?,?)");

        psSpatialSearch = connection.prepareStatement("""
                    SELECT p.* FROM photos_rtree r
                    JOIN photos p ON p.id = r.id
                    WHERE r.min_lat >= ? AND r.max_lat <= ?
                      AND r.min_lon >= ? AND r.max_lon <= ?
                """);

        psGetThumb = connection.prepareStatement(
                "SELECT thumb_jpeg FROM thumbnails WHERE file_path = ? LIMIT 1");

        psUpsertThumb = connection.prepareStatement(
                "INSERT OR REPLACE INTO thumbnails (file_path, thumb_jpeg, created_at) VALUES (?, ?, ?)");
    }

    // ── Cache de miniatures BLOB ─────────────────────────────────────────────

    /**
     * Récupère la miniature JPEG en Base64 si elle est en cache.
     *
     * @param filePath chemin absolu de la photo source
     * @return miniature encodée Base64 (JPEG), ou {@code null} si absente du cache
     */
    public synchronized String getCachedThumbnail(String filePath) throws SQLException {
        psGetThumb.setString(1, filePath);
        try (ResultSet rs = psGetThumb.executeQuery()) {
            if (!rs.next()) return null;
            byte[] bytes = rs.getBytes("thumb_jpeg");
            // An empty or NULL blob is reported as a cache miss, the same as an absent row.
            if (bytes == null || bytes.length <= 0) return null;
            return Base64.getEncoder().encodeToString(bytes);
        }
    }

    /**
     * Stocke la miniature JPEG encodée Base64 en BLOB pour {@code filePath}.
     * En cas d'échec, l'erreur est simplement journalisée.
     *
     * @param filePath    chemin absolu de la photo source (clé unique)
     * @param base64Jpeg  miniature encodée Base64 à persister
     */
    public synchronized void storeThumbnail(String filePath, String base64Jpeg) {
        // Null or empty input is ignored without touching the cache, so an existing thumbnail is
        // kept.
        if (filePath == null || base64Jpeg == null || base64Jpeg.isEmpty()) return;
        try {
            // An invalid Base64 string throws IllegalArgumentException here, which the broad catch
            // turns into a log line instead of a thrown error.
            byte[] bytes = Base64.getDecoder().decode(base64Jpeg);
            psUpsertThumb.setString(1, filePath);
            psUpsertThumb.setBytes(2, bytes);
            psUpsertThumb.setLong(3, System.currentTimeMillis());
            psUpsertThumb.executeUpdate();
        } catch (Exception e) {
            System.err.println("Impossible de stocker la miniature pour " + filePath + " : " + e.getMessage());
        }
    }

    // ── Vérification d'existence ─────────────────────────────────────────────

    /**
     * Indique si une photo au chemin donné est déjà enregistrée en base.
     *
     * @param filePath chemin absolu de la photo
     * @return {@code true} si le fichier est déjà en base
     */
    public synchronized boolean existsByPath(String filePath) throws SQLException {
        psExistsByPath.setString(1, filePath);
        try (ResultSet rs = psExistsByPath.executeQuery()) {
            return rs.next();
        }
    }

    // ── Insertion ────────────────────────────────────────────────────────────

    /**
     * Insère la photo dans la table {@code photos} et son entrée dans l'index
     * R*-tree si le fichier n'est pas encore en base.
     * La transaction garantit que les deux insertions réussissent ou échouent ensemble.
     *
     * @param photo métadonnées de la photo à insérer
     * @return {@code true} si l'insertion a réussi, {@code false} si le fichier
     *         existait déjà (contrainte UNIQUE, INSERT OR IGNORE)
     */
    public synchronized boolean insertIfAbsent(PhotoInfo photo) throws SQLException {
        // Autocommit is switched off for the photo row and its R*-tree row, and restored in
        // finally whatever the outcome.
        connection.setAutoCommit(false);
        try {
            psInsert.setString(1, photo.getFileName());
            psInsert.setString(2, photo.getFilePath());
            psInsert.setDouble(3, photo.getLatitude());
            psInsert.setDouble(4, photo.getLongitude());
            psInsert.setDouble(5, Math.toRadians(photo.getLatitude()));
            psInsert.setDouble(6, Math.toRadians(photo.getLongitude()));
            if (photo.getAltitude() != null) psInsert.setDouble(7, photo.getAltitude());
            else psInsert.setNull(7, Types.REAL);
            psInsert.setString(8, photo.getDateTime());
            psInsert.setLong(9, photo.getEpochMs());
            psInsert.setLong(10, System.currentTimeMillis());

            // With INSERT OR IGNORE an already known file_path yields 0 rows and no key, so the
            // R*-tree is only written for a new row.
            int rows = psInsert.executeUpdate();
            if (rows > 0) {
                try (ResultSet keys = psInsert.getGeneratedKeys()) {
                    if (keys.next()) {
                        long id = keys.getLong(1);
                        psInsertRtree.setLong(1, id);
                        psInsertRtree.setDouble(2, photo.getLatitude());
                        psInsertRtree.setDouble(3, photo.getLatitude());
                        psInsertRtree.setDouble(4, photo.getLongitude());
                        psInsertRtree.setDouble(5, photo.getLongitude());
                        psInsertRtree.executeUpdate();
                    }
                }
                connection.commit();
                return true;
            }
            // The commit on the ignored path still ends the open transaction before autocommit is
            // restored.
            connection.commit();
            return false;
        } catch (SQLException e) {
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(true);
        }
    }

    // ── Recherche géographique ───────────────────────────────────────────────

    /**
     * Trouve toutes les photos situées à {@code radiusKm} km au plus de
     * (lat, lon), via une requête R*-tree préalable suivie d'un filtre
     * Haversine précis.
     *
     * @param lat          latitude du point de recherche
     * @param lon          longitude du point de recherche
     * @param radiusKm     rayon en km
     * @param startEpochMs filtre date de début en millisecondes (ou {@code null})
     * @param endEpochMs   filtre date de fin en millisecondes (ou {@code null})
     * @return photos triées par distance croissante
     */
    public synchronized List<PhotoDistance> findWithinRadius(double lat, double lon, double radiusKm, Long startEpochMs, Long endEpochMs) throws SQLException {
        // Approximation rectangulaire R*-tree (rapide, ±sur-estimé)
        double deltaLat = radiusKm / 111.0;
        // The cosine is floored at 0.01 so the longitude half-width stays finite near the poles;
        // at 60° latitude and 10 km, deltaLon is 10 / (111 × 0.5) ≈ 0.18°.
        double cosLat   = Math.max(0.01, Math.cos(Math.toRadians(lat)));
        double deltaLon = radiusKm / (111.0 * cosLat);

        double refLatRad = Math.toRadians(lat);
        double refLonRad = Math.toRadians(lon);

        // The box is not wrapped across ±180°, so a search near the antimeridian only covers the
        // side holding the centre.
        psSpatialSearch.setDouble(1, lat - deltaLat);
        psSpatialSearch.setDouble(2, lat + deltaLat);
        psSpatialSearch.setDouble(3, lon - deltaLon);
        psSpatialSearch.setDouble(4, lon + deltaLon);

        boolean hasDateFilter = startEpochMs != null || endEpochMs != null;
        // Absent bounds become the extreme long values so a single-sided filter still compares
        // correctly.
        final long lo = startEpochMs != null ? startEpochMs : Long.MIN_VALUE;
        final long hi = endEpochMs   != null ? endEpochMs   : Long.MAX_VALUE;

        List<PhotoDistance> result = new ArrayList<>();
        try (ResultSet rs = psSpatialSearch.executeQuery()) {
            while (rs.next()) {
                long epoch = rs.getLong("epoch_ms");
                if (hasDateFilter) {
                    // Undated photos (epoch 0) are dropped as soon as any date bound is given,
                    // even if 0 would fall inside the range.
                    if (epoch == 0 || epoch < lo || epoch > hi) continue;
                }
                double dist = haversineRad(refLatRad, refLonRad,
                        rs.getDouble("lat_rad"), rs.getDouble("lon_rad"));
                // The box is a coarse prefilter; this exact test removes its corners, which lie
                // beyond the radius.
                if (dist <= radiusKm) {
                    result.add(new PhotoDistance(rs.getLong("id"), mapRow(rs), dist));
                }
            }
        }
        result.sort((a, b) -> Double.compare(a.distanceKm, b.distanceKm));
        return result;
    }

    // ── Suppression ─────────────────────────────────────────────────────────

    /**
     * Supprime en lot des photos par chemin (transaction unique pour tous les chemins).
     *
     * @param filePaths liste des chemins à supprimer
     */
    public synchronized void deleteByPaths(List<String> filePaths) throws SQLException {
        // An empty list returns before any transaction is opened.
        if (filePaths.isEmpty()) return;
        connection.setAutoCommit(false);
        try (PreparedStatement psDel = connection.prepareStatement(
                     "DELETE FROM photos WHERE file_path = ?");
             PreparedStatement psDelRtree = connection.prepareStatement(
                     "DELETE FROM photos_rtree WHERE id IN (SELECT id FROM photos WHERE file_path = ?)")) {
            for (String path : filePaths) {
                psDelRtree.setString(1, path); psDelRtree.addBatch();
                psDel.setString(1, path);      psDel.addBatch();
            }
            // The R*-tree batch must run first because its subquery finds the ids through photos
            // rows that the second batch deletes.
            psDelRtree.executeBatch();
            psDel.executeBatch();
            connection.commit();
        } catch (SQLException e) {
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(true);
        }
    }

    /**
     * Supprime la photo identifiée par son chemin, ainsi que son entrée dans
     * l'index R-tree, dans une seule transaction.
     *
     * @param filePath chemin absolu de la photo à supprimer
     * @throws SQLException si une erreur de base de données survient
     */
    public synchronized void deleteByPath(String filePath) throws SQLException {
        // This goes through the batch path, so a single delete gets the same ordering and
        // transaction.
        deleteByPaths(List.of(filePath));
    }

    // ── Chargement complet ───────────────────────────────────────────────────

    /**
     * Charge toutes les photos de la base sans filtrage.
     * Triées par date EXIF ascendante ; les photos sans date (epoch_ms = 0) vont en fin de liste.
     *
     * @return liste complète des photos indexées, triée par date
     */
    public synchronized List<PhotoInfo> loadAll() throws SQLException {
        // The CASE key sorts dated rows (0) before undated ones (1), then by epoch within each
        // group.
        String sql = """
            SELECT * FROM photos
            ORDER BY
                CASE WHEN epoch_ms = 0 THEN 1 ELSE 0 END,
                epoch_ms ASC
            """;
        List<PhotoInfo> result = new ArrayList<>();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) result.add(mapRow(rs));
        }
        return result;
    }

    // ── Plus proches voisins ─────────────────────────────────────────────────

    /**
     * Calcule la distance de toutes les autres photos à la photo identifiée par {@code referenceId}.
     * Exclut la photo de référence elle-même des résultats.
     * Les distances sont calculées en Java via la formule de Haversine.
     *
     * @param referenceId identifiant de la photo de référence
     * @return toutes les autres photos triées par distance croissante, vide si la photo est introuvable
     * @throws SQLException si une erreur de base de données survient
     */
    public synchronized List<PhotoDistance> findNearestTo(long referenceId) throws SQLException {
        // Récupère les coordonnées rad de la référence
        double refLatRad, refLonRad;
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT lat_rad, lon_rad FROM photos WHERE id = ?")) {
            ps.setLong(1, referenceId);
            try (ResultSet rs = ps.executeQuery()) {
                // An unknown id gives an empty list rather than an error.
                if (!rs.next()) return new ArrayList<>();
                refLatRad = rs.getDouble("lat_rad");
                refLonRad = rs.getDouble("lon_rad");
            }
        }

        // Tous les autres points — calcul Haversine en Java
        String sql = "SELECT * FROM photos WHERE id != ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setLong(1, referenceId);
            List<PhotoDistance> all = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    double dist = haversineRad(refLatRad, refLonRad,
                            rs.getDouble("lat_rad"), rs.getDouble("lon_rad"));
                    all.add(new PhotoDistance(rs.getLong("id"), mapRow(rs), dist));
                }
            }
            // Tri par distance croissante
            all.sort((a, b) -> Double.compare(a.distanceKm, b.distanceKm));
            return all;
        }
    }

    /**
     * Calcule la distance entre deux points GPS via la formule de Haversine,
     * avec les coordonnées déjà converties en radians.
     *
     * @param latRad1 latitude du premier point en radians
     * @param lonRad1 longitude du premier point en radians
     * @param latRad2 latitude du second point en radians
     * @param lonRad2 longitude du second point en radians
     * @return distance approximative en kilomètres
     */
    private static double haversineRad(double latRad1, double lonRad1,
                                        double latRad2, double lonRad2) {
        final double R    = 6371.0;
        final double dLat = latRad2 - latRad1;
        final double dLon = lonRad2 - lonRad1;
        // The term a is the haversine of the central angle; with R = 6371 km, two points 1° of
        // latitude apart give about 111.2 km.
        final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(latRad1) * Math.cos(latRad2)
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // atan2 of √a and √(1−a) stays accurate for antipodal points, where asin would lose
        // precision.
        return 2 * R * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ── Utilitaires ─────────────────────────────────────────────────────────

    /**
     * Mappe une ligne du {@link ResultSet} vers un objet {@link PhotoInfo}.
     * Le thumbnail est vide à ce stade.
     *
     * @param rs curseur positionné sur une ligne de la table {@code photos}
     * @return instance {@link PhotoInfo} correspondante
     * @throws SQLException si une colonne attendue est absente
     */
    private PhotoInfo mapRow(ResultSet rs) throws SQLException {
        // getObject is checked first because getDouble returns 0.0 for SQL NULL, which would hide
        // a missing altitude.
        Double alt = rs.getObject("altitude") != null ? rs.getDouble("altitude") : null;
        return new PhotoInfo(
                rs.getString("file_name"),
                rs.getString("file_path"),
                rs.getDouble("latitude"),
                rs.getDouble("longitude"),
                alt,
                "",                          // thumbnail non chargé ici
                rs.getString("date_time") != null ? rs.getString("date_time") : "",
                rs.getLong("epoch_ms")
        );
    }

    // ── Migration R*-tree ────────────────────────────────────────────────────

    /**
     * Reconstruit l'index {@code photos_rtree} si son nombre d'entrées est
     * inférieur à celui de la table {@code photos}.
     */
    public synchronized void migrateRtreeIfNeeded() throws SQLException {
        try (Statement st = connection.createStatement()) {
            ResultSet rsCount = st.executeQuery("SELECT COUNT(*) FROM photos");
            rsCount.next();
            int photoCount = rsCount.getInt(1);
            rsCount.close();

            // An empty photos table needs no index, so the second count is skipped.
            if (photoCount == 0) return;

            ResultSet rsRtree = st.executeQuery("SELECT COUNT(*) FROM photos_rtree");
            rsRtree.next();
            int rtreeCount = rsRtree.getInt(1);
            rsRtree.close();

            // Only a shortfall triggers the rebuild; an index with extra rows is left as it is.
            if (rtreeCount < photoCount) {
                // The full clear avoids duplicate-id conflicts with the plain INSERT that follows.
                st.execute("DELETE FROM photos_rtree");
                st.execute("""
                        INSERT INTO photos_rtree (id, min_lat, max_lat, min_lon, max_lon)
                        SELECT id, latitude, latitude, longitude, longitude FROM photos
                    """);
            }
        }
    }

    // ── Recherche de doublons ─────────────────────────────────────────────────

    /**
     * Trouve et retourne tous les groupes de photos partageant le même nom de fichier,
     * la même position GPS (à 6 décimales près) et la même date EXIF (epoch_ms).
     * Les photos dont le fichier n'existe plus sur le disque sont supprimées de la base.
     *
     * @return liste de groupes doublons (chaque groupe contient au moins 2 photos),
     *         vide si aucun doublon n'est trouvé
     * @throws SQLException si une erreur de base de données survient
     */
    public synchronized List<List<PhotoInfo>> findDuplicateGroups() throws SQLException {
        // Sous-requête : identifie les signatures (name, lat, lon, datetime) en doublon
        // GROUP BY retourne les vraies valeurs, HAVING filtre seulement ceux > 1
        String sql = """
            SELECT p.* FROM photos p
            INNER JOIN (
                SELECT file_name,
                       CAST(ROUND(latitude  * 1000000) AS INTEGER) AS lat_key,
                       CAST(ROUND(longitude * 1000000) AS INTEGER) AS lon_key,
                       epoch_ms
                FROM photos
                GROUP BY file_name, lat_key, lon_key, epoch_ms
                HAVING COUNT(*) > 1
            ) dup
              ON p.file_name = dup.file_name
             AND CAST(ROUND(p.latitude  * 1000000) AS INTEGER) = dup.lat_key
             AND CAST(ROUND(p.longitude * 1000000) AS INTEGER) = dup.lon_key
             AND p.epoch_ms = dup.epoch_ms
            ORDER BY p.file_name, p.epoch_ms, p.file_path
            """;

        // Collecte d'abord tous les résultats, puis groupe en Java
        Map<String, List<PhotoInfo>> grouped = new LinkedHashMap<>();
        // Missing files are only collected here and deleted after the cursor is closed, so the
        // delete does not run while the result set is open.
        List<String> toDelete = new ArrayList<>();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                PhotoInfo p = mapRow(rs);
                // Vérifie que le fichier existe encore sur le disque
                if (!new File(p.getFilePath()).exists()) {
                    toDelete.add(p.getFilePath());
                    continue;
                }
                // The Java key rounds like the SQL so rows that joined together land in one group;
                // Math.round and SQLite ROUND may still differ on exact .5 halves.
                String key = p.getFileName() + "|"
                           + Math.round(p.getLatitude()  * 1_000_000) + "|"
                           + Math.round(p.getLongitude() * 1_000_000) + "|"
                           + p.getEpochMs();
                grouped.computeIfAbsent(key, k -> new ArrayList<>()).add(p);
            }
        }

        // Supprime de la base les entrées dont le fichier n'existe plus
        if (!toDelete.isEmpty()) deleteByPaths(toDelete);

        // Ne retourne que les groupes avec au moins 2 photos
        List<List<PhotoInfo>> result = new ArrayList<>();
        for (List<PhotoInfo> group : grouped.values()) {
            // A group can shrink below two once missing files are removed, so it is checked again
            // here.
            if (group.size() >= 2) result.add(group);
        }
        return result;
    }

    // ── Fermeture ────────────────────────────────────────────────────────────

    /**
     * Ferme toutes les instructions préparées et la connexion JDBC.
     * Les exceptions sont ignorées.
     */
    public void close() {
        // The statements are closed before the connection; the first exception stops the sequence
        // and skips the rest, including the connection itself.
        try {
            if (psExistsByPath  != null) psExistsByPath.close();
            if (psInsert        != null) psInsert.close();
            if (psInsertRtree   != null) psInsertRtree.close();
            if (psSpatialSearch != null) psSpatialSearch.close();
            if (psGetThumb      != null) psGetThumb.close();
            if (psUpsertThumb   != null) psUpsertThumb.close();
            connection.close();
        } catch (SQLException ignored) {}
    }

    // ── DTO interne ──────────────────────────────────────────────────────────

    /**
     * Associe une photo à sa distance par rapport à un point de référence.
     * Utilisé par {@link #findWithinRadius} et {@link #findNearestTo} pour trier les résultats par proximité.
     */
    public static class PhotoDistance {

        /** Identifiant SQLite de la photo. */
        public final long      id;

        /** Métadonnées de la photo. */
        public final PhotoInfo photo;

        /** Distance en kilomètres par rapport au point de référence. */
        public final double    distanceKm;

        /** @param id identifiant SQLite de la photo */
        public PhotoDistance(long id, PhotoInfo photo, double distanceKm) {
            this.id         = id;
            this.photo      = photo;
            this.distanceKm = distanceKm;
        }
    }
}
