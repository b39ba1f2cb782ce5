/*
 * Holds one declaration record as a flat set of nullable values, read from JSON through the
 * annotated setters and mapped to storage through the TableField annotations. Records are copied
 * with cloneEntity or overwritten in place with updateData, and both move the same 27 fields
 * through the setters. For display, getDataSetByType turns a type string into an ordered array of
 * R.string field ids, and getFieldData turns each of those ids back into text for this record. The
 * ids the arrays hold are the same keys getFieldData switches on, and every id in every array has
 * a case there.
 */
package com.sylerio.plaguemanagement.model.entities;

import app.ui.DialogUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.sylerio.plaguemanagement.xarxaficat.R;
import com.rennera.ada.Entity;
import com.rennera.ada.annotations.TableField;
import com.rennera.ada.validators.ValidationResult;

import java.util.Date;
import java.util.List;

/**
 * Jackson drops the listed names both when reading and when writing. ignoreUnknown makes
 * deserialization skip any JSON property with no matching setter or field instead of failing, so
 * extra properties in the input do not stop parsing. Jackson names are case-sensitive, so "ID"
 * here does not hide the "id" property.
 */
@JsonIgnoreProperties(value = { "ID", "lazyLoaded", "parent", "status", "validationResult",
        "validationResultString" }, ignoreUnknown = true)
public class Declaration extends Entity {
    // Column name given to the id field's TableField annotation; none of the other fields set a
    // name in their annotation.
    public static final String SWOFI_ID = "swofi_id";
    public static final String DATE = "date";

    // Type keys for getDataSetByType, all lower case because that method lowercases its argument
    // before matching. A switch on strings compares with equals, so the input must equal one of
    // these exactly, apart from letter case. Extra spaces, for example "vivero " with a trailing
    // blank, match nothing.
    public static final String NURSERY_TYPE = "vivero";
    public static final String ORNAMENTAL_NURSERY_TYPE = "vivero de ornamentales";
    public static final String FOREST_NURSERY_TYPE = "vivero de forestales";
    public static final String HORTICULTURAL_PLANTS_TYPE = "plantones hortícolas";
    public static final String MOTHER_PLANTS_TYPE = "plantas madre";

    // Read from JSON as "id" through setId, stored under the SWOFI_ID column name and flagged
    // unique in its mapping. getFieldData has no case for it, so it is never shown through the
    // display path.
    @TableField(name = SWOFI_ID, unique = true, datatype = 3)
    public Long id;

    @TableField(datatype = 7)
    public String nurseryRegNum;

    @TableField(datatype = 7)
    public String cropType;

    @TableField(datatype = 7)
    public String pacCode;

    // getFieldData renders this through DialogUtils.isoDateFormat. cloneEntity and updateData pass
    // the same Date object along rather than a copy, so changing that object through its own
    // setters changes every record that holds it.
    @TableField(datatype = 14)
    public Date date;

    @TableField(datatype = 7)
    public String plantGenus;

    @TableField(datatype = 7)
    public String plantSpecies;

    @TableField(datatype = 7)
    public String patternCertificate;

    @TableField(datatype = 7)
    public String materialType;

    @TableField(datatype = 7)
    public String fruitSpecies;

    @TableField(datatype = 7)
    public String horticulturalSpecies;

    @TableField(datatype = 7)
    public String pattern;

    @TableField(datatype = 7)
    public String variety;

    @TableField(datatype = 7)
    public String clonPattern;

    @TableField(datatype = 7)
    public String clonPopulus;

    @TableField(datatype = 7)
    public String cat;

    @TableField(datatype = 7)
    public String origin;

    @TableField(datatype = 2)
    public Integer units;

    @TableField(datatype = 2)
    public Integer usedUnits;

    @TableField(datatype = 2)
    public Integer nonUsedUnits;

    @TableField(datatype = 2)
    public Integer year;

    // getFieldData shows this with two decimal places.
    @TableField(datatype = 4)
    public Double surface;

    @TableField(datatype = 7)
    public String fieldType;

    @TableField(datatype = 7)
    public String tmb;

    @TableField(datatype = 2)
    public Integer age;

    @TableField(datatype = 7)
    public String mfr;

    @TableField(datatype = 7)
    public String tm;

    // Jackson's default bean deserialization and cloneEntity both build instances through this
    // no-argument constructor.
    public Declaration() {
    }

