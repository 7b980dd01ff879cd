/*
 * Loads the native stream library once, in the static initializer, and records the outcome for
 * isInstalled(). If the location property is set, the library file is loaded from that directory.
 * Otherwise try_load asks the JVM search by name; on failure it parses the error text to retry
 * from the sibling 32/64-bit directory, then walks java.library.path entry by entry through
 * loadFromPath. Failures print the localized message, show an error dialog and leave the flag
 * false.
 */
package welredex.ml.syncstrm2;

import com.sybase.util.Platform;

import java.io.File;

import javax.swing.JOptionPane;

//  This class installs the JNI DLL for HTTP, TLS, etc.
//  Call isInstalled() to find out whether the DLL could be loaded.
//
public class DLLLoader
{
    //
    //  Try to install the DLL in the static initializer.  This lets the
    //  static initializer for a higher class finish properly.  Another
    //  static initializer can call our isInstalled() method to properly
    //  read a final static variable.
    //
    private static boolean _installed = false;
    private static String sa_version_marker = "12";
    private static  String dll_basename = "mljstrm" + sa_version_marker;

    private static final String MLJSTRM_DLL_LOCATION
        = "sybase.mljstrm.dll.location";

    static
    {
      // When Platform.isWindows() is false, the _r suffix goes into the base name itself, so both
      // the file name and the name passed to try_load carry it.
      if(!Platform.isWindows()) dll_basename += "_r";

      String dll_filename;

      // The file name follows platform conventions: NAME.dll, libNAME.dylib or libNAME.so. It is
      // used for the explicit-location path and in error messages.
      if(Platform.isWindows()) dll_filename = dll_basename + ".dll";
      else if(Platform.isMacOS()) dll_filename = "lib" + dll_basename + ".dylib";
      else dll_filename = "lib" + dll_basename + ".so";


    String dllLocation = System.getProperty( MLJSTRM_DLL_LOCATION );
    // libraryPath only feeds the error message: it holds the property value when one is given,
    // otherwise java.library.path.
    String libraryPath = dllLocation;

    try
    {
        if (dllLocation == null)
        {
            libraryPath = System.getProperty("java.library.path");

            // Both names passed are the same, so the second attempt in try_load repeats the first
            // before the fallbacks start.
            UnsatisfiedLinkError delayError = try_load(dll_basename,dll_basename,null,null);
            if (delayError != null)
            {
                // Rethrowing sends the failure to the shared catch below, which reports it and
                // leaves _installed false.
                throw delayError;
            }

            _installed = true;

        }
        else
        {
            // No separator is inserted, so the location must end with one: dir/ plus libNAME_r.so
            // gives dir/libNAME_r.so, while dir would give dirlibNAME_r.so.
            StringBuffer libFilePath = new StringBuffer(dllLocation);
            libFilePath.append(dll_filename);
            File dllFile = new File(libFilePath.toString());

            if ( dllFile.exists() && dllFile.isFile() )
            {
                // Only an existing regular file reaches System.load; a load failure here also
                // lands in the catch below.
                System.load(libFilePath.toString());
                _installed = true;
            }
            else
            {
                // A missing file is reported with the same message as a load failure, but no
                // exception text is printed.
                System.out.println(DLLLoaderResourcesBase.getBundle().getFormatted( "CANNOT_FIND_DLL",
                                                dll_filename, libraryPath ) );

                // The modal dialog blocks until dismissed, so class initialization waits on the
                // user.
                JOptionPane.showMessageDialog(null, DLLLoaderResourcesBase.getBundle().getFormatted( "CANNOT_FIND_DLL",
                           dll_filename,libraryPath ) , DLLLoaderResourcesBase.getBundle().get( "CANNOT_FIND_DLL_TITLE"),
                            JOptionPane.ERROR_MESSAGE); 
            }
        }

      }
    catch ( UnsatisfiedLinkError e )
    {
        _installed = false ;
        System.out.println("[" + DLLLoader.class.getName() + "] " + e.toString());
        System.out.println(DLLLoaderResourcesBase.getBundle().getFormatted( "CANNOT_FIND_DLL",
                                                dll_filename, libraryPath ));
        JOptionPane.showMessageDialog(null, DLLLoaderResourcesBase.getBundle().getFormatted( "CANNOT_FIND_DLL",
                           dll_filename,libraryPath ) , DLLLoaderResourcesBase.getBundle().get( "CANNOT_FIND_DLL_TITLE"),
                            JOptionPane.ERROR_MESSAGE); 
    }
  }

