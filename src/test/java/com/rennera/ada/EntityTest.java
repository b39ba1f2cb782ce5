/*
 * Robolectric test that fills the login layout's fields, binds them into a User and checks the
 * result list of validate. It runs first with a blank password and then with a filled one.
 */
package com.rennera.ada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.sylerio.plaguemanagement.model.entities.User;
import com.sylerio.plaguemanagement.xarxaficat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The login form: bind reads the fields, validate reports each empty required one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EntityTest {

    @Test
    public void bindAndValidateTheLoginForm() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.login);
        EditText login = activity.findViewById(R.id.UserLogin);
        login.setText(" ana ");
        EditText password = activity.findViewById(R.id.UserPassword);
        password.setText("  ");

        User user = new User();
        user.bind(activity, 2);
        // bind keeps the text as typed, surrounding spaces included.
        assertEquals(" ana ", user.getLogin());
        // A password of only spaces fails validation, with exactly one result carrying the
        // password message.
        assertFalse(user.validate(activity));
        assertEquals(1, user.getValidationResult().size());
        assertEquals(activity.getString(R.string.login_password_invalid), user.getValidationResult().get(0).getMessage());

        password.setText("secret");
        user.bind(activity, 2);
        assertTrue(user.validate(activity));
        // Validating again leaves no result from the earlier run in the list.
        assertTrue(user.getValidationResult().isEmpty());
    }
}
