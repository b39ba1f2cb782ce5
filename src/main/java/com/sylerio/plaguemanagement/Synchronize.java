/*
 * Adds nothing to SynchronizeBase; all behavior is inherited unchanged.
 */
package com.sylerio.plaguemanagement;

public class Synchronize extends SynchronizeBase {
}
