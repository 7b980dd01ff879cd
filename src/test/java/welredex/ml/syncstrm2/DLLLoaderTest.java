/*
 * Checks where the native library is loaded from and how a missing one is reported. It compiles a
 * shared library with gcc once into a temporary directory, then for each case starts a child java
 * process with chosen system properties and searches its combined output. The child runs main(),
 * whose output line shows whether loading succeeded. The two directory paths are statics set
 * before any test runs.
 */
package welredex.ml.syncstrm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DLLLoader's static initializer runs once per JVM, so each case runs main() in a JVM of its own.
 * With no display the error dialog fails the class's initialization after the message is printed.
 */
public class DLLLoaderTest {

    public static void main(String[] args) {
        // This line is printed only if the class's initialization succeeds, so the missing-library
        // cases assert that it is absent.
        System.out.println("installed=" + DLLLoader.isInstalled());
    }

    private static String libDir;
    private static String emptyDir;

    /** Builds the stand-in native library from stubs/. */
    @BeforeClass
    public static void buildLibrary() throws Exception {
        libDir = Files.createTempDirectory("lib").toString();
        emptyDir = Files.createTempDirectory("empty").toString();
        // The relative source path, like the classpath below, needs the working directory to be
        // the project root, and gcc must be on the PATH.
        Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", libDir + "/libmljstrm12_r.so",
            "stubs/mljstrm12_r.c").inheritIO().start();
        // Stops every test early if compiling fails.
        assertEquals(0, gcc.waitFor());
    }

    private static String run(String... properties) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        // Makes the outcome the same whether or not the machine has a display.
        cmd.add("-Djava.awt.headless=true");
        cmd.addAll(Arrays.asList(properties));
        cmd.add("-cp");
        cmd.add("target/classes" + File.pathSeparator + "target/test-classes");
        cmd.add(DLLLoaderTest.class.getName());
        // Merges stderr into stdout so messages printed on either stream are searched.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] buf = new byte[4096];
        // Reads all output before waitFor so a child that fills the pipe cannot block.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        p.waitFor();
        return out.toString("UTF-8");
    }

    @Test
    public void loadsFromTheLocationPropertyOrTheLibraryPath() throws Exception {
        assertTrue(run("-Dsybase.mljstrm.dll.location=" + libDir + "/").contains("installed=true"));
        assertTrue(run("-Djava.library.path=" + libDir).contains("installed=true"));
    }

    @Test
    public void aMissingLibraryIsReportedInTheDefaultLocalesLanguage() throws Exception {
        String english = run("-Djava.library.path=" + emptyDir, "-Duser.language=en", "-Duser.country=US");
        assertTrue(english, english.contains("libmljstrm12_r.so could not be found."));
        // The expected directory is the java.library.path value as given, without a trailing
        // separator.
        assertTrue(english, english.contains("libmljstrm12_r.so was expected here: " + emptyDir));
        assertFalse(english.contains("installed=true"));

        // Set through the location property with a trailing slash, which the message is expected
        // to repeat unchanged.
        String french = run("-Dsybase.mljstrm.dll.location=" + emptyDir + "/", "-Duser.language=fr");
        assertTrue(french, french.contains("libmljstrm12_r.so est introuvable. Le logiciel n'est pas correctement install"));
        assertTrue(french, french.contains("libmljstrm12_r.so aurait d"));
        assertTrue(french, french.contains("l'emplacement suivant : " + emptyDir + "/"));
        assertFalse(french.contains("installed=true"));
    }
}
