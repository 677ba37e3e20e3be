/*
 * Imports an uploaded CSV file into a destination model by mapping its columns through a
 * template's field list. process reads the header row, resolves each column to a template Field
 * enriched with destination metadata by getField, loads picklist maps, then converts every data
 * row by source type and collects failing rows as rejected records. In preview it returns at most
 * 50 rows with a leading header object and saves nothing; otherwise it saves the job, hands the
 * rows to the Postgres repository and records validation errors and a final status. getField
 * writes onto the template's own Field objects, so the conversion loop relies on values it set
 * earlier.
 */
package com.cyderia.etl.service;

import com.cyderia.etl.dao.JobRepository;
import com.cyderia.etl.dao.PostgresRepository;
import com.cyderia.etl.dao.ValidationErrorRepository;
import com.cyderia.etl.model.Attribute;
import com.cyderia.etl.model.Field;
import com.cyderia.etl.model.Job;
import com.cyderia.etl.model.ModelMetaData;
import com.cyderia.etl.model.Pair;
import com.cyderia.etl.model.RejectedRecord;
import com.cyderia.etl.model.Template;
import com.cyderia.etl.model.ValidationError;
import com.cyderia.rest.etl.responses.SingleJobResponse;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.opencsv.CSVReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.owasp.esapi.ESAPI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service("csvService")
public class CSVService {

	private static final Logger logger = LoggerFactory.getLogger(CSVService.class); 
	
	private static final int NUM_OF_RECORDS_IN_PREVIEW = 50;
	@Autowired
	private ExternalServiceClient extService;
	
	@Autowired
	public ValidationErrorRepository logRepository;
	@Autowired
	public JobRepository jobRepository;

	@Autowired
	private PostgresRepository postgresRepository;


