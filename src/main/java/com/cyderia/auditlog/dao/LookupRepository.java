package com.cyderia.auditlog.dao;

import com.cyderia.auditlog.model.Lookup;

import jakarta.transaction.Transactional;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LookupRepository extends JpaRepository<Lookup, String> {
    List<Lookup> findByIri(String iri);

    @Transactional
    Long deleteByIri(String iri);
}
