/*
 * Holds the shared state of persisted entities and their reflection helpers. ObjectContext fills
 * mID, mStatus and mParent when it loads or saves. bind and validate walk the declared fields from
 * the concrete class up to Entity and act on their annotations. validate rebuilds the result list
 * on every call, and getValidationResultString joins that list's messages.
 */
package com.rennera.ada;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.rennera.ada.annotations.Databinding;
import com.rennera.ada.annotations.RangeValidation;
import com.rennera.ada.annotations.RequiredFieldValidation;
import com.rennera.ada.annotations.SMaxLengthValidation;
import com.rennera.ada.annotations.SMinLengthValidation;
import com.rennera.ada.exceptions.AdaFrameworkException;
import com.rennera.ada.validators.MaxLengthValidator;
import com.rennera.ada.validators.MinLengthValidator;
import com.rennera.ada.validators.RangeValidator;
import com.rennera.ada.validators.ValidationResult;
import com.rennera.ada.validators.Validator;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the persisted entities. It carries the local row ID, the status that ObjectSet.save
 * acts on (0 nothing, 1 insert, 2 update, 3 delete; a new entity is 1, a loaded one 0) and the
 * results of the last validation. They are kept in fields with no setters, so JSON never reads
 * them into an entity.
 */
public abstract class Entity {

    /**
     * Null until the row is inserted. The field is package-private so ObjectContext can set it
     * directly.
     */
    Long mID;
    int mStatus = 1;
    /**
     * Set only when the entity is first loaded through a link column of another entity.
     */
    Entity mParent;
    /**
     * getValidationResult returns this same list, so callers see it change on the next validate.
     */
    private final List<ValidationResult> mValidationResult = new ArrayList<>();

    public Long getID() {
        return mID;
    }

    /**
     * The entity whose link loaded this one, or null for a row loaded by a query.
     */
    public Entity getParent() {
        return mParent;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public List<ValidationResult> getValidationResult() {
        return mValidationResult;
    }

    public String getValidationResultString() {
        StringBuilder text = new StringBuilder();
        // Each result adds its message followed by a newline. Results from the range and length
        // validators get no message set in this class.
        for (ValidationResult result : mValidationResult) text.append(result.getMessage()).append('\n');
        return text.toString();
    }

    /**
     * Direction 2 loads the form into the entity: each @Databinding field takes the text of its
     * view.
     */
    public void bind(Activity activity, int direction) {
        // Any other direction returns without touching the entity or the views.
        if (direction != 2) return;
        try {
            // The walk stops at Entity, so fields of intermediate superclasses are included but
            // Entity's own fields never are.
            for (Class<?> c = getClass(); c != Entity.class; c = c.getSuperclass())
                for (Field field : c.getDeclaredFields()) {
                    Databinding binding = field.getAnnotation(Databinding.class);
                    if (binding != null) {
                        field.setAccessible(true);
                        // Each bound field must accept a String, and its view must exist and be a
                        // TextView.
                        field.set(this, ((TextView) activity.findViewById(binding.ViewId())).getText().toString());
                    }
                }
        } catch (IllegalAccessException e) {
            throw new AdaFrameworkException(e);
        }
    }

    /**
     * Runs the validation annotations of every field and keeps one result per failure; a required
     * field fails when it is null or blank.
     */
    public boolean validate(Context context) {
        mValidationResult.clear();
        try {
            for (Class<?> c = getClass(); c != Entity.class; c = c.getSuperclass())
                for (Field field : c.getDeclaredFields())
                    for (Annotation annotation : field.getAnnotations()) {
                        boolean required = annotation instanceof RequiredFieldValidation;
                        // Only these four annotation types take part. Each one on a field is
                        // checked separately, so a single field can add several results.
                        Validator validator = annotation instanceof RangeValidation ? new RangeValidator()
                                : annotation instanceof SMaxLengthValidation ? new MaxLengthValidator()
                                : annotation instanceof SMinLengthValidation ? new MinLengthValidator() : null;
                        if (!required && validator == null) continue;
                        field.setAccessible(true);
                        Object value = field.get(this);
                        // Blank means empty after trim: for example, "  " fails a required field,
                        // while a number 0 passes because its text is "0".
                        if (required ? value == null || value.toString().trim().isEmpty()
                                : !validator.Validate(this, field, annotation, value)) {
                            ValidationResult result = new ValidationResult();
                            result.setField(field);
                            // Only required-field failures get a message, taken from the
                            // annotation's string resource.
                            if (required) result.setMessage(context.getString(((RequiredFieldValidation) annotation).messageResourceId()));
                            mValidationResult.add(result);
                        }
                    }
        } catch (IllegalAccessException e) {
            throw new AdaFrameworkException(e);
        }
        // True only when no annotation failed.
        return mValidationResult.isEmpty();
    }
}
