/*
 * Concrete main class; all of its behaviour comes from MainBase.
 */
package com.sylerio.plaguemanagement;

public class Main extends com.sylerio.plaguemanagement.MainBase {

}
