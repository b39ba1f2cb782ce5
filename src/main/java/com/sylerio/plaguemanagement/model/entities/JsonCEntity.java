/*
 * Base entity for JSON use. Each override only delegates to CEntity and adds @JsonIgnore, so the
 * ID, parent, status, validation results and validation text stay out of serialized output, in
 * line with the names listed in @JsonIgnoreProperties. The no-argument constructor simply defers
 * to CEntity.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.rennera.ada.CEntity;
import com.rennera.ada.Entity;
import com.rennera.ada.validators.ValidationResult;

import java.util.List;

@JsonIgnoreProperties(value = {"ID", "parent", "status", "validationResult", "validationResultString", "lazyLoaded"}, ignoreUnknown = true)
public class JsonCEntity extends CEntity {

    public JsonCEntity() {
        super();
    }

    @JsonIgnore
    @Override
    public Long getID(){
        return super.getID();
    }

    @JsonIgnore
    @Override
    public Entity getParent(){
        return super.getParent();
    }

    @JsonIgnore
    @Override
    public int getStatus(){
        return super.getStatus();
    }

    @JsonIgnore
    @Override
    public List<ValidationResult> getValidationResult(){
        return super.getValidationResult();
    }

    @JsonIgnore
    @Override
    public String getValidationResultString(){
        return super.getValidationResultString();
    }
    
    
    
    
}
