/*
 * Checks MessageGenerator with the engine's error bundle in the German locale: getText fills the
 * arguments in, and getMessage puts the key and ": " before that same text.
 */
package oracle.forms.registry;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Locale;
import org.junit.jupiter.api.Test;

class MessageGeneratorTest
{
    final MessageGenerator mEMG = new MessageGenerator("oracle.forms.engine.ErrorMessageBundle", Locale.GERMANY);

    @Test
    void textAndMessage()
    {
        assertEquals("Version: 12.2.1.1", mEMG.getText("FRM-92892", new Object[]{"12.2.1.1"}));
        assertEquals("FRM-92892: Version: 12.2.1.1", mEMG.getMessage("FRM-92892", new Object[]{"12.2.1.1"}));
        assertEquals("FRM-92490: " + mEMG.getText("FRM-92490"), mEMG.getMessage("FRM-92490"));
        // Spaces on both sides require the number to stand as a word of its own, written 60000
        // with no grouping separator.
        assertTrue(mEMG.getMessage("FRM-92494", new Object[]{60000}).contains(" 60000 "));
    }
}
