package com.velvaro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.extrareality.AndroidSceneGraph;
import com.jalverex.host.HostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VelvaroTest {

    private HostActivity host() {
        return Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    @Test
    public void showStartsTheSceneWithEveryExtra() {
        HostActivity host = host();
        // Seven arguments give seven extras. The colour string becomes an ARGB int: #FF0000 is
        // read back as 0xFFFF0000.
        host.exec("Velvaro", "show", "c1", "[\"data\",\"link\",true,true,\"#FF0000\",true,false]");
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(AndroidSceneGraph.SceneGraphActivity.class.getName(), intent.getComponent().getClassName());
        Bundle extras = intent.getExtras();
        assertEquals("data", extras.getString(VelvaroEmbed.EXTRA_HOST_APP_DATA));
        assertEquals("link", extras.getString(VelvaroEmbed.EXTRA_LAUNCH_DEEP_LINK));
        assertTrue(extras.getBoolean(VelvaroEmbed.EXTRA_SHOW_FULL_SCREEN));
        assertEquals(0xFFFF0000, extras.getInt(VelvaroEmbed.EXTRA_BAR_COLOR));
        assertTrue(extras.getBoolean(VelvaroEmbed.EXTRA_SHOW_RESCAN_BUTTON));
        assertTrue(extras.getBoolean(VelvaroEmbed.EXTRA_SHOW_HISTORY_BUTTON));
        // Because the default is true, this assertion fails when the extra is missing, so it
        // proves false was really stored.
        assertFalse(extras.getBoolean(VelvaroEmbed.EXTRA_SHOW_FAVORITE_BUTTON, true));
        assertEquals(7, extras.size());
    }

    @Test
    public void nullAndMissingArgumentsAreLeftOutAndOtherActionsAreInvalid() {
        HostActivity host = host();
        // The null first argument and the missing later ones add no extras, leaving only the deep
        // link.
        host.exec("Velvaro", "show", "c1", "[null,\"link\"]");
        Bundle extras = shadowOf(host).getNextStartedActivity().getExtras();
        assertEquals(1, extras.size());
        assertEquals("link", extras.getString(VelvaroEmbed.EXTRA_LAUNCH_DEEP_LINK));

        // An action other than show starts nothing and gets the Invalid action status.
        host.exec("Velvaro", "hide", "c2", "[]");
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals("c2 Invalid action \"Invalid action\"", host.results.get(host.results.size() - 1));
    }

    @Test
    public void compatibilityFollowsTheCameraFeature() {
        Context context = host();
        // Without a camera neither check passes; with a camera, the basic check passes.
        shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.camera", false);
        assertFalse(VelvaroEmbed.isCompatible(context));
        assertFalse(VelvaroEmbed.isCompatibleHighEnd(context));
        shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.camera", true);
        assertTrue(VelvaroEmbed.isCompatible(context));
    }

    @Test
    public void preloadInstallsThePackageAndClearDropsTheAnalyticsId() throws Exception {
        Context context = host();
        File file = new File(context.getCacheDir(), "scene.zpt");
        // Three known bytes make the copy checkable byte for byte. The target path packages/abc/3
        // comes from the content id and the version.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        VelvaroEmbed.preloadContent(context, file.getPath(), "abc", 3);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(context.getFilesDir(), "packages/abc/3").toPath()));

        // The engine's preferences hold an entry before clearing and none afterwards.
        assertFalse(context.getSharedPreferences("extrareality", 0).getAll().isEmpty());
        VelvaroEmbed.clearAnalyticsID(context);
        assertTrue(context.getSharedPreferences("extrareality", 0).getAll().isEmpty());

        // A file that can't be read is only reported.
        VelvaroEmbed.preloadContent(context, "/no/such/file", "abc", 4);
        // The failed copy leaves no target file for version 4.
        assertFalse(new File(context.getFilesDir(), "packages/abc/4").exists());
    }
}