    // Builds a new Declaration and copies each of the 27 declared fields into it through its
    // setter. The copy is shallow: the Date object is shared with the original, while Strings and
    // boxed numbers are immutable. State inherited from Entity is not copied, so the clone keeps
    // whatever the no-argument constructor leaves. A field added to the class must also be added
    // here and in updateData, or those paths will drop it without any error.
    @JsonIgnore
    public Declaration cloneEntity() {
        Declaration clone = new Declaration();
        clone.setId(getId());
        clone.setCropType(getCropType());
        clone.setPacCode(getPacCode());
        clone.setDate(getDate());
        clone.setPlantGenus(getPlantGenus());
        clone.setPlantSpecies(getPlantSpecies());
        clone.setFruitSpecies(getFruitSpecies());
        clone.setHorticulturalSpecies(getHorticulturalSpecies());
        clone.setVariety(getVariety());
        clone.setPattern(getPattern());
        clone.setPatternCertificate(getPatternCertificate());
        clone.setClonPattern(getClonPattern());
        clone.setClonPopulus(getClonPopulus());
        clone.setMaterialType(getMaterialType());
        clone.setCat(getCat());
        clone.setOrigin(getOrigin());
        clone.setUnits(getUnits());
        clone.setUsedUnits(getUsedUnits());
        clone.setNonUsedUnits(getNonUsedUnits());
        clone.setYear(getYear());
        clone.setSurface(getSurface());
        clone.setFieldType(getFieldType());
        clone.setTmb(getTmb());
        clone.setAge(getAge());
        clone.setMfr(getMfr());
        clone.setTm(getTm());
        clone.setNurseryRegNum(getNurseryRegNum());
        return clone;
    }

    // Overwrites the same 27 fields with the values from data, id included. Nulls are copied too,
    // so a null in data clears the matching field here. A null data argument throws
    // NullPointerException at the first getter call, before any field has changed. Inherited
    // Entity state, such as parent and status, is left as it was.
    @JsonIgnore
    public void updateData(Declaration data) {
        setId(data.getId());
        setCropType(data.getCropType());
        setPacCode(data.getPacCode());
        setDate(data.getDate());
        setPlantGenus(data.getPlantGenus());
        setPlantSpecies(data.getPlantSpecies());
        setFruitSpecies(data.getFruitSpecies());
        setHorticulturalSpecies(data.getHorticulturalSpecies());
        setVariety(data.getVariety());
        setPattern(data.getPattern());
        setPatternCertificate(data.getPatternCertificate());
        setClonPattern(data.getClonPattern());
        setClonPopulus(data.getClonPopulus());
        setMaterialType(data.getMaterialType());
        setCat(data.getCat());
        setOrigin(data.getOrigin());
        setUnits(data.getUnits());
        setUsedUnits(data.getUsedUnits());
        setNonUsedUnits(data.getNonUsedUnits());
        setYear(data.getYear());
        setSurface(data.getSurface());
        setFieldType(data.getFieldType());
        setTmb(data.getTmb());
        setAge(data.getAge());
        setMfr(data.getMfr());
        setTm(data.getTm());
        setNurseryRegNum(data.getNurseryRegNum());
    }

    // Each setter carries @JsonProperty with its field's own name. Jackson therefore still reads
    // the property from JSON through the setter, even though the matching getter is marked
    // @JsonIgnore.
    @JsonProperty("id")
    public void setId(Long id) {
        this.id = id;
    }

    @JsonProperty("nurseryRegNum")
    public void setNurseryRegNum(String nurseryRegNum) {
        this.nurseryRegNum = nurseryRegNum;
    }

    @JsonProperty("cropType")
    public void setCropType(String cropType) {
        this.cropType = cropType;
    }

    @JsonProperty("pacCode")
    public void setPacCode(String pacCode) {
        this.pacCode = pacCode;
    }

    @JsonProperty("date")
    public void setDate(Date date) {
        this.date = date;
    }

    @JsonProperty("plantGenus")
    public void setPlantGenus(String plantGenus) {
        this.plantGenus = plantGenus;
    }

    @JsonProperty("plantSpecies")
    public void setPlantSpecies(String plantSpecies) {
        this.plantSpecies = plantSpecies;
    }

    @JsonProperty("patternCertificate")
    public void setPatternCertificate(String patternCertificate) {
        this.patternCertificate = patternCertificate;
    }

    @JsonProperty("materialType")
    public void setMaterialType(String materialType) {
        this.materialType = materialType;
    }

