/*
 * Stores a measurement vector as one separator-joined text (vectorValue) plus a type name, and
 * derives typed views from that text. The views are lists parsed fresh on each call, cached
 * arrays, and a cached scalar summary: the mean for numbers and comma-joined text for strings. The
 * obtain* methods parse the text into the matching array on first use and compute the summary, and
 * the get*Values getters call them to fill that array. setVectorValue clears and rebuilds the
 * array for the current type when the text changes, so the type must be set first, as cloneEntity
 * does.
 */
package com.sylerio.plaguemanagement.model.entities;

import app.ui.DialogUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.sylerio.plaguemanagement.ApplicationBase;
import com.sylerio.plaguemanagement.xarxaficat.R;
import com.rennera.ada.Entity;
import com.rennera.ada.annotations.TableField;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(value = { "ID", "lazyLoaded", "parent", "status", "validationResult", "validationResultString" }, ignoreUnknown = true)
public class VectorMeasure extends Entity {
    // Read from app resources once, when the class loads, so the application context must exist by
    // then; split and replaceAll treat it as a regular expression, so regex metacharacters in it
    // match as a pattern, not literally.
    public static final String STRING_SEPARATOR = ApplicationBase.getAppContext().getString(R.string.config_vector_measure_separator);

    @TableField(name = "vector_type", datatype = 7)
    public String vectorType;

    @TableField(name = "vector_value", datatype = 7)
    public String vectorValue;

    // These are not table fields: they are derived from vectorValue on demand or set directly
    // through the setters below.
    public Long vectorLongValue;
    public Long[] vectorLongValues;
    public Boolean vectorBooleanValue;
    public Boolean[] vectorBooleanValues;
    public Double vectorDoubleValue;
    public Double[] vectorDoubleValues;
    public String vectorStringValue;
    public String[] vectorStringValues;

    // Sets the type before the value so that setVectorValue on the copy rebuilds the parsed array
    // for that type; the cached values are not copied.
    public VectorMeasure cloneEntity() {
        VectorMeasure vectorMeasure = new VectorMeasure();
        vectorMeasure.setVectorType(this.vectorType);
        vectorMeasure.setVectorValue(this.vectorValue);

        return vectorMeasure;
    }

    public List<Boolean> getVectorBooleanList() {
        // Text made only of separators splits to an empty array and gives null, while an empty
        // text splits to one empty element and gives [false]; parseBoolean yields true only for
        // "true", ignoring case.
        if ((this.vectorValue != null) && (this.vectorValue.split(STRING_SEPARATOR).length > 0)) {
            ArrayList<Boolean> listValues = new ArrayList<>();
            String[] separatedValues = this.vectorValue.split(STRING_SEPARATOR);

            for (String separatedValue : separatedValues) {
                listValues.add(Boolean.parseBoolean(separatedValue));
            }

            return listValues;
        }

        return null;
    }

    public Boolean getVectorBooleanValue() {
        // Computed once and then reused until something resets the field.
        if (this.vectorBooleanValue == null) {
            this.vectorBooleanValue = this.obtainBooleanValue();
        }

        return this.vectorBooleanValue;
    }

    public Boolean[] getVectorBooleanValues() {
        if (this.vectorBooleanValues != null) {
            return this.vectorBooleanValues;
        }

        // The scalar is recomputed only so that obtainBooleanValue fills the array as a side
        // effect; the array is then returned, or null when vectorValue is null.
        this.vectorBooleanValue = null;
        this.vectorBooleanValue = this.obtainBooleanValue();

        return this.vectorBooleanValues;
    }

    public List<Double> getVectorDoubleList() {
        if ((this.vectorValue != null) && (this.vectorValue.split(STRING_SEPARATOR).length > 0)) {
            ArrayList<Double> listValues = new ArrayList<>();
            String[] separatedValues = this.vectorValue.split(STRING_SEPARATOR);

            for (String separatedValue : separatedValues) {
                // Empty inner segments count as 0.0: with separator ';', "1;;3" gives [1.0, 0.0,
                // 3.0]. Trailing empty segments are dropped by split, so "1;2;" gives two values.
                // A non-numeric segment throws NumberFormatException.
                listValues.add(separatedValue.isEmpty() ? 0.0 : Double.parseDouble(separatedValue));
            }

            return listValues;
        }

        return null;
    }

    // Caches the rounded mean from obtainDoubleValue, which also fills vectorDoubleValues the
    // first time.
    public Double getVectorDoubleValue() {
        if (this.vectorDoubleValue == null) {
            this.vectorDoubleValue = this.obtainDoubleValue();
        }

        return this.vectorDoubleValue;
    }

    public Double[] getVectorDoubleValues() {
        if (this.vectorDoubleValues != null) {
            return this.vectorDoubleValues;
        }

        // Resets the cached mean and recomputes it, which parses the text into vectorDoubleValues
        // when that array is null.
        this.vectorDoubleValue = null;
        this.vectorDoubleValue = this.obtainDoubleValue();

        return this.vectorDoubleValues;
    }

