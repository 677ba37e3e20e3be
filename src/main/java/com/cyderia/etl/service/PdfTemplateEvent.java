package com.cyderia.etl.service;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;

/**
 * Writes the report name in the header of each page of a PDF report.
 */
public class PdfTemplateEvent extends PdfPageEventHelper {

    private static final float TABLE_HEIGHT = 20f;

    private String reportname = "";

    public void setReportname(String reportname) {
        this.reportname = reportname;
    }

    /**
     * The height of the header, which the page's top margin leaves room for.
     */
    public float getTableHeight() {
        return TABLE_HEIGHT;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        Font headerFont = FontFactory.getFont("Helvetica", 12, Font.BOLD);
        PdfPTable header = new PdfPTable(2);
        header.setTotalWidth(document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin());
        PdfPCell name = new PdfPCell(new Phrase(reportname, headerFont));
        name.setBorder(Rectangle.BOTTOM);
        name.setFixedHeight(TABLE_HEIGHT);
        PdfPCell page = new PdfPCell(new Phrase("Page " + writer.getPageNumber(), FontFactory.getFont("Helvetica", 8)));
        page.setBorder(Rectangle.BOTTOM);
        page.setHorizontalAlignment(Element.ALIGN_RIGHT);
        header.addCell(name);
        header.addCell(page);
        header.writeSelectedRows(0, -1, document.leftMargin(), document.getPageSize().getHeight() - 40, writer.getDirectContent());
    }
}