	/**
	 * Errors do not propagate: the outer catch turns them into a "Failed" response carrying the
	 * root cause, and the job is still attached.
	 */
	public SingleJobResponse process(String authorization, Template template,  MultipartFile serverFile, boolean preview, String createdBy , String userId) {
		logger.info(ESAPI.encoder().encodeForHTML(" serverFile "+serverFile+ " userId : " +userId+ "   createdBy :  "+createdBy));
		if (null!=serverFile) {
			logger.info(" serverFile name"+serverFile.getName());	
		}

		// In preview the first entry is the header object, mapping destination column names to
		// source types, so data rows start at index 1.
		BasicDBList dbList = new BasicDBList();
		List<RejectedRecord> rejectedRecordList = new ArrayList<RejectedRecord>();
		RejectedRecord rejectedRecord = null;
		SingleJobResponse resp = new SingleJobResponse();
		int previewCount = 0;
		int recordCount = 0;
		CSVReader reader = null;
		Job job = new Job();
		job.setFileName(serverFile == null ? null : serverFile.getOriginalFilename());
		job.setTemplateName(template.getName());
		job.setCreatedBy(createdBy);
		job.setCreatedDate(new Date());
		job.setDestination(template.getDest());
		job.setPreviewResults(new BasicDBList());
		job.setUserId(userId);
		String previewErrorMessage ="";
		
		try {
			reader  = getCSVReader(template, serverFile);
			
			// read model meta data 

			ModelMetaData metaData = extService.getMetaData(authorization, template.getDest());

			//	get teams

			List<String> teams = extService.getTeams(authorization,userId);

			Map<String, Attribute> attributes = getAttributeMap(metaData);

			// The first row after the skipped lines is treated as the header; data cells are
			// matched to it by position.
			String[] srcHeaderLine = reader.readNext();
			BasicDBObject headerObject = new BasicDBObject();
			for (int i = 0; i < srcHeaderLine.length; i++) {
				String header = srcHeaderLine[i];
				Field f = getField(template, header, attributes, preview);
				if(f != null) {
					headerObject.put(f.getDestColumnName(), f.getType());
				}
			}
			if(preview && headerObject.size() > 0) {
				dbList.add(headerObject);
			}
			// Second pass loads picklist maps for text columns, relying on getField having set the
			// picklist name on the shared Field.
			for (int i = 0; i < srcHeaderLine.length; i++) {
				String header = srcHeaderLine[i];
				Field f = getField(template, header, attributes, preview);
				if (f != null && f.getDestColumn() != null && !"".equals(f.getDestColumn())) {
					if (f.getType().equals("text") && f.getDestpickList() != null && !"".equals(f.getDestpickList())) {
						Map<String, String> pickListMap = extService.getPickListByName(authorization, f.getDestpickList());
						f.setDestpickListMap(pickListMap);
					}
				}
			}
			logger.info("Start Preparing Data");
			String nextLine[] = null;

			// A row with more cells than the header throws an index exception, which the row's
			// catch turns into a rejected record.
			while ((nextLine = reader.readNext()) != null) {
				recordCount++;
				previewCount++;
				BasicDBObject dbObject = new BasicDBObject();
				try {
					for (int i = 0; i < nextLine.length; i++) {
						String val = nextLine[i];
						String key = srcHeaderLine[i];
						Field field = getField(template, key, attributes, preview);
						if (field != null && field.getDestColumn() != null && !"".equals(field.getDestColumn())) {
							if (field.getType().equals("text")) {
								// Source and destination type mismatches reject the whole row, not
								// just the cell.
								if( field != null && field.getDestColumnType().equalsIgnoreCase("datetime")) {
									throw new Exception("Incompatiable data type from source text to destination datetime '" +  field.getDestColumnName() + "'");
								}
								if( field != null && field.getDestColumnType().equalsIgnoreCase("integer")) {
									throw new Exception("Incompatiable data type from source text to destination integer '" +  field.getDestColumnName() + "'");
								}
								if (field.getTransformations() != null && field.getTransformations().size() > 0) {
									// Transformations run in list order, so a later pattern sees
									// the output of earlier ones.
									for(Pair item : field.getTransformations()) {
										// the transformation key is applied as a regular expression
										val = val.replaceAll(item.getKey(), item.getValue()); 
									}
								}

								if (field.getDestpickList() != null && !"".equals(field.getDestpickList())) {

									// Preview keeps the raw value; a real import maps it through
									// the picklist and rejects the row when the value is unknown.
									if(!preview) {
										String picklistValue = field.getDestpickListMap().get(val);
										if(picklistValue == null) {
											throw new Exception("Wrong pick list value in column '" +  field.getDestColumnName() + "'");
										}
										val = picklistValue;	
									}
									dbObject.put(field.getDestColumnName(), val);
								}
								else {
									// Non-picklist text longer than 255 characters rejects the
									// row.
									if(val.length() > 255) {
										throw new Exception("Field is too big " + val);
									}
									dbObject.put(field.getDestColumnName(), val);
								}

							} else if (field.getType().equals("integer")) {
								if( field != null && field.getDestColumnType().equalsIgnoreCase("datetime")) {
									throw new Exception("Incompatiable data type from source integer to destination datetime '" +  field.getDestColumnName() + "'");
								}
								// A non-numeric value makes parseInt throw, rejecting the row.
								dbObject.put(field.getDestColumnName(), Integer.parseInt(val));
							} else if (field.getType().equals("boolean")) {
								dbObject.put(field.getDestColumnName(), val);
							} else if (field.getType().equals("datetime")) {
								if( field != null && field.getDestColumnType().equalsIgnoreCase("integer")) {
									throw new Exception("Incompatiable data type from source datetime to destination integer '" +  field.getDestColumnName() + "'");
								}
								try {
									if(val != null && !val.isEmpty()) {
										// Parsed with the field's own format pattern; an empty
										// value is stored as null instead of failing.
										Date date = new SimpleDateFormat(field.getFormat()).parse(val);
										dbObject.put(field.getDestColumnName(), new Timestamp(date.getTime()));
									} else {
										dbObject.put(field.getDestColumnName(), null);
									}
								} catch (Exception e) {
									throw new Exception("Unable to Parse date '" + val + "' " +  e.getMessage());
								}
							} else  if (field.getType().equals("uuid") && field.getDestLookupModel() != null  && !"".equals(field.getDestLookupModel())) {
								dbObject.put(field.getDestColumnName(), val);
							}
						}
					}

					if(dbObject.size() > 0) {
						// The first data row gets 2, since recordCount is 1 and the header counts
						// as row 1.
						dbObject.put("rownumbersequence", recordCount + 1);
						dbObject.put("csvrecord", Arrays.toString(nextLine));
						dbList.add(dbObject);

					}
					else {
						rejectedRecord = new RejectedRecord();
						rejectedRecord.setRowNumber(recordCount + 1);
						rejectedRecord.setError("CSV file and template columns are mismatched");
						rejectedRecord.setContents(Arrays.toString(nextLine));
						rejectedRecordList.add(rejectedRecord);
					}

				}  catch (Exception e) {
					logger.error("Line Number: " + (recordCount + 1) + " Reason: " + e.getMessage() + " " + Arrays.toString(nextLine));

					// Keeps only the most recent row failure, which becomes the preview's error
					// message.
					previewErrorMessage = getRootCause(e).toString();

					
					rejectedRecord = new RejectedRecord();
					rejectedRecord.setRowNumber(recordCount + 1);
					rejectedRecord.setError(e.getMessage());
					rejectedRecord.setContents(Arrays.toString(nextLine));
					rejectedRecordList.add(rejectedRecord);
				}

				// Rejected rows count too, so preview stops after 50 rows read, not 50 good ones.
				if(previewCount >= NUM_OF_RECORDS_IN_PREVIEW && preview) {
					break;
				}

			}
			logger.info("Number of records read--->"+ (reader.getRecordsRead() - 1));
			logger.info("Number of records to be Processed--->"+ dbList.size());

			logger.info("record total records to be Processed--->"+ recordCount);
			// Subtracts one so the header row is not counted.
			job.setRecordCount(reader.getRecordsRead() - 1);
			if(rejectedRecordList != null && rejectedRecordList.size() > 0) {
				job.setRecordErrorsCount(rejectedRecordList.size());
			}
			if (preview) {
				// Fewer than two entries means at most the header object was produced, i.e. no
				// data rows converted.
				if(dbList == null || dbList.size() < 2) {
					resp.setStatus("Failed");
					if(previewErrorMessage != null && previewErrorMessage.length() > 0) {
						resp.setErrorMessage(previewErrorMessage);
					}
					else {
						resp.setErrorMessage("Improper mapping of data results no records");
					}
				} else {
					
					resp.setStatus("Success");
				}
				job.setPreviewResults(dbList);
				resp.setJob(job);
				return resp;
			}
			
			job.setStatus("Processing");
			// Saved as "Processing" before storing so the job exists while rows are written; the
			// store may return rejects of its own.
			jobRepository.saveJob(job);
			try {
				List<RejectedRecord> rejectedRecordList_db = postgresRepository.store(dbList, metaData,userId,headerObject,job,teams);
				if(rejectedRecordList_db!=null && !rejectedRecordList_db.isEmpty()) {
					rejectedRecordList.addAll(rejectedRecordList_db);
					job.setRecordErrorsCount(rejectedRecordList.size());
				}
			}catch (Exception e) {
				logger.info(" exception while processing the records ",e);
				// On store failure the job is saved as "Failed" and the exception rethrown to the
				// outer catch.
				job.setStatus("Failed");
				jobRepository.saveJob(job);
				throw e;
			}
			logger.info("getRecordCount :job.getRecordErrorsCount() "+job.getRecordCount()+":"+job.getRecordErrorsCount());
			
			if(rejectedRecordList.size() > 0) {
				ValidationError log = new ValidationError();
				log.setJobId(job.getUuid());
				log.setRecords(rejectedRecordList);
					logRepository.saveValidationError(log);
				
				job.setExceptions(true);
				// With 10 records and 3 errors the job is "Partially Completed"; with 10 and 10 it
				// is "Failed".
				if (job.getRecordCount() > job.getRecordErrorsCount()) {
					job.setStatus("Partially Completed");
				} else {
					job.setStatus("Failed");
				}
				logger.info("job status "+job.getStatus());

				jobRepository.saveJob(job);
			} 
				
			resp.setStatus("Success");
			} catch (Exception e) {
			logger.error("-----Error", e);
			resp.setStatus("Failed");
				resp.setErrorMessage(getRootCause(e).toString());
			
		} finally {
			// Closing failure overrides the status and message set earlier.
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				logger.error("-----Error", e);
				resp.setStatus("Failed");
				resp.setErrorMessage(e.getMessage());
			}
		}
			resp.setJob(job);
		return resp;
	}

	/**
	 * Follows the getCause chain to the innermost exception; with no cause it returns e itself.
	 */
	public Throwable getRootCause(Exception e) {
        Throwable cause = e;
        while (cause.getCause() != null) {  
            cause = cause.getCause(); 
        } 
        return cause;
	}

	/**
	 * Defaults are comma, double quote and UTF-8; only the first character of a configured
	 * delimiter or qualifier is used. The skip count is startRow minus one, so startRow 3 skips
	 * two lines.
	 */
	private CSVReader getCSVReader(Template template, MultipartFile serverFile) throws IOException {
		char delimiter = ',';
		char textQualifier = '"';
		String encoding = "UTF-8";
		if(template.getSrc() != null) {
			if(template.getSrc().getDelimiter() != null && !"".equals(template.getSrc().getDelimiter())) { 
				delimiter = template.getSrc().getDelimiter().charAt(0);
			}
			if(template.getSrc().getTextQualifier() != null && !"".equals(template.getSrc().getTextQualifier())) { 
				textQualifier = template.getSrc().getTextQualifier().charAt(0);
			}
			if(template.getSrc().getEncoding() != null && !"".equals(template.getSrc().getEncoding())) { 
				encoding = template.getSrc().getEncoding();
			}
		}

		return new CSVReader(new InputStreamReader(serverFile.getInputStream(), encoding), delimiter, textQualifier, template.getSrc() == null ? 0 : template.getSrc().getStartRow() - 1);
	}

	/**
	 * Returns the first mapping whose source column equals the header name, after filling in
	 * destination name and type from the attribute found under its destColumn uuid. The returned
	 * object is the template's own Field, so these settings persist across calls.
	 */
	public Field getField(Template template, String name, Map<String,Attribute> map, boolean preview) {
		Optional<Field> field = template.getMapper().stream().filter(o -> o.getSrcColumn().equals(name)).findFirst();
		Field f = field.isPresent() ? field.get() : null;
		if(f != null) {
			Attribute attr = map.get(f.getDestColumn());
			if (attr == null) {
				// no destination, or one that the module does not have: the column is not imported
				return null;
			}
			f.setDestColumnName(attr.getName());
			// For picklists a real import uses the underscore form of the name, and the picklist
			// name comes from the first filter value of the attribute's data source query.
			if("picklist".equals(attr.getFormType())) {
				f.setDestColumnType(attr.getType());
				if(!preview) {
					f.setDestColumnName(camelToUnderscore(attr.getName()));
				}
				f.setDestpickList(attr.getDataSource().getQuery().getFilters().get(0).getValue());
			} else if ("lookup".equals(attr.getFormType())) {
				// Lookup attributes use their type both as destination type and as lookup model.
				f.setDestColumnType(attr.getType());
				f.setDestLookupModel(attr.getType());
			} else {
				f.setDestColumnType(attr.getFormType());
			}
		}
		return f;
	}

	/**
	 * Keys attributes by uuid, matching the destColumn values in template fields; a repeated uuid
	 * keeps the last attribute.
	 */
	public  Map<String,Attribute> getAttributeMap(ModelMetaData metaData) {
		Map<String,Attribute> map = new HashMap<String,Attribute>();
		List<Attribute> list = metaData.getAttributes();
		for (Attribute attr : list) {

			map.put(attr.getUuid(), attr);
		}
		return map;
	}

	/**
	 * Returns only the header row, or null when the file cannot be read.
	 */
	public String[] parse(Template template,  MultipartFile file) {
		try (CSVReader reader = getCSVReader(template, file)) {
			return reader.readNext();
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("-----Error"+e);
		}
		return null;
	}

	public File getFile(String fileName) {
		return extService.readFile(fileName);
	}

	/**
	 * "firstName" becomes "first_name"; a leading capital also gets an underscore, so "Name"
	 * becomes "_name".
	 */
	private String camelToUnderscore(String input) {
		String colName = "";
		for(char c: input.toCharArray()) {
			if (Character.isUpperCase(c)) {colName += "_" + Character.toLowerCase(c); }
			else {  colName += c; }
		}
		return colName;
	}



}
