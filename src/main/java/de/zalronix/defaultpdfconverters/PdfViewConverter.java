/*
 * Converts a PDF byte array into one multi-page TIFF using the PDFView library. The file is
 * validated first, then each page is rendered into a white-backed image whose width follows the
 * configured resolution, and TiffHelper encodes it. The encoded pages are merged by the inherited
 * mergeImgagePages. A failure on one page goes to the inherited page handler, and any other
 * failure becomes a ConvertException.
 */
package de.zalronix.defaultpdfconverters;

import com.sun.pdfview.ImageInfo;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PDFRenderer;
import com.sun.pdfview.RefImage;

import de.zalronix.converter.AbstractPdfConverter;
import de.zalronix.converter.ConvertException;
import de.zalronix.converter.utils.TiffHelper;
import de.zalronix.defaultpdfconverters.validator.PdfViewValidator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfViewConverter extends AbstractPdfConverter {

	private static final Logger LOGGER = LoggerFactory.getLogger(PdfViewConverter.class);

	@Override
	public byte[] convert(byte[] payload) throws ConvertException {
		try {
			PDFFile pdfFile = new PDFFile(ByteBuffer.wrap(payload));

			PdfViewValidator.validate(pdfFile);

			int numPages = pdfFile.getNumPages();

			ArrayList<byte[]> imgList = new ArrayList<>();
			for (int i = 0; i < numPages; i++) {
				try {
					// Page numbers in this library start at 1, hence i + 1.
					PDFPage pdfPage = pdfFile.getPage(i + 1, true);
					
					// width of 21.5 cm in pixels at the configured resolution
					int targetWidth = (int)(resolution * 21.5 / 2.54);
					// At a resolution of 200 the target is (int)(200 * 21.5 / 2.54) = 1692 pixels;
					// the height bound of Integer.MAX_VALUE lets only the width limit the size.
					Dimension d = pdfPage.getUnstretchedSize(targetWidth, Integer.MAX_VALUE, null);
					
					ImageInfo info = new ImageInfo(d.width, d.height, null, Color.WHITE);
					BufferedImage imageForPage = new RefImage(d.width, d.height, TiffHelper.getBufferedImageType(compressionType));
					
					lastPageSize = new Dimension(imageForPage.getWidth(), imageForPage.getHeight());
					
					PDFRenderer renderer = new PDFRenderer(pdfPage, info, imageForPage); 
					renderer.go(true);

					// A render that stopped short of COMPLETED fails this page through the
					// per-page handler, so that page is never written.
					checkStatus(renderer.getStatus());

					byte[] imagePageBytes = TiffHelper.writeTiff(imageForPage, resolution, compressionType, compressionQuality);

					imgList.add(imagePageBytes);
				} catch (Throwable t) {
					handlePageConvertException(t, LOGGER, imgList);
				}
			}

			return mergeImgagePages(imgList);

		} catch (Throwable t) {
			throw new ConvertException(t);
		}
	}

	private void checkStatus(int status) throws Exception {
		if (status != PDFRenderer.COMPLETED) {
			throw new Exception("Unspecified error occurred!");
		}
	}

}
