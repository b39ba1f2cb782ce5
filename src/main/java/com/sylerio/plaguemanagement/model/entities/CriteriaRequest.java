/*
 * Holds a single public array of strings named entities and no behaviour.
 */
package com.sylerio.plaguemanagement.model.entities;

public class CriteriaRequest {

    public String[] entities;

}
