/*
 * Base class whose toString renders the entity as JSON through a Jackson mapper held by each
 * instance.
 */
package fr.seltatix.cc.storage.treqs2.core.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import javax.persistence.Transient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * General Treqs entity class
 *
 */

public class TreqsEntity {

    /**
     * Excluded from both JSON and persistence; with FAIL_ON_EMPTY_BEANS off, an object with no
     * visible properties comes out as {} instead of an error.
     */
    @JsonIgnore
    @Transient
    protected   ObjectMapper  m_mapper = new ObjectMapper().configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private static final Logger LOGGER = LoggerFactory.getLogger(TreqsEntity.class);


    /**
     * Method toString
     *
     * @return the entity serialized as JSON, or an empty string if serialization fails
     */
    @Override
    public String toString() {
        try {
            return m_mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOGGER.warn(e.getMessage());
            return "";
        }
    }



}
