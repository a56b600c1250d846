package com.elvavo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.GpsTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

/**
 * Fabrique de photos JPEG de test : position GPS, altitude et dates EXIF écrites par commons-imaging.
 */
final class TestPhotos {

    private TestPhotos() {}

    /** Photo 64×48 géolocalisée, datée par DateTimeOriginal ({@code "yyyy:MM:dd HH:mm:ss"} ou null). */
    static File photo(Path dir, String name, double lat, double lon, Double alt, String date) throws Exception {
        return write(dir.resolve(name), 64, 48, lat, lon, alt, date, null);
    }

    /**
     * Écrit un JPEG {@code w}×{@code h} ; chaque métadonnée null est omise.
     *
     * @param original date DateTimeOriginal (sous-répertoire EXIF)
     * @param dateTime date DateTime (IFD0)
     */
    static File write(Path file, int w, int h, Double lat, Double lon, Double alt,
                      String original, String dateTime) throws Exception {
        Files.createDirectories(file.getParent());
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // The blank RGB image is encoded by ImageIO first, and EXIF is then added to those bytes
        // without re-encoding.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpeg", plain);

        TiffOutputSet set = new TiffOutputSet();
        // commons-imaging takes longitude before latitude. lon must not be null whenever lat is
        // given.
        if (lat != null) set.setGpsInDegrees(lon, lat);
        if (alt != null) {
            // EXIF altitude is unsigned. The sign goes into the reference byte, so -12.5 is
            // written as 12.5 with reference 1 (below sea level).
            set.getOrCreateGpsDirectory().add(GpsTagConstants.GPS_TAG_GPS_ALTITUDE, RationalNumber.valueOf(Math.abs(alt)));
            set.getOrCreateGpsDirectory().add(GpsTagConstants.GPS_TAG_GPS_ALTITUDE_REF, (byte) (alt < 0 ? 1 : 0));
        }
        if (original != null) set.getOrCreateExifDirectory().add(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, original);
        if (dateTime != null) set.getOrCreateRootDirectory().add(TiffTagConstants.TIFF_TAG_DATE_TIME, dateTime);

        try (OutputStream out = Files.newOutputStream(file)) {
            // With no tag set, the encoded image is written as is, with no EXIF segment.
            if (set.isEmpty()) out.write(plain.toByteArray());
            else new ExifRewriter().updateExifMetadataLossless(plain.toByteArray(), out, set);
        }
        return file.toFile();
    }
}
