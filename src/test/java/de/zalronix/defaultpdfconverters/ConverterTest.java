/*
 * Tests the two PDF converters end to end. PDFs are built in memory with PDFBox and converted, and
 * the TIFF is read back page by page with its directory to check page count, pixel size, where the
 * drawn square lands, and the compression and resolution tags. Further PDFs hold a JBIG2 image or
 * a page the converter fails on, to check which failures end in ConvertException and which become
 * a blank page.
 */
package de.zalronix.defaultpdfconverters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zalronix.converter.AbstractPdfConverter;
import de.zalronix.converter.ConvertException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.RandomAccessBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectForm;
import org.junit.jupiter.api.Test;

class ConverterTest {

	/**
	 * Masks the RGB bits of getRGB and drops alpha, so a pixel compares as 0 for black or WHITE
	 * for white.
	 */
	private static final int WHITE = 0xFFFFFF;

	/** A page of width x height points, with a black square from (10,10) to (30,30) drawn on it. */
	private static PDPage addPage(PDDocument doc, float width, float height) throws IOException {
		PDPage page = new PDPage(new PDRectangle(width, height));
		doc.addPage(page);
		PDPageContentStream content = new PDPageContentStream(doc, page);
		content.fillRect(10, 10, 20, 20);
		content.close();
		return page;
	}

	/**
	 * Closes the document after saving it, so a document passed here can't be used again.
	 */
	private static byte[] save(PDDocument doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.save(out);
		doc.close();
		return out.toByteArray();
	}

	/** A PDF of a landscape page of 144 x 72 points and a portrait page of 72 x 144 points. */
	private static byte[] twoPagePdf() throws Exception {
		PDDocument doc = new PDDocument();
		addPage(doc, 144, 72);
		addPage(doc, 72, 144);
		return save(doc);
	}

