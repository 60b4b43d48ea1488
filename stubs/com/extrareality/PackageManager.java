// Stand-in for the AR engine's content PackageManager (com.extrareality), not the real engine: it
// keeps the package file in app storage as packages/<contentId>/<version>.
package com.extrareality;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class PackageManager {
    public static void installPackage(Context context, String filepath, String contentId, int version) throws IOException {
        File target = new File(new File(context.getFilesDir(), "packages/" + contentId), String.valueOf(version));
        target.getParentFile().mkdirs();
        Files.copy(new File(filepath).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
