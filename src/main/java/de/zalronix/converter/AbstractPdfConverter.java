package de.zalronix.converter;

import de.zalronix.converter.utils.TiffHelper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.slf4j.Logger;

/**
 * Base of the converters that turn a PDF into one multi-page TIFF, with one TIFF page per PDF page.
 */
public abstract class AbstractPdfConverter {

	/** dots per inch */
	protected int resolution = 300;

	/** a TIFF compression name of javax.imageio, such as "CCITT T.6", "LZW", "JPEG" or "Deflate" */
	protected String compressionType = "CCITT T.6";

	/** from 0 to 1, used where the compression takes a quality */
	protected float compressionQuality = 1.0f;

	/** size of the last page image, in pixels; a page that fails is replaced by a blank page of it */
	protected Dimension lastPageSize;

	public void setResolution(int resolution) {
		this.resolution = resolution;
	}

	public void setCompressionType(String compressionType) {
		this.compressionType = compressionType;
	}

	public void setCompressionQuality(float compressionQuality) {
		this.compressionQuality = compressionQuality;
	}

	public abstract byte[] convert(byte[] payload) throws ConvertException;

	/**
	 * Logs the failure of one page and stands a blank white page of the last page size in its place,
	 * so that the TIFF keeps one page per PDF page. While no page size is known, it throws instead.
	 */
	protected void handlePageConvertException(Throwable t, Logger logger, List<byte[]> imgList) throws Exception {
		// The failed page is not in the list yet, so its number, counted from 1, is the list size
		// plus one.
		logger.error("Page " + (imgList.size() + 1) + " could not be converted", t);
		// A failing first page has no earlier page to take a size from, so the whole conversion
		// fails.
		if (lastPageSize == null) {
			throw new Exception("Page could not be converted and no page size is known for a blank page", t);
		}
		// The image type follows the compression, because the CCITT compressions take only bilevel
		// images.
		BufferedImage blank = new BufferedImage(lastPageSize.width, lastPageSize.height, TiffHelper.getBufferedImageType(compressionType));
		Graphics2D g = blank.createGraphics();
		// A new BufferedImage of either type starts all black (pixel value 0), so it must be
		// painted white.
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, lastPageSize.width, lastPageSize.height);
		g.dispose();
		imgList.add(TiffHelper.writeTiff(blank, resolution, compressionType, compressionQuality));
	}

	/**
	 * Joins the one-page TIFFs, in order, into one multi-page TIFF. Each page is written with its own
	 * metadata, so it keeps its compression and resolution.
	 */
	protected byte[] mergeImgagePages(List<byte[]> imgList) throws IOException {
		// One reader and one writer serve every page; setInput on each page replaces the previous
		// input.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(ios);
			// Each writeToSequence needs prepareWriteSequence before it, and endWriteSequence must
			// follow the last page.
			writer.prepareWriteSequence(null);
			for (byte[] page : imgList) {
				try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(page))) {
					reader.setInput(iis);
					// Passing the page's own metadata keeps the compression and resolution that
					// writeTiff set.
					writer.writeToSequence(new IIOImage(reader.read(0), null, reader.getImageMetadata(0)), null);
				}
			}
			writer.endWriteSequence();
		} finally {
			reader.dispose();
			writer.dispose();
		}
		// Read only after the image stream is closed, so its buffered bytes have reached out.
		return out.toByteArray();
	}

}
