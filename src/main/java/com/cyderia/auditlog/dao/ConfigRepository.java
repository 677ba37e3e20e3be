package com.cyderia.auditlog.dao;

import com.cyderia.auditlog.model.Config;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ConfigRepository extends JpaRepository<Config, Integer> {

    List<Config> findBySection(String section);

    Config findBySectionAndKey(String section, String key);

    List<Config> findBySectionAndKeyStartingWith(String section, String key);
}
