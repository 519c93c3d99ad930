/*
 * Rejects PDFBox documents that contain JBIG2-compressed images by searching each page's image
 * XObjects for a JBIG2Decode filter, including images reached through nested form XObjects.
 * validate walks the pages through checkPage, which collects images with findAllXObjects and then
 * inspects their filter entries. Any problem, including a structure that throws while being read,
 * ends as a plain Exception.
 */
package de.zalronix.defaultpdfconverters.validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectForm;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectImage;

public class PdfBoxValidator {
	
	public static void validate(PDDocument pdf) throws Exception {
		List<PDPage> pages = new ArrayList<>();
		pdf.getDocumentCatalog().getPages().getAllKids(pages);
		try {
			for(PDPage pdPage : pages) {
				checkPage(pdPage);
			}
		} catch (Exception e) {
			// Only the message is kept, so callers see a plain Exception carrying the text of the
			// first failing page.
			throw new Exception(e.getMessage());
		}
	}

	private static void checkPage(PDPage pdPage) throws Exception {
		try {
			PDResources resources = pdPage.getResources();
			if (resources == null) {
				return;
			}

			Collection<PDXObject> xObjects = new ArrayList<PDXObject>();
			findAllXObjects(xObjects, resources);

			for (PDXObject xObject : xObjects) {
				// The Filter entry is either a single name or, when several filters are chained,
				// an array of names; both shapes are checked.
				COSBase filters = xObject.getCOSStream().getFilters();
				if(filters == null) {
					continue;
				}
				// filter is COSName
				if(filters instanceof COSName) {
					if (filters.equals(COSName.JBIG2_DECODE)) {
						throw new Exception("JBIG2 is not supported!");
					}
				//filter is COSArray
				} else if(filters instanceof COSArray) {
					COSArray filterArray = (COSArray) filters;
					for (int i = 0; i < filterArray.size(); i++) {
						COSBase filter = filterArray.getObject(i);
						if (COSName.JBIG2_DECODE.equals(filter)) {
							throw new Exception("JBIG2 is not supported!");
						}
					}
				}
			}
		} catch (RuntimeException e) {
			// malformed page structures cannot be validated
			throw new Exception("Malformed page structure could not be validated!", e);
		}
	}

	private static void findAllXObjects(Collection<PDXObject> result, PDResources resources) {
		if (resources == null || resources.getXObjects() == null) {
			return;
		}
		Collection<PDXObject> values = resources.getXObjects().values();
		for (PDXObject xObject : values) {
			// Images are collected, while forms are only descended into through their own
			// resources, so an image nested in a form at any depth is still found.
			if (xObject instanceof PDXObjectImage) {
				result.add(xObject);
			} else if (xObject instanceof PDXObjectForm) {
				PDXObjectForm pdxform = (PDXObjectForm) xObject;
				findAllXObjects(result, pdxform.getResources());
			}
		}

	}

}
