/*
 * Manages configuration rows grouped by section and key, and keeps the ConfigService store and the
 * CacheService cache in step by always writing to the store before the cache. The syslog endpoints
 * drive syslog destinations through CLIWrapper, save each destination's audit filter setting as a
 * SYSLOG row keyed audit_filter_setting_ plus its uuid, and update AuditLogService's in-memory
 * filter map. A request whose is-cluster-call header is absent or false is treated as the
 * originating node: it also persists the filter row, stores the exported syslog config in shared
 * cluster data and calls the same action on the other cluster nodes. A request with the header set
 * to true only applies the local CLI change and the map update.
 */
package com.cyderia.auditlog.controller;

import com.cyderia.auditlog.model.AuditFilterSetting;
import com.cyderia.auditlog.model.Config;
import com.cyderia.auditlog.model.SyslogConfig;
import com.cyderia.auditlog.service.AuditLogService;
import com.cyderia.auditlog.service.CacheService;
import com.cyderia.auditlog.service.ConfigService;
import com.cyderia.auditlog.util.CLIWrapper;
import com.cyderia.auditlog.util.Consts;
import com.cyderia.auditlog.util.Util;
import com.cyderia.util.RestClient;

import jakarta.persistence.EntityNotFoundException;
import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/config")
public class ConfigController {
    static final Logger logger = LoggerFactory.getLogger(ConfigController.class);

    @Autowired
    ConfigService configService;

    @Autowired
    CacheService cacheService;

    @Autowired
    AuditLogService auditLogService;

    @Autowired
    RestClient restClient;

    @RequestMapping(method = RequestMethod.POST, value = "/configs")
    public void updateConfigs(@RequestBody List<Config> configs) {

        // The store is written first; if it throws, none of the cache entries are touched.
        configService.updateConfigs(configs);

        // The cache is then updated one config at a time, in request order.
        for (Config config : configs)
            cacheService.updateConfig(config);
    }


    @RequestMapping(method = RequestMethod.GET, value = "/configs")
    public List<Config> getConfig(@RequestParam String section, @RequestParam(required = false) String key) {
        // Starts mutable so that the single lookup result can be added when a key is given.
        List<Config> configs = new ArrayList<>();

        // A missing section is already rejected by Spring as a required parameter, so this check
        // mainly catches an empty string.
        if (section == null || section.isEmpty()) {
            throw new IllegalArgumentException("section param can not be null");
        }

        // Without a key the whole section is returned; with a key the list holds one element,
        // which is null when no row matches, since the lookup can return null (the update path
        // checks for that).
        if (key == null) {
            configs = configService.findConfigBySection(section);
        } else {
            Config config = configService.findConfigBySectionAndKey(section, key);
            configs.add(config);
        }

        return configs;
    }

    @RequestMapping(method = RequestMethod.PUT, value = "/config")
    public void updateConfig(@RequestBody Config config) {

        // The section must be non-empty, but the key is only checked for null, so an empty key is
        // accepted.
        if (
            config == null ||
                config.getSection() == null || config.getSection().isEmpty() ||
                config.getKey() == null
        ) {
            throw new IllegalArgumentException("One or more required inputs are missing.");
        }

        Config configExisting = configService.findConfigBySectionAndKey(config.getSection(), config.getKey());
        if (configExisting == null) {
            throw new EntityNotFoundException("Configuration doesn't exist");
        }

        // The stored row's id replaces any id in the body, so the update is tied to the row found
        // by section and key.
        config.setId(configExisting.getId());

        configService.updateConfig(config);
        cacheService.updateConfig(config);
    }

    @RequestMapping(method = RequestMethod.POST, value = "/config")
    public void addConfig(@RequestBody Config config) {

        // No validation or existence check here; the same updateConfig call as PUT is used for a
        // new row.
        configService.updateConfig(config);
        cacheService.updateConfig(config);
    }

