/*
 * French entries for the keys DLLLoader looks up: the missing-library message, where {0} is the
 * library file name (used twice) and {1} the searched location, plus the dialog title.
 */
package welredex.ml.syncstrm2;

public class DLLLoaderResources_fr extends DLLLoaderResourcesBase
{
    static final Object[][] _contents = 
    {
        {"CANNOT_FIND_DLL", "{0} est introuvable. Le logiciel n'est pas correctement install\u00e9. Sa r\u00e9installation peut corriger le probl\u00e8me.\n\n{0} aurait d\u00fb se trouver \u00e0 l'emplacement suivant : {1}"},
        {"CANNOT_FIND_DLL_TITLE", "La biblioth\u00e8que est introuvable."}
    };

    public Object[][] getContents()
    {
        return _contents;
    }
}
