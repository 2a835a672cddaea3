/*
 * Stand-in for the outside library's IntegerUtils, which can't be had here:
 * only the member that Version calls.
 */
package oracle.bali.share.util;

public class IntegerUtils
{
    public static Integer getInteger(int inValue)
    {
        return Integer.valueOf(inValue);
    }
}
