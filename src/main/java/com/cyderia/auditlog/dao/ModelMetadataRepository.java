package com.cyderia.auditlog.dao;

import com.cyderia.auditlog.model.ModelMetadata;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ModelMetadataRepository extends JpaRepository<ModelMetadata, Integer> {

}
