package com.sylerio.plaguemanagement;

/**
 * An empty subclass; all behaviour comes from HistoryBase.
 */
public class History extends HistoryBase {

}
