package com.sybase.util;

/**
 * Stand-in for the outside Platform class that DLLLoader imports: tells the operating system
 * from the os.name property.
 */
public class Platform
{
    public static boolean isWindows()
    {
        return System.getProperty("os.name").startsWith("Windows");
    }

    public static boolean isMacOS()
    {
        return System.getProperty("os.name").startsWith("Mac");
    }
}