    @JsonProperty("fruitSpecies")
    public void setFruitSpecies(String fruitSpecies) {
        this.fruitSpecies = fruitSpecies;
    }

    @JsonProperty("horticulturalSpecies")
    public void setHorticulturalSpecies(String horticulturalSpecies) {
        this.horticulturalSpecies = horticulturalSpecies;
    }

    @JsonProperty("pattern")
    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    @JsonProperty("variety")
    public void setVariety(String variety) {
        this.variety = variety;
    }

    @JsonProperty("clonPattern")
    public void setClonPattern(String clonPattern) {
        this.clonPattern = clonPattern;
    }

    @JsonProperty("clonPopulus")
    public void setClonPopulus(String clonPopulus) {
        this.clonPopulus = clonPopulus;
    }

    @JsonProperty("cat")
    public void setCat(String cat) {
        this.cat = cat;
    }

    @JsonProperty("origin")
    public void setOrigin(String origin) {
        this.origin = origin;
    }

    @JsonProperty("units")
    public void setUnits(Integer units) {
        this.units = units;
    }

    @JsonProperty("usedUnits")
    public void setUsedUnits(Integer usedUnits) {
        this.usedUnits = usedUnits;
    }

    @JsonProperty("nonUsedUnits")
    public void setNonUsedUnits(Integer nonUsedUnits) {
        this.nonUsedUnits = nonUsedUnits;
    }

    @JsonProperty("year")
    public void setYear(Integer year) {
        this.year = year;
    }

    @JsonProperty("surface")
    public void setSurface(Double surface) {
        this.surface = surface;
    }

    @JsonProperty("fieldType")
    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    @JsonProperty("tmb")
    public void setTmb(String tmb) {
        this.tmb = tmb;
    }

    @JsonProperty("age")
    public void setAge(Integer age) {
        this.age = age;
    }

    @JsonProperty("mfr")
    public void setMfr(String mfr) {
        this.mfr = mfr;
    }

    @JsonProperty("tm")
    public void setTm(String  tm) {
        this.tm = tm;
    }

    // Each getter is marked @JsonIgnore so Jackson does not use it as an accessor. The public
    // fields stay directly readable by other code.
    @JsonIgnore
    public Long getId() {
        return id;
    }

    @JsonIgnore
    public String getNurseryRegNum() {
        return nurseryRegNum;
    }

    @JsonIgnore
    public String getCropType() {
        return cropType;
    }

    @JsonIgnore
    public String getPacCode() {
        return pacCode;
    }

    @JsonIgnore
    public Date getDate() {
        return date;
    }

    @JsonIgnore
    public String getPlantGenus() {
        return plantGenus;
    }

    @JsonIgnore
    public String getPlantSpecies() {
        return plantSpecies;
    }

    @JsonIgnore
    public String getPatternCertificate() {
        return patternCertificate;
    }

    @JsonIgnore
    public String getMaterialType() {
        return materialType;
    }

    @JsonIgnore
    public String getFruitSpecies() {
        return fruitSpecies;
    }

    @JsonIgnore
    public String getHorticulturalSpecies() {
        return horticulturalSpecies;
    }

    @JsonIgnore
    public String getPattern() {
        return pattern;
    }

    @JsonIgnore
    public String getVariety() {
        return variety;
    }

    @JsonIgnore
    public String getClonPattern() {
        return clonPattern;
    }

    @JsonIgnore
    public String getClonPopulus() {
        return clonPopulus;
    }

    @JsonIgnore
    public String getCat() {
        return cat;
    }

    @JsonIgnore
    public String getOrigin() {
        return origin;
    }

    @JsonIgnore
    public Integer getUnits() {
        return units;
    }

    @JsonIgnore
    public Integer getUsedUnits() {
        return usedUnits;
    }

    @JsonIgnore
    public Integer getNonUsedUnits() {
        return nonUsedUnits;
    }

    @JsonIgnore
    public Integer getYear() {
        return year;
    }

    @JsonIgnore
    public Double getSurface() {
        return surface;
    }

    @JsonIgnore
    public String getFieldType() {
        return fieldType;
    }

    @JsonIgnore
    public String getTmb() {
        return tmb;
    }

    @JsonIgnore
    public Integer getAge() {
        return age;
    }

    @JsonIgnore
    public String getMfr() {
        return mfr;
    }

    @JsonIgnore
    public String getTm() {
        return tm;
    }

