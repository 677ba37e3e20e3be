/*
 * Manages syslog-forwarding configuration by running the external csadm command through sudo and
 * returning its text output. Add and update share one argument builder, which also writes any TLS
 * certificate and key text to fixed files so the command can read them by path. The read path
 * parses the command's JSON output into SyslogConfig objects. Every command goes through
 * runCommand, which collects stdout and stderr together and turns a nonzero exit or an I/O failure
 * into InvalidCommandException.
 */
package com.cyderia.auditlog.util;

import com.cyderia.application.exceptions.InvalidCommandException;
import com.cyderia.auditlog.model.SyslogConfig;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CLIWrapper {
    static final Logger logger = LoggerFactory.getLogger(CLIWrapper.class);
    /**
     * These fixed paths are shared by every add and update call; each call overwrites the files it
     * needs and leaves them in place afterwards.
     */
    public static String CA_CERT_FILE = "/tmp/ca_crt.crt";
    public static String CLIENT_CERT_FILE = "/tmp/client_crt.crt";
    public static String CLIENT_KEY_FILE = "/tmp/client_key.key";

    /**
     * Write failures are only logged, so the command still runs and receives a path to a missing
     * or stale file.
     */
    private static void writeToFile(String filePath, String contents) {
        try {
            Path path = Paths.get(filePath);
            Files.deleteIfExists(path);
            // Deleting first and creating anew applies owner-only permissions to the new file,
            // since createFile fails if the path already exists.
            Files.createFile(path, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
            Files.write(path, contents.getBytes(), StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING, LinkOption.NOFOLLOW_LINKS);
        } catch (IOException e) {
            logger.error("Write to file failed", e);
        }
    }

    /**
     * Returns stdout followed by stderr. Stderr is collected on a separate thread so that neither
     * pipe can fill up and block the process while the other is being read.
     */
    private static String runCommand(List<String> command) {
        logger.info("Running command: " + String.join(" ", command));
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        try {
            Process process = processBuilder.start();
            BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
            BufferedReader error = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            StringBuilder stringBuilder = new StringBuilder();
            // the error stream is read at the same time, so that a full pipe can't stop the command
            FutureTask<String> errorOutput = new FutureTask<>(() -> error.lines()
                    .map(errorLine -> errorLine + System.getProperty("line.separator")).collect(Collectors.joining()));
            new Thread(errorOutput).start();
            String line = null;
            while ((line = output.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append(System.getProperty("line.separator"));
            }

            // get() blocks until the stderr thread has read to end of stream, so all error text is
            // appended after all stdout lines.
            stringBuilder.append(errorOutput.get());

            int exitCode = process.waitFor();
            if (exitCode != 0) {
                String cliOutput = stringBuilder.toString();
                // Only commands containing the "ui" argument (add, update and delete all pass
                // "--source ui") get their failure text converted for HTML display; export and
                // show failures keep their raw line separators.
                if (command.contains("ui")) {
                    // Turn line separators into HTML line breaks so the output displays as lines in the UI.
                    cliOutput = cliOutput.replace(System.getProperty("line.separator"), "<br>");
                }
                throw new InvalidCommandException(cliOutput);
            }
            return stringBuilder.toString();
        } catch (IOException | InterruptedException | ExecutionException e) {
            // Start, read and wait failures, including an interrupt, surface as the same
            // InvalidCommandException as a nonzero exit, carrying only the exception message.
            throw new InvalidCommandException(e.getMessage());
        }
    }

    /**
     * Builds the arguments common to add and update. "--tls", "--protocol" and "--filter" are
     * always present, and "--uuid" is added only for a non-null uuid. Certificate arguments are
     * added only when TLS is on and the text is non-empty.
     */
    private static List<String> buildAddOrUpdateConfigCommandParams(SyslogConfig syslogConfig) {
        List<String> params = new ArrayList<>(Arrays.asList("--server", syslogConfig.getServer(), "--port", syslogConfig.getPort(), "--config-name", syslogConfig.getConfig_name()));

        if (syslogConfig.getUuid() != null) {
            params.add("--uuid");
            params.add(syslogConfig.getUuid());
        }

        if (syslogConfig.getTls())
        {
            params.add("--tls");
            params.add("true");
            if (syslogConfig.getCa_cert() != null && !syslogConfig.getCa_cert().isEmpty()) {
                params.add("--ca-cert");
                writeToFile(CA_CERT_FILE, syslogConfig.getCa_cert());
                params.add(CA_CERT_FILE);
            }
            // The client key is written and passed only together with a non-empty client
            // certificate; a key given without a certificate is ignored.
            if (syslogConfig.getClient_cert() != null && !syslogConfig.getClient_cert().isEmpty()) {
                params.add("--client-cert");
                writeToFile(CLIENT_CERT_FILE, syslogConfig.getClient_cert());
                params.add(CLIENT_CERT_FILE);
                params.add("--client-key");
                writeToFile(CLIENT_KEY_FILE, syslogConfig.getClient_key());
                params.add(CLIENT_KEY_FILE);
            }
        } else {
            params.add("--tls");
            params.add("false");
        }

        params.add("--protocol");
        params.add(syslogConfig.getProtocol().name());

        // Filters are sent as one comma-joined argument, e.g. two filters A and B become "A,B"; a
        // null or empty list sends "none".
        if (syslogConfig.getSyslog_filters() != null && !syslogConfig.getSyslog_filters().isEmpty()) {
            List<String> filters = new ArrayList<>();
            params.add("--filter");
            for (Consts.SyslogFilter filter : syslogConfig.getSyslog_filters()) {
                filters.add(filter.name());
            }
            String filterString = String.join(",", filters);
            params.add(filterString);
        } else {
            params.add("--filter");
            params.add("none");
        }

        return params;
    }

    public static String addSyslogConfig(SyslogConfig syslogConfig) {
        // "--no-interaction" keeps the command from waiting for input that this process never
        // provides.
        List<String> csadmSyslogCommand = new ArrayList<>(Arrays.asList("sudo", "csadm", "log", "forward", "add-config", "--no-interaction", "--source", "ui"));
        csadmSyslogCommand.addAll(buildAddOrUpdateConfigCommandParams(syslogConfig));
        return runCommand(csadmSyslogCommand);
    }

    public static String updateSyslogConfig(SyslogConfig syslogConfig) {
        // The uuid is placed here, and the shared builder appends "--uuid" again whenever it is
        // non-null.
        List<String> csadmSyslogCommand = new ArrayList<>(Arrays.asList("sudo", "csadm", "log", "forward", "update-config", "--uuid", syslogConfig.getUuid(), "--source", "ui"));
        csadmSyslogCommand.addAll(buildAddOrUpdateConfigCommandParams(syslogConfig));
        return runCommand(csadmSyslogCommand);
    }

    public static String exportSyslogConfigToBase64() {
        List<String> csadmSyslogCommand = new ArrayList<>(Arrays.asList("sudo", "csadm", "log", "forward", "export-config", "--format", "base64"));
        return runCommand(csadmSyslogCommand);
    }

    public static void deleteSyslogConfig(String uuid) {
        List<String> csadmSyslogDeleteConfigCommand = new ArrayList<>(Arrays.asList("sudo", "csadm", "log", "forward", "remove-config", "--source", "ui"));
        csadmSyslogDeleteConfigCommand.add("--uuid");
        csadmSyslogDeleteConfigCommand.add(uuid);
        // The output is discarded, but a failed removal still throws from runCommand.
        runCommand(csadmSyslogDeleteConfigCommand);
    }

    /**
     * Lists the configurations reported by the command. Unparseable output is rethrown as an
     * unchecked RuntimeException rather than InvalidCommandException.
     */
    public static List<SyslogConfig> getSyslogConfigs() {
        List<String> csadmSyslogGetCommand = new ArrayList<>(Arrays.asList("sudo", "csadm", "log", "forward", "show-config", "--json"));
        String commandOutput = runCommand(csadmSyslogGetCommand);
        logger.info(commandOutput);
        // Ignore fields in the CLI response that SyslogConfig doesn't declare
        ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        List<SyslogConfig> syslogConfigs = null;
        try {
            syslogConfigs = objectMapper.readValue(commandOutput, new TypeReference<List<SyslogConfig>>() {});
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return syslogConfigs;
    }
}
