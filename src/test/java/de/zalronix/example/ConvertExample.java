/*
 * Picks the converter named by the first argument, optionally sets resolution and compression
 * type, converts the input PDF and writes the TIFF to the output path; it exits with 2 on bad
 * usage and 1 when conversion fails.
 */
package de.zalronix.example;

import de.zalronix.converter.AbstractPdfConverter;
import de.zalronix.converter.ConvertException;
import de.zalronix.defaultpdfconverters.PdfBoxConverter;
import de.zalronix.defaultpdfconverters.PdfViewConverter;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Plays the library's caller: converts a PDF file into a multi-page TIFF file.
 * Arguments: pdfbox|pdfview input.pdf output.tif [resolution [compression type]]
 */
public class ConvertExample {

	public static void main(String[] args) throws Exception {
		// Fewer than three arguments or an unknown converter name leave null, which leads to the
		// usage message.
		AbstractPdfConverter converter = args.length < 3 ? null
				: "pdfbox".equals(args[0]) ? new PdfBoxConverter()
				: "pdfview".equals(args[0]) ? new PdfViewConverter() : null;
		if (converter == null) {
			System.err.println("usage: pdfbox|pdfview input.pdf output.tif [resolution [compression type]]");
			System.exit(2);
		}
		if (args.length > 3) {
			converter.setResolution(Integer.parseInt(args[3]));
		}
		if (args.length > 4) {
			converter.setCompressionType(args[4]);
		}
		try {
			Files.write(Paths.get(args[2]), converter.convert(Files.readAllBytes(Paths.get(args[1]))));
		} catch (ConvertException e) {
			// A ConvertException built from a cause takes the cause's toString as its message.
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}

}
