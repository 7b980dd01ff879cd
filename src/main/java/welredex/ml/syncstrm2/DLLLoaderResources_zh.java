/*
 * Supplies the same two keys as the other bundles, written as escaped text, with {0} and {1}
 * placeholders that DLLLoader fills with the library file name and searched location.
 */
package welredex.ml.syncstrm2;

public class DLLLoaderResources_zh extends DLLLoaderResourcesBase
{
    static final Object[][] _contents = 
    {
        {"CANNOT_FIND_DLL", "\u65e0\u6cd5\u627e\u5230 {0}\u3002\u8f6f\u4ef6\u5b89\u88c5\u4e0d\u6b63\u786e\u3002\u91cd\u65b0\u5b89\u88c5\u53ef\u4ee5\u4fee\u6b63\u8be5\u95ee\u9898\u3002\n\n\u5728\u6b64\u5904\u5e94\u627e\u5230 {0}: {1}"},
        {"CANNOT_FIND_DLL_TITLE", "\u65e0\u6cd5\u627e\u5230\u5e93"}
    };

    public Object[][] getContents()
    {
        return _contents;
    }
}
