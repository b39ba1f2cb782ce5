/*
 * A runtime field annotation that maps an entity field to a table column, with its numeric data
 * type code. It also carries optional unique and required flags, an optional column name, and
 * optional getter and setter suffixes. All of these are read by reflection at run time.
 */
package com.rennera.ada.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an entity field as a column of the entity's table. The column is named after the field
 * unless a name is given. Data types: 1 boolean, 2 integer, 3 long, 4 double, 7 text, 13 a link
 * to another entity or a list of them, 14 date. The field is read through get+suffix and written
 * through set+suffix when such methods exist, the suffix being the capitalised field name unless
 * given here.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TableField {
    String name() default "";
    int datatype();
    boolean unique() default false;
    boolean required() default false;
    String setterSuffix() default "";
    String getterSuffix() default "";
}
