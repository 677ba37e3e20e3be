/*
 * Builds report files from a list of report templates. For each template it reads the stored
 * config, merges in any extra filters, turns date functions into real dates, fetches records per
 * module from the external service, and converts them into string rows with a header row first. It
 * then writes the rows itself as CSV, or passes them to the PDF, HTML or XLS template services.
 * On-demand calls stream the output to the HTTP response. Scheduled calls write a file under the
 * configured storage folder, which is checked before anything is written, and then email it using
 * SMTP settings fetched from the external service.
 */
package com.cyderia.etl.service;

import com.cyderia.etl.model.ReportTemplate;
import com.mongodb.BasicDBObject;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.ContentDisposition;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.stereotype.Component;

/**
 * Spring component named "exportService"; its fields are only injected collaborators, so each call
 * keeps all of its working state in locals.
 */
@Component("exportService")
public class ExportService {
    static final Logger logger = LoggerFactory.getLogger(ExportService.class);
    @Autowired
    private ExternalServiceClient extService;
    @Autowired
    private PdfTemplateService pdfTemplateService;
    @Autowired
    private HtmlTemplateService htmlTemplateService;
    @Autowired
    private EmailTemplateService emailTemplateService;
    @Autowired
    private XlsTemplateService xlsTemplateService;
    /**
     * Supplies report.file.storage.path, mail.smtp.auth and mail.smtp.protocol.
     */
    @Autowired
    private Environment env;

