/*
 * Encodes one BufferedImage as a one-page TIFF in memory, with a chosen compression and a
 * resolution tag. The abstract converter draws into an image of the type getBufferedImageType
 * returns and passes it to writeTiff, so a CCITT compression gets the bilevel image it needs.
 */
package de.zalronix.converter.utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes TIFF images with the JDK's own TIFF plug-in.
 */
public class TiffHelper {

	/**
	 * The CCITT compressions take only bilevel images; every other compression gets RGB.
	 */
	public static int getBufferedImageType(String compressionType) {
		// A null type falls through to RGB; for example "CCITT T.4" gives a bilevel image and
		// "LZW" gives RGB.
		if (compressionType != null && compressionType.startsWith("CCITT")) {
			return BufferedImage.TYPE_BYTE_BINARY;
		}
		return BufferedImage.TYPE_INT_RGB;
	}

	/**
	 * Writes the image as a one-page TIFF with the given compression and its resolution in dots
	 * per inch.
	 */
	public static byte[] writeTiff(BufferedImage image, int resolution, String compressionType, float compressionQuality) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		// The explicit mode has to be set before a compression type can be set, and the quality is
		// set after the type because it applies to the chosen type.
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionType(compressionType);
		param.setCompressionQuality(compressionQuality);

		// The writer's default metadata for this image and these parameters is the base, so the
		// compression and layout fields match what is written.
		TIFFDirectory dir = TIFFDirectory.createFromMetadata(
				writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), param));
		BaselineTIFFTagSet tags = BaselineTIFFTagSet.getInstance();
		// Each resolution is a TIFF rational of numerator and denominator, so 300 dpi is stored as
		// 300/1, and the unit tag makes it per inch.
		long[][] dpi = { { resolution, 1 } };
		dir.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_X_RESOLUTION), TIFFTag.TIFF_RATIONAL, 1, dpi));
		dir.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_Y_RESOLUTION), TIFFTag.TIFF_RATIONAL, 1, dpi));
		dir.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT), BaselineTIFFTagSet.RESOLUTION_UNIT_INCH));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(image, null, dir.getAsMetadata()), param);
		} finally {
			writer.dispose();
		}
		return out.toByteArray();
	}

}
