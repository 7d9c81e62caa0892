// Stand-in for the maker's Word to PDF conversion, which no registry serves: hands on to the
// xdocreport converter.
package nl.innovationinvestments.pdfconversie;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

import fr.opensagres.poi.xwpf.converter.pdf.PdfConverter;
import fr.opensagres.poi.xwpf.converter.pdf.PdfOptions;

public class ConvertWordToPdf {

	public static void convert(InputStream pIn, OutputStream pOut) throws Exception {
		try (XWPFDocument lDocument = new XWPFDocument(pIn)) {
			PdfConverter.getInstance().convert(lDocument, pOut, PdfOptions.create());
		}
	}
}