    /**
     * Handles the templates in list order and returns the filename of the last one, as name plus
     * timestamp with no extension; an empty list returns "". The response is written only when
     * isScheduled is false. When new_config is non-null it must be a Map whose "filters" list is
     * added to every query. An IOException is rethrown wrapped in a plain Exception; other
     * exceptions pass through unchanged.
     */
    public String generateReport(List<ReportTemplate> templates, HttpServletResponse response,
                                 HttpServletRequest request, boolean isScheduled, Object new_config) throws Exception {
        String format = "csv";
        String reportname = "";
        String filefullpath = "";
        // Read once per call, so every template in one call gets the same millisecond stamp, e.g.
        // name "Weekly" at 123456 gives "Weekly_123456".
        Calendar cal = Calendar.getInstance();
        String filename = "";
        String authorization = "";
        List<String[]> result = new ArrayList<>();
        Map<String, List<String[]>> module_records_map = new LinkedHashMap<String, List<String[]>>();

        try {

            // Scheduled runs have no request, so "" is passed as the authorization to every
            // external call.
            if (!isScheduled) {
                authorization = request.getHeader("authorization");
            }
            // Fetched once per call and shared by all templates: for each module name, a map from
            // attribute key to display name, used to build header rows.
            Map<String, Map<String, String>> module_attributesMap = extService.getAllMetaData(authorization);
            for (ReportTemplate template : templates) {
                // Cleared for each template so that one template's records never reach the next
                // template's output or its email choice.
                module_records_map.clear();
                logger.info("   template  " + template.getFormat());
                format = template.getFormat();
                reportname = template.getName();
                filename = reportname + "_" + cal.getTimeInMillis();
                // The property is joined to the filename with no separator, so only a value ending
                // in a path separator puts the file inside that folder.
                String storagePath = env.getProperty("report.file.storage.path");
                // XLS output gets ".xlsx"; any other format uses its lowercased name as the
                // extension, e.g. "PDF" gives ".pdf".
                if (format.equalsIgnoreCase("XLS")) {
                    filefullpath = storagePath + filename + ".xlsx";
                } else {
                    filefullpath = storagePath + filename + "." + format.toLowerCase();
                }
                // Runs before any file or response is opened, so a template name such as one
                // containing "../" that resolves outside the folder stops the call with an
                // IOException.
                checkStoragePath(storagePath, filefullpath);

                Object obj = template.getTemplate();
                // The stored template is a map whose "config" entry holds the query or layout;
                // wrapping it gives getters with defaults such as getString below.
                BasicDBObject obj_map = new BasicDBObject((Map) obj);

                Object config = obj_map.get("config");
                BasicDBObject config_map = new BasicDBObject((Map) config);

                CSVWriter csvWriter = null;
                if (format.equalsIgnoreCase("CSV")) {
                    // Falls back to the "Alerts" module when the config names none.
                    String module = config_map.getString("module", "Alerts");
                    // Extra filters are merged before the dates are translated, so
                    // currentDateMinus values in new_config are converted too.
                    if (new_config != null) updateConfig(config_map, (Map) new_config);
                    translateDateFunctionsInQuery((Map) config_map.get("query"));
                    try {
                        // A failed fetch is logged and treated as no data; the writer below is
                        // still opened and closed, which gives an empty file or response.
                        result = getResults(authorization, module, config_map.toMap(), module_attributesMap);
                    } catch (Exception e) {
                        result = null;
                        logger.info("error while retrieving the results", e);
                    }

                    // A scheduled run writes the file in the platform default charset; an
                    // on-demand run streams UTF-8 to the response as a download.
                    if (isScheduled) {
                        logger.info(" filepath " + filefullpath);

                        csvWriter = new CSVWriter(new FileWriter(new File(filefullpath)));
                    } else {
                        response.setHeader("Content-Disposition", ContentDisposition.attachment().filename(filename + "." + format.toLowerCase(), StandardCharsets.UTF_8).build().toString());
                        response.setContentType("text/csv");
                        OutputStreamWriter osw = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
                        csvWriter = new CSVWriter(osw);
                    }

                    // Only non-empty results are recorded, and the map later decides which email
                    // body is sent.
                    if (result != null && result.size() > 0) {
                        module_records_map.put(module, result);
                    }

                    // queue data and write as csv
                    if (result != null) {
                        // The first row is the header from getResults, followed by one row per
                        // record.
                        csvWriter.writeAll(result);
                    }
                    csvWriter.flush();
                    // Closing the writer also closes the wrapped writer, and in the on-demand case
                    // that writer is the response output stream.
                    csvWriter.close();

                } else if (format.equalsIgnoreCase("HTML") || format.equalsIgnoreCase("PDF")) {

                    // HTML and PDF configs nest rows, then columns, then widgets, and each widget
                    // carries its own module and query; a missing list at any level throws.
                    List<Map> rows = (List) config_map.get("rows");
                    for (Map row : rows) {
                        List<Map> columns = (List) row.get("columns");
                        for (Map column : columns) {
                            List<Map> widgets = (List) column.get("widgets");
                            for (Map widget : widgets) {
                                Map widget_config = (Map) widget.get("config");
                                String module = (String) widget_config.get("module");
                                logger.info("widget_config module  " + module);
                                logger.info("widget_config  " + widget_config);
                                if (new_config != null) updateConfig(widget_config, (Map) new_config);
                                translateDateFunctionsInQuery((Map) widget_config.get("query"));
                                try {
                                    result = getResults(authorization, module, widget_config, module_attributesMap);
                                } catch (Exception e) {
                                    result = null;
                                    logger.info("error while retrieving the results", e);
                                }
                                if (result != null && result.size() > 0) {
                                    // Keyed by module, so when two widgets use the same module the
                                    // later non-empty result replaces the earlier one.
                                    module_records_map.put(module, result);
                                }
                            }
                        }
                    }

                    if (format.equalsIgnoreCase("PDF")) {
                        // queue data and write as pdf
                        pdfTemplateService.generatePDF(module_records_map, filename, reportname, request, response, isScheduled, filefullpath);

                    } else {
                        // queue data and write as html
                        htmlTemplateService.generateHTML(module_records_map, filename, reportname, request, response, isScheduled, filefullpath);
                    }

                } else if (format.equalsIgnoreCase("XLS")) {

                    // XLS configs list tabs, each with a title and a single widget; the records
                    // are keyed by tab title, and by module name when the title is null or empty.
                    List<Map> tabs = (List) config_map.get("tabs");
                    for (Map tab : tabs) {
                        String module_title = (String) tab.get("title");
                        Map widget = (Map) tab.get("widget");
                        Map widget_config = (Map) widget.get("config");
                        String module = (String) widget_config.get("module");
                        logger.info("widget_config module  " + module);
                        logger.info("widget_config  " + widget_config);
                        if (module_title == null || module_title.length() <= 0) {
                            module_title = module;
                        }
                        if (new_config != null) updateConfig(widget_config, (Map) new_config);
                        translateDateFunctionsInQuery((Map) widget_config.get("query"));
                        try {
                            result = getResults(authorization, module, widget_config, module_attributesMap);
                        } catch (Exception e) {
                            result = null;
                            logger.info("error while retrieving the results", e);
                        }
                        if (result != null && result.size() > 0) {
                            module_records_map.put(module_title, result);
                        }
                    }

                    // queue data and write as xls
                    xlsTemplateService.generateXLS(module_records_map, filename, request, response, isScheduled, filefullpath);
                }
                // The file is complete at this point, so it can be mailed.
                if (isScheduled) {
                    JavaMailSender mailSender = getMailSender(authorization);
                    // E.g. name "Weekly" with frequency "daily" gives "Weekly is scheduled report
                    // for daily".
                    String subject = template.getName() + " is scheduled report for " + template.getSchedule().getFrequency();

                    // The external service resolves the schedule's recipients into one
                    // comma-separated string, which is split into single addresses.
                    String emails_to = extService.getEmailsFromScheduleReport(authorization, template.getSchedule().getTo());

                    String[] email_array = emails_to.split(",");

                    logger.info(" email_array :" + emails_to);
                    // When no module returned rows, sendMail gets a no-data body and false;
                    // otherwise it gets the attachment message and true.
                    if (module_records_map.isEmpty() || (module_records_map.size() <= 0)) {
                        emailTemplateService.sendMail(template.getSchedule().getFrom(), email_array, subject,
                                "There is no data exists ", filefullpath, false, mailSender);
                    } else {
                        emailTemplateService.sendMail(template.getSchedule().getFrom(), email_array, subject,
                                "Please see attached scheduled report.", filefullpath, true, mailSender);
                    }
                }
            }
            return filename;
        } catch (IOException e) {
            logger.error("error in ", e);
            throw new Exception(e.getMessage(), e);
        }
    }

