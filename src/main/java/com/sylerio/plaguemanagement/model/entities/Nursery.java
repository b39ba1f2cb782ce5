/*
 * Models a nursery as a plot extended with registration, address, contact, species-group and
 * phytosanitary-passport details plus a list of declarations. An instance is built either empty or
 * from an existing Plot, whose general state the copying constructor carries over before the
 * nursery-specific fields are filled. Those fields are annotated for table storage through
 * TableField and are read from JSON only through their @JsonProperty setters. The fields and
 * getters are marked @JsonIgnore, so they are kept out of serialized output. Every setter skips
 * null, so a missing or null JSON value never clears a value already held.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.rennera.ada.annotations.TableField;

import java.util.List;

/**
 * The listed names are framework or base-class properties that Jackson drops in both directions;
 * ignoreUnknown lets incoming JSON carry extra keys without failing deserialization.
 */
@JsonIgnoreProperties(value = {"ID", "lazyLoaded", "parent", "status", "validationResult", "validationResultString"}, ignoreUnknown = true)
public class Nursery extends Plot {

    // Used as the TableField name of the declarations field, so the stored name is defined in one
    // place.
    public static final String DECLARATIONS_FIELD = "declarations_list";

    // Like every nursery-specific field, cif is public, so it can be assigned directly as well as
    // through its setter, and a direct assignment bypasses the null check the setter applies.
    @JsonIgnore
    @TableField(datatype = 7)
    public String cif;

    @JsonIgnore
    @TableField(datatype = 7)
    public String autonomicRegNum;

    @JsonIgnore
    @TableField(datatype = 7)
    public String nurseryName;

    @JsonIgnore
    @TableField(datatype = 7)
    public String activityType;

    @JsonIgnore
    @TableField(datatype = 7)
    public String nationalRegNum;

    @JsonIgnore
    @TableField(datatype = 7)
    public String roadType;

    @JsonIgnore
    @TableField(datatype = 7)
    public String streetName;

    @JsonIgnore
    @TableField(datatype = 7)
    public String streetNumber;

    @JsonIgnore
    @TableField(datatype = 7)
    public String addressExtension;

    @JsonIgnore
    @TableField(datatype = 7)
    public String phone1;

    @JsonIgnore
    @TableField(datatype = 7)
    public String phone2;

    @JsonIgnore
    @TableField(datatype = 7)
    public String municipality;

    @JsonIgnore
    @TableField(datatype = 7)
    public String locality;

    @JsonIgnore
    @TableField(datatype = 7)
    public String postalCode;

    @JsonIgnore
    @TableField(datatype = 7)
    public String speciesGroup;

    @JsonIgnore
    @TableField(datatype = 7)
    public String surname1;

    @JsonIgnore
    @TableField(datatype = 7)
    public String surname2;

    @JsonIgnore
    @TableField(datatype = 7)
    public String entityId;

    // A Boolean rather than a boolean, so an instance that never received the flag holds null and
    // callers of getPhytoPassport must allow for that.
    @JsonIgnore
    @TableField(datatype = 1)
    public Boolean phytoPassport;

    // Stored under the name DECLARATIONS_FIELD; it is null on a new instance until setDeclarations
    // receives a non-null list.
    @JsonIgnore
    @TableField(datatype = 13, name = DECLARATIONS_FIELD)
    public List<Declaration> declarations;

    // Delegates with a null plot, which skips all copying and leaves every field as the base
    // constructor set it.
    public Nursery() {
        this(null);
    }

    // Copies the shared Plot state one property at a time: twenty-two setter calls, then four
    // direct field assignments. A property added to Plot is therefore not carried into a Nursery
    // unless a line is added here.
    public Nursery(final Plot plot) {
        super();

        if (plot != null) {
            // The category is read from the source plot and carried over.
            this.setPlotCategory(plot.getPlotCategory());
            // The id is copied too, so the nursery keeps the identity of the plot it was built
            // from.
            this.setId(plot.getId());
            this.setName(plot.getName());
            this.setDescription(plot.getDescription());
            this.setDbLocation(plot.getDbLocation());
            this.setCropId(plot.getCropId());
            this.setPlagues(plot.getPlagues());
            this.setPois(plot.getPois());
            this.setPlagueOrder(plot.getPlagueOrder());
            this.setModified(plot.getModified());
            this.setEditable(plot.getEditable());
            this.setEnableCreation(plot.getEnableCreation());
            this.setAssignedTo(plot.getAssignedTo());
            this.setPointMoved(plot.getPointMoved());
            this.setMeasured(plot.getMeasured());
            this.setPacCode(plot.getPacCode());
            this.setMapImage(plot.getMapImage());
            this.setPlotOrder(plot.getPlotOrder());
            this.setGeometry(plot.getGeometry());
            this.setPlagueFields(plot.getPlagueFields());
            this.setNotProspectedPlagues(plot.getNotProspectedPlagues());
            this.setEntityFilterId(plot.getEntityFilterId());
            // These four are assigned field to field instead of going through accessor methods.
            this.municipalityFilterName = plot.municipalityFilterName;
            this.unableToMeasureCause = plot.unableToMeasureCause;
            this.unableToMeasure = plot.unableToMeasure;
            this.elementComments = plot.elementComments;
        }
    }

    // The getters are @JsonIgnore, so these values are not written when a Nursery is serialized;
    // they return whatever was last stored, or null if nothing was.
    @JsonIgnore
    public String getActivityType() {
        return activityType;
    }

