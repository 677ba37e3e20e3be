package com.cyderia.auditlog.dao;

import com.cyderia.auditlog.model.RecordLog;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.data.jpa.domain.Specification;

public final class RecordLogSpecifications {

    private static final List<String> FILTER_PARAMS = new ArrayList<>(Arrays.asList("entityUuid", "entityType", "component", "subComponent", "userId", "operation"));

    // Prevent instantiation
    private RecordLogSpecifications() {
    }

    public static Specification<RecordLog> transactionDateBetween(long startDate, long endDate) {
        return (root, query, cb) -> cb.between(root.get("transactionDate"), startDate, endDate);
    }

    public static Specification<RecordLog> attributeEquals(final Map<String, Object> filterParams) {
        return (root, query, cb) -> {
            List<Predicate> andPredicates = new ArrayList<>();
            List<String> filterParamsAlreadyAdded = new ArrayList<>();
            if(filterParams.containsKey("search")) {
                String searchCriteria = (String) filterParams.get("search");
                if (searchCriteria != null && !searchCriteria.isEmpty() && searchCriteria.trim().length() >= 3) {
                    searchCriteria = searchCriteria.trim();
                    Predicate search_sourceLike = cb.like(root.get("source"), "%" + searchCriteria + "%");
                    Predicate search_titleLike = cb.like(root.get("title"), "%" + searchCriteria + "%");
                    Predicate orPredicateForSearch = cb.or(search_sourceLike, search_titleLike);
                    andPredicates.add(orPredicateForSearch);
                }
            }
            if(filterParams.containsKey("entityUuid") && filterParams.containsKey("userId") && filterParams.get("entityUuid").equals(filterParams.get("userId"))) {
                Predicate entityUuidAttr = cb.equal(root.get("entityUuid"), (String) filterParams.get("entityUuid"));
                Predicate userIdAttr = cb.equal(root.get("userId"), (String) filterParams.get("userId"));
                Predicate entityUuidOrUserId = cb.or(entityUuidAttr, userIdAttr);
                andPredicates.add(entityUuidOrUserId);
                filterParamsAlreadyAdded.add("entityUuid");
                filterParamsAlreadyAdded.add("userId");
            }

            for (String filterParam : FILTER_PARAMS) {
                if (filterParams.containsKey(filterParam) && !filterParamsAlreadyAdded.contains(filterParam)) {
                    andPredicates.add(cb.equal(root.get(filterParam), (String) filterParams.get(filterParam)));
                }
            }

            return cb.and(andPredicates.toArray(new Predicate[andPredicates.size()]));
        };
    }

    public static Specification<RecordLog> retrieveLatestLogWithOwners(String entityUuid) {
        return (root, query, cb) -> {
            return cb.equal(root.get("entityUuid"), entityUuid);
        };
    }

    @SuppressWarnings("unused")
    public static Specification<RecordLog> deleteAuditLogs(Map<String, Object> filterParams) {
        return (root, query, criteriaBuilder) -> {
            List<Predicate> andPredicates = new ArrayList<>();
            if (filterParams.containsKey("uptoDate")) {
                long uptoDate = ((Number)filterParams.get("uptoDate")).longValue();
                andPredicates.add(criteriaBuilder.lessThan(root.<Long>get("transactionDate"), uptoDate));
            }
            if (filterParams.containsKey("entitySingularNames")) {
                List<String> entitySingularNames = (List<String>)filterParams.get("entitySingularNames");
                andPredicates.add(root.get("entitySingularName").in(entitySingularNames));
            }
            if (filterParams.containsKey("operations")) {
                List<String> operations = (List<String>)filterParams.get("operations");
                andPredicates.add(root.get("operation").in(operations));
            }
            return criteriaBuilder.and(andPredicates.toArray(new Predicate[andPredicates.size()]));
        };
    }

    public static Specification<RecordLog> checkForOwnership(List<String> teams, String currentUser) {
        return (root, query, criteriaBuilder) -> {
            List<Predicate> orPredicates = new ArrayList<>();
            Expression<List<String>> teamIriExpression = root.get("teamIris");
            //noinspection SpellCheckingInspection
            orPredicates.add(criteriaBuilder.isMember("cs-non-ownable", teamIriExpression));
            for (String team : teams) {
                orPredicates.add(criteriaBuilder.isMember(team, teamIriExpression));
            }
            if (currentUser != null) {
                Expression<List<String>> userOwnerIriExpressions = root.get("userOwnerIris");
                orPredicates.add(criteriaBuilder.isMember(currentUser, userOwnerIriExpressions));
            }
            return criteriaBuilder.or(orPredicates.toArray(new Predicate[orPredicates.size()]));
        };
    }

    public static Specification<RecordLog> retrieveLatestRecordLogByUuid(String uuid) {
        return (Root<RecordLog> root, CriteriaQuery<?> query, CriteriaBuilder cb) -> {
            Predicate entityUuidEquals = cb.equal(root.get("entityUuid"), uuid);
            Predicate crudhubComponent = cb.equal(root.get("component"), "crudhub");
            Predicate notLegacy = cb.isNull(root.get("legacy"));


            cb.desc(root.get("transactionDate"));

            return cb.and(entityUuidEquals,crudhubComponent,notLegacy);
        };
    }
}
