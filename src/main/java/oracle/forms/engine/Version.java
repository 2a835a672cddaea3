package oracle.forms.engine;

import oracle.bali.share.util.IntegerUtils;

/**
 * This class provides information about the current version of the client.
*/
public class Version
{
    //-------------------------------------------------------------------------
    // Constants

    private static final String CLIENT_VERSION_STRING = "12.2.1.1";

    private static final int RELEASE   = 12  * 100 + 2  * 10 + 1;
    private static final int PATCHSET  = 1;


    //-------------------------------------------------------------------------
    // Public functions

    /**
     * This function returns an Integer representing the client version. The
     * value is the release number multiplied by 1000 plus the patch set number.
     *
     * <pre>Example:  1221001    Version 12.2.1 patch set 1</pre>
     * @return Integer - current client version Integer (see above).
     * <p>
     */
    public static Integer getInteger()
    {
        return IntegerUtils.getInteger(RELEASE * 1000 + PATCHSET);
    } // getInteger

    /**
     * This function returns a string representing the client version.
     * <p>
     * @return String - current client version string.
     */
    public static String getString()
    {
        return CLIENT_VERSION_STRING;
    } // getString

} //class Version