	/** The TIFF's pages, and each page's TIFF directory. */
	private static List<BufferedImage> readTiff(byte[] tiff, List<TIFFDirectory> directories) throws IOException {
		ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
		List<BufferedImage> pages = new ArrayList<>();
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(tiff))) {
			reader.setInput(in);
			// getNumImages(true) reads through the whole stream to count the pages; directories
			// gets one entry per page, in the same order as the returned list.
			for (int i = 0; i < reader.getNumImages(true); i++) {
				pages.add(reader.read(i));
				directories.add(TIFFDirectory.createFromMetadata(reader.getImageMetadata(i)));
			}
		}
		return pages;
	}

	/** A PDF whose page holds a JBIG2 image, with the filter given; inside a form XObject if asked. */
	private static byte[] jbig2Pdf(COSBase filter, boolean inForm) throws Exception {
		PDDocument doc = new PDDocument();
		PDPage page = addPage(doc, 72, 72);
		COSStream image = new COSStream(new RandomAccessBuffer());
		image.setItem(COSName.SUBTYPE, COSName.IMAGE);
		image.setItem(COSName.FILTER, filter);
		// Writes no data, so the image stream is empty and carries only its subtype and filter.
		image.createFilteredStream().close();
		PDXObject xObject = PDXObject.createXObject(image);
		if (inForm) {
			PDXObjectForm form = new PDXObjectForm(new PDStream(doc));
			form.getPDStream().createOutputStream().close();
			form.setResources(new PDResources());
			// The image sits in the form's own resources, not the page's, so it is found only by
			// looking inside the form.
			form.getResources().addXObject(xObject, "Im");
			xObject = form;
		}
		page.getResources().addXObject(xObject, "X");
		return save(doc);
	}

	@Test
	void pdfBoxConverterWritesOneTiffPagePerPdfPageAtTheSetResolutionAndCompression() throws Exception {
		PdfBoxConverter converter = new PdfBoxConverter();
		converter.setResolution(100);
		converter.setCompressionType("CCITT T.6");

		List<TIFFDirectory> directories = new ArrayList<>();
		List<BufferedImage> pages = readTiff(converter.convert(twoPagePdf()), directories);

		assertEquals(2, pages.size());
		// page size times dpi / 72
		assertEquals(200, pages.get(0).getWidth());
		assertEquals(100, pages.get(0).getHeight());
		// The portrait page of 72 x 144 points gives 72 * 100 / 72 = 100 by 144 * 100 / 72 = 200
		// pixels.
		assertEquals(100, pages.get(1).getWidth());
		assertEquals(200, pages.get(1).getHeight());
		// the square drawn from (10,10) to (30,30) points, counted from the bottom left
		assertEquals(0, pages.get(0).getRGB(28, 72) & WHITE);
		// At 100 dpi the square spans about 14 to 42 pixels across and, with y counted from the
		// top, 58 to 86 on the 100 high page and 158 to 186 on the 200 high one, so (28,72) and
		// (28,172) fall inside it and (100,20) well outside.
		assertEquals(WHITE, pages.get(0).getRGB(100, 20) & WHITE);
		assertEquals(0, pages.get(1).getRGB(28, 172) & WHITE);
		for (TIFFDirectory directory : directories) {
			assertEquals(BaselineTIFFTagSet.COMPRESSION_CCITT_T_6, directory.getTIFFField(BaselineTIFFTagSet.TAG_COMPRESSION).getAsInt(0));
			// The rational 100/1 reads back as the float 100.
			assertEquals(100, directory.getTIFFField(BaselineTIFFTagSet.TAG_X_RESOLUTION).getAsFloat(0));
			assertEquals(100, directory.getTIFFField(BaselineTIFFTagSet.TAG_Y_RESOLUTION).getAsFloat(0));
			assertEquals(BaselineTIFFTagSet.RESOLUTION_UNIT_INCH, directory.getTIFFField(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT).getAsInt(0));
		}
	}

	@Test
	void pdfViewConverterWritesPagesOf21AndAHalfCentimetresWidthAtTheSetResolutionAndCompression() throws Exception {
		PdfViewConverter converter = new PdfViewConverter();
		converter.setResolution(300);
		converter.setCompressionType("LZW");

		List<TIFFDirectory> directories = new ArrayList<>();
		List<BufferedImage> pages = readTiff(converter.convert(twoPagePdf()), directories);

		assertEquals(2, pages.size());
		// 21.5 cm at 300 dpi is 21.5 / 2.54 * 300 = 2539.4, expected as 2539 for both pages
		// whatever their width; the height keeps the page's aspect, 2539 * 72 / 144 = 1269.5
		// expected as 1270, and 2539 * 144 / 72 = 5078.
		assertEquals(2539, pages.get(0).getWidth());
		assertEquals(1270, pages.get(0).getHeight());
		assertEquals(2539, pages.get(1).getWidth());
		assertEquals(5078, pages.get(1).getHeight());
		// The scale is 2539 / 144, about 17.6 pixels per point, so the square spans about 176 to
		// 529 across and 741 to 1094 down from the top.
		assertEquals(0, pages.get(0).getRGB(350, 900) & WHITE);
		assertEquals(WHITE, pages.get(0).getRGB(1200, 300) & WHITE);
		for (TIFFDirectory directory : directories) {
			assertEquals(BaselineTIFFTagSet.COMPRESSION_LZW, directory.getTIFFField(BaselineTIFFTagSet.TAG_COMPRESSION).getAsInt(0));
			assertEquals(300, directory.getTIFFField(BaselineTIFFTagSet.TAG_X_RESOLUTION).getAsFloat(0));
		}
	}

	@Test
	void bothConvertersRefuseJbig2ImagesByNameInAnArrayAndInsideAForm() throws Exception {
		// Flate comes first, so the JBIG2 name is found only by looking through the whole filter
		// array.
		COSArray filterChain = new COSArray();
		filterChain.add(COSName.FLATE_DECODE);
		filterChain.add(COSName.JBIG2_DECODE);
		byte[][] pdfs = { jbig2Pdf(COSName.JBIG2_DECODE, false), jbig2Pdf(filterChain, false), jbig2Pdf(COSName.JBIG2_DECODE, true) };
		for (AbstractPdfConverter converter : new AbstractPdfConverter[] { new PdfBoxConverter(), new PdfViewConverter() }) {
			for (byte[] pdf : pdfs) {
				ConvertException e = assertThrows(ConvertException.class, () -> converter.convert(pdf));
				// The converters wrap the failure, so the message is checked on the cause.
				assertEquals("JBIG2 is not supported!", e.getCause().getMessage());
			}
		}
	}

	/** Adds a page that the converter fails on: PDFBox on a page 0 wide, PDFRenderer on a page with no contents. */
	private static void addFailingPage(PDDocument doc, AbstractPdfConverter converter) throws IOException {
		if (converter instanceof PdfBoxConverter) {
			addPage(doc, 0, 72);
		} else {
			doc.addPage(new PDPage());
		}
	}

	@Test
	void aFailingPageStandsAsABlankWhitePageOfTheLastPageSize() throws Exception {
		for (AbstractPdfConverter converter : new AbstractPdfConverter[] { new PdfBoxConverter(), new PdfViewConverter() }) {
			converter.setResolution(100);
			PDDocument doc = new PDDocument();
			addPage(doc, 144, 72);
			// The failing page sits between a landscape and a portrait page, so the blank must
			// take the size of the page before it, not the page after.
			addFailingPage(doc, converter);
			addPage(doc, 72, 144);

			List<BufferedImage> pages = readTiff(converter.convert(save(doc)), new ArrayList<>());

			assertEquals(3, pages.size());
			BufferedImage blank = pages.get(1);
			assertEquals(pages.get(0).getWidth(), blank.getWidth());
			assertEquals(pages.get(0).getHeight(), blank.getHeight());
			for (int x = 0; x < blank.getWidth(); x++) {
				for (int y = 0; y < blank.getHeight(); y++) {
					assertEquals(WHITE, blank.getRGB(x, y) & WHITE);
				}
			}
			// A portrait page after the blank shows that conversion goes on past a failure.
			assertTrue(pages.get(2).getHeight() > pages.get(2).getWidth());
		}
	}

	@Test
	void aFailingFirstPageAndPayloadsThatAreNoPdfEndInConvertException() throws Exception {
		// Fresh converters start with lastPageSize null, so a failing first page has no size for a
		// blank and ends the conversion.
		for (AbstractPdfConverter converter : new AbstractPdfConverter[] { new PdfBoxConverter(), new PdfViewConverter() }) {
			PDDocument doc = new PDDocument();
			addFailingPage(doc, converter);
			addPage(doc, 72, 72);
			byte[] pdf = save(doc);

			assertThrows(ConvertException.class, () -> converter.convert(pdf));
			// An empty payload and plain text are no PDFs and must end in ConvertException too.
			assertThrows(ConvertException.class, () -> converter.convert(new byte[0]));
			assertThrows(ConvertException.class, () -> converter.convert("no PDF".getBytes()));
		}
	}
}
