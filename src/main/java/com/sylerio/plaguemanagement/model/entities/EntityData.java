/*
 * Persisted record that ties a user name to a numeric entity key and a text value, with flags for
 * whether the entity is selected and synchronized. The string constants are the column names used
 * by the TableField mappings. Instances sort in descending order of ID.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.rennera.ada.Entity;
import com.rennera.ada.annotations.TableField;

@JsonIgnoreProperties(value = {"ID", "parent", "status", "validationResult", "validationResultString", "lazyLoaded"}, ignoreUnknown = true)
public class EntityData extends Entity implements Comparable<EntityData> {
    
    public static final String USER_NAME_FIELD = "user_name";
    public static final String ENTITY_KEY_FIELD = "entity_key";
    public static final String ENTITY_NAME_FIELD = "entity_value";
    public static final String ENTITY_SELECTED_FIELD = "entity_selected";
    public static final String ENTITY_SYNCHRONIZED_FIELD = "entity_synchronized";
    
    @TableField(name = USER_NAME_FIELD, datatype = 7)
    public String userName;
    
    @TableField(name = ENTITY_KEY_FIELD, datatype = 3)
    public Long entityKey;
    
    @TableField(name = ENTITY_NAME_FIELD, datatype = 7)
    public String entityValue;
    
    @TableField(name = ENTITY_SELECTED_FIELD, datatype = 1)
    public Boolean entitySelected;
    
    @TableField(name = ENTITY_SYNCHRONIZED_FIELD, datatype = 1)
    public Boolean entitySynchronized;
    
    public EntityData () {
        
    }

    // The key arrives as text and is parsed with Long.parseLong, so a non-numeric or null key
    // throws NumberFormatException.
    public EntityData(String userName, String key, String value) {
        this.userName = userName;
        this.entityKey = Long.parseLong(key);
        this.entityValue = value;
    }

    @Override
    public int compareTo(EntityData other) {
        // Compares the other ID against this one, which reverses natural order: IDs 3 and 5 sort
        // as 5, 3.
        return other.getID().compareTo(getID());
    }
    
}
