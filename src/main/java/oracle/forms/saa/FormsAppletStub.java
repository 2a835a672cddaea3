package oracle.forms.saa;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Window;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.TreeMap;

/**
 * FormsAppletStub
 * <p>
 * Hands the Forms applet the parameters, document base and code base that
 * FormsStandAloneApp got from the server, in place of a browser.
 */
public class FormsAppletStub implements AppletStub
{
    // Applet parameter
    private static final String JAVA_CODEBASE = "CODEBASE";
    private static final String DOCBASE = "DOCUMENTBASE";

    // Server base path
    private String                  mTarget;

    // Applet params
    private TreeMap<String, String> mAppletParams;

    private Applet                  mApplet = null;
    private boolean                 mActive = false;

    public FormsAppletStub(String inTarget, TreeMap<String, String> inAppletParams)
    {
        mTarget = inTarget;
        mAppletParams = inAppletParams;
    }/* FormsAppletStub */

    void setApplet(Applet inApplet)
    {
        mApplet = inApplet;
    }/* setApplet */

    void setActive(boolean inActive)
    {
        mActive = inActive;
    }/* setActive */

    private URL getURL(String inPath)
    {
        try
        {
            return new URL(mTarget + inPath);
        }
        catch (MalformedURLException mue)
        {
            System.out.println(mue.getMessage());
            return null;
        }
    }/* getURL */

    @Override
    public boolean isActive()
    {
        return mActive;
    }/* isActive */

    @Override
    public URL getDocumentBase()
    {
        return getURL(mAppletParams.get(DOCBASE));
    }/* getDocumentBase */

    @Override
    public URL getCodeBase()
    {
        String path = mAppletParams.get(JAVA_CODEBASE).trim();
        if (!path.endsWith("/"))
        {
            path = path + "/";
        }
        return getURL(path);
    }/* getCodeBase */

    @Override
    public String getParameter(String inName)
    {
        return mAppletParams.get(inName);
    }/* getParameter */

    @Override
    public AppletContext getAppletContext()
    {
        // No browser: there is no context of other applets and documents.
        return null;
    }/* getAppletContext */

    @Override
    public void appletResize(int inWidth, int inHeight)
    {
        mApplet.setPreferredSize(new Dimension(inWidth, inHeight));
        if (mApplet.getParent() instanceof Window)
        {
            ((Window) mApplet.getParent()).pack();
        }
    }/* appletResize */
} /* FormsAppletStub */
