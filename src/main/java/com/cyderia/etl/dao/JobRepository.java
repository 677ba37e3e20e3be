/*
 * Stores, reads and removes Job documents in the MongoDB collection "job" through an injected
 * MongoTemplate. saveJob makes sure the collection exists before each save, using
 * collectionExists, which compares every existing collection name while ignoring case. Lookups go
 * by _id, but deletion goes by the name field.
 */
package com.cyderia.etl.dao;

import com.cyderia.etl.model.Job;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class JobRepository {
    public static final String JOB_COLLECTION_NAME = "job";
    private @Autowired MongoTemplate mongo;


    /**
     * MongoTemplate.save upserts by the job's id: it inserts when no document has that id and
     * replaces the document otherwise.
     */
    public void saveJob(Job job){
        if(!collectionExists(JOB_COLLECTION_NAME)){
            mongo.createCollection(Job.class);
        }
        mongo.save(job, JOB_COLLECTION_NAME);
    }

    /**
     * Lists every collection name in the database on each call, so each save pays one listing
     * round trip; a collection named "JOB" also counts as present.
     */
    public boolean collectionExists(String collectionName){
        Set<String> collectionNames = mongo.getCollectionNames();
        for(String name : collectionNames){
            if(name.equalsIgnoreCase(collectionName)){
                return true;
            }
        }

        return false;
    }

    public Job getJobById(String uuid){
        return mongo.findOne(Query.query(Criteria.where("_id").is(uuid)), Job.class, JOB_COLLECTION_NAME);
    }

    public List<Job> getAllJobs() {
        return mongo.findAll(Job.class, JOB_COLLECTION_NAME);
    }


    /**
     * Removes only the first job whose name matches and returns it, or returns null when none
     * matched, so callers can tell whether anything was deleted.
     */
    public Job deleteJob(String name){
        Job job = mongo.findOne(Query.query(Criteria.where("name").is(name)), Job.class, JOB_COLLECTION_NAME);
        if (job != null) {
            mongo.remove(job, JOB_COLLECTION_NAME);
        }
        return job;
    }
}
