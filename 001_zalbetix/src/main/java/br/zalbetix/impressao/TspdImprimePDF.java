/*
 * Prints a PDF file on a printer chosen by name. The file is loaded with PDFBox and wrapped in a
 * PDFPageable for a Java print job sent to the matched print service. The document is closed in a
 * finally block whether or not printing succeeds.
 */
package br.zalbetix.impressao;

import java.awt.print.PrinterJob;
import java.io.File;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;

public class TspdImprimePDF {
    public static void imprime(String caminho, String nomeImpressora) throws Exception {
        PDDocument document = PDDocument.load(new File(caminho));
        try {
            PrintService printService = findPrintService(nomeImpressora);

            PrinterJob job = PrinterJob.getPrinterJob();
            job.setPageable(new PDFPageable(document));
            job.setPrintService(printService);

            job.print();
        } finally {
            document.close();
        }
    }

    /**
     * Only the service name is trimmed, and the comparison is exact and case-sensitive. Returns
     * null when no installed service matches.
     */
    private static PrintService findPrintService(String printerName) {

        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(
                null, null);

        for (PrintService printService : printServices) {

            if (printService.getName().trim().equals(printerName)) {
                return printService;
            }
        }

        return null;
    }
}
