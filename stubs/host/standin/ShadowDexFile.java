/*
 * Stand-in for the part of Android's runtime that Robolectric lacks: the class list of the APK that
 * dalvik.system.DexFile.entries() gives on a device. Under Robolectric there is no dex file, so this
 * shadow lists the classes on the JVM class path instead (directories and jars, following the
 * Class-Path of jar manifests, as surefire's launcher jar uses). Registered in robolectric.properties.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import dalvik.system.DexFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DexFile.class)
public class ShadowDexFile {

    private static List<String> classNames;

    @Implementation
    protected Enumeration<String> entries() {
        synchronized (ShadowDexFile.class) {
            if (classNames == null) {
                List<String> names = new ArrayList<>();
                Set<File> seen = new HashSet<>();
                for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
                    collect(new File(path), names, seen);
                }
                classNames = names;
            }
            return Collections.enumeration(classNames);
        }
    }

    private static void collect(File file, List<String> names, Set<File> seen) {
        if (!seen.add(file.getAbsoluteFile())) {
            return;
        }
        if (file.isDirectory()) {
            collectDirectory(file, "", names);
        } else if (file.isFile()) {
            try (JarFile jar = new JarFile(file)) {
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                    addClass(entries.nextElement().getName(), names);
                }
                Manifest manifest = jar.getManifest();
                String classPath = manifest == null ? null : manifest.getMainAttributes().getValue("Class-Path");
                if (classPath != null) {
                    for (String entry : classPath.trim().split("\\s+")) {
                        File referenced = entry.startsWith("file:") ? new File(java.net.URI.create(entry)) : new File(file.getParentFile(), entry);
                        collect(referenced, names, seen);
                    }
                }
            } catch (IOException | IllegalArgumentException e) {
                // Not a jar: nothing to list.
            }
        }
    }

    private static void collectDirectory(File directory, String prefix, List<String> names) {
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectDirectory(child, prefix + child.getName() + "/", names);
            } else {
                addClass(prefix + child.getName(), names);
            }
        }
    }

    private static void addClass(String path, List<String> names) {
        if (path.endsWith(".class") && !path.startsWith("META-INF/")) {
            names.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
        }
    }
}
