/*
 * Prints what JarDeltaMerge.startsWith returns for two short byte strings, then reads each entry
 * name of a fixed jar path into a set of byte arrays and prints the set size. Arrays hash by
 * identity, so the size counts every entry read, even when two names are equal.
 */
package org.jalvirix.updatesys.client.jardelta.test;

import java.io.FileInputStream;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jalvirix.updatesys.client.jardelta.JarDeltaMerge;

public class TestJarDeltaMerge {

    public static void main(String[] args) throws Exception {

        System.out.println(JarDeltaMerge.startsWith("test".getBytes(), "testd".getBytes()));
        final HashSet<byte[]> test = new HashSet<byte[]>();
        final String path = "/home/someuser/sample.jar";

        final ZipInputStream zis = new ZipInputStream(new FileInputStream(path));

        while (true) {
            final ZipEntry next = zis.getNextEntry();
            if (next == null) {
                break;
            }

            test.add(next.getName().getBytes());
        }
        zis.close();

        System.out.println("stop:" + test.size());
        System.out.println("exit");

    }

}
