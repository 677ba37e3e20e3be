package com.cyderia.etl.service;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.http.ContentDisposition;
import org.springframework.stereotype.Component;

/**
 * Writes a report as an .xlsx workbook with a sheet for each module, to the response or to the report's file.
 */
@Component("xlsTemplateService")
public class XlsTemplateService {

    public void generateXLS(Map<String, List<String[]>> module_records_map, String filename, HttpServletRequest request, HttpServletResponse response, boolean isScheduled, String filefullpath) throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            CellStyle headerStyle = workbook.createCellStyle();
            Font headerFont = workbook.createFont();
            headerFont.setBold(true);
            headerStyle.setFont(headerFont);

            for (Map.Entry<String, List<String[]>> entry : module_records_map.entrySet()) {
                Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(entry.getKey()));
                int rowNumber = 0;
                for (String[] records : entry.getValue()) {
                    Row row = sheet.createRow(rowNumber);
                    for (int i = 0; i < records.length; i++) {
                        row.createCell(i).setCellValue(records[i]);
                        if (rowNumber == 0) {
                            row.getCell(i).setCellStyle(headerStyle);
                        }
                    }
                    rowNumber++;
                }
            }
            if (workbook.getNumberOfSheets() == 0) {
                workbook.createSheet("No data");
            }

            if (!isScheduled) {
                response.setHeader("Content-Disposition", ContentDisposition.attachment().filename(filename + ".xlsx", StandardCharsets.UTF_8).build().toString());
                response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                workbook.write(response.getOutputStream());
            } else {
                try (OutputStream out = new FileOutputStream(filefullpath)) {
                    workbook.write(out);
                }
            }
        }
    }
}
