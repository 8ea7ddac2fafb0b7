// Stand-in for the maps SDK's offline package manager (SDK not served). A package is installed when
// <mapResourcesPath>Maps/downloads/<code>/package.properties exists (written by the stand-in
// sdktools.download.SKToolsDownloadManager); its "version" entry is the package's map version.
package com.zentatec.ngx.packages;

import com.zentatec.ngx.SKMaps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class SKPackageManager {
    public static final String PACKAGE_FILE = "package.properties";

    private static final SKPackageManager INSTANCE = new SKPackageManager();

    public static SKPackageManager getInstance() {
        return INSTANCE;
    }

    public static File downloadsFolder() {
        return new File(SKMaps.getInstance().getMapInitSettings().getMapsPath(), "downloads");
    }

    public SKPackage[] getInstalledPackages() {
        List<SKPackage> packages = new ArrayList<>();
        if (!SKMaps.getInstance().isSKMapsInitialized()) {
            return new SKPackage[0];
        }
        File[] folders = downloadsFolder().listFiles();
        if (folders != null) {
            Arrays.sort(folders);
            for (File folder : folders) {
                File file = new File(folder, PACKAGE_FILE);
                if (!file.isFile()) {
                    continue;
                }
                Properties properties = new Properties();
                try (InputStream in = new FileInputStream(file)) {
                    properties.load(in);
                    packages.add(new SKPackage(folder.getName(), Integer.parseInt(properties.getProperty("version", "0"))));
                } catch (IOException | NumberFormatException e) {
                    // an unreadable package is not listed
                }
            }
        }
        return packages.toArray(new SKPackage[0]);
    }

    public SKPackageURLInfo getURLInfoForPackageWithCode(String code, String mapVersion, boolean isSdkPackage) {
        File folder = new File(downloadsFolder(), code);
        return new SKPackageURLInfo(new File(folder, PACKAGE_FILE).toURI().toString(), new File(folder, "names").toURI().toString());
    }

    public boolean deleteOfflinePackage(String code) {
        File folder = new File(downloadsFolder(), code);
        if (!new File(folder, PACKAGE_FILE).isFile()) {
            return false;
        }
        deleteRecursively(folder);
        return !folder.exists();
    }

    /** Writes the package folder of an installed package. */
    public void installPackage(String code, int version, long bytes) throws IOException {
        File folder = new File(downloadsFolder(), code);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
        Properties properties = new Properties();
        properties.setProperty("code", code);
        properties.setProperty("version", String.valueOf(version));
        properties.setProperty("bytes", String.valueOf(bytes));
        try (OutputStream out = new FileOutputStream(new File(folder, PACKAGE_FILE))) {
            properties.store(out, "offline map package (stand-in)");
        }
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
