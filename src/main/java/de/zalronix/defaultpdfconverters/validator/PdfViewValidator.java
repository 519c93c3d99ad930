/*
 * Rejects PDFView documents in which any XObject reachable from a page's resources carries a
 * JBIG2Decode filter. validate starts at the document root. checkPDFObject gathers the leaf pages
 * with findAllPages and, for each page with an XObject dictionary, collects every XObject with
 * findAllXObjects before checking its Filter entry. Read errors and runtime errors met during the
 * walk are rewrapped as plain Exceptions whose message describes the failure.
 */
package de.zalronix.defaultpdfconverters.validator;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PdfViewValidator {
	
	public static void validate(PDFFile pdf) throws Exception {
		try {
			PDFObject root = pdf.getRoot();
			checkPDFObject(root);
		} catch (Exception e) {
			throw new Exception (e.getMessage());
		}
	}
	
	private static void checkPDFObject(PDFObject root) throws Exception {
		try {
			PDFObject pagesObject = root.getDictRef("Pages");
			
			List<PDFObject> pageList = new ArrayList<PDFObject>();
			if (pagesObject != null) {
				findAllPages(pageList, pagesObject);
			}
			
			for(PDFObject pdfObject : pageList) {
				PDFObject resources = pdfObject.getDictRef("Resources");
				if(resources == null) 
					continue;
				
				PDFObject xObject = resources.getDictRef("XObject");
				if(xObject == null) 
					continue;
				
				Collection<PDFObject> xObjects = new ArrayList<PDFObject>();
				findAllXObjects(xObjects, resources);
				
				for(PDFObject value : xObjects) {
					PDFObject filterObject = value.getDictRef("Filter");
					if(filterObject == null)
						continue;
					
					// A single filter is a name object; chained filters come as an array whose
					// members are each compared by their string value.
					if(filterObject.getType() == PDFObject.NAME && "JBIG2Decode".equals(filterObject.getStringValue()))
						throw new Exception("JBIG2 is not supported!");
					else if(filterObject.getType() == PDFObject.ARRAY) {
						PDFObject[] filterArray = filterObject.getArray();
						for(PDFObject filter : filterArray)
							if("JBIG2Decode".equals(filter.getStringValue()))
								throw new Exception("JBIG2 is not supported!");
					}
				}
			}
		} catch (IOException e) {
			// unreadable structures cannot be validated
			throw new Exception("Unreadable document structure could not be validated!", e);
		} catch (RuntimeException e) {
			// malformed structures cannot be validated
			throw new Exception("Malformed document structure could not be validated!", e);
		}
	}
	
	private static void findAllPages(List<PDFObject> result, PDFObject pagedict) throws IOException {
		PDFObject typeObj = pagedict.getDictRef("Type");
		// A node typed Page is a leaf and ends the descent; any other node, such as an
		// intermediate Pages node, is searched through its Kids array, skipping null entries.
		if (typeObj != null && "Page".equals(typeObj.getStringValue())) {
			result.add(pagedict);
			return;
		}
		PDFObject kidsObj = pagedict.getDictRef("Kids");
		if (kidsObj != null) {
			PDFObject kids[] = kidsObj.getArray();
			for (int i = 0; i < kids.length; i++) {
				if (kids[i] != null) {
					findAllPages(result, kids[i]);
				}
			}
		}
	}
	
	private static void findAllXObjects(Collection<PDFObject> result, PDFObject resources) throws IOException {
		if(resources == null) 
			return;
		PDFObject xObjects = resources.getDictRef("XObject");
		if(xObjects == null) 
			return;
        if (xObjects.getDictionary() == null) 
        	return;
        Collection<PDFObject> xObjectList = xObjects.getDictionary().values();
        for (PDFObject xObject : xObjectList) {
        	if (xObject == null) 
        		continue;
        	result.add(xObject);
        	// Every XObject is collected whatever its kind, and its own Resources are then
        	// searched, so nested XObjects at any depth are also checked.
        	findAllXObjects(result, xObject.getDictRef("Resources"));
        }
    }

}
