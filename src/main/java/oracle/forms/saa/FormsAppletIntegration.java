package oracle.forms.saa;

import java.applet.Applet;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * FormsAppletIntegration
 * <p>
 * Starts the Forms applet in a window of its own, outside of a browser.
 * The applet class, named by the code parameter, is loaded through the
 * system class loader, to which FormsStandAloneApp added the archives.
 */
public class FormsAppletIntegration
{
    // Applet parameter
    private static final String JAVA_CODE = "code";

    private FormsAppletStub mStub;

    public FormsAppletIntegration(FormsAppletStub inStub)
    {
        mStub = inStub;
    }/* FormsAppletIntegration */

    public void startApplet()
    {
        String code = mStub.getParameter(JAVA_CODE);
        final Applet applet;
        try
        {
            applet = (Applet) ClassLoader.getSystemClassLoader().loadClass(code).getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException | ClassCastException e)
        {
            System.out.println(e.getMessage());
            return;
        }
        final Frame frame = new Frame(code);
        frame.add(applet);
        mStub.setApplet(applet);
        applet.setStub(mStub);
        applet.init();
        frame.pack();
        frame.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent inEvent)
            {
                mStub.setActive(false);
                applet.stop();
                applet.destroy();
                // With its last window gone the program ends.
                frame.dispose();
            }
        });
        frame.setVisible(true);
        mStub.setActive(true);
        applet.start();
    }/* startApplet */
} /* FormsAppletIntegration */
