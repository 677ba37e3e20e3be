package com.cyderia.auditlog.dao;

import com.cyderia.auditlog.model.RecordLog;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class CustomRecordLogRepositoryImpl implements CustomRecordLogRepository {

    @PersistenceContext
    EntityManager entityManager;
    static final Logger logger = LoggerFactory.getLogger(CustomRecordLogRepositoryImpl.class);
    @Override
    @Modifying
    @SuppressWarnings({"unchecked", "StringConcatenationMissingWhitespace", "RedundantCast"})
    public void filteredDelete(Map<String, Object> filters) {
        List<String> whereClauses = new ArrayList<>();
        if (filters.containsKey("uptoDate")) {
                long uptoDate = ((Number)filters.get("uptoDate")).longValue();
                whereClauses.add("r.transactionDate <= " + uptoDate);
            }
        if (filters.containsKey("entitySingularNames")) {
            List<String> entitySingularNames = (List<String>) filters.get("entitySingularNames");
            // Quotes are doubled so the values stay inside the JPQL string literals
            whereClauses.add("r.entitySingularName IN ("  + entitySingularNames.stream()
                    .map(name -> String.valueOf(name).replace("'", "''"))
                    .collect(Collectors.joining("','", "'", "'")) + ")");
        }
        else
            whereClauses.add("(r.entitySingularName IS NULL OR r.entitySingularName != 'Logs')");

        if (filters.containsKey("operations")) {
            List<String> operations = (List<String>)filters.get("operations");
            whereClauses.add("r.operation IN ("  + operations.stream()
                    .map(operation -> String.valueOf(operation).replace("'", "''"))
                    .collect(Collectors.joining("','", "'", "'")) + ")");
        }

        String whereCondition = String.join(" AND ", whereClauses);
        String query = "DELETE FROM RecordLog r WHERE " + whereCondition;
        Integer deletedCount = entityManager.createQuery(query).executeUpdate();
        logger.info(deletedCount + " audit logs deleted");
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void bulkSave(List<RecordLog> recordLogs) {
        int i = 0;
        int batchSize = 25;

        for (RecordLog recordLog : recordLogs) {
            try {
                if (i > 0 && i % batchSize == 0) {
                    entityManager.flush();
                    entityManager.clear();
                }

                i++;

                entityManager.persist(recordLog);
            } catch (Exception error) {
                logger.error("Failed to persist the audit log: " + recordLog.toString());
                logger.error("The error occurred is: " + error.getMessage());
                throw error;
            }
        }
    }
}