    public List<Long> getVectorLongList() {
        if ((this.vectorValue != null) && (this.vectorValue.split(STRING_SEPARATOR).length > 0)) {
            ArrayList<Long> listValues = new ArrayList<>();
            String[] separatedValues = this.vectorValue.split(STRING_SEPARATOR);

            for (String separatedValue : separatedValues) {
                // Empty segments become 0, but a decimal such as "1.5" throws
                // NumberFormatException because only whole numbers parse.
                listValues.add(separatedValue.isEmpty() ? 0 : Long.parseLong(separatedValue));
            }

            return listValues;
        }

        return null;
    }

    public Long getVectorLongValue() {
        if (this.vectorLongValue == null) {
            this.vectorLongValue = this.obtainLongValue();
        }

        return this.vectorLongValue;
    }

    public Long[] getVectorLongValues() {
        if (this.vectorLongValues != null) {
            return this.vectorLongValues;
        }

        this.vectorLongValue = null;
        this.vectorLongValue = this.obtainLongValue();

        return this.vectorLongValues;
    }

    public List<String> getVectorStringList() {
        if ((this.vectorValue != null) && (this.vectorValue.split(STRING_SEPARATOR).length > 0)) {
            ArrayList<String> listValues = new ArrayList<>();

            // Keeps the raw segments, including empty inner ones, without trimming.
            for (String separatedValue : this.vectorValue.split(STRING_SEPARATOR)) {
                listValues.add(separatedValue);
            }

            return listValues;
        }

        return null;
    }

    public String getVectorStringValue() {
        if (this.vectorStringValue == null) {
            this.vectorStringValue = this.obtainStringValue();
        }

        return this.vectorStringValue;
    }

    public String[] getVectorStringValues() {
        if (this.vectorStringValues != null) {
            return this.vectorStringValues;
        }

        // Recomputing the joined string also splits the text into vectorStringValues when that
        // array is null.
        this.vectorStringValue = null;
        this.vectorStringValue = this.obtainStringValue();

        return this.vectorStringValues;
    }

    public String getVectorType() {
        return this.vectorType;
    }

    public String getVectorValue() {
        return this.vectorValue;
    }

    public boolean isVectorBooleanValue() {
        // The type matches the enum constant name case-insensitively; a null type matches none of
        // the four checks.
        return (this.vectorType != null) && this.vectorType.equalsIgnoreCase(Field.FieldType.BooleanVector.name());
    }

    public boolean isVectorDoubleValue() {
        return (this.vectorType != null) && this.vectorType.equalsIgnoreCase(Field.FieldType.DoubleVector.name());
    }

    public boolean isVectorLongValue() {
        return (this.vectorType != null) && this.vectorType.equalsIgnoreCase(Field.FieldType.LongVector.name());
    }

    public boolean isVectorStringValue() {
        return (this.vectorType != null) && this.vectorType.equalsIgnoreCase(Field.FieldType.StringVector.name());
    }

    public Boolean obtainBooleanValue() {
        // Parses only when the array has not been built yet. The return value is false on every
        // path; the parsed array is the useful output.
        if ((this.vectorBooleanValues == null) && (this.vectorValue != null)) {
            String[] separatedValues = this.vectorValue.split(STRING_SEPARATOR);
            this.vectorBooleanValues = new Boolean[separatedValues.length];
            for (int i = 0, l = separatedValues.length; i < l; i++) {
                this.vectorBooleanValues[i] = Boolean.parseBoolean(separatedValues[i]);
            }
        }

        return false;
    }

    public Double obtainDoubleValue() {
        double totalValues = 0;

        // An existing non-empty array is averaged and rounded half up to
        // config_significantDecimals places: [1, 2, 4] gives 7 / 3 = 2.333…, which becomes 2.33
        // with two places.
        if ((this.vectorDoubleValues != null) && (this.vectorDoubleValues.length > 0)) {
            for (double vectorDoubleValue2 : this.vectorDoubleValues) {
                totalValues += vectorDoubleValue2;
            }

            double rawResult = totalValues / this.vectorDoubleValues.length;
            return DialogUtils.roundHalfUp(rawResult, Integer.parseInt(ApplicationBase.getAppContext().getString(R.string.config_significantDecimals)));
        }

        // An array that is set but empty returns null, so no division by its zero length happens.
        if (this.vectorDoubleValues != null) {
            return null;
        }

        if (this.vectorValue == null) {
            return null;
        }

        // Builds the array and sums it in the same pass, so the first call both caches the values
        // and returns their mean.
        String[] separatedValues = this.vectorValue.split(STRING_SEPARATOR);
        this.vectorDoubleValues = new Double[separatedValues.length];
        for (int i = 0, l = separatedValues.length; i < l; i++) {
            this.vectorDoubleValues[i] = separatedValues[i].isEmpty() ? 0.0 : Double.parseDouble(separatedValues[i]);
            totalValues += this.vectorDoubleValues[i];
        }

        double rawResult = totalValues / this.vectorDoubleValues.length;
        return DialogUtils.roundHalfUp(rawResult, Integer.parseInt(ApplicationBase.getAppContext().getString(R.string.config_significantDecimals)));
    }

