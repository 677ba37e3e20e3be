/*
 * Compares old and new system settings and writes one audit record per changed section among five
 * watched sections of publicValues. The public entry point walks the sections in a fixed order and
 * skips sections whose values are equal. It hands each changed pair to a per-section handler
 * through a switch. Each handler builds a titled copy of the incoming record; the two TTL handlers
 * may return null when neither the enabled flag nor an enabled ttl changed, and such results are
 * dropped.
 */
package com.cyderia.auditlog.service;

import com.cyderia.auditlog.model.RecordLog;
import com.cyderia.auditlog.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SystemSettingsAuditor {
  @Autowired CacheService cacheService;

  private static final String RECOMMENDATION_SECTION = "recommendation";
  private static final String WORKFLOW_TTL_CONFIG_SECTION = "workflow_ttl_config";
  private static final String AUDITLOG_TTL_CONFIG_SECTION = "auditlog_ttl_config";
  private static final String WORKFLOW_LOG_CONFIG_SECTION = "workflow_log_config";
  private static final String USER_SECTION = "user";
  private static final String VIEW = "view";

  /**
   * The order of this list fixes the order of records in the result, and every entry has a
   * matching case in auditSystemSettingsSection.
   */
  private static final List<String> SECTIONS_TO_AUDIT =
      Arrays.asList(
          RECOMMENDATION_SECTION,
          WORKFLOW_TTL_CONFIG_SECTION,
          AUDITLOG_TTL_CONFIG_SECTION,
          WORKFLOW_LOG_CONFIG_SECTION,
          USER_SECTION);

  /**
   * Always yields a record whose data is the diff of the whole recommendation section as built by
   * Util.getDiffRecord.
   */
  private RecordLog auditRecommendationSettingsUpdate(
      RecordLog recordLog, Map<String, Object> oldData, Map<String, Object> newData) {
    RecordLog auditlogRecommendationSettingRecordLog = recordLog.createCopy();
    String title = "Recommendation Engine settings updated";
    auditlogRecommendationSettingRecordLog.setTitle(title);
    auditlogRecommendationSettingRecordLog.setData(Util.getDiffRecord(oldData, newData));
    return auditlogRecommendationSettingRecordLog;
  }

  private RecordLog auditAuditLogTtlConfigSettingsUpdate(
      RecordLog recordLog, Map<String, Object> oldData, Map<String, Object> newData) {

    // A missing old section or missing enabled flag counts as disabled. newData must hold a
    // boolean enabled and, whenever purging is switched on, an Integer ttl.
    boolean previouslyEnabled =
        (oldData == null) ? false : (boolean) oldData.getOrDefault("enabled", false);
    boolean enabledNow = (boolean) newData.get("enabled");
    Integer newTtlDays = (Integer) newData.get("ttl");

    String title = "";

    // A record is made only when purging is turned on, turned off, or kept on with a new ttl; e.g.
    // old {enabled true, ttl 30} to new {enabled true, ttl 60} gives Updated Audit Logs purging to
    // 60 days, while old and new both disabled return null.
    if ((previouslyEnabled
            && enabledNow
            && !newTtlDays.equals((Integer) oldData.get("ttl")))
        || (previouslyEnabled != enabledNow)) {
      if (previouslyEnabled
          && enabledNow
          && !newTtlDays.equals((Integer) oldData.get("ttl"))) {
        title = "Updated Audit Logs purging to " + newTtlDays.toString() + " days";
      } else if (previouslyEnabled && !enabledNow) {
        title = "Scheduled Audit Log purging deactivated";
      } else if (!previouslyEnabled && enabledNow) {
        title = "Audit Log purging scheduled for " + newTtlDays.toString() + " days";
      }
      RecordLog auditlogTtlConfigRecordLog = recordLog.createCopy();
      auditlogTtlConfigRecordLog.setTitle(title);
      // The copy carries no data, so the title is the only record of the change.
      auditlogTtlConfigRecordLog.setData(null);
      return auditlogTtlConfigRecordLog;
    }
    return null;
  }

  private RecordLog auditWorkflowTtlConfigSettingsUpdate(
      RecordLog recordLog, Map<String, Object> oldData, Map<String, Object> newData) {

    // Same rules as the audit log TTL handler: missing old data means disabled, and null is
    // returned unless the enabled flag flips or the ttl changes while enabled.
    boolean previouslyEnabled =
        (oldData == null) ? false : (boolean) oldData.getOrDefault("enabled", false);
    boolean enabledNow = (boolean) newData.get("enabled");
    Integer newTtlDays = (Integer) newData.get("ttl");

    String title = "";

    if ((previouslyEnabled
            && enabledNow
            && !newTtlDays.equals((Integer) oldData.get("ttl")))
        || (previouslyEnabled != enabledNow)) {
      if (previouslyEnabled
          && enabledNow
          && !newTtlDays.equals((Integer) oldData.get("ttl"))) {
        title = "Updated schduled playbook logs purging to " + newTtlDays.toString() + " days";
      } else if (previouslyEnabled && !enabledNow) {
        title = "Scheduled Playbook log purging deactivated";
      } else if (!previouslyEnabled && enabledNow) {
        // Old data missing or disabled and new enabled with ttl 7 gives Playbook log purging
        // scheduled for 7 days.
        title = "Playbook log purging scheduled for " + newTtlDays.toString() + " days";
      }
      RecordLog workflowTtlConfigRecordLog = recordLog.createCopy();
      workflowTtlConfigRecordLog.setTitle(title);
      workflowTtlConfigRecordLog.setData(null);
      return workflowTtlConfigRecordLog;
    }
    return null;
  }

    private RecordLog auditWorkflowLogSettingsUpdate(RecordLog recordLog, Map<String, Object> oldData,
            Map<String, Object> newData) {
        // Like the recommendation handler, always returns a copy carrying the diff of the whole
        // section.
        RecordLog wfLogSettingRecordLog = recordLog.createCopy();
        String title = "Workflow execution mode settings updated";
        wfLogSettingRecordLog.setTitle(title);
        wfLogSettingRecordLog.setData(Util.getDiffRecord(oldData, newData));
        return wfLogSettingRecordLog;
    }

  private RecordLog auditUserSettingsUpdate(
      RecordLog recordLog, Map<String, Object> oldData, Map<String, Object> newData) {

    RecordLog userSettingRecordLog = recordLog.createCopy();
    // Only the view subsection is compared; a null side or a missing view becomes an empty map, so
    // a first-time view setting diffs against nothing.
    Map<String, Object> viewOldData =
        (oldData == null) ? new HashMap<>() : (Map<String, Object>) oldData.getOrDefault(VIEW, new HashMap<>());
    Map<String, Object> viewNewData =
        (newData == null) ? new HashMap<>() : (Map<String, Object>) newData.getOrDefault(VIEW, new HashMap<>());
    String title = "Updated the user view settings";
    userSettingRecordLog.setTitle(title);
    userSettingRecordLog.setData(Util.getDiffRecord(viewOldData, viewNewData));
    return userSettingRecordLog;
  }

  private RecordLog auditSystemSettingsSection(
      RecordLog recordLog, Map<String, Object> oldData, Map<String, Object> newData, String section) {
    // Returns null for an unknown section name, which the caller skips.
    switch (section) {
      case WORKFLOW_TTL_CONFIG_SECTION:
        return auditWorkflowTtlConfigSettingsUpdate(recordLog, oldData, newData);
      case AUDITLOG_TTL_CONFIG_SECTION:
        return auditAuditLogTtlConfigSettingsUpdate(recordLog, oldData, newData);
      case RECOMMENDATION_SECTION:
        return auditRecommendationSettingsUpdate(recordLog, oldData, newData);
      case WORKFLOW_LOG_CONFIG_SECTION:
        return auditWorkflowLogSettingsUpdate(recordLog, oldData, newData);
      case USER_SECTION:
        return auditUserSettingsUpdate(recordLog, oldData, newData);
      default:
        return null;
    }
  }

  public List<RecordLog> auditSystemSettingsUpdate(RecordLog recordLog, Map<String, Object> oldData, Map<String, Object> newData) {
    // Set on the incoming record before any handler copies it.
    recordLog.setEntitySingularName("System Settings");
    List<RecordLog> systemSettingsAuditLog = new ArrayList<>();
    // Both settings maps and their publicValues maps must be non-null, as they are read without
    // checks.
    Map<String, Object> oldPublicValues = (Map<String, Object>) oldData.get("publicValues");
    Map<String, Object> newPublicValues = (Map<String, Object>) newData.get("publicValues");
    for (String sectionToAudit : SECTIONS_TO_AUDIT) {
      Map<String, Object> oldSectionValue = (Map<String, Object>) oldPublicValues.get(sectionToAudit);
      Map<String, Object> newSectionValue = (Map<String, Object>) newPublicValues.get(sectionToAudit);
      // Objects.equals treats two absent sections as equal, so a section missing on both sides
      // produces nothing.
      if (!Objects.equals(oldSectionValue, newSectionValue)) {
        RecordLog sectionAuditLog = auditSystemSettingsSection(recordLog, oldSectionValue, newSectionValue, sectionToAudit);
        if (sectionAuditLog != null) {
          systemSettingsAuditLog.add(sectionAuditLog);
        }
      }
    }
    return systemSettingsAuditLog;
  }
}