    // These four overrides only call super. They exist to carry @JsonIgnore, so Jackson skips the
    // inherited accessors, in line with the names in the class-level ignore list.
    @Override
    @JsonIgnore
    public Entity getParent() {
        return super.getParent();
    }

    @Override
    @JsonIgnore
    public int getStatus() {
        return super.getStatus();
    }

    @Override
    @JsonIgnore
    public List<ValidationResult> getValidationResult() {
        return super.getValidationResult();
    }

    @Override
    @JsonIgnore
    public String getValidationResultString() {
        return super.getValidationResultString();
    }

    // Maps one R.string field id to this record's value as text. Strings come back as they are,
    // Integers go through "%d", surface through "%.2f" and date through DialogUtils.isoDateFormat.
    // The result is null both when the matching field is null and when fieldId has no case, so a
    // caller cannot tell those apart. id, nurseryRegNum and cropType have no case and never come
    // back from here. For example, the first id getDataSetByType gives for "vivero" is
    // declaration_register_date, which yields the formatted date, or null if date is unset.
    @JsonIgnore
    public String getFieldData(int fieldId) {
        // Starts as null so that an unmatched id, or a matched but null field, falls through to
        // the final return as null.
        String ret = null;
        switch (fieldId) {
            case R.string.declaration_sigpac_code:
                /// String
                if (pacCode != null) {
                    ret = pacCode;
                }
                break;
            case R.string.declaration_register_date:
                /// Date
                if (date != null) {
                    // The text follows whatever pattern the shared DialogUtils.isoDateFormat
                    // formatter holds.
                    ret = DialogUtils.isoDateFormat.format(date);
                }
                break;
            case R.string.declaration_plant_genus:
                /// String
                if (plantGenus != null) {
                    ret = plantGenus;
                }
                break;
            case R.string.declaration_plant_species:
                /// String
                if (plantSpecies != null) {
                    ret = plantSpecies;
                }
                break;
            case R.string.declaration_pattern_certificate:
                /// String
                if (patternCertificate != null) {
                    ret = patternCertificate;
                }
                break;
            case R.string.declaration_material_type:
                /// String
                if (materialType != null) {
                    ret = materialType;
                }
                break;
            case R.string.declaration_fruit_species:
                /// String
                if (fruitSpecies != null) {
                    ret = fruitSpecies;
                }
                break;
            case R.string.declaration_horticultural_species:
                /// String
                if (horticulturalSpecies != null) {
                    ret = horticulturalSpecies;
                }
                break;
            case R.string.declaration_pattern:
                /// String
                if (pattern != null) {
                    ret = pattern;
                }
                break;
            case R.string.declaration_variety:
                /// String
                if (variety != null) {
                    ret = variety;
                }
                break;
            case R.string.declaration_clone_pattern:
                /// String
                if (clonPattern != null) {
                    ret = clonPattern;
                }
                break;
            case R.string.declaration_pouplus_clone:
                /// String
                if (clonPopulus != null) {
                    ret = clonPopulus;
                }
                break;
            case R.string.declaration_cat:
                /// String
                if (cat != null) {
                    ret = cat;
                }
                break;
            case R.string.declaration_origin:
                /// String
                if (origin != null) {
                    ret = origin;
                }
                break;
            case R.string.declaration_units:
                /// Integer
                if (units != null) {
                    // Integers are formatted in the default locale, so a value of 250 gives "250";
                    // the same holds for the other "%d" cases below.
                    ret = String.format("%d", units);
                }
                break;
            case R.string.declaration_used_units:
                /// Integer
                if (usedUnits != null) {
                    ret = String.format("%d", usedUnits);
                }
                break;
            case R.string.declaration_non_used_units:
                /// Integer
                if (nonUsedUnits != null) {
                    ret = String.format("%d", nonUsedUnits);
                }
                break;
            case R.string.declaration_year:
                /// Integer
                if (year != null) {
                    ret = String.format("%d", year);
                }
                break;
            case R.string.declaration_surface:
                /// Double
                if (surface != null) {
                    // Rounds to two decimal places, so 3.5 gives "3.50" and 12.0 gives "12.00".
                    // The decimal separator comes from the default locale, so under a Spanish
                    // locale 3.5 prints as "3,50".
                    ret = String.format("%.2f", surface);
                }
                break;
            case R.string.declaration_field_type:
                /// String
                if (fieldType != null) {
                    ret = fieldType;
                }
                break;
            case R.string.declaration_tmb:
                /// String
                if (tmb != null) {
                    ret = tmb;
                }
                break;
            case R.string.declaration_age:
                /// Integer
                if (age != null) {
                    ret = String.format("%d", age);
                }
                break;
            case R.string.declaration_mfr:
                /// String
                if (mfr != null) {
                    ret = mfr;
                }
                break;
            case R.string.declaration_tm:
                /// String
                if (tm != null) {
                    ret = tm;
                }
                break;
        }
        // Only reached after at most one case has run, because every case ends with break.
        return ret;
    }