    @JsonIgnore
    public String getAddressExtension() {
        return addressExtension;
    }

    @JsonIgnore
    public String getAutonomicRegNum() {
        return autonomicRegNum;
    }

    @JsonIgnore
    public String getCif() {
        return cif;
    }

    @JsonIgnore
    public List<Declaration> getDeclarations() {
        return declarations;
    }

    @JsonIgnore
    public String getEntityId() {
        return entityId;
    }

    @JsonIgnore
    public String getLocality() {
        return locality;
    }

    @JsonIgnore
    public String getMunicipality() {
        return municipality;
    }

    @JsonIgnore
    public String getNationalRegNum() {
        return nationalRegNum;
    }

    @JsonIgnore
    public String getNurseryName() {
        return nurseryName;
    }

    @JsonIgnore
    public String getPhone1() {
        return phone1;
    }

    @JsonIgnore
    public String getPhone2() {
        return phone2;
    }

    @JsonIgnore
    public Boolean getPhytoPassport() {
        return phytoPassport;
    }

    @JsonIgnore
    public String getPostalCode() {
        return postalCode;
    }

    @JsonIgnore
    public String getRoadType() {
        return roadType;
    }

    @JsonIgnore
    public String getSpeciesGroup() {
        return speciesGroup;
    }

    @JsonIgnore
    public String getStreetName() {
        return streetName;
    }

    @JsonIgnore
    public String getStreetNumber() {
        return streetNumber;
    }

    @JsonIgnore
    public String getSurname1() {
        return surname1;
    }

    @JsonIgnore
    public String getSurname2() {
        return surname2;
    }

    // Null input is skipped rather than stored, so deserializing {"activityType": null} over an
    // instance holding "x" leaves "x" in place; the same guard appears in each setter below.
    @JsonProperty("activityType")
    public void setActivityType(String activityType) {
        if (activityType != null) {
            this.activityType = activityType;
        }
    }

    @JsonProperty("addressExtension")
    public void setAddressExtension(String addressExtension) {
        if (addressExtension != null) {
            this.addressExtension = addressExtension;
        }
    }

    @JsonProperty("autonomicRegNum")
    public void setAutonomicRegNum(String autonomicRegNum) {
        if (autonomicRegNum != null) {
            this.autonomicRegNum = autonomicRegNum;
        }
    }

    @JsonProperty("cif")
    public void setCif(String cif) {
        if (cif != null) {
            this.cif = cif;
        }
    }

    // The given list becomes the held list by reference, so later changes the caller makes to that
    // list show through getDeclarations.
    @JsonProperty("declarations")
    public void setDeclarations(List<Declaration> declarations) {
        if (declarations != null) {
            this.declarations = declarations;
        }
    }

    @JsonProperty("entityId")
    public void setEntityId(String entityId) {
        if (entityId != null) {
            this.entityId = entityId;
        }
    }

    @JsonProperty("locality")
    public void setLocality(String locality) {
        if (locality != null) {
            this.locality = locality;
        }
    }

    @JsonProperty("municipality")
    public void setMunicipality(String municipality) {
        if (municipality != null) {
            this.municipality = municipality;
        }
    }

    @JsonProperty("nationalRegNum")
    public void setNationalRegNum(String nationalRegNum) {
        if (nationalRegNum != null) {
            this.nationalRegNum = nationalRegNum;
        }
    }

    @JsonProperty("nurseryName")
    public void setNurseryName(String nurseryName) {
        if (nurseryName != null) {
            this.nurseryName = nurseryName;
        }
    }

    @JsonProperty("phone1")
    public void setPhone1(String phone1) {
        if (phone1 != null) {
            this.phone1 = phone1;
        }
    }

    @JsonProperty("phone2")
    public void setPhone2(String phone2) {
        if (phone2 != null) {
            this.phone2 = phone2;
        }
    }

    // Only a non-null Boolean replaces the stored flag, so JSON can set it to true or false but
    // never back to null.
    @JsonProperty("phytoPassport")
    public void setPhytoPassport(Boolean phytoPassport) {
        if (phytoPassport != null) {
            this.phytoPassport = phytoPassport;
        }
    }

    @JsonProperty("postalCode")
    public void setPostalCode(String postalCode) {
        if (postalCode != null) {
            this.postalCode = postalCode;
        }
    }

    @JsonProperty("roadType")
    public void setRoadType(String roadType) {
        if (roadType != null) {
            this.roadType = roadType;
        }
    }

    @JsonProperty("speciesGroup")
    public void setSpeciesGroup(String speciesGroup) {
        if (speciesGroup != null) {
            this.speciesGroup = speciesGroup;
        }
    }

    @JsonProperty("streetName")
    public void setStreetName(String streetName) {
        if (streetName != null) {
            this.streetName = streetName;
        }
    }

    @JsonProperty("streetNumber")
    public void setStreetNumber(String streetNumber) {
        if (streetNumber != null) {
            this.streetNumber = streetNumber;
        }
    }

    @JsonProperty("surname1")
    public void setSurname1(String surname1) {
        if (surname1 != null) {
            this.surname1 = surname1;
        }
    }

    // Last of the null-guarded setters; clearing surname2 requires assigning the public field
    // directly.
    @JsonProperty("surname2")
    public void setSurname2(String surname2) {
        if (surname2 != null) {
            this.surname2 = surname2;
        }
    }
}
