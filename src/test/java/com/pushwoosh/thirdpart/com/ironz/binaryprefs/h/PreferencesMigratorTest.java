/*
 * Tests that PreferencesMigrator copies every value of each added SharedPreferences into a target
 * store through its editor. The source is cleared only when the editor's commit returns true, and
 * no editor is opened when there is nothing to copy. Store acts as both the target and its editor,
 * so a test can choose the commit answer and count the editors opened.
 */
package com.pushwoosh.thirdpart.com.ironz.binaryprefs.h;

import android.content.Context;
import android.content.SharedPreferences;

import com.pushwoosh.thirdpart.com.ironz.binaryprefs.e_2;
import com.pushwoosh.thirdpart.com.ironz.binaryprefs.f_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PreferencesMigratorTest {

    /** A store whose editor keeps what it was given and commits with the answer the test chose. */
    static class Store implements e_2, f_2 {
        /**
         * Every typed setter writes here under the source's key, so the test can check both value
         * and type.
         */
        final Map<String, Object> values = new HashMap<>();
        final boolean commitAnswer;
        /**
         * Counts calls to a(), the editor opener, so the empty-source case can show that none was
         * opened.
         */
        int editorsOpened;

        Store(boolean commitAnswer) {
            this.commitAnswer = commitAnswer;
        }

        /**
         * Returns itself as the editor, so all writes land in the same map.
         */
        public f_2 a() { editorsOpened++; return this; }
        public f_2 a(String key, String value) { values.put(key, value); return this; }
        public f_2 a(String key, Set<String> value) { values.put(key, value); return this; }
        public f_2 a(String key, int value) { values.put(key, value); return this; }
        public f_2 a(String key, long value) { values.put(key, value); return this; }
        public f_2 a(String key, float value) { values.put(key, value); return this; }
        public f_2 a(String key, boolean value) { values.put(key, value); return this; }
        public boolean commit() { return commitAnswer; }
    }

    /**
     * Writes one value of each of the six supported types, for example "s" to "text" and "i" to 1,
     * so a full copy yields six entries.
     */
    private SharedPreferences filled(String name) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
        prefs.edit().putString("s", "text").putStringSet("set", Collections.singleton("x")).putInt("i", 1)
                .putLong("l", 2L).putFloat("f", 3f).putBoolean("b", true).commit();
        return prefs;
    }

    @Test
    public void copiesEveryTypeAndClearsTheSourceOnlyAfterACommit() {
        SharedPreferences source = filled("committed");
        PreferencesMigrator migrator = new PreferencesMigrator();
        migrator.add(source);
        Store store = new Store(true);
        migrator.migrate(store);
        assertEquals("text", store.values.get("s"));
        assertEquals(Collections.singleton("x"), store.values.get("set"));
        assertEquals(1, store.values.get("i"));
        assertEquals(2L, store.values.get("l"));
        assertEquals(3f, store.values.get("f"));
        assertEquals(true, store.values.get("b"));
        // After a commit that returns true, the source is emptied.
        assertTrue(source.getAll().isEmpty());

        SharedPreferences kept = filled("refused");
        migrator = new PreferencesMigrator();
        migrator.add(kept);
        migrator.migrate(new Store(false));
        // A commit that returns false leaves all six source entries in place.
        assertEquals(6, kept.getAll().size());

        Store untouched = new Store(true);
        migrator = new PreferencesMigrator();
        migrator.add(RuntimeEnvironment.getApplication().getSharedPreferences("empty", Context.MODE_PRIVATE));
        migrator.migrate(untouched);
        // An empty source never opens an editor.
        assertEquals(0, untouched.editorsOpened);
    }
}