    /**
     * Returns null once some load succeeds and the first UnsatisfiedLinkError otherwise. A null
     * libpath means a JVM search by name; otherwise libpath, the separator, the name and .dll form
     * a file path. It tries libname_1, then libname_2, and only in the search case goes on to the
     * sibling-bitness retry and the java.library.path walk.
     */
    private static UnsatisfiedLinkError try_load(String libname_1, String libname_2, String libpath, String pathSeparator)
    {

        try
        {
            if(libpath==null)
            {
                System.loadLibrary(libname_1);
            }
            else
            {
                System.load(libpath + pathSeparator + libname_1 + ".dll");
            }
        } catch (UnsatisfiedLinkError e) {


            // try the second library name
            try
            {
                if(libpath==null)
                {
                    System.loadLibrary(libname_2);
                }
                else
                {
                    System.load(libpath + pathSeparator + libname_2 + ".dll");
                }
            }
            catch (UnsatisfiedLinkError ex2)
            {
                // With an explicit path no fallbacks are tried, and the first error is returned.
                if(libpath!=null) return e;


                // retrieve path of first failed dll from the first exception's message
                // and retry with the library from the directory of the other bitness
                // (lib32/lib64, bin32/bin64)

                String failedBitPath = null;
                String bitPathPrefix = null;
                String errMsg = e.toString();
                String mappedLibNameBase_1 = System.mapLibraryName(libname_1);
                int libraryPathHackIndex;

                // The first failure's error text is scanned for a known 32- or 64-bit directory
                // followed by the mapped file name. The first match picks the sibling directory
                // and the separator style used to parse the path below.
                libraryPathHackIndex = errMsg.indexOf("lib64/" + mappedLibNameBase_1);
                if (libraryPathHackIndex != -1)
                {
                    failedBitPath = "lib64/";
                    bitPathPrefix = "lib32/";
                    pathSeparator = "/";
                }

                if (failedBitPath == null)
                {
                    libraryPathHackIndex = errMsg.indexOf("lib32/" + mappedLibNameBase_1);
                    if (libraryPathHackIndex != -1)
                    {
                        failedBitPath = "lib32/";
                        bitPathPrefix = "lib64/";
                        pathSeparator = "/";
                    }
                }

                if (failedBitPath == null)
                {
                    libraryPathHackIndex = errMsg.indexOf("bin32\\" + mappedLibNameBase_1);
                    if (libraryPathHackIndex != -1)
                    {
                        failedBitPath = "bin32\\";
                        bitPathPrefix = "bin64\\";
                        pathSeparator = "\\";
                    }
                }

                if (failedBitPath == null)
                {
                    libraryPathHackIndex = errMsg.indexOf("Bin32\\" + mappedLibNameBase_1);
                    if (libraryPathHackIndex != -1)
                    {
                        failedBitPath = "Bin32\\";
                        bitPathPrefix = "Bin64\\";
                        pathSeparator = "\\";
                    }
                }

                if (failedBitPath == null)
                {
                    libraryPathHackIndex = errMsg.indexOf("bin64\\" + mappedLibNameBase_1);
                    if (libraryPathHackIndex != -1)
                    {
                        failedBitPath = "bin64\\";
                        bitPathPrefix = "bin32\\";
                        pathSeparator = "\\";
                    }
                }

                if (failedBitPath == null)
                {
                    libraryPathHackIndex = errMsg.indexOf("Bin64\\" + mappedLibNameBase_1);
                    if (libraryPathHackIndex != -1)
                    {
                        failedBitPath = "Bin64\\";
                        bitPathPrefix = "Bin32\\";
                        pathSeparator = "\\";
                    }
                }


                // No known directory appears in the message, so only the path walk remains.
                if (failedBitPath == null)
                {
                    // fall back to searching java.library.path
                    if ( loadFromPath(libname_1) ) return null;
                    return e;
                }

                // if were here we able to find a failedBitPath and a bitPathPrefix


                int dirStrt;

                // The path is taken to start after the last space before the first separator.
                // Example: in java.lang.UnsatisfiedLinkError: /opt/app/lib64/libX.so: bad class
                // this leaves /opt/app/lib64/libX.so: bad class.
                dirStrt = errMsg.indexOf(pathSeparator);
                if (dirStrt == -1)
                {
                    // If the chosen separator never appears, the space is searched for backwards
                    // from the matched directory instead.
                    dirStrt = errMsg.lastIndexOf(" ", libraryPathHackIndex);
                }
                else
                {
                    dirStrt = errMsg.lastIndexOf(" ", dirStrt);
                }

                if (dirStrt == -1)
                {
                    // fall back to searching java.library.path
                    if ( loadFromPath(libname_1) ) return null;
                    return e;
                }
                errMsg = errMsg.substring(dirStrt+1);

                // The search starts at index 2 so that a drive colon such as C: is skipped. The
                // next colon ends the path, giving /opt/app/lib64/libX.so in the example.
                int dirEnd = errMsg.indexOf(':', 2);
                if (dirEnd == -1)
                {
                    // fall back to searching java.library.path
                    if ( loadFromPath(libname_1) ) return null;
                    return e;
                }

                String dllLoc = errMsg.substring(0, dirEnd);

                // Cutting before lib64/libX.so and appending lib32/ plus the name gives
                // /opt/app/lib32/libX.so.
                dirEnd = dllLoc.indexOf(failedBitPath + mappedLibNameBase_1);
                if (dirEnd == -1)
                {
                    // fall back to searching java.library.path
                    if ( loadFromPath(libname_1) ) return null;
                    return e;
                }

                dllLoc = dllLoc.substring(0, dirEnd);
                dllLoc += bitPathPrefix + mappedLibNameBase_1;

                try
                {
                    // If this load fails, the path walk is still tried, and the method returns
                    // null if it succeeds.
                    System.load(dllLoc);
                }
                catch(UnsatisfiedLinkError ex3)
                {
                    // fall back to searching java.library.path
                    if ( !loadFromPath(libname_1) ) return e;

                }
            }

        }

        // Reached only after one of the loads above succeeded.
        return null;
    }