    @RequestMapping(method = RequestMethod.DELETE, value = "/config/{section}/{key}")
    public void removeConfig(@PathVariable String section, @PathVariable String key) {

        if (section == null || section.isEmpty() || key == null) {
            throw new IllegalArgumentException("One or more required inputs are missing.");
        }

        Config config = configService.findConfigBySectionAndKey(section, key);
        // Deleting a section and key pair that does not exist does nothing and still succeeds.
        if (config != null) {
            configService.deleteConfig(config.getId());
            cacheService.removeConfig(section, key);
        }
    }

    // ====== SysLog API
    @RequestMapping(method = RequestMethod.GET, value = "/syslog")
    public List<SyslogConfig> getSyslogConfigs() {
        // The CLI's list is the source of the destinations; the saved filter settings are joined
        // to it by uuid.
        List<SyslogConfig> syslogConfigs = CLIWrapper.getSyslogConfigs();

        for (SyslogConfig syslogConfig: syslogConfigs) {
            Config config = configService.findConfigBySectionAndKey("SYSLOG",
                "audit_filter_setting_" + syslogConfig.getUuid());
            // A default setting is saved only when a destination has the audit filter and no
            // parsed setting. For example, uuid a1 with filters [audit] and no row gets a new
            // AuditFilterSetting that is stored and attached. A row with a null parsed value and
            // no audit filter takes the else-if branch and attaches null. This GET can therefore
            // write to the store.
            if ((config == null || config.getParsedValue() == null)
                    && syslogConfig.getSyslog_filters().contains(Consts.SyslogFilter.audit)) {
                // Store a default audit filter setting when none is saved yet
                AuditFilterSetting newAuditFilterSetting = new AuditFilterSetting();
                configService.addOrUpdateSyslogAuditFilterSetting(syslogConfig.getUuid(), newAuditFilterSetting);
                syslogConfig.setAudit_filter_setting(newAuditFilterSetting);
            } else if (config != null) {
                // Assumes the parsed value of a SYSLOG filter row is an AuditFilterSetting.
                syslogConfig.setAudit_filter_setting((AuditFilterSetting) config.getParsedValue());
            }
        }
        return syslogConfigs;
    }

    @RequestMapping(method = RequestMethod.POST, value = "/syslog")
    public List<SyslogConfig> addSyslogConfig(
        @RequestBody SyslogConfig syslogConfig,
        @RequestHeader(value = "is-cluster-call", required = false) Boolean isClusterCall,
        HttpServletRequest request) {
        // The CLI is changed first; the list is then read again because the new destination's uuid
        // is only known after the CLI has stored it.
        CLIWrapper.addSyslogConfig(syslogConfig);

        List<SyslogConfig> syslogConfigs = CLIWrapper.getSyslogConfigs();
        // Finds the uuid by matching the posted config against the fresh list.
        String uuid = Util.findUuidForSyslogConfig(syslogConfigs, syslogConfig);

        // The header is a Boolean that may be null, and null counts the same as false.
        if (isClusterCall == null || !isClusterCall) {
            // Not a call forwarded from another cluster node
            configService.addOrUpdateSyslogAuditFilterSetting(uuid,
                syslogConfig.getAudit_filter_setting());
        }

        // The in-memory map is updated on every node, including for forwarded cluster calls.
        auditLogService.updateSyslogAuditFiltersMap(uuid,
            syslogConfig.getAudit_filter_setting(),
            "UpdateEntry");

        if (isClusterCall == null || !isClusterCall) {
            // Not a call forwarded from another cluster node,
            // so share the syslog config with the other nodes
            String syslogConfigsExportedToBase64 = CLIWrapper.exportSyslogConfigToBase64();
            restClient.saveToClusterSharedData("syslog_config", syslogConfigsExportedToBase64);
            restClient.runApiOnOtherClusterNodes("api-call-handler", "add-syslog-config", request);
        }

        // Returns the full list through getSyslogConfigs, which may also store default filter
        // settings.
        return getSyslogConfigs();
    }

