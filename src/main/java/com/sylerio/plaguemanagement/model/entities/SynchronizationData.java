/*
 * Stores a synchronization record (date, user name, and lists of entity and municipality entries)
 * as Entity table fields. From those lists it derives lookup maps and lists of ids and names on
 * demand. Each derived field is built lazily by the matching update method when a getter finds it
 * null. The setters of the source lists null the derived fields, so the next read rebuilds them.
 * The entity side and the municipality side are independent, each with its own source list, three
 * derived fields and update method.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.rennera.ada.Entity;
import com.rennera.ada.annotations.TableField;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true, value = {"ID", "lazyLoaded", "parent", "status", "validationResult", "validationResultString"})
public class SynchronizationData extends Entity {
    @TableField(name = SYNCHRONIZATION_DATE_FIELD, datatype = 14)
    public Date synchronizationDate;

    @TableField(name = ENTITIES_FIELD, datatype = 13)
    public List<EntityData> entityDataList;

    @TableField(name = MUNICIPALITIES_FIELD, datatype = 13)
    public List<MunicipalityData> municipalities;

    @TableField(name = USER_NAME_FIELD, datatype = 7)
    public String userName;

    public static final String SYNCHRONIZATION_DATE_FIELD = "synchronization_date";
    public static final String ENTITIES_FIELD = "entities_data";
    public static final String MUNICIPALITIES_FIELD = "municipalities_data";
    public static final String USER_NAME_FIELD = "user_name";

    // Derived caches with no TableField, rebuilt from entityDataList and municipalities rather
    // than stored.
    public HashMap<Long, String> entitiesMap;
    public List<Long> synchronizedEntityIds;
    public List<String> selectedEntityIdStrings;

    public HashMap<String, String> municipalitiesMap;
    public List<String> synchronizedMunicipalityNames;
    public List<String> selectedMunicipalityNames;

    // Returns the list itself; changing it in place does not rebuild the derived fields until
    // updateEntitiesData is called.
    public List<EntityData> getEntityDataList() {
        return entityDataList;
    }

    // Nulling the three caches makes the next entity getter rebuild them from the new list.
    public void setEntityDataList(List<EntityData> entityDataList) {
        entitiesMap = null;
        synchronizedEntityIds = null;
        selectedEntityIdStrings = null;
        this.entityDataList = entityDataList;
    }

    public List<MunicipalityData> getMunicipalities() {
        return municipalities;
    }

    // Changing the list drops the old map and name lists so the next getter rebuilds them.
    public void setMunicipalities(List<MunicipalityData> municipalities) {
        // Invalida el mapa de municipios para que se regenere con la nueva lista
        if (municipalitiesMap != null) {
            // Clearing before dropping also empties the map object for anyone still holding it
            // from an earlier getMunicipalitiesMap call.
            municipalitiesMap.clear();
            municipalitiesMap = null;
        }
        synchronizedMunicipalityNames = null;
        selectedMunicipalityNames = null;
        this.municipalities = municipalities;
    }

    // If entityDataList is null, the update does nothing and this returns null.
    public HashMap<Long, String> getEntitiesMap() {
        if (entitiesMap == null) updateEntitiesData();
        return entitiesMap;
    }

    public List<Long> getSynchronizedEntityIds() {
        if (synchronizedEntityIds == null) updateEntitiesData();
        return synchronizedEntityIds;
    }

    public List<String> getSelectedEntityIdStrings() {
        if (selectedEntityIdStrings == null) updateEntitiesData();
        return selectedEntityIdStrings;
    }

    public HashMap<String, String> getMunicipalitiesMap() {
        if (municipalitiesMap == null) updateMunicipalitiesData();
        return municipalitiesMap;
    }

    public List<String> getSynchronizedMunicipalityNames() {
        if (synchronizedMunicipalityNames == null) updateMunicipalitiesData();
        return synchronizedMunicipalityNames;
    }

    public List<String> getSelectedMunicipalityNames() {
        if (selectedMunicipalityNames == null) updateMunicipalitiesData();
        return selectedMunicipalityNames;
    }

    // Reuses existing collections by clearing them, so references returned earlier see the new
    // contents. If two entries share a key, the later value wins in the map, while the id lists
    // keep both. For example, entries (1, "A", synchronized) and (2, "B", selected) give map {1:
    // A, 2: B}, synchronized ids [1] and selected strings ["2"]. Any exception nulls all three, so
    // the next getter tries again.
    public final void updateEntitiesData() {
        try {
            if (entityDataList != null) {
                if (entitiesMap != null) entitiesMap.clear();
                else entitiesMap = new HashMap<>();
                if (synchronizedEntityIds != null) synchronizedEntityIds.clear();
                else synchronizedEntityIds = new ArrayList<>();
                if (selectedEntityIdStrings != null) selectedEntityIdStrings.clear();
                else selectedEntityIdStrings = new ArrayList<>();

                for (EntityData data : entityDataList) {
                    entitiesMap.put(data.entityKey, data.entityValue);
                    if (data.entitySynchronized) synchronizedEntityIds.add(data.entityKey);
                    if (data.entitySelected) selectedEntityIdStrings.add(data.entityKey.toString());
                }
            }
        } catch (Exception e) {
            entitiesMap = null;
            synchronizedEntityIds = null;
            selectedEntityIdStrings = null;
        }
    }

    // Keys the map by municipality code, but both lists hold names. Unlike the entity version, an
    // exception prints its stack trace before all three fields are nulled.
    public void updateMunicipalitiesData() {
        try {
            if (municipalities != null) {
                if (municipalitiesMap != null) municipalitiesMap.clear();
                else municipalitiesMap = new HashMap<>();
                if (synchronizedMunicipalityNames != null) synchronizedMunicipalityNames.clear();
                else synchronizedMunicipalityNames = new ArrayList<>();
                if (selectedMunicipalityNames != null) selectedMunicipalityNames.clear();
                else selectedMunicipalityNames = new ArrayList<>();

                for (MunicipalityData data : municipalities) {
                    municipalitiesMap.put(data.municipalityCode, data.municipalityName);
                    if (data.municipalitySynchronized) synchronizedMunicipalityNames.add(data.municipalityName);
                    if (data.municipalitySelected) selectedMunicipalityNames.add(data.municipalityName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            municipalitiesMap = null;
            synchronizedMunicipalityNames = null;
            selectedMunicipalityNames = null;
        }
    }
}