    // Tries to load the library from the entries of java.library.path
    private static boolean loadFromPath(String libname)
    {
         String libraryPath = System.getProperty("java.library.path");
         String pathSeparator = System.getProperty("path.separator");
         String fileSeparator = System.getProperty("file.separator");
         int sIndx = 0;
         // Splits on path.separator and tries each entry joined with file.separator and the mapped
         // name, returning true at the first load. Example: /a:/b tries /a/libX.so, then
         // /b/libX.so. An empty entry yields a root-level path such as /libX.so.
         int eIndx = libraryPath.indexOf(pathSeparator,sIndx);
         String mappedLibName = System.mapLibraryName(libname);

         while(sIndx<=libraryPath.length())
         {
             if(eIndx==-1)
                 eIndx = libraryPath.length();
             String dllLoc = libraryPath.substring(sIndx,eIndx);
             dllLoc += fileSeparator+mappedLibName;
             try
             {
               System.load(dllLoc);
               return true;
             }
             catch(UnsatisfiedLinkError ex3)
             {
             }

             // After the last entry sIndx passes the length and the loop ends; a trailing
             // separator adds one empty entry first.
             sIndx = eIndx+1;
             eIndx = libraryPath.indexOf(pathSeparator,sIndx);
         }

         return false;
     }

    /**
     * True only if one of the loads in the static initializer succeeded.
     */
    public static boolean isInstalled()
    { return _installed; }
}
