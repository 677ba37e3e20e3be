package com.cyderia.etl.service;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.springframework.http.ContentDisposition;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

/**
 * Writes the module tables of a report as an HTML page, to the response or to the report's file.
 */
@Component("htmlTemplateService")
public class HtmlTemplateService {

    public void generateHTML(Map<String, List<String[]>> module_records_map, String filename, String reportname, HttpServletRequest request, HttpServletResponse response, boolean isScheduled, String filefullpath) throws Exception {
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>")
                .append(HtmlUtils.htmlEscape(reportname)).append("</title></head>\n<body>\n<h1>")
                .append(HtmlUtils.htmlEscape(reportname)).append("</h1>\n");
        for (Map.Entry<String, List<String[]>> entry : module_records_map.entrySet()) {
            html.append("<h2>").append(HtmlUtils.htmlEscape(entry.getKey().toUpperCase())).append("</h2>\n<table border=\"1\">\n");
            boolean header = true;
            for (String[] row : entry.getValue()) {
                html.append("<tr>");
                for (String record : row) {
                    String cell = header ? "th" : "td";
                    html.append('<').append(cell).append('>').append(HtmlUtils.htmlEscape(record == null ? "" : record))
                            .append("</").append(cell).append('>');
                }
                html.append("</tr>\n");
                header = false;
            }
            html.append("</table>\n");
        }
        html.append("</body></html>\n");

        if (!isScheduled) {
            response.setHeader("Content-Disposition", ContentDisposition.attachment().filename(filename + ".html", StandardCharsets.UTF_8).build().toString());
            response.setContentType("text/html");
            response.setCharacterEncoding("UTF-8");
            response.getOutputStream().write(html.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            try (OutputStream out = new FileOutputStream(filefullpath)) {
                out.write(html.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