    /**
     * Translates date functions in a query's "filters" list, one level deep. An entry that has its
     * own "filters" list has each child translated; any other entry is translated itself; deeper
     * nesting is not visited. A null config or one without filters is left alone. Any exception is
     * logged and swallowed, so entries handled before the failure stay translated.
     */
    public void translateDateFunctionsInQuery(Map config) {
        try {
            if (config != null && config.containsKey("filters")) {
                List<Map> list = (List) config.get("filters");
                if (list != null && !list.isEmpty()) {
                    for (Map map_obj : list) {
                        System.out.println("  map_obj " + map_obj);
                        if (map_obj != null && map_obj.containsKey("filters")) {
                            List<Map> subList = (List) map_obj.get("filters");
                            if (subList != null && !subList.isEmpty()) {
                                for (Map sub_map_obj : subList) {
                                    System.out.println("  map_obj " + sub_map_obj);
                                    replaceCurrentDateMinus(sub_map_obj);
                                }
                            }
                        } else {
                            replaceCurrentDateMinus(map_obj);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("error while parsing query for dates", e);
        }
    }

    /**
     * Replaces a value such as "currentDateMinus(7)" in place with the moment 7 days before now,
     * as a UTC timestamp with milliseconds. The integer between the first "(" and the first ")" is
     * used: a positive n goes back n days, while zero or a negative n goes forward by its absolute
     * value, so "currentDateMinus(-3)" gives 3 days ahead. Non-integer text throws
     * NumberFormatException to the caller. Non-map input and non-string values are ignored.
     */
    public void replaceCurrentDateMinus(Object map_obj) {

        if (map_obj instanceof Map) {
            Map map = (Map) map_obj;
            if (map != null && map.containsKey("value") && map.get("value") instanceof String) {
                String function_check = (String) map.get("value");
                // replaces a "currentDateMinus(n)" value with the shifted date
                if (function_check.contains("currentDateMinus")) {
                    int index1 = function_check.indexOf("(");
                    int index2 = function_check.indexOf(")");
                    int date_value = Integer.parseInt(function_check.substring(index1 + 1, index2));
                    Calendar calendar = Calendar.getInstance();
                    if (date_value > 0) {
                        calendar.add(Calendar.DAY_OF_YEAR, -date_value);
                    } else {
                        calendar.add(Calendar.DAY_OF_YEAR, Math.abs(date_value));
                    }
                    // The 'Z' is literal text, so the result is correct UTC only because the zone
                    // is set to GMT on the next line.
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    function_check = dateFormat.format(calendar.getTime());
                    map.put("value", function_check);
                }
            }
        }
    }

    /**
     * Translates currentDateMinus values in the top-level filters only, as MM/dd/yyyy dates in the
     * JVM default zone, and writes them back into the map. It also returns a label made of the
     * first date followed by " to " and each later date, e.g. currentDateMinus(7) and
     * currentDateMinus(0) give "<7 days ago> to <today>". Errors are logged, and the label built
     * so far is returned.
     */
    public String getDateRangeFunctionsInQuery(Map config) {
        StringBuilder sb = new StringBuilder();
        try {
            if (config != null && config.containsKey("filters")) {
                List list = (List) config.get("filters");
                if (list != null && !list.isEmpty()) {
                    for (Object map_obj : list) {
                        System.out.println("  map_obj " + map_obj);
                        if (map_obj instanceof Map) {
                            Map map = (Map) map_obj;
                            if (map != null && map.containsKey("value") && map.get("value") instanceof String) {
                                String function_check = (String) map.get("value");
                                if (function_check.contains("currentDateMinus")) {
                                    int index1 = function_check.indexOf("(");
                                    int index2 = function_check.indexOf(")");
                                    int date_value = Integer.parseInt(function_check.substring(index1 + 1, index2));
                                    Calendar calendar = Calendar.getInstance();
                                    if (date_value > 0) {
                                        calendar.add(Calendar.DAY_OF_YEAR, -date_value);
                                    } else {
                                        calendar.add(Calendar.DAY_OF_YEAR, Math.abs(date_value));
                                    }
                                    DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                                    function_check = dateFormat.format(calendar.getTime());
                                    if (sb.length() > 0) {
                                        sb.append(" to " + function_check);
                                    } else {
                                        sb.append(function_check);
                                    }
                                    map.put("value", function_check);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("error while parsing query for dates", e);
        }
        return sb.toString();
    }

    /**
     * Merges the "filters" of new_query_config into config's "query". It appends to an existing
     * filter list, which changes the list held by the template; it sets the list when the query
     * has none; and when there is no query at all it puts the filters on config itself. If the
     * append throws, for example on an unmodifiable list, the catch replaces the query's filters
     * with the new ones. Last, config's "query" is set again, which stores null in the no-query
     * case.
     */
    public void updateConfig(Map config, Map new_query_config) {
        Map query_config = null;
        try {
            query_config = (Map) config.get("query");
            List new_list = (List) new_query_config.get("filters");
            if (query_config != null && query_config.containsKey("filters")) {
                List list = (List) query_config.get("filters");
                list.addAll(new_list);
            } else if (query_config != null) {
                query_config.put("filters", new_list);
            } else {
                config.put("filters", new_list);
            }
        } catch (Exception e) {
            if (new_query_config.containsKey("filters")) {
                query_config.put("filters", new_query_config.get("filters"));
            }
            logger.error("error while parsing query for dates", e);

        }
        config.put("query", query_config);
    }

    /**
     * Builds a date-range label from the new filters: the first entry's value, then " to " plus
     * the value of each later entry whose operator is not "lt". E.g. values A with "gte" and B
     * with "lte" give "A to B"; with B's operator "lt" only "A" remains. A null operator on a
     * later entry throws; the error is logged and the partial label is returned.
     */
    public String getScheduleDates(Map new_query_config) {
        Map query_config = null;
        StringBuilder sb = new StringBuilder();
        try {
            List new_list = (List) new_query_config.get("filters");
            int i = 0;
            for (Object date_map : new_list) {
                Map map_from = (Map) date_map;
                String operator = (String) map_from.get("operator");
                if (sb.length() > 0) {
                    if (!operator.equalsIgnoreCase("lt")) {
                        sb.append(" to " + (String) map_from.get("value"));
                    }
                } else {
                    sb.append((String) map_from.get("value"));
                }
            }
        } catch (Exception e) {
            if (query_config != null && new_query_config.containsKey("filters")) {
                query_config.put("filters", new_query_config.get("filters"));
            }
            logger.error("error while parsing query for dates", e);

        }
        return sb.toString();
    }

    /**
     * Turns records into string rows: a header from the first record's keys mapped to display
     * names, then each record's values in the map's iteration order. Headers and values line up
     * only when every record iterates its keys in that same order. No records gives an empty list
     * with no header.
     */
    private List<String[]> getResults(String authorization, String module, Map config, Map<String, Map<String, String>> module_attributes_map) throws IOException {
        List<String[]> result = new ArrayList<>();
        List<Map<String, String>> results = extService.getAllRecordsByModule(authorization, module, config);
        int i = 0;
        logger.info(" results size " + results.size());
        for (Map<String, String> map : results) {
            if (i <= 0) {
                List<String> display_set = getAttributesMap(module, map.keySet(), module_attributes_map);
                String[] header_row = null;
                if (display_set != null) {
                    header_row = display_set.toArray(new String[0]);
                } else {
                    header_row = map.keySet().toArray(new String[0]);
                }
                result.add(header_row);
            }
            String[] record_row = map.values().toArray(new String[0]);
            result.add(record_row);
            i++;
        }
        return result;
    }

    /**
     * Maps each key to the module's display name. Keys with no display name that match the audit
     * fields or "id" (ignoring case) get fixed labels; any other key is kept as is. An exception,
     * including a module absent from the metadata, is logged and returns null.
     */
    private List<String> getAttributesMap(String module, Set<String> mapped_columns_set, Map<String, Map<String, String>> module_attributes_map) {
        List<String> set_columns = new ArrayList<>();
        try {
            Map<String, String> display_columns = module_attributes_map.get(module);
            for (String col : mapped_columns_set) {
                if (display_columns.containsKey(col)) {
                    set_columns.add(display_columns.get(col));
                } else {
                    if (col.equalsIgnoreCase("createUser")) {
                        set_columns.add("Created by");
                    } else if (col.equalsIgnoreCase("createDate")) {
                        set_columns.add("Created On");
                    } else if (col.equalsIgnoreCase("modifyUser")) {
                        set_columns.add("Modified by");
                    } else if (col.equalsIgnoreCase("modifyDate")) {
                        set_columns.add("Modified On");
                    } else if (col.equalsIgnoreCase("id")) {
                        set_columns.add("ID");
                    } else {
                        System.out.println("matching  missing : " + col);
                        set_columns.add(col);
                    }
                }
            }
            return set_columns;
        } catch (Exception e) {
            logger.info("error mapping columns to display column names ", e);
            return null;
        }
    }

    private void checkStoragePath(String storagePath, String filefullpath) throws IOException {
        // Adding "x" and taking the parent gives the folder the storage path names:
        // "/data/reports/" becomes "/data/reports", while "/data/reports" becomes "/data".
        Path baseDir = Paths.get(storagePath + "x").toAbsolutePath().normalize().getParent();
        Path target = Paths.get(filefullpath).toAbsolutePath().normalize();
        // Normalizing removes ".." before a component-wise startsWith check, so
        // "/data/reports/../etc/r.csv" is rejected; a target equal to the folder itself is
        // rejected too.
        if (baseDir == null || !target.startsWith(baseDir) || target.equals(baseDir)) {
            throw new IOException("Report file path is outside the storage folder: " + filefullpath);
        }
    }

    /**
     * Builds a new sender for each scheduled template from SMTP settings read from the external
     * service (host, port, user, password, timeout, useTLS), plus auth and protocol (default
     * "smtp") from the environment. timeout and port must be Integer values. Any failure is
     * logged, and the sender is returned as far as it was set up, or null if it was never created.
     */
    private JavaMailSender getMailSender(String authorization) throws Exception {
        JavaMailSenderImpl sender = null;
        try {
            logger.info("getMailSender()...");
            Map<String, Object> smtp = extService.getSMTPSettings(authorization);
            sender = new JavaMailSenderImpl();
            Properties properties = new Properties();
            properties.put("mail.smtp.auth", env.getProperty("mail.smtp.auth", boolean.class));
            properties.put("mail.smtp.timeout", ((Integer) smtp.get("timeout")).intValue());
            properties.put("mail.smtp.connectiontimeout", ((Integer) smtp.get("timeout")).intValue());
            properties.put("mail.smtp.starttls.enable", smtp.get("useTLS"));
            sender.setJavaMailProperties(properties);
            sender.setHost((String) smtp.get("host"));
            sender.setPort((Integer) smtp.get("port"));
            sender.setProtocol(env.getProperty("mail.smtp.protocol", "smtp"));
            sender.setUsername((String) smtp.get("user"));
            sender.setPassword((String) smtp.get("password"));
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Error while setting smtp connection ", e);
        }
        logger.info("...getMailSender()");
        return sender;
    }
}
