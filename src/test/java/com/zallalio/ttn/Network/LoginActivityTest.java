package com.zallalio.ttn.Network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zallalio.ttn.DBHelper;
import com.zallalio.ttn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void launchShowsLoginFormAndCreatesTables() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertTrue(activity.findViewById(R.id.email) instanceof EditText);
        assertTrue(activity.findViewById(R.id.password) instanceof EditText);
        Button login = activity.findViewById(R.id.btnLogin);
        Button register = activity.findViewById(R.id.btnRegister);
        assertEquals("Login", login.getText().toString());
        assertEquals(View.VISIBLE, register.getVisibility());

        SQLiteDatabase db = new DBHelper(activity).getReadableDatabase();
        Set<String> tables = new HashSet<String>();
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();
        for (String table : new String[]{DBHelper.TABLE_TIMEENTRY_TEMP, DBHelper.TABLE_CLIENT, DBHelper.TABLE_PROJECT,
                DBHelper.TABLE_EXPENSE, DBHelper.TABLE_USERS, DBHelper.TABLE_TIMEENTRY}) {
            assertTrue(table, tables.contains(table));
        }
    }
}
