package com.sylerio.plaguemanagement;

/**
 * The login activity
 */
public class Login extends LoginBase {
    // Empty activity
}