    @RequestMapping(method = RequestMethod.PUT, value = "/syslog")
    public void updateSyslogConfig(
        @RequestBody SyslogConfig syslogConfig,
        @RequestHeader(value = "is-cluster-call", required = false) Boolean isClusterCall,
        HttpServletRequest request) {
       // Follows the same order as adding, but sends no response body.
       CLIWrapper.updateSyslogConfig(syslogConfig);

        List<SyslogConfig> syslogConfigs = CLIWrapper.getSyslogConfigs();
        String uuid = Util.findUuidForSyslogConfig(syslogConfigs, syslogConfig);

        if (isClusterCall == null || !isClusterCall) {
            // Not a call forwarded from another cluster node
            configService.addOrUpdateSyslogAuditFilterSetting(uuid,
                syslogConfig.getAudit_filter_setting());
        }

        auditLogService.updateSyslogAuditFiltersMap(uuid,
            syslogConfig.getAudit_filter_setting(),
            "UpdateEntry");

        if (isClusterCall == null || !isClusterCall) {
            // Not a call forwarded from another cluster node,
            // so share the syslog config with the other nodes
            String syslogConfigsExportedToBase64 = CLIWrapper.exportSyslogConfigToBase64();
            restClient.saveToClusterSharedData("syslog_config", syslogConfigsExportedToBase64);
            restClient.runApiOnOtherClusterNodes("api-call-handler", "update-syslog-config", request);
        }
    }

    @RequestMapping(method = RequestMethod.DELETE, value = "/syslog/{uuid}")
    public void deleteSyslogSettings(
        @PathVariable final String uuid,
        @RequestHeader(value = "is-cluster-call", required = false) Boolean isClusterCall,
        HttpServletRequest request) {
        // The CLI entry goes first; on the originating node the saved filter row is then removed
        // if it exists.
        CLIWrapper.deleteSyslogConfig(uuid);

        if (isClusterCall == null || !isClusterCall) {
            Config config = configService.findConfigBySectionAndKey("SYSLOG",
                "audit_filter_setting_" + uuid);
            if (config != null) {
                configService.deleteConfig(config.getId());
            }
        }

        // Removes this uuid from the in-memory map; a null setting is passed because the delete
        // action needs none.
        auditLogService.updateSyslogAuditFiltersMap(uuid, null, "DeleteEntry");

        if (isClusterCall == null || !isClusterCall) {
            // Not a call forwarded from another cluster node,
            // so share the syslog config with the other nodes
            String syslogConfigsExportedToBase64 = CLIWrapper.exportSyslogConfigToBase64();
            restClient.saveToClusterSharedData("syslog_config", syslogConfigsExportedToBase64);
            // The other nodes are reached with the same update-syslog-config action that the
            // update endpoint uses.
            restClient.runApiOnOtherClusterNodes("api-call-handler", "update-syslog-config", request);
        }
    }

    @RequestMapping(method = RequestMethod.POST, value = "/syslog/reconcile")
    public void reconcileSyslogSettings() {
        // Null uuid and setting with ReloadMap ask the service to reload the whole filter map
        // rather than one entry.
        auditLogService.updateSyslogAuditFiltersMap(null, null, "ReloadMap");
    }

    @RequestMapping(method = RequestMethod.DELETE, value = "/cache/{cacheName}")
    public void clearCache(@PathVariable final String cacheName) {
        // The name syslog_config is not an Ehcache cache here; it reloads the syslog filter map
        // instead.
        if ("syslog_config".equals(cacheName)) {
            auditLogService.updateSyslogAuditFiltersMap(null, null, "ReloadMap");
        } else {
            // Every other name clears all entries of the Ehcache cache of that name in the
            // singleton CacheManager.
            CacheManager manager = CacheManager.getInstance();
            Ehcache cache = manager.getCache(cacheName);
            cache.removeAll();
        }
    }

}
