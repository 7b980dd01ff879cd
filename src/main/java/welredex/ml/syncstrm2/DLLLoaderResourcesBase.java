package welredex.ml.syncstrm2;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * The texts of DLLLoader; each language is a subclass named DLLLoaderResources_xx.
 */
public abstract class DLLLoaderResourcesBase extends ListResourceBundle
{
    /**
     * Returns the bundle of the default locale.
     */
    public static DLLLoaderResourcesBase getBundle()
    {
        return (DLLLoaderResourcesBase) ResourceBundle.getBundle("welredex.ml.syncstrm2.DLLLoaderResources");
    }

    public String get(String key)
    {
        return getString(key);
    }

    /**
     * Puts arg0 in place of every {0} and arg1 in place of every {1}; apostrophes stay as written.
     */
    public String getFormatted(String key, String arg0, String arg1)
    {
        return get(key).replace("{0}", arg0).replace("{1}", arg1);
    }
}