    // Returns the ordered field ids to show for a type string. "vivero" gives 10 ids, "vivero de
    // ornamentales" 11, "vivero de forestales" 13, "plantones hortícolas" 6 and "plantas madre"
    // 11. A fresh array is built on each call, so a caller may change it without affecting later
    // calls. A null, empty or unmatched type returns null, so callers must check before iterating.
    // The method is static and reads no record data.
    @JsonIgnore
    public static int[] getDataSetByType(String type) {
        // The null check guards the toLowerCase call. An empty string would match no case anyway,
        // so it also goes straight to the null return.
        if (type != null && !type.isEmpty()) {
            // toLowerCase() uses the default locale. For example, "Plantas Madre" becomes "plantas
            // madre" and selects MOTHER_PLANTS_TYPE.
            switch (type.toLowerCase()) {
                case NURSERY_TYPE:
                    // Array order is the order in which ids are handed to callers. Each list
                    // starts with declaration_register_date.
                    return new int[] {
                            R.string.declaration_register_date,
                            R.string.declaration_fruit_species,
                            R.string.declaration_variety,
                            R.string.declaration_pattern,
                            R.string.declaration_material_type,
                            R.string.declaration_cat,
                            R.string.declaration_origin,
                            R.string.declaration_surface,
                            R.string.declaration_units,
                            R.string.declaration_sigpac_code
                    };
                case ORNAMENTAL_NURSERY_TYPE:
                    // This is the only list holding declaration_tm and the used and non-used unit
                    // counts.
                    return new int[]{
                            R.string.declaration_register_date,
                            R.string.declaration_plant_genus,
                            R.string.declaration_plant_species,
                            R.string.declaration_variety,
                            R.string.declaration_age,
                            R.string.declaration_tm,
                            R.string.declaration_surface,
                            R.string.declaration_units,
                            R.string.declaration_used_units,
                            R.string.declaration_non_used_units,
                            R.string.declaration_sigpac_code
                    };
                case FOREST_NURSERY_TYPE:
                    // This is the longest list, and the only one with
                    // declaration_pattern_certificate, declaration_tmb, declaration_pouplus_clone,
                    // declaration_year and declaration_mfr.
                    return new int[] {
                            R.string.declaration_register_date,
                            R.string.declaration_pattern_certificate,
                            R.string.declaration_plant_genus,
                            R.string.declaration_plant_species,
                            R.string.declaration_tmb,
                            R.string.declaration_pouplus_clone,
                            R.string.declaration_cat,
                            R.string.declaration_age,
                            R.string.declaration_year,
                            R.string.declaration_mfr,
                            R.string.declaration_surface,
                            R.string.declaration_units,
                            R.string.declaration_sigpac_code
                    };
                case HORTICULTURAL_PLANTS_TYPE:
                    // Here declaration_sigpac_code sits fourth, before surface and origin, rather
                    // than at or near the end as in the other lists.
                    return new int[] {
                            R.string.declaration_register_date,
                            R.string.declaration_horticultural_species,
                            R.string.declaration_variety,
                            R.string.declaration_sigpac_code,
                            R.string.declaration_surface,
                            R.string.declaration_origin
                    };
                case MOTHER_PLANTS_TYPE:
                    // This is the only list with declaration_clone_pattern and
                    // declaration_field_type, and the only one that ends after
                    // declaration_sigpac_code.
                    return new int[] {
                            R.string.declaration_register_date,
                            R.string.declaration_fruit_species,
                            R.string.declaration_variety,
                            R.string.declaration_pattern,
                            R.string.declaration_clone_pattern,
                            R.string.declaration_material_type,
                            R.string.declaration_cat,
                            R.string.declaration_origin,
                            R.string.declaration_units,
                            R.string.declaration_sigpac_code,
                            R.string.declaration_field_type
                    };
            }
        }
        // Reached for a null, empty or unmatched type, including a string that matches only after
        // trimming spaces.
        return null;
    }
}
