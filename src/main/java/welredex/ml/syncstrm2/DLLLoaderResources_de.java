/*
 * German entries for the two keys DLLLoader looks up: the missing-library message, whose {0} and
 * {1} take the library file name and search location, and the dialog title.
 */
package welredex.ml.syncstrm2;

public class DLLLoaderResources_de extends DLLLoaderResourcesBase
{
    static final Object[][] _contents = 
    {
        {"CANNOT_FIND_DLL", "{0} nicht gefunden. Die Software ist nicht richtig installiert. Eine Neuinstallation k\u00f6nnte das Problem beheben.\n\n{0} wurde hier erwartet: {1}"},
        {"CANNOT_FIND_DLL_TITLE", "Bibliothek nicht gefunden"}
    };

    public Object[][] getContents()
    {
        return _contents;
    }
}
