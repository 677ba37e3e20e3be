/*
 * Keeps per-job validation errors in the MongoDB collection validationErrors, where a
 * ValidationError document holds one job's list of RejectedRecords. exportJobErrors streams those
 * records as a CSV download, and getValidationErrorByJobId pages them after filtering by error
 * text and sorting in memory. Both read only the first document found for the job id.
 */
package com.cyderia.etl.dao;

import com.cyderia.etl.model.RejectedRecord;
import com.cyderia.etl.model.ValidationError;
import com.cyderia.rest.etl.responses.PaginationResponse;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.data.domain.Sort;
import org.springframework.http.ContentDisposition;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class ValidationErrorRepository {
	public static final String COLLECTION_NAME = "validationErrors";
	private @Autowired Environment env;
	
	static final Logger logger = LoggerFactory.getLogger(ValidationErrorRepository.class);
	
	private @Autowired MongoTemplate mongo;


	public void saveValidationError(ValidationError validationError){
		if(!collectionExists(COLLECTION_NAME)) {
			mongo.createCollection(ValidationError.class);
		}
		mongo.save(validationError, COLLECTION_NAME);
	}

	public boolean collectionExists(String collectionName){
		Set<String> collectionNames = mongo.getCollectionNames();
		for(String name : collectionNames){
			if(name.equalsIgnoreCase(collectionName)){
				return true;
			}
		}

		return false;
	}

	/**
	 * Writes a header row plus one row per record of the first matching document, so with no
	 * document the CSV holds only the header. The download is named after the job id and the
	 * current epoch milliseconds, as jobId_millis.csv.
	 */
	public void exportJobErrors(String jobId, HttpServletResponse response,HttpServletRequest request) throws IOException {
		final String format = "csv";
		final String filename = jobId + "_" + Calendar.getInstance().getTimeInMillis();
		final String filefullpath = env.getProperty("report.file.storage.path") + filename + "." + format.toLowerCase();
		Query query = new Query();
		query.addCriteria(Criteria.where("jobId").is(jobId));
		ValidationError error = mongo.findOne(query, ValidationError.class, COLLECTION_NAME);
		List<String[]> result = new ArrayList<String[]>();
		CSVWriter csvWriter = null;
		String[] header_array = new String[3];
		header_array[0] = "Row Number";
		header_array[1] = "Error";
		header_array[2] = "Contents";
		result.add(header_array);
		if(error != null && !error.getRecords().isEmpty()) {
			List<RejectedRecord> records = error.getRecords();
			for(RejectedRecord obj : records) {
				String[] array = new String[3];
				// Concatenating with an empty string turns null fields into the text "null".
				array[0] = ""+obj.getRowNumber();
				array[1] = ""+obj.getError();
				array[2] = ""+obj.getContents();
				result.add(array);
			}
		}
		// The headers are set before getOutputStream is written to, because they cannot change
		// once the response is committed.
		response.setHeader("Content-Disposition", ContentDisposition.attachment().filename(filename + "." + format.toLowerCase(), StandardCharsets.UTF_8).build().toString());
		response.setContentType("text/csv");
		OutputStreamWriter osw = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
		csvWriter = new CSVWriter(osw);
		csvWriter.writeAll(result);
		csvWriter.flush();
		// Closing the CSV writer also closes the OutputStreamWriter and the response stream
		// beneath it.
		csvWriter.close();
	}

	/**
	 * page is zero-based and skip is page times limit, so page 1 with limit 20 skips 20.
	 */
	public PaginationResponse getValidationErrorByJobId(String jobId, int page, int limit, String orderby,String search) {
		Query query = new Query();
		Sort.Direction direction = Sort.Direction.ASC;
		int skip = page*limit;
		query.addCriteria(Criteria.where("jobId").is(jobId));
		// A leading minus selects descending order and is stripped, so "-rowNumber" sorts on
		// rowNumber.
		if((orderby != null) && (orderby.length() > 0)) {
			if(orderby.startsWith("-")) {
				orderby = orderby.substring(1,orderby.length());
				direction = Sort.Direction.DESC;
			}
		}
		final String sortField = orderby;
		List<RejectedRecord> sub_records = new ArrayList<>();
		ValidationError error = mongo.findOne(query, ValidationError.class, COLLECTION_NAME);
		int count = 0;
		logger.info( " skip : " + skip);
		if(error != null && !error.getRecords().isEmpty()) {
			List<RejectedRecord> records = error.getRecords();
			// the search and the order apply to the job's records, not to the document that holds them
			if((search != null) && (search.length() > 0)) {
				Pattern pattern = Pattern.compile(Pattern.quote(search), Pattern.CASE_INSENSITIVE);
				// The search is a literal, case-insensitive substring test against each record's
				// error text, where a null error is tested as the text "null".
				records = records.stream().filter(record -> pattern.matcher(String.valueOf(record.getError())).find()).collect(Collectors.toList());
			}
			if((orderby != null) && (orderby.length() > 0)) {
				// The sort field is read by name as a bean property of each RejectedRecord;
				// records whose value is null come first in ascending order and last in descending
				// order. A name that is not a property makes BeanWrapperImpl throw.
				Comparator<RejectedRecord> order = Comparator.comparing(record -> (Comparable<Object>) new BeanWrapperImpl(record).getPropertyValue(sortField),
						Comparator.nullsFirst(Comparator.<Comparable<Object>>naturalOrder()));
				records.sort(direction == Sort.Direction.DESC ? order.reversed() : order);
			}
			// The count is taken after the search and before paging: with 45 records, page 2 and
			// limit 20, skip is 40 and end is 45, so 5 records come back.
			count = records.size();
			int end = (skip+limit);
			if((skip+limit)>count)
				end = count;
			// A page that starts at or past the end gives an empty list.
			if(skip < count)
				sub_records = records.subList(skip, end);
		}
		logger.info(" count is " + count );
		logger.info( " limit : " + limit);
		PaginationResponse response = new PaginationResponse("Success",sub_records);
		response.setTotalItems(count);
		response.setItemsPerPage(limit);
		// Page links are set only when the page has records: nextPage when more records follow,
		// and previousPage from page 1 on. With 45 records, page 1 gets both and page 2 gets only
		// previousPage.
		if(skip < count) {
			if(skip + limit < count)
				response.setNextPage(page+1);
		if(page > 0)
			response.setPreviousPage(page-1);
		}
		return response;
	}

	public List<ValidationError> getAllValidationErrors() {
		return mongo.findAll(ValidationError.class, COLLECTION_NAME);
	}


	/**
	 * Looks up by the name field, removes the first match and returns it, or returns null when
	 * nothing matched.
	 */
	public ValidationError deleteValidationError(String name){
		ValidationError validationError = mongo.findOne(Query.query(Criteria.where("name").is(name)), ValidationError.class, COLLECTION_NAME);
		if (validationError != null) {
			mongo.remove(validationError, COLLECTION_NAME);
		}
		return validationError;
	}
}
