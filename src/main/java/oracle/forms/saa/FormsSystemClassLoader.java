package oracle.forms.saa;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * FormsSystemClassLoader
 * <p>
 * A system class loader to which FormsStandAloneApp can add the downloaded archives.
 * Start the JVM with -Djava.system.class.loader=oracle.forms.saa.FormsSystemClassLoader
 */
public class FormsSystemClassLoader extends URLClassLoader
{
    public FormsSystemClassLoader(ClassLoader inParent)
    {
        super(new URL[0], inParent);
    }/* FormsSystemClassLoader */
} /* FormsSystemClassLoader */
