/*
 * Holds a user's login name, password, logged-in flag and per-area auditor and supervisor flags.
 * The login and password fields are bound to view ids and marked required, each with its own
 * message resource. JSON mapping skips the listed base-entity properties and ignores unknown keys.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.sylerio.plaguemanagement.xarxaficat.R;
import com.rennera.ada.Entity;
import com.rennera.ada.annotations.Databinding;
import com.rennera.ada.annotations.RequiredFieldValidation;

@JsonIgnoreProperties(value = { "ID", "lazyLoaded", "parent", "status", "validationResult", "validationResultString" }, ignoreUnknown = true)
public class User extends Entity {
    @Databinding(ViewId = R.id.UserLogin)
    @RequiredFieldValidation(messageResourceId = R.string.login_user_invalid)
    public String login;
    // Starts false, so a new user is not logged in until setLogged(true) is called.
    public boolean logged = false;
    @Databinding(ViewId = R.id.UserPassword)
    @RequiredFieldValidation(messageResourceId = R.string.login_password_invalid)
    public String password;
    // All role flags start false, so a user has no role until a setter or JSON mapping sets one.
    public boolean seedsAuditor = false;
    public boolean seedsSupervisor = false;
    public boolean nurseryAuditor = false;
    public boolean agrovalueAuditor = false;
    public boolean postcontrolAuditor = false;

    // The accessor pair uses the name agrovaluePlotAuditor while the field is agrovalueAuditor, so
    // both names read and write the same flag.
    public boolean getAgrovaluePlotAuditor() {
        return this.agrovalueAuditor;
    }

    public String getLogin() {
        return this.login;
    }

    public boolean getNurseryAuditor() {
        return this.nurseryAuditor;
    }

    public String getPassword() {
        return this.password;
    }

    // As with the agrovalue pair, the accessor name postcontrolPlotAuditor maps onto the field
    // postcontrolAuditor.
    public boolean getPostcontrolPlotAuditor() {
        return this.postcontrolAuditor;
    }

    public boolean getSeedsAuditor() {
        return this.seedsAuditor;
    }

    public boolean getSeedsSupervisor() {
        return this.seedsSupervisor;
    }

    public boolean isLogged() {
        return logged;
    }

    public void setAgrovaluePlotAuditor(boolean agrovaluePlotAuditor) {
        this.agrovalueAuditor = agrovaluePlotAuditor;
    }

    public void setLogged(boolean logged) {
        this.logged = logged;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setNurseryAuditor(boolean nurseryAuditor) {
        this.nurseryAuditor = nurseryAuditor;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPostcontrolPlotAuditor(boolean postcontrolPlotAuditor) {
        this.postcontrolAuditor = postcontrolPlotAuditor;
    }

    public void setSeedsAuditor(boolean seedsAuditor) {
        this.seedsAuditor = seedsAuditor;
    }

    public void setSeedsSupervisor(boolean seedsSupervisor) {
        this.seedsSupervisor = seedsSupervisor;
    }
}
