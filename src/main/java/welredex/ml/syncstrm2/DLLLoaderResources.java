package welredex.ml.syncstrm2;

public class DLLLoaderResources extends DLLLoaderResourcesBase
{
    /**
     * English texts for DLLLoader, used where no language of the default locale has its own. {0}
     * is the library file name and {1} the path shown in the message.
     */
    static final Object[][] _contents = 
    {
        {"CANNOT_FIND_DLL", "{0} could not be found. The software is not installed correctly. Reinstalling it may fix the problem.\n\n{0} was expected here: {1}"},
        {"CANNOT_FIND_DLL_TITLE", "Library not found"}
    };

    public Object[][] getContents()
    {
        return _contents;
    }
}
