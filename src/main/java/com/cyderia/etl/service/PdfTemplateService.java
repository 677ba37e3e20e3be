/*
 * Renders module record tables into a single A4 PDF, streamed to the HTTP response or written to a
 * file when scheduled. Each map entry becomes an uppercase heading followed by a table whose first
 * row is its header. A PdfTemplateEvent page event is given the report name, and its table height
 * enlarges the top margin.
 */
package com.cyderia.etl.service;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.http.ContentDisposition;
import org.springframework.stereotype.Component;

@Component("pdfTemplateService")
public class PdfTemplateService {

    /**
     * Entries are written in the map's iteration order. An entry with no rows gets only its
     * heading, and each table's column count comes from that entry's header row.
     */
    public void generatePDF(Map<String, List<String[]>> module_records_map, String filename,String reportname, HttpServletRequest request, HttpServletResponse response, boolean isScheduled, String filefullpath) throws Exception {
        PdfTemplateEvent event = new PdfTemplateEvent();
        // Margins in points are left 30, right 20, top 80 plus the event's table height, and
        // bottom 50.
        Document document = new Document(PageSize.A4, 30, 20, 80 + event.getTableHeight(), 50);

        document.setMarginMirroring(false);
        PdfWriter writer = null;

        if (!isScheduled) {
            response.setHeader("Content-Disposition", ContentDisposition.attachment().filename(filename + ".pdf", StandardCharsets.UTF_8).build().toString());
            response.setContentType("application/pdf");
            writer = PdfWriter.getInstance(document, response.getOutputStream());
        } else {
            writer = PdfWriter.getInstance(document, new FileOutputStream(filefullpath));
        }

        event.setReportname(reportname);
        // The event is registered before document.open so that it applies from the first page.
        writer.setPageEvent(event);

        document.open();

        Font dataFont = FontFactory.getFont("Helvetica", 8, Font.NORMAL);
        Font columnHeadersFont = FontFactory.getFont("Helvetica", 9, Font.BOLD);

        PdfPTable table = null;
        PdfPCell dataCell = null;
        PdfPCell headerCell = null;

        int i = 0;
        // Toggled before every row and never reset between entries, so shading carries across
        // tables: the first row gets 0.9, the next 1.0, and so on.
        float greyFill = 1.0f;

        for (Map.Entry<String, List<String[]>> entry : module_records_map.entrySet()) {
            // Reset so that each entry's first row starts a new table and is styled as its header.
            i = 0;
            String key = entry.getKey();

            Paragraph paragraph = new Paragraph(" " + key.toUpperCase(), columnHeadersFont);
            paragraph.setAlignment(Element.ALIGN_LEFT);
            document.add(paragraph);
            document.add(new Paragraph(" "));

            List<String[]> value = entry.getValue();
            if (value.isEmpty()) {
                continue;
            }

            for (String rows[] : value) {

                if (i == 0) {
                    table = new PdfPTable(rows.length);
                    table.setWidthPercentage(100);
                    // The header row repeats on every page the table spans; the table is marked
                    // incomplete while rows are added and complete just before it is added to the
                    // document.
                    table.setHeaderRows(1);
                    table.setSplitRows(true);
                    table.setComplete(false);
                }

                // alternate row shading
                if (greyFill == 0.9f) {
                    greyFill = 1.0f;
                } else {
                    greyFill = 0.9f;
                }
                for (String record : rows) {
                    if (i == 0) {
                        // Header cells use bold 9pt text at a fixed 25pt height; data cells below
                        // use 8pt text and grow to fit.
                        dataCell = new PdfPCell(new Phrase(record, columnHeadersFont));
                        dataCell.setBorderWidth(1);
                        dataCell.setFixedHeight(25f);
                        dataCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                        dataCell.setGrayFill(greyFill);
                    } else {
                        dataCell = new PdfPCell(new Phrase(record, dataFont));
                        dataCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                        dataCell.setBorderWidth(1);
                        dataCell.setGrayFill(greyFill);
                    }
                    table.addCell(dataCell);
                }
                i++;
            }
            table.setComplete(true);
            document.add(table);
        }
        document.close();
    }
}
