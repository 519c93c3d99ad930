/*
 * Converts a PDF byte array into one multi-page TIFF. It loads the document with PDFBox, rejects
 * it through PdfBoxValidator, renders each page to an image and encodes that image with
 * TiffHelper. The encoded pages are collected in order and passed to the inherited
 * mergeImgagePages.
 */
package de.zalronix.defaultpdfconverters;

import de.zalronix.converter.AbstractPdfConverter;
import de.zalronix.converter.ConvertException;
import de.zalronix.converter.utils.TiffHelper;
import de.zalronix.defaultpdfconverters.validator.PdfBoxValidator;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfBoxConverter extends AbstractPdfConverter {

	private static final Logger LOGGER = LoggerFactory.getLogger(PdfBoxConverter.class);

	@Override
	public byte[] convert(byte[] payload) throws ConvertException {
		PDDocument pdf = null;
		try {
			pdf = PDDocument.load(new ByteArrayInputStream(payload));
			List<PDPage> pages = new ArrayList<>();
			pdf.getDocumentCatalog().getPages().getAllKids(pages);
			
			// Validation sits outside the per-page catch, so a rejected document aborts the whole
			// conversion rather than a single page.
			PdfBoxValidator.validate(pdf);
			
			ArrayList<byte[]> imgList = new ArrayList<>();

			for (int i = 0; i < pages.size(); i++) {
				PDPage pdPage = pages.get(i);
				try {
					BufferedImage img = pdPage.convertToImage(TiffHelper.getBufferedImageType(compressionType), resolution);

					lastPageSize = new Dimension(img.getWidth(), img.getHeight());

					byte[] imagePageBytes = TiffHelper.writeTiff(img, resolution, compressionType, compressionQuality);
					imgList.add(imagePageBytes);

				} catch (Throwable t) {
					// A failing page is handed to the inherited handler with the pages collected
					// so far, and the loop goes on unless that handler throws.
					handlePageConvertException(t, LOGGER, imgList);
				}
			}
			return mergeImgagePages(imgList);
		} catch (Throwable t) {
			throw new ConvertException(t);
		} finally {
			// Closing runs on success and on failure; a close error is ignored so that it cannot
			// replace the result or the ConvertException.
			if (pdf != null) {
				try {
					pdf.close();
				} catch (IOException e) {
				}
			}
		}
	}

}
