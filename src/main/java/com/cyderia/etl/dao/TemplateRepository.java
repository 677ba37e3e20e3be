/*
 * Stores, fetches and deletes Template documents in the MongoDB collection "template", creating it
 * before a save when no collection of that name exists in any letter case. saveTemplate stamps
 * createdDate on new templates and updatedDate on existing ones, judging newness by whether the
 * uuid is null. Reads and deletes match on _id.
 */
package com.cyderia.etl.dao;

import com.cyderia.etl.model.Template;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class TemplateRepository {
    public static final String TEMPLATE_COLLECTION_NAME = "template";
    private @Autowired MongoTemplate mongo;

    /**
     * Returns the same object that was passed in, which carries the id the save assigned when it
     * had none.
     */
    public Template saveTemplate(Template template){
        if(!collectionExists(TEMPLATE_COLLECTION_NAME)) {
            mongo.createCollection(Template.class);
        }
        if (template.getUuid() == null) {
            template.setCreatedDate(new Date());
        } else {
            template.setUpdatedDate(new Date());
        }
        mongo.save(template, TEMPLATE_COLLECTION_NAME);
        return template;
    }

    /**
     * Lists every collection on each call and compares the names ignoring case.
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

    public Template getTemplateById(String uuid){
        return mongo.findOne(Query.query(Criteria.where("_id").is(uuid)), Template.class, TEMPLATE_COLLECTION_NAME);
    }

    public List<Template> getAllTemplates() {
        return mongo.findAll(Template.class, TEMPLATE_COLLECTION_NAME);
    }


    /**
     * Returns the removed template, or null when no template has that id.
     */
    public Template deleteTemplate(String uuid){
        Template template = mongo.findOne(Query.query(Criteria.where("_id").is(uuid)), Template.class, TEMPLATE_COLLECTION_NAME);
        if (template != null) {
            mongo.remove(template, TEMPLATE_COLLECTION_NAME);
        }
        return template;
    }
}
