/*
 * Reads a photo's EXIF metadata with the metadata-extractor library to build a PhotoInfo holding
 * GPS position, optional altitude, capture date and a Base64 JPEG thumbnail, and exposes the
 * thumbnail step on its own for callers that only need an image. extract returns null for files
 * without usable GPS coordinates or whose reading throws, while generateThumbnail returns an empty
 * string when the image cannot be decoded or any step fails.
 */
package com.elvavo;

import com.drew.imaging.ImageMetadataReader;
import com.drew.lang.GeoLocation;
import com.drew.lang.Rational;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import javax.imageio.ImageIO;

public class ExifExtractor {
    
    /**
     * Format d'affichage des dates, dans le fuseau du système. DateTimeFormatter est immuable :
     * une seule instance sert tous les threads d'import.
     */
    private static final DateTimeFormatter DISPLAY_FMT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    /**
     * Extrait les GPS et la date de prise de vue d'une photo.
     * Retourne null si aucune coordonnée GPS n'est présente.
     */
    public static PhotoInfo extract(File file) {
        try {
            // Throws on unreadable or unsupported files; the catch at the end logs the file name
            // and returns null.
            Metadata metadata = ImageMetadataReader.readMetadata(file);
            
            GpsDirectory gpsDir = metadata.getFirstDirectoryOfType(GpsDirectory.class);
            if (gpsDir == null) return null;
            
            GeoLocation geo = gpsDir.getGeoLocation();
            // isZero treats coordinates of exactly 0,0 as absent, so such photos are skipped as
            // well.
            if (geo == null || geo.isZero()) return null;
            
            double lat = geo.getLatitude();
            double lon = geo.getLongitude();
            
            Double altitude = null;
            if (gpsDir.containsTag(GpsDirectory.TAG_ALTITUDE)) {
                Rational altRational = gpsDir.getRational(GpsDirectory.TAG_ALTITUDE);
                if (altRational != null) {
                    double alt = altRational.doubleValue();
                    int ref = gpsDir.containsTag(GpsDirectory.TAG_ALTITUDE_REF)
                              ? gpsDir.getInt(GpsDirectory.TAG_ALTITUDE_REF) : 0;
                    // An altitude reference of 1 marks a value below sea level, so 12.5 with ref 1
                    // becomes -12.5; a missing reference counts as 0, above sea level.
                    altitude = (ref == 1) ? -alt : alt;
                }
            }
            
            // --- Date de prise de vue (DateTimeOriginal > DateTime > null) ---
            Date date = null;
            ExifSubIFDDirectory subDir = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
            if (subDir != null) {
                // The EXIF date carries no zone, so it is read as local time in the system default
                // zone.
                date = subDir.getDate(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL, TimeZone.getDefault());
            }
            if (date == null) {
                ExifIFD0Directory ifd0 = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                if (ifd0 != null) {
                    date = ifd0.getDate(ExifIFD0Directory.TAG_DATETIME, TimeZone.getDefault());
                }
            }
            
            String dateTimeDisplay = date != null ? DISPLAY_FMT.format(date.toInstant()) : "";
            // Without any date the display string is empty and epochMs is 0.
            long   epochMs = date != null ? date.getTime() : 0L;

            // Decodes the full image; an empty string comes back when that fails, so a PhotoInfo
            // can carry an empty thumbnail.
            String thumb = generateThumbnail(file);
            
            return new PhotoInfo(file.getName(), file.getAbsolutePath(),
                                  lat, lon, altitude, thumb, dateTimeDisplay, epochMs);
            
        } catch (Exception e) {
            System.err.println("Erreur lecture EXIF pour " + file.getName() + ": " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Génère une miniature en base64 (JPEG).
     */
    public static String generateThumbnail(File file) {
        try {
            BufferedImage original = ImageIO.read(file);
            if (original == null) return "";
            
            int thumbW = 200;
            // The longer side is scaled to 200 pixels: 4000×3000 gives 200×150, 3000×4000 gives
            // 150×200, and a square image gives 200×200.
            int thumbH = (int)(original.getHeight() * (200.0 / original.getWidth()));
            if (original.getWidth() < original.getHeight()) {
                thumbH = 200;
                thumbW = (int)(original.getWidth() * (200.0 / original.getHeight()));
            }
            
            // TYPE_INT_RGB has no alpha channel, matching the JPEG output written below.
            BufferedImage thumbnail = new BufferedImage(thumbW, thumbH, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = thumbnail.createGraphics();
            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2d.drawImage(original.getScaledInstance(thumbW, thumbH, java.awt.Image.SCALE_SMOOTH),
                         0, 0, null);
            g2d.dispose();
            
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(thumbnail, "jpeg", baos);
            // The JPEG bytes are Base64 encoded so they can be stored as text, the form that
            // DuplicatesManagerDialog decodes back into an Image.
            return Base64.getEncoder().encodeToString(baos.toByteArray());
            
        } catch (Exception e) {
            return "";
        }
    }
}
