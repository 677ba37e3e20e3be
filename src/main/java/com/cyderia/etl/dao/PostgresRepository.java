/*
 * Loads rows held as BasicDBObjects into a PostgreSQL table and links each inserted row to teams,
 * recording progress and outcome on a Job. store builds the team-link INSERT text, cuts the rows
 * into batches of 100 and hands each batch to insertBatch; a batch that throws turns each of its
 * rows into a RejectedRecord instead of stopping the load. insertBatch runs an external decrypt
 * command, batch-inserts the rows with fresh UUIDs, runs an encrypt command, then batch-inserts
 * the team links using the UUIDs gathered in the first batch. After every batch the job's
 * percentage is saved through JobRepository.
 */
package com.cyderia.etl.dao;

import com.cyderia.etl.model.Job;
import com.cyderia.etl.model.ModelMetaData;
import com.cyderia.etl.model.RejectedRecord;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.sql.BatchUpdateException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class PostgresRepository {
    /**
     * Batch size for store: 250 rows become batches of 100, 100 and 50, so one failure rejects at
     * most 100 rows.
     */
    private static final int RECORDS_PER_REQUEST = 100;
    private static final Logger logger = LoggerFactory.getLogger(PostgresRepository.class);

    @Autowired
    JdbcTemplate jdbcTemplate;
    @Autowired
    public JobRepository jobRepository;
    @Autowired
    public ValidationErrorRepository logRepository;

    /**
     * Returns the rows of every failed batch and also changes and saves the job several times.
     * teams must not be null, and each item of dbList must be a BasicDBObject because the
     * partitions are cast.
     */
    public List<RejectedRecord> store(BasicDBList dbList, ModelMetaData metaData, String userId,
                                      BasicDBObject headerObject, Job job, List<String> teams) throws Exception {
        List<RejectedRecord> rejectedRecordList = new ArrayList<>();
        // The team link table comes from the model's singular description: "Alert Rule" loses its
        // whitespace and is lowercased, giving table alertrule_team with columns alertrule_uuid
        // and team_uuid.
        String teamTableName = metaData.getDescriptions().getSingular();
        String teamTableCol1 = "";
        String teamTableCol2 = "";
        if (teamTableName != null) {
            teamTableName = teamTableName.replaceAll("\\s", "").toLowerCase();
            teamTableCol1 = teamTableName + "_uuid";
            teamTableName = teamTableName + "_team";
            teamTableCol2 = "team_uuid";
        }

        String query = "";

        // One INSERT per team is concatenated into a single statement text with two placeholders
        // each, so two teams give four parameters, matching the uuid/team pairs insertBatch binds
        // per row. With no teams the string stays empty.
        for (String team : teams) {
            query += "INSERT INTO " + teamTableName;
            query += " ("+teamTableCol1+","+teamTableCol2;
            query += ") VALUES (";
            query +="?,?";
            query +=");";
        }


        // subList returns views backed by dbList, not copies, so dbList must not change while the
        // load runs.
        List<Object> partitions = new LinkedList<Object>();
        for (int i = 0; i < dbList.size(); i += RECORDS_PER_REQUEST) {
            partitions.add(dbList.subList(i, Math.min(i + RECORDS_PER_REQUEST, dbList.size())));
        }

        long startTime = System.currentTimeMillis();
        for (int j = 0; j < partitions.size(); j++) {
            try {
                insertBatch((List<BasicDBObject>) partitions.get(j), metaData.getTableName(), userId, headerObject,
                        job, teams, query);
            } catch (Exception e) {
                List<BasicDBObject> dbListSub = (List<BasicDBObject>) partitions.get(j);
                for (BasicDBObject db: dbListSub) {
                    RejectedRecord rejectedRecord = new RejectedRecord();
                    rejectedRecord.setRowNumber(db.getInt("rownumbersequence"));
                    rejectedRecord.setError(e.getMessage());
                    rejectedRecord.setContents(db.getString("csvrecord"));
                    rejectedRecordList.add(rejectedRecord);
                }
            }

            // Integer percentage after each batch: with 3 batches the job records 33, 66, then
            // 100.
            job.setCompletedPercentage(((j+1) * 100)/partitions.size());
            jobRepository.saveJob(job);
        }

        long endTime = System.currentTimeMillis() ;
        long seconds = (endTime - startTime) / 1000;
        logger.info("Time taken to Process the Job" + seconds);
        // Adds to whatever error count the job already held instead of replacing it.
        job.setRecordErrorsCount(job.getRecordErrorsCount() + rejectedRecordList.size());
        // Some errors but fewer than recordCount gives Partially Completed, errors at or above
        // recordCount gives Failed, and no errors gives Completed; e.g. 250 records with 100
        // rejected is Partially Completed.
        if(job.getRecordErrorsCount() > 0) {
            if(job.getRecordCount() > job.getRecordErrorsCount()) {
                job.setStatus("Partially Completed");
            } else {
                job.setStatus("Failed");
            }
        } else {
            job.setStatus("Completed");
        }

        jobRepository.saveJob(job);
        return rejectedRecordList;
    }

    /**
     * On any failure it reruns the encrypt command and throws a plain Exception carrying only the
     * root cause's message.
     */
    public void insertBatch(final List<BasicDBObject> dbList, String resource, String userId,
                            BasicDBObject headerObject, Job job,  final List<String> teams, String teamQuery) throws Exception {
        // The header's keys name the data columns and its values give each column's type; keySet
        // iteration order sets both the column list and the bind order, so both must come from
        // this same headerObject.
        Set<String> keySet = headerObject.keySet();
        final String[] metadata = { "id", "uuid", "createdate", "modifydate",
                "createuser", "modifyuser" };
        // Six fixed columns come first: id, filled from the sequence, then uuid, two dates and two
        // users, which are bound per row.
        String keySetStr = String.join(",", metadata) + "," + String.join(",", keySet);
        // One timestamp serves the whole batch, so every row gets the same create and modify time,
        // bound against a GMT calendar.
        final Date today = new Date();
        final Timestamp ts = new Timestamp(today.getTime());
        final Calendar tzCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        String query = "INSERT INTO " + resource;
        query += " ("+ keySetStr;
        query += ") VALUES (";
        // The placeholder count is the key count plus 6 minus 1 because id comes from nextval;
        // with 3 header keys the VALUES clause is nextval followed by 8 placeholders.
        query += "nextval('global_id_seq'),"+String.join(",", Collections.nCopies(keySet.size() + metadata.length - 1, "?"));
        query +=");";

        try {
            // setValues fills this in row order, and the team batch reads it by index, so it
            // relies on setValues being called once per row with i counting up from 0.
            final List<String> uuids = new ArrayList<String>();
            String decryptCommand = "sudo -u nginx /usr/bin/php /opt/cyops-api/app/console doctrine:decrypt:database --no-interaction --env=prod";
            // Runs the external decrypt command and blocks until it exits; the batch starts after
            // that, whatever the exit code.
            Process proc = Runtime.getRuntime().exec(decryptCommand);
            proc.waitFor();
            jdbcTemplate.batchUpdate(query, new BatchPreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement ps, int i) throws SQLException {
                    BasicDBObject dbObject = dbList.get(i);
                    int counter = 1;
                    UUID uuid = UUID.randomUUID();
                    uuids.add(uuid.toString());
                    // The bind order must match the column list: uuid, createdate, modifydate,
                    // createuser, modifyuser, then each header key.
                    ps.setObject(counter++, uuid);
                    ps.setTimestamp(counter++, ts, tzCal);
                    ps.setTimestamp(counter++, ts, tzCal);
                    ps.setObject(counter++, userId);
                    ps.setObject(counter++, userId);
                    for (String key: keySet) {
                        // A header value of "datetime" binds the row value as a Timestamp with the
                        // GMT calendar, so that row value has to be a Timestamp for the cast to
                        // pass.
                        if ("datetime".equals(headerObject.get(key))) {
                            if (headerObject.get(key) != null) {
                                ps.setTimestamp(counter++, (Timestamp)dbObject.get(key), tzCal);
                            } else {
                                ps.setNull(counter++, java.sql.Types.TIMESTAMP);
                            }
                        } else {
                            // Other types go through setObject, which leaves conversion to the
                            // JDBC driver.
                            ps.setObject(counter++, dbObject.get(key));
                        }
                    }
                }

                @Override
                public int getBatchSize() {
                    return dbList.size();
                }
            });

            // The encrypt command runs after the row insert but before the team links; if the row
            // insert throws, the catch block runs it instead.
            String encryptCommand = "sudo -u nginx /usr/bin/php /opt/cyops-api/app/console doctrine:encrypt:database --no-interaction --env=prod";
            proc = Runtime.getRuntime().exec(encryptCommand);
            proc.waitFor();
            // Each batch entry runs the multi-INSERT text from store for one inserted row, binding
            // that row's UUID with each team in turn.
            jdbcTemplate.batchUpdate(teamQuery, new BatchPreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement ps, int i) throws SQLException {
                    String uuid = uuids.get(i);
                    int counter = 1;
                    for (String team : teams) {
                        ps.setObject(counter++, uuid);
                        ps.setObject(counter++, team);
                    }
                }

                @Override
                public int getBatchSize() {
                    // One entry per UUID generated above, that is one per inserted row.
                    return uuids.size();
                }
            });
        } catch (Exception e) {
            String encryptCommand = "sudo -u nginx /usr/bin/php /opt/cyops-api/app/console doctrine:encrypt:database --no-interaction --env=prod";
            Process proc = Runtime.getRuntime().exec(encryptCommand);
            proc.waitFor();

            logger.error("Exception occurred " + e.getMessage());
            // Spring wraps the JDBC BatchUpdateException as the cause; its update counts mark
            // which statements failed, and those indexes are logged against the matching dbList
            // rows.
            if (e.getCause() instanceof BatchUpdateException) {
                logger.error("Batch Exception");
                BatchUpdateException be = (BatchUpdateException) e.getCause();
                int[] batchRes = be.getUpdateCounts();
                if (batchRes != null && batchRes.length > 0) {
                    for (int index = 0; index < batchRes.length; index++) {
                        if (batchRes[index] == Statement.EXECUTE_FAILED) {
                            logger.error("Error execution >>>>>>>>>>>" + index
                                    + " --- , codeFail : " + batchRes[index] + "---, line "
                                    + dbList.get(index));
                        }
                    }
                }
            }
            throw new Exception(getRootCause(e).getMessage());
        }
    }

    /**
     * Follows getCause links to the deepest one and returns e itself when it has no cause.
     */
    public Throwable getRootCause(Exception e) {
        Throwable cause = e;
        while(cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause;
    }
}