    public Long obtainLongValue() {
        double totalValues = 0;
        long resultValue;

        if ((this.vectorLongValues != null) && (this.vectorLongValues.length > 0)) {
            // Sums in double and rounds with Math.round, which rounds halves toward positive
            // infinity: [1, 2] gives 1.5, rounded to 2, and [-1, -2] gives -1.5, rounded to -1.
            for (double vectorLongValue2 : this.vectorLongValues) {
                totalValues += vectorLongValue2;
            }

            resultValue = Math.round(totalValues / this.vectorLongValues.length);
            return resultValue;
        }

        if (this.vectorLongValues != null) {
            return null;
        }

        if (this.vectorValue == null) {
            return null;
        }

        String[] separatedValues = this.vectorValue.split(STRING_SEPARATOR);
        this.vectorLongValues = new Long[separatedValues.length];
        for (int i = 0, l = separatedValues.length; i < l; i++) {
            // An empty segment counts as 0 and still adds to the divisor, so "4;;2" with separator
            // ';' averages to 2.
            this.vectorLongValues[i] = separatedValues[i].isEmpty() ? 0 : Long.parseLong(separatedValues[i]);
            totalValues += this.vectorLongValues[i];
        }

        resultValue = Math.round(totalValues / this.vectorLongValues.length);
        return resultValue;
    }

    public String obtainStringValue() {
        // Swaps each separator match for ", ", so "a;b" with separator ';' becomes "a, b"; a null
        // text gives an empty string.
        String resultValue = (this.vectorValue != null) ? this.vectorValue.replaceAll(STRING_SEPARATOR, ", ") : "";

        if ((this.vectorStringValues == null) && (this.vectorValue != null)) {
            this.vectorStringValues = this.vectorValue.split(STRING_SEPARATOR);
        }

        return resultValue;
    }

    public void setVectorBooleanValue(Boolean vectorBooleanValue) {
        this.vectorBooleanValue = vectorBooleanValue;
    }

    /**
     * Sets Boolean array values.
     * 
     * @param values
     *            Values.
     */
    public void setVectorBooleanValues(Boolean[] values) {
        // Sets the array and the type, but leaves vectorValue and the cached scalar unchanged; the
        // next obtainBooleanValue sees this array and does not parse again.
        this.vectorBooleanValues = values;
        this.setVectorType(Field.FieldType.BooleanVector.name());
    }

    public void setVectorDoubleValue(Double vectorDoubleValue) {
        this.vectorDoubleValue = vectorDoubleValue;
    }

    /**
     * Sets Double array values.
     * 
     * @param values
     *            Values.
     */
    public void setVectorDoubleValues(Double[] values) {
        // The next obtainDoubleValue averages this array instead of the text; an already cached
        // vectorDoubleValue is not refreshed.
        this.vectorDoubleValues = values;
        this.setVectorType(Field.FieldType.DoubleVector.name());
    }

    public void setVectorLongValue(Long vectorLongValue) {
        this.vectorLongValue = vectorLongValue;
    }

    /**
     * Sets Long array values.
     * 
     * @param values
     *            Values.
     */
    public void setVectorLongValues(Long[] values) {
        // The next obtainLongValue averages this array; vectorValue is not rewritten to match it.
        this.vectorLongValues = values;
        this.setVectorType(Field.FieldType.LongVector.name());
    }

    public void setVectorStringValue(String vectorStringValue) {
        this.vectorStringValue = vectorStringValue;
    }

    /**
     * Sets String array values.
     * 
     * @param values
     *            Values.
     */
    public void setVectorStringValues(String[] values) {
        // Sets the array and type only; obtainStringValue still builds its joined result from
        // vectorValue, not from this array.
        this.vectorStringValues = values;
        this.setVectorType(Field.FieldType.StringVector.name());
    }

    public void setVectorType(String vectorType) {
        this.vectorType = vectorType;
    }

    public void setVectorValue(String vectorValue) {
        // Change detection ignores case: null to null and "a" to "A" count as unchanged, while a
        // value to null or null to a value counts as changed.
        boolean vectorChanged = (vectorValue != null) && !vectorValue.equalsIgnoreCase(this.vectorValue);
        if ((vectorChanged == false) && (this.vectorValue != null) && !this.vectorValue.equalsIgnoreCase(vectorValue)) {
            vectorChanged = true;
        }

        // The new text is stored even when it counts as unchanged, so a case-only edit is kept but
        // the parsed arrays are not rebuilt.
        this.vectorValue = vectorValue;

        // Rebuilds only the array whose type matches vectorType; if the type is unset or matches
        // none, every cached array keeps its old values.
        if (vectorChanged) {
            if (this.isVectorStringValue()) {
                this.vectorStringValues = null;
                this.getVectorStringValues();
            } else if (this.isVectorBooleanValue()) {
                this.vectorBooleanValues = null;
                this.getVectorBooleanValues();
            } else if (this.isVectorDoubleValue()) {
                this.vectorDoubleValues = null;
                this.getVectorDoubleValues();
            } else if (this.isVectorLongValue()) {
                this.vectorLongValues = null;
                this.getVectorLongValues();
            }
        }
    }
}
