package oracle.forms.registry;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * MessageGenerator
 * <p>
 * Gives the texts of a message bundle, with their arguments filled in.
 */
public class MessageGenerator
{
    private final ResourceBundle mBundle;
    private final Locale         mLocale;

    public MessageGenerator(String inBundleName, Locale inLocale)
    {
        mBundle = ResourceBundle.getBundle(inBundleName, inLocale);
        mLocale = inLocale;
    }/* MessageGenerator */

    public String getText(String inKey)
    {
        return getText(inKey, null);
    }/* getText */

    public String getText(String inKey, Object[] inArgs)
    {
        return new MessageFormat(mBundle.getString(inKey), mLocale).format(inArgs);
    }/* getText */

    public String getMessage(String inKey)
    {
        return getMessage(inKey, null);
    }/* getMessage */

    public String getMessage(String inKey, Object[] inArgs)
    {
        return inKey + ": " + getText(inKey, inArgs);
    }/* getMessage */
} /* MessageGenerator */
