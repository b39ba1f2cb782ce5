/*
 * Stores, for one user name, a municipality's code and name together with selected and
 * synchronized flags, as a table entity whose inherited state is kept out of JSON. The class also
 * defines separator characters for municipality and PAC codes. Instances sort by their inherited
 * entity ID in descending order.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.rennera.ada.Entity;
import com.rennera.ada.annotations.TableField;

/**
 * Municipality data stored for a user.
 */

@JsonIgnoreProperties(ignoreUnknown = true, value = {"ID", "parent", "status", "validationResult", "validationResultString", "lazyLoaded"})
public class MunicipalityData extends Entity implements Comparable<MunicipalityData> {

    /**
     * Separator for municipality codes.
     */
    public static final String MUNICIPALITY_CODE_SEPARATOR = "-";

    /**
     * Separator for PAC codes.
     */
    public static final String PAC_CODE_SEPARATOR = ":";

    /**
     * Municipality code
     */
    public static final String MUNICIPALITY_CODE_FIELD = "municipality_code";

    /**
     * Municipality name.
     */
    public static final String MUNICIPALITY_NAME_FIELD = "municipality_name";

    /**
     * User name
     */
    public static final String USER_NAME_FIELD = "user_name";

    /**
     * State of municipality
     */
    public static final String MUNICIPALITY_SELECTED_FIELD = "municipality_selected";

    /**
     * Synchronization state of municipality.
     */
    public static final String MUNICIPALITY_SYNCHRONIZED_FIELD = "municipality_synchronized";

    /**
     * Municipality code
     */
    @TableField(datatype = 7, name = MUNICIPALITY_CODE_FIELD)
    public String municipalityCode;

    /**
     * Municipality name.
     */
    @TableField(datatype = 7, name = MUNICIPALITY_NAME_FIELD)
    public String municipalityName;

    /**
     * User name
     */
    @TableField(datatype = 7, name = USER_NAME_FIELD)
    public String userName;

    /**
     * Whether the municipality is selected.
     */
    @TableField(datatype = 1, name = MUNICIPALITY_SELECTED_FIELD)
    public Boolean municipalitySelected;

    /**
     * Whether the municipality is synchronized.
     */
    @TableField(datatype = 1, name = MUNICIPALITY_SYNCHRONIZED_FIELD)
    public Boolean municipalitySynchronized;


    // Leaves every field null, including both flags.
    public MunicipalityData() {

    }

    // Arguments come in the order user name, municipality name, code, and both flags stay null.
    public MunicipalityData(String userName, String municipalityName, String municipalityCode) {
        this.userName = userName;
        this.municipalityCode = municipalityCode;
        this.municipalityName = municipalityName;
    }

    // Compares the other ID against this one, so sorting puts larger IDs first. With IDs 3 and 5,
    // compareTo on the 3 returns 5.compareTo(3), a positive value, which places it after the 5.
    @Override
    public int compareTo(MunicipalityData another) {
        return another.getID().compareTo(this.getID());
    }


}
