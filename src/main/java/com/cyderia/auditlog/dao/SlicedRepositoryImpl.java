package com.cyderia.auditlog.dao;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Root;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.data.domain.SliceImpl;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.query.QueryUtils;
import org.springframework.stereotype.Repository;

/**
 * Answers a Slice for a Specification: one row more than the page is read to
 * know whether a next page exists, and no count query is run.
 */
@Repository
public class SlicedRepositoryImpl<T> {

    @PersistenceContext
    EntityManager entityManager;

    public Slice<T> findAll(Specification<T> specification, Pageable pageable, Class<T> domainClass) {
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<T> query = cb.createQuery(domainClass);
        Root<T> root = query.from(domainClass);
        query.select(root);
        if (specification != null) {
            query.where(specification.toPredicate(root, query, cb));
        }
        query.orderBy(QueryUtils.toOrders(pageable.getSort(), root, cb));

        TypedQuery<T> typedQuery = entityManager.createQuery(query);
        typedQuery.setFirstResult((int) pageable.getOffset());
        typedQuery.setMaxResults(pageable.getPageSize() + 1);
        List<T> content = typedQuery.getResultList();

        boolean hasNext = content.size() > pageable.getPageSize();
        if (hasNext) {
            content = content.subList(0, pageable.getPageSize());
        }
        return new SliceImpl<>(content, pageable, hasNext);
    }
}
