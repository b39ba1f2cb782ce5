/*
 * An empty subclass; all application behaviour comes from ApplicationBase.
 */
package com.sylerio.plaguemanagement;

public class Application extends ApplicationBase {

}
