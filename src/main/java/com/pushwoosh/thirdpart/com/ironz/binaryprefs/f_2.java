package com.pushwoosh.thirdpart.com.ironz.binaryprefs;

import java.util.Set;

/**
 * An editor of the binary-preferences store: values are put by key and kept on commit.
 */
public interface f_2 {
    f_2 a(String key, String value);

    f_2 a(String key, Set<String> value);

    f_2 a(String key, int value);

    f_2 a(String key, long value);

    f_2 a(String key, float value);

    f_2 a(String key, boolean value);

    boolean commit();
}
