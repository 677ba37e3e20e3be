/*
 * Reads and writes Config rows through ConfigRepository and converts between the stored string
 * form and a typed value. Writes validate the data type and then turn the value into a string
 * before saving. Reads turn the string back into a value after loading. Syslog audit filter
 * settings and the SYSLOG enabled flag are stored as configs in the same table.
 */
package com.cyderia.auditlog.service;

import com.cyderia.auditlog.dao.ConfigRepository;
import com.cyderia.auditlog.model.AuditFilterSetting;
import com.cyderia.auditlog.model.Config;
import com.cyderia.auditlog.util.Consts;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("configService")
public class ConfigService {

    @Autowired
    ConfigRepository configRepository;

    public void updateConfig(Config config) {
        config.validateDataType();
        config.convertValueToString();
        configRepository.save(config);
    }

    public void addOrUpdateSyslogAuditFilterSetting(String uuid, AuditFilterSetting auditFilterSetting) {
        // Each filter setting is keyed by audit_filter_setting_ plus the uuid. Reusing an existing
        // row lets the save update it rather than add a second one.
        Config config = findConfigBySectionAndKey("SYSLOG", "audit_filter_setting_" + uuid);
        if (config == null) {
            config = new Config();
        }
        config.setSection("SYSLOG");
        config.setKey("audit_filter_setting_" + uuid);
        config.setValue(auditFilterSetting);
        config.setDataType(Consts.DataType.AUDIT_FILTER_SETTING);
        updateConfig(config);
    }

    public void updateConfigs(List<Config> configs) {
        // Every config is validated and converted before any is saved, and all are then saved in
        // one saveAll call.
        for (Config config : configs) {
            config.validateDataType();
            config.convertValueToString();
        }
        configRepository.saveAll(configs);
    }

    public List<Config> findConfigBySection(String section) {
        List<Config> configs = configRepository.findBySection(section);
        for (Config config : configs) {
            config.convertStringToValue();
        }
        return configs;
    }

    public Config findConfigBySectionAndKey(String section, String key) {
        Config config = configRepository.findBySectionAndKey(section, key);
        if (config != null) {
            config.convertStringToValue();
        }
        return config;
    }

    public void deleteConfig(Integer id) {
        configRepository.deleteById(id);
    }

    public List<Config> findConfigBySectionAndKeyStartsWith(String section, String keyPrefix) {
        List<Config> configs = configRepository.findBySectionAndKeyStartingWith(section, keyPrefix);
        for (Config config : configs) {
            config.convertStringToValue();
        }
        return configs;
    }

    public Config disableAuditLogForward() {
        // Reads the raw row without converting it, since its value is overwritten. A SYSLOG
        // enabled row must already exist.
        Config config = configRepository.findBySectionAndKey("SYSLOG", "enabled");
        config.setValue(false);
        config.convertValueToString();
        configRepository.save(config);
        return config;
    }

    public Config enableAuditLogForward() {
        // Same flow as disableAuditLogForward, with the flag set to true.
        Config config = configRepository.findBySectionAndKey("SYSLOG", "enabled");
        config.setValue(true);
        config.convertValueToString();
        configRepository.save(config);
        return config;
    }

}
